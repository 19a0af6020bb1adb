/*
 * Downloads a customer's structure XML over HTTP, caching it for a configured period, and parses
 * it with a SAX handler into a tree of Edition objects under a root with an empty id. getStructure
 * builds the URL with getStructureUrl, fetches it, and hands the body stream to the constructor,
 * which parses it to completion before getParsedStructure can return the tree. The nested handler
 * keeps one open-element flag and one text buffer per known tag, plus a stack of enclosing
 * folders. Each element's text is stored on the innermost open folder when its end tag arrives.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.res.Resources;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.Charsets;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the structure.xml file and builds the edition tree from it.
 */
public class StructureParser {
    private static final String TAG = StructureParser.class.getSimpleName();
    /**
     * Read once when the class loads; zero means the version parameter is left out of the
     * structure URL.
     */
    private static final int sCustomStructureVersion = Application.getVR().getInteger(R.integer.structure_custom_version);

    private final Resources mResources = Application.getVR();
    private final StructureHandler structureHandler;

    public StructureParser(InputStream is) throws IOException
    {
        structureHandler = new StructureHandler();

        try
        {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // With namespace awareness on, the handler receives local names, so tags match by name
            // regardless of any prefix.
            saxParserFactory.setNamespaceAware(true);
            SAXParser parser = saxParserFactory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(structureHandler);

            // Parsing runs to completion inside the constructor, decoding the stream as UTF-8
            // through a buffer sized by a resource; when the constructor returns, the handler
            // already holds the full tree.
            reader.parse(new InputSource(new BufferedReader(new InputStreamReader(is, Charsets.UTF_8.name()), mResources.getInteger(R.integer.buffer_size_2k))));
        }
        catch (SAXException e)
        {
            L.e(TAG, mResources.getString(R.string.log_debug_sax_parser_exception), e);
            // Parser errors are logged here and rethrown as an IOException carrying only the
            // message, so callers handle a single exception type.
            throw new IOException(e.getMessage());
        }
        catch (ParserConfigurationException e)
        {
            L.e(TAG, mResources.getString(R.string.log_debug_parser_configuration_caught), e);
            throw new IOException(e.getMessage());
        }
        finally {
            // The stream is closed on success and on failure alike, so the caller must not use it
            // again afterwards.
            if (is != null) {
                is.close();
            }
        }
    }

    public static String getStructureUrl(String customer ) {
        Resources resources = Application.getVR();
        // The resolution part depends on screen density: high-dpi screens get "high" and all
        // others get "low".
        String resolution = Screen.isScreenHighDpi() ? "high" : "low";
        String customStructureVersionStr = "";
        // For example, a configured version of 3 yields "&version=3"; with 0 the argument stays an
        // empty string.
        if( sCustomStructureVersion != 0 )
            customStructureVersionStr = String.format("&version=%d", sCustomStructureVersion);
        // Fall back to the main prefix if the customer code is empty
        if (TextUtils.isEmpty(customer)) {
            customer = resources.getString(R.string.main_prefix);
        }

        // The resource string is a format template filled with the customer, the resolution and
        // the version suffix, in that order.
        return resources.getString(R.string.url_structure_xml_source, customer, resolution, customStructureVersionStr);
    }

    public Edition getParsedStructure() {
        // Returns the root the handler created; its children are the top-level folders, and
        // elements outside any folder set fields on the root itself.
        return structureHandler.getRoot();
    }

    /**
     * Method gets the structure.xml file of a customer and returns the root edition with sub editions
     *
     * @param customer
     * @return Edition
     */
    public static synchronized Edition getStructure(String customer) throws IOException
    {
        Edition edition;

        // The period is treated as milliseconds. The integer division below turns, for example,
        // 90000 into 90 seconds, and any value under 1000 into 0.
        int structureReDownloadPeriod = Application.getVR().getInteger(R.integer.structure_xml_redownload_period);
        String source = getStructureUrl(customer);

        // maxAge and maxStale both use this period, so OkHttp may answer from its cache, even with
        // an entry that is stale by up to the same amount, before it goes to the network.
        Request request = new Request.Builder().
                cacheControl(new CacheControl.Builder().
                        maxAge(structureReDownloadPeriod / 1000, TimeUnit.SECONDS).
                        maxStale(structureReDownloadPeriod / 1000, TimeUnit.SECONDS).
                        build()).
                url(source).
                build();

        OkHttpClient client = OkHttpClientFactory.getInstance();

        Response response = null;
        try
        {
            response = client.newCall(request).execute();
            // A non-2xx status becomes an IOException so that it follows the same eviction path as
            // network and parse failures.
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);

            InputStream inputStream = response.body().byteStream();
            // The body is parsed fully here, before the finally block closes the response.
            edition = parseStructure(inputStream);
        }
        catch (IOException e)
        {
            L.e(TAG, e.getMessage(), e);
            try
            {
                // Clearing the whole HTTP cache on failure stops the same cached copy from being
                // served on the next call. Any error from the eviction itself is ignored, so the
                // exception rethrown below is the original one.
                client.cache().evictAll();
            }
            catch (Exception ignored)
            {

            }
            throw e;
        }
        finally {
            Utils.closeResponse(response);
        }

        return edition;
    }

    private static Edition parseStructure(InputStream is) throws IOException
    {
        StructureParser structureParser = new StructureParser(is);
        return structureParser.getParsedStructure();
    }

    /**
     * A flag per text element marks whether incoming character data belongs to it, and the stack
     * holds the folders that enclose currentFolder.
     */
    private static class StructureHandler extends DefaultHandler {
        private static final String CATALOG = "catalog";
        private static final String VERSION = "version";
        private static final String CUSTOMER = "customer";
        private static final String NAME = "name";
        private static final String FOLDER = "folder";
        private static final String IMAGE = "image";
        private static final String URL = "url";
        private static final String DATE = "max_date";

        private final Stack<Edition> stack;
        private StringBuilder customer;
        private StringBuilder name;
        private StringBuilder image;
        private StringBuilder url;
        private StringBuilder catalog;
        private StringBuilder version;
        private StringBuilder date;

        private boolean inCustomer;
        private boolean inName;
        private boolean inImage;
        private boolean inUrl;
        private boolean inCatalog;
        private boolean inVersion;
        private boolean inDate;

        private final Edition root;
        private Edition currentFolder;

        public StructureHandler() {
            stack = new Stack<>();

            customer = new StringBuilder();
            name = new StringBuilder();
            image = new StringBuilder();
            url = new StringBuilder();
            catalog = new StringBuilder();
            version = new StringBuilder();
            date = new StringBuilder();

            inCustomer = false;
            inName = false;
            inImage = false;
            inUrl = false;
            inCatalog = false;
            inVersion = false;
            inDate = false;

            root = new Edition("");
            currentFolder = root;
        }

        public Edition getRoot() {
            return root;
        }

        @Override
        public final void characters(char[] ch, int start, int length)
        {
            // Text goes to at most one buffer, chosen in this order. Because url is checked before
            // image, text inside a url element nested in an image element lands in the url buffer.
            // SAX may deliver one element's text over several calls, so the text is appended
            // rather than assigned.
            if (inCustomer)
            {
                customer.append(ch, start, length);
            }
            else if (inName)
            {
                name.append(ch, start, length);
            }
            else if (inUrl)
            {
                url.append(ch, start, length);
            }
            else if (inCatalog)
            {
                catalog.append(ch, start, length);
            }
            else if (inVersion)
            {
                version.append(ch, start, length);
            }
            else if (inDate)
            {
                date.append(ch, start, length);
            }
            else if (inImage)
            {
                image.append(ch, start, length);
            }
        }

        @Override
        public final void startElement(String uri, String tagName, String qName, Attributes attributes)
        {
            if (FOLDER.equals(tagName))
            {
                // Each folder becomes a new Edition whose id is the folder's id attribute, and it
                // receives every following element until its end tag.
                Edition folder = new Edition(attributes.getValue("id"));
                changeToSubFolder(folder);
            }
            else if (CUSTOMER.equals(tagName))
            {
                inCustomer = true;
            }
            else if (NAME.equals(tagName))
            {
                inName = true;
            }
            else if (IMAGE.equals(tagName))
            {
                inImage = true;
                // The type attribute is stored on the enclosing folder at once, while the image
                // text waits for the end tag.
                currentFolder.setImageType(attributes.getValue("type"));
            }
            else if (URL.equals(tagName))
            {
                inUrl = true;
            }
            else if (CATALOG.equals(tagName))
            {
                inCatalog = true;
            }
            else if (VERSION.equals(tagName))
            {
                inVersion = true;
            }
            else if (DATE.equals(tagName))
            {
                inDate = true;
            }
        }

        @Override
        public final void endElement(String uri, String tagName, String qName)
        {
            if (FOLDER.equals(tagName))
            {
                returnToParentFolder();
            }
            else if (CUSTOMER.equals(tagName))
            {
                // Each text element ends the same way: the buffered text is stored on the
                // innermost open folder, the buffer is replaced with an empty one, and the flag is
                // cleared.
                currentFolder.setCustomer(customer.toString());
                customer = new StringBuilder();
                inCustomer = false;
            }
            else if (NAME.equals(tagName))
            {
                currentFolder.setName(name.toString());
                name = new StringBuilder();
                inName = false;
            }
            else if (URL.equals(tagName))
            {
                // The url element's text is stored as the folder's image, the same field that the
                // image element sets.
                currentFolder.setImage(url.toString());
                url = new StringBuilder();
                inUrl = false;
            }
            else if (CATALOG.equals(tagName))
            {
                currentFolder.setCatalog(catalog.toString());
                catalog = new StringBuilder();
                inCatalog = false;
            }
            else if (VERSION.equals(tagName))
            {
                currentFolder.setVersion(version.toString());
                version = new StringBuilder();
                inVersion = false;
            }
            else if (DATE.equals(tagName))
            {
                currentFolder.setDate(date.toString());
                date = new StringBuilder();
                inDate = false;
            }
            else if (IMAGE.equals(tagName))
            {
                // An image element with no text of its own leaves the folder's current image
                // untouched, for example one already set from a url element.
                if (image.length() > 0)
                {
                    currentFolder.setImage(image.toString());
                    image = new StringBuilder();
                }
                inImage = false;
            }
        }

        private void changeToSubFolder(Edition folder)
        {
            // The enclosing folder is pushed before the switch, and the new folder is linked both
            // ways: it is added as a child and given its parent.
            stack.add(currentFolder);
            currentFolder.addEdition(folder);
            folder.setParent(currentFolder);
            currentFolder = folder;
        }

        private void returnToParentFolder()
        {
            // A well-formed document closes every folder it opens, so each pop matches an earlier
            // push, and the root is current again after the last folder ends.
            currentFolder = stack.pop();
        }
    }
}
