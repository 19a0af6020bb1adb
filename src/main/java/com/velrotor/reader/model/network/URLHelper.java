/*
 * Static helpers around the shared OkHttp client: two blocking fetches that hand back a response
 * only for a successful status, a query-string splitter, a scheme check for links, and placeholder
 * filling for URL templates. A failed status is turned into an HttpException after the response is
 * closed, so a caller only receives a response that it then has to close itself.
 */
package com.velrotor.reader.model.network;

import android.net.Uri;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.Charsets;

public final class URLHelper {
    private static final String TAG = URLHelper.class.getSimpleName();

    private URLHelper() {
    }

    /**
     * Blocks the calling thread until the server answers. Any status outside 200 to 299 is thrown
     * as an HttpException carrying the code, and transport failures from execute pass through
     * unchanged.
     */
    public static Response getHttpResponse(Request request) throws IOException {

        OkHttpClient client = OkHttpClientFactory.getInstance();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), "Unexpected code " + response);
            }
            return response;
        } catch (HttpException e) {
            // A 404 is logged as a message only, while every other code also logs the stack trace.
            if (e.getCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                L.w(TAG, e.getMessage(), e);
            } else {
                L.w(TAG, e.getMessage());
            }
            // Closed here because the caller never sees this response; it is non-null at this
            // point because the exception is only thrown after execute has returned.
            Utils.closeResponse(response);
            throw e;
        }

    }

    /**
     * Same flow as the Request overload, after first building a plain GET for the address.
     */
    public static Response getHttpResponse(String urlAddress) throws IOException {

        try {
            final Request request = new Request.Builder()
                    .url(urlAddress)
                    .build();
            OkHttpClient client = OkHttpClientFactory.getInstance();
            Response response = null;
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new HttpException(response.code(), "Unexpected code " + response);
                }
                return response;
            } catch (HttpException e) {
                if (e.getCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                    L.w(TAG, e.getMessage(), e);
                } else {
                    L.w(TAG, e.getMessage());
                }
                Utils.closeResponse(response);
                throw e;
            }

        } catch (IllegalArgumentException e) {
            // OkHttp's builder rejects a malformed or non-http(s) address with
            // IllegalArgumentException, and wrapping it lets callers handle bad addresses and
            // network failures through the one IOException path.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Decodes each key and value as UTF-8 into an ordered map. A repeated key keeps its first
     * position but takes the later value, so "a=1&b=2&a=3" gives {a=3, b=2}. A URI with no query
     * yields an empty map.
     */
    public static Map<String, String> splitQuery(Uri uri) {
        Map<String, String> queryPairs = new LinkedHashMap<>();
        String query = uri.getQuery();
        if (query != null) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // A pair without "=" gives -1 here and is kept as a key with an empty value.
                // For "a=1&b=2" the result is {a=1, b=2}.
                int idx = pair.indexOf("=");
                try {
                    queryPairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), Charsets.UTF_8.name()), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), Charsets.UTF_8.name()));
                } catch (UnsupportedEncodingException e) {
                    // Only this pair is dropped, not the whole query; UTF-8 is supported on every
                    // Java platform, so this branch is not expected to run.
                    L.d(TAG, "unsupported encoding", e);
                }
            }
        }
        return queryPairs;
    }

    /**
     * Will check if the link seems valid.
     *
     * @param link String
     * @return True if the link is more than just the scheme and starts with http:// or https://
     */
    public static boolean isValidUrl(String link) {
        if (link == null || link.length() == 0 || link.equals("http://") || link.equals("https://") || (!link.startsWith("http://") && !link.startsWith("https://"))) {
            return false;
        }
        return true;
    }

    /**
     * Will take an "un-enriched" url and fill in the replaceable placeholders.
     */
    public static String enrichUrl(String unenrichedUrl) {

        // Every replacement value is looked up before the template is read, even for placeholders
        // the template does not contain.
        String customer = StringHelper.getCustomerPrefix();
        String primaryCustomer = StringHelper.getPrimaryCustomerPrefix();
        String folderId = StringHelper.getFolderId();
        String deviceType = Screen.getScreenDeviceType().getName();

        String enrichedUrl;

        // The template's named placeholders are filled from the values above; PLATFORM always
        // receives the literal android and MAIN_PREFIX comes from a string resource.
        enrichedUrl = Replace.in(unenrichedUrl)
                .replaceOptional("CUSTOMER", customer)
                .replaceOptional("FOLDER", folderId)
                .replaceOptional("VERSION", Application.getVersionName())
                .replaceOptional("PLATFORM", "android")
                .replaceOptional("DEVICE_TYPE", deviceType)
                .replaceOptional("PRIMARY_CUSTOMER", primaryCustomer)
                .replaceOptional("MAIN_PREFIX", Application.getVR().getString(R.string.main_prefix))
                .format()
                .toString();
        return enrichedUrl;
    }
}
