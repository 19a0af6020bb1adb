/*
 * Parses a kiosk XML document into a list of Provisional entries using a SAX handler. The
 * constructor does all the work: it configures a namespace-aware parser, reads the stream as UTF-8
 * through a buffer, feeds every event to KioskContentHandler and closes the stream, so
 * getProvisionals only returns what was already collected. The handler keeps one text buffer and
 * one in-flag per element. startElement sets a flag, characters appends text to the buffer whose
 * flag is set, and endElement clears the flag or, for item and product, builds the object from the
 * buffers and resets them.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.Charsets;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The kiosk content parser.
 */
public class KioskContentParser {

    /**
     * Name for logging.
     */
    private static final String TAG = KioskContentParser.class.getSimpleName();

    /**
     * The KioskContentHandler.
     */
    private final KioskContentHandler kioskContentHandler = new KioskContentHandler();

    /**
     * The KioskContentParser constructor.
     *
     * @param inputStream InputStream to use
     * @throws IOException if things goes wrong
     */
    public KioskContentParser(InputStream inputStream) throws IOException {
        // Parser setup and XML failures are logged and rethrown as IOException carrying only the
        // message. A malformed number inside an item throws NumberFormatException, which is not
        // caught here and leaves the constructor.
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Turning off external entity resolution is attempted, but a factory that rejects
            // these features is still used with its defaults.
            try {
                // Do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException | SAXException e) {
                // Parser does not support these features
            }
            SAXParser parser = factory.newSAXParser();

            final XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(kioskContentHandler);
            // Decodes the bytes as UTF-8 whatever the document declares, with the buffer size
            // taken from the app's integer resources.
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream,
                    Charsets.UTF_8.name()),
                    Application.getVR().getInteger(R.integer.buffer_size_2k));
            xmlReader.parse(new InputSource(in));
        } catch (SAXException e) {
            L.e(TAG, Application.getVR().getString(R.string.log_debug_sax_parser_exception), e);
            throw new IOException(e.getMessage());
        } catch (ParserConfigurationException e) {
            L.e(TAG, Application.getVR().getString(R.string.log_debug_parser_configuration_caught),
                    e);
            throw new IOException(e.getMessage());
        } finally {
            // Runs after success and failure alike, so the caller's stream is closed once the
            // constructor returns or throws.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Return list of provisionals.
     */
    public List<Provisional> getProvisionals() {
        // Returns the handler's list, filled during construction with items in document order.
        return kioskContentHandler.getProvisionals();
    }

    /**
     * The KioskContentHandler, which is a SAX content handler for parsing the content of kiosk.xml.
     */
    private static class KioskContentHandler extends DefaultHandler {

        private static final String FRONTPAGE = "frontpage";
        private static final String PAGE = "page";
        private static final String FOLDER = "folder";
        private static final String ITEM = "item";
        private static final String IMAGES = "images";

        /**
         * Every finished item, appended in the order its end tag arrives.
         */
        private final List<Provisional> provisionals = new ArrayList<Provisional>();
        /**
         * Text buffers for the current item. SAX may deliver one element's text over several
         * characters calls, so text is appended rather than assigned, and each buffer is replaced
         * after use.
         */
        private StringBuilder catalog = new StringBuilder();
        private StringBuilder customer = new StringBuilder();
        private StringBuilder title = new StringBuilder();
        private StringBuilder generated = new StringBuilder();
        private StringBuilder published = new StringBuilder();
        private StringBuilder version = new StringBuilder();
        private StringBuilder pages = new StringBuilder();
        private StringBuilder width = new StringBuilder();
        private StringBuilder height = new StringBuilder();
        private StringBuilder bytes = new StringBuilder();
        private StringBuilder folder = new StringBuilder();
        /**
         * Front pages and products of the current item. They are handed to the Provisional and the
         * field then points to a new list, so the next item does not add to the list already
         * handed over.
         */
        private List<Provisional.FrontPage> frontPages = new ArrayList<Provisional.FrontPage>();
        private StringBuilder frontPageUrl = new StringBuilder();
        /**
         * Page number of the front page being read, taken from its page attribute and set back to
         * 1 after each front page.
         */
        private int frontPageNumber = 1;
        private StringBuilder edition = new StringBuilder();
        private StringBuilder archive = new StringBuilder();
        private List<Product> products = new ArrayList<Product>();
        private StringBuilder productId = new StringBuilder();
        private StringBuilder type = new StringBuilder();

        /**
         * One flag per element, true between its start and end tags, which tells characters where
         * incoming text belongs.
         */
        private boolean inCatalog = false;
        private boolean inTitle = false;
        private boolean inCustomer = false;
        private boolean inGenerated = false;
        private boolean inPublished = false;
        private boolean inWidth = false;
        private boolean inHeight = false;
        private boolean inVersion = false;
        private boolean inPages = false;
        private boolean inBytes = false;
        private boolean inEdition = false;
        private boolean inImages = false;
        private boolean inFolder = false;
        private boolean inFrontPage = false;
        private boolean inArchive = false;
        private boolean inProduct = false;
        private boolean inProductId = false;
        private boolean inType = false;

        @Override
        public final void characters(char[] ch, int start, int length) {
            // Only the first true flag in this order receives the text. product_id and type text
            // is kept only inside a product element, and text outside any tracked element is
            // dropped.
            if (inCustomer) {
                customer.append(ch, start, length);
            } else if (inTitle) {
                title.append(ch, start, length);
            } else if (inCatalog) {
                catalog.append(ch, start, length);
            } else if (inGenerated) {
                generated.append(ch, start, length);
            } else if (inPublished) {
                published.append(ch, start, length);
            } else if (inWidth) {
                width.append(ch, start, length);
            } else if (inHeight) {
                height.append(ch, start, length);
            } else if (inPages) {
                pages.append(ch, start, length);
            } else if (inVersion) {
                version.append(ch, start, length);
            } else if (inBytes) {
                bytes.append(ch, start, length);
            } else if (inFrontPage) {
                frontPageUrl.append(ch, start, length);
            } else if (inFolder) {
                folder.append(ch, start, length);
            } else if (inEdition) {
                edition.append(ch, start, length);
            } else if (inArchive) {
                archive.append(ch, start, length);
            } else if (inProduct) {
                if (inProductId) {
                    productId.append(ch, start, length);
                } else if (inType) {
                    type.append(ch, start, length);
                }
            }
        }

        @Override
        public final void startElement(String uri, String localName, String name, Attributes attrs) {
            if ("customer".equals(localName)) {
                inCustomer = true;
            } else if ("title".equals(localName)) {
                inTitle = true;
            } else if ("catalog".equals(localName)) {
                inCatalog = true;
            } else if ("generated".equals(localName)) {
                inGenerated = true;
            } else if ("published".equals(localName)) {
                inPublished = true;
            } else if ("width".equals(localName)) {
                inWidth = true;
            } else if ("height".equals(localName)) {
                inHeight = true;
            } else if ("pages".equals(localName)) {
                inPages = true;
            } else if ("version".equals(localName)) {
                inVersion = true;
            } else if ("bytes".equals(localName)) {
                inBytes = true;
            } else if (FRONTPAGE.equals(localName)) {
                // The page attribute must hold an integer; a missing or non-numeric value throws
                // NumberFormatException out of the parse.
                frontPageNumber = Integer.parseInt(attrs.getValue(PAGE));
                inFrontPage = true;
            } else if (FOLDER.equals(localName)) {
                inFolder = true;
            } else if ("edition".equals(localName)) {
                inEdition = true;
            } else if ("archive".equals(localName)) {
                inArchive = true;
            } else if ("products".equals(localName)) {
                // Container element of the products, nothing to do
            } else if ("product".equals(localName)) {
                inProduct = true;
            } else if ("product_id".equals(localName)) {
                inProductId = true;
            } else if ("type".equals(localName)) {
                inType = true;
            }
        }

        @Override
        public final void endElement(String uri, String localName, String name) {

            // End of an item: catalog, pages, version and bytes must parse as integers or the
            // parse fails, while width and height fall back to 0 through parseValue. For example,
            // an item with catalog 42, pages 24 and an empty width element yields width 0.
            if (ITEM.equals(localName)) {
                // Only the exact text true marks an archive item; anything else, including an
                // empty or missing archive element, gives false.
                final boolean _isArchive = "true".equals(archive.toString());
                Provisional p = new Provisional(customer.toString(), title.toString(), generated
                        .toString(), published.toString(), Integer.parseInt(catalog.toString()),
                        Integer.parseInt(pages.toString()), Integer.parseInt(version.toString()),
                        parseValue(width.toString(), 0), parseValue(height.toString(), 0),
                        Integer.parseInt(bytes.toString()), folder.toString(), _isArchive, edition
                                .toString(), frontPages);
                provisionals.add(p);

                // Reset
                if (products.size() > 0) {
                    // Products collected since the previous item are attached only if there are
                    // any, and a new list is then started for the next item.
                    p.setProducts(products);
                    products = new ArrayList<Product>();
                }

                if (edition.length() > 0) {
                    edition = new StringBuilder();
                }

                // Clears every item buffer so the next item starts empty. productId and type are
                // cleared per product instead, and edition only when it holds text.
                catalog = new StringBuilder();
                pages = new StringBuilder();
                version = new StringBuilder();
                width = new StringBuilder();
                height = new StringBuilder();
                bytes = new StringBuilder();
                archive = new StringBuilder();
                customer = new StringBuilder();
                title = new StringBuilder();
                folder = new StringBuilder();
                generated = new StringBuilder();
                published = new StringBuilder();
                frontPages = new ArrayList<Provisional.FrontPage>();
            } else if ("customer".equals(localName)) {
                inCustomer = false;
            } else if ("title".equals(localName)) {
                inTitle = false;
            } else if ("catalog".equals(localName)) {
                inCatalog = false;
            } else if ("generated".equals(localName)) {
                inGenerated = false;
            } else if ("published".equals(localName)) {
                inPublished = false;
            } else if ("width".equals(localName)) {
                inWidth = false;
            } else if ("height".equals(localName)) {
                inHeight = false;
            } else if ("pages".equals(localName)) {
                inPages = false;
            } else if ("version".equals(localName)) {
                inVersion = false;
            } else if ("bytes".equals(localName)) {
                inBytes = false;
            } else if (FRONTPAGE.equals(localName)) {
                // Records the front page with its number and URL in the current item's list before
                // the buffers are reset for the next front page.
                frontPages.add(new Provisional.FrontPage(frontPageNumber, frontPageUrl.toString()));

                // Reset
                frontPageUrl = new StringBuilder();
                frontPageNumber = 1;
                inFrontPage = false;
            } else if (IMAGES.equals(localName)) {
                inImages = false;
            } else if (FOLDER.equals(localName)) {
                inFolder = false;
            } else if ("edition".equals(localName)) {
                inEdition = false;
            } else if ("archive".equals(localName)) {
                inArchive = false;
            } else if ("products".equals(localName)) {
                // Container element of the products, nothing to do
            } else if ("product".equals(localName)) {
                // Add product to temporary list of products with id and type

                Product product = new Product(productId.toString(), type.toString());

                // Adds the product with whatever id and type text was read, possibly empty, and
                // then resets its buffers for the next product.
                products.add(product);

                // Reset
                productId = new StringBuilder();
                type = new StringBuilder();
                inProduct = false;
            } else if ("product_id".equals(localName)) {
                inProductId = false;
            } else if ("type".equals(localName)) {
                inType = false;
            }
        }

        /**
         * Attempt to safely parse a value, return a given default value if the value cannot be
         * parsed.
         *
         * @param valueString value to parse
         * @param defaultValue the default value to use if the value string fails parsing
         * @return parsed value or default value
         */
        private int parseValue(final String valueString, final int defaultValue) {
            // Empty or non-numeric text returns the default. For instance, "" with default 0 gives
            // 0, while "800" gives 800.
            int res = defaultValue;
            try {
                res = Integer.parseInt(valueString);
            } catch (NumberFormatException nfe) {
                // Fail quietly and use default value
            }

            return res;
        }

        /**
         * Return the list of provisionals.
         */
        public List<Provisional> getProvisionals() {
            // Returns the handler's own list object.
            return provisionals;
        }
    }
}
