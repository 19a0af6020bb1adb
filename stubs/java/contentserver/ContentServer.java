package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the publisher's content server, which cannot be had here: app configuration,
 * structure and kiosk XML, editions (XML and page files), template packages, RSS, the YouTube
 * playlist, archive search, sign-in, validation and sharing tokens.
 * <p>
 * A small HTTP server on localhost over a content folder (stubs/content). Files are served as
 * they are, except that "http://localhost:8089" in text files becomes this server's address, so
 * tests may run it on any port. A directory is served zipped when "dir.zip" is asked for. A
 * pull.json comes only when its id is greater than last_id, else "{}" (no new message).
 * Computed from the folder: the kiosk list by date (/kiosk), archive search (/search), sharing
 * tokens (/share/token; a shared link /share/customer/catalog/refid?token= checks it). Plain stand-ins: sign-in (/authenticate) and validation (/validate)
 * accept the "email password" lines of users.txt; the order update (/update_order) refuses.
 * Push registrations (/push/register, /push/unregister) are recorded in memory.
 */
public final class ContentServer {

    private static final String DEFAULT_BASE = "http://localhost:8089";
    private static HttpServer sServer;
    private static File sDir;
    private static String sBase;
    private static final Set<String> sPushRegistrations = new LinkedHashSet<>();

    private ContentServer() {
    }

    /** Starts the server over dir, or throws when the port is taken. Returns its base URL. */
    public static synchronized String start(int port, File dir) throws IOException {
        stop();
        sDir = dir;
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sBase = "http://localhost:" + sServer.getAddress().getPort();
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, e.toString());
                } finally {
                    exchange.close();
                }
            }
        });
        sServer.start();
        return sBase;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** The registration ids the app has told this server about. */
    public static Set<String> getPushRegistrations() {
        synchronized (sPushRegistrations) {
            return new LinkedHashSet<>(sPushRegistrations);
        }
    }

    /** Runs the server over stubs/content on port 8089 (or the given port and folder). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        System.out.println("Content server at " + start(port, new File(args.length > 1 ? args[1] : "stubs/content")));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/authenticate")) {
            String customer = query.get("customer");
            String catalog = query.get("catalog");
            if (!isUser(query)) {
                send(exchange, 200, "{\"error\":\"no_access\",\"message\":\"No access!\"}");
            } else if (customer == null || catalog == null || !new File(sDir, customer + "/" + catalog).isDirectory()) {
                send(exchange, 200, "{\"error\":\"not_found\",\"message\":\"No such edition\"}");
            } else {
                String edition = sBase + "/" + customer + "/" + catalog + "/";
                send(exchange, 200, "{\"reason\":\"subscription\",\"urls\":{\"teaser\":\"" + edition + "thumb_[PAGE].png\",\"backdrop\":\""
                        + edition + "backdrop_[PAGE].png\",\"vector\":\"" + edition + "p[PAGE].vec\",\"archive\":\"" + edition
                        + "large_[PAGE].png\"},\"user_data\":{\"access_type\":\"subscription\"}}");
            }
        } else if (path.equals("/validate")) {
            send(exchange, 200, isUser(query) ? "{\"access_granted\":true,\"message\":\"\",\"reason\":\"subscription\"}"
                    : "{\"access_granted\":false,\"message\":\"No access!\"}");
        } else if (path.equals("/update_order")) {
            send(exchange, 200, "{\"error\":\"Orders are not registered here\"}");
        } else if (path.equals("/push/register") || path.equals("/push/unregister")) {
            synchronized (sPushRegistrations) {
                if (path.endsWith("/register")) {
                    sPushRegistrations.add(query.get("regid"));
                } else {
                    sPushRegistrations.remove(query.get("regid"));
                }
            }
            send(exchange, 200, "ok");
        } else if (path.equals("/kiosk")) {
            send(exchange, 200, kiosk(query));
        } else if (path.equals("/search")) {
            send(exchange, 200, search(query));
        } else if (path.equals("/share/token")) {
            String token = token(query.get("customer"), query.get("refid"));
            send(exchange, token == null ? 404 : 200, token == null ? "Unknown article" : token);
        } else if (path.matches("/share/[^/]+/\\d+/[^/]+")) {
            String[] parts = path.split("/");
            String token = token(parts[2], parts[4]);
            send(exchange, token != null && token.equals(query.get("token")) ? 200 : 403, token != null && token.equals(query.get("token"))
                    ? "<html><body><h1>" + element(text(new File(sDir, parts[2] + "/" + parts[3] + "/catalog.xml")).replaceFirst("(?s).*?<refid>"
                    + Pattern.quote(parts[4]) + "</refid>", ""), "title") + "</h1></body></html>" : "Invalid token");
        } else {
            File file = new File(sDir, path).getCanonicalFile();
            if (!file.getPath().startsWith(sDir.getCanonicalPath())) {
                send(exchange, 403, "Forbidden");
            } else if (file.isFile() && path.endsWith("/pull.json")
                    && parse(text(file).replaceAll("(?s).*\"id\"\\s*:\\s*(\\d+).*", "$1"), 0) <= parse(query.get("last_id"), 0)) {
                send(exchange, 200, "{}"); // no message newer than the app's last one
            } else if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                if (!new String(body, 0, Math.min(body.length, 8000), StandardCharsets.ISO_8859_1).contains("\0")) {
                    body = text(file).getBytes(StandardCharsets.UTF_8);
                }
                send(exchange, 200, body);
            } else if (path.endsWith(".zip") && new File(file.getPath().replaceAll("\\.zip$", "")).isDirectory()) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                ZipOutputStream out = new ZipOutputStream(zip);
                File root = new File(file.getPath().replaceAll("\\.zip$", ""));
                zip(out, root, "");
                out.close();
                send(exchange, 200, zip.toByteArray());
            } else {
                send(exchange, 404, "Not found: " + path);
            }
        }
    }

    /** True when the email and password are a line of users.txt. */
    private static boolean isUser(Map<String, String> query) throws IOException {
        String line = query.get("email") + " " + query.get("password");
        for (String user : text(new File(sDir, "users.txt")).split("\n")) {
            if (user.trim().equals(line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The items of customer/kiosk.xml (newest first): no date gives all, a date gives those
     * published on or before it and up to a year after it, and bias=future those after it.
     */
    private static String kiosk(Map<String, String> query) throws IOException {
        String xml = text(new File(sDir, query.get("customer") + "/kiosk.xml"));
        String date = query.containsKey("date") ? query.get("date") : "";
        boolean future = "future".equalsIgnoreCase(query.get("bias"));
        Matcher item = Pattern.compile("(?s)\\s*<item>.*?</item>").matcher(xml);
        StringBuffer out = new StringBuffer();
        while (item.find()) {
            String published = element(item.group(), "published");
            boolean keep = date.isEmpty() || (future ? published.compareTo(date) > 0 : published.compareTo(LocalDate.parse(date).plusYears(1).toString()) <= 0);
            item.appendReplacement(out, keep ? Matcher.quoteReplacement(item.group()) : "");
        }
        item.appendTail(out);
        return out.toString();
    }

    /** Finds the articles of the listed customers' editions whose title or content holds q. */
    private static String search(Map<String, String> query) throws IOException {
        String q = query.containsKey("q") ? query.get("q").toLowerCase() : "";
        int offset = parse(query.get("offset"), 0);
        int rows = parse(query.get("rows"), 20);
        StringBuilder results = new StringBuilder();
        int total = 0;
        for (String customer : String.valueOf(query.get("customers")).split(",")) {
            File[] editions = new File(sDir, customer).listFiles();
            for (int i = 0; editions != null && i < editions.length; i++) {
                File xml = new File(editions[i], "catalog.xml");
                if (q.isEmpty() || !xml.isFile()) {
                    continue;
                }
                String edition = text(xml);
                Matcher article = Pattern.compile("(?s)<article>.*?</article>").matcher(edition);
                while (article.find()) {
                    String title = element(article.group(), "title");
                    String text = (title + " " + element(article.group(), "content").replaceAll("<[^>]*>", "")).trim();
                    int hit = text.toLowerCase().indexOf(q);
                    if (hit >= 0 && total++ >= offset && total <= offset + rows) {
                        // the snippet: the words around the hit, the hit in bold
                        String snippet = text.substring(Math.max(0, hit - 40), hit) + "<b>" + text.substring(hit, hit + q.length())
                                + "</b>" + text.substring(hit + q.length(), Math.min(text.length(), hit + q.length() + 40));
                        results.append("<result><title>").append(escape(title)).append("</title><snippet>").append(escape(snippet))
                                .append("</snippet><published>").append(element(edition, "published")).append("</published><customer>")
                                .append(customer).append("</customer><catalog>").append(editions[i].getName())
                                .append("</catalog><page>").append(element(article.group(), "page")).append("</page><thumb>")
                                .append(sBase).append('/').append(customer).append('/').append(editions[i].getName())
                                .append("/thumb_1.png</thumb></result>\n");
                    }
                }
            }
        }
        return "<results><info><offset>" + offset + "</offset><rows>" + rows + "</rows><results>" + total + "</results></info>\n"
                + results + "</results>";
    }

    /** A token for an article that some edition of the customer holds, else null. */
    private static String token(String customer, String refid) throws IOException {
        File[] editions = new File(sDir, String.valueOf(customer)).listFiles();
        for (int i = 0; editions != null && i < editions.length; i++) {
            File xml = new File(editions[i], "catalog.xml");
            if (xml.isFile() && text(xml).contains("<refid>" + refid + "</refid>")) {
                return Integer.toHexString((customer + "/" + refid).hashCode());
            }
        }
        return null;
    }

    private static void zip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                zip(out, files[i], prefix + files[i].getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + files[i].getName()));
                out.write(Files.readAllBytes(files[i].toPath()));
                out.closeEntry();
            }
        }
    }

    private static String text(File file) throws IOException {
        if (!file.isFile()) {
            return "";
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(DEFAULT_BASE, sBase);
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("(?s)<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int parse(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
