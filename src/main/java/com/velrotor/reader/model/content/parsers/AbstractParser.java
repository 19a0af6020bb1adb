package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.Charsets;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Super class for parsers adding common functionality
 */
public class AbstractParser {

    /**
     * Name for logging
     */
    private static final String TAG = AbstractParser.class.getSimpleName();

    /**
     * SAX 2 default handler used to handle XML content
     */
    protected DefaultHandler handler;

    /**
     * Convenience method for parsing an integer with default value of 0, if the value can't be parsed.
     */
    protected int parseInteger(StringBuilder value) {
        return parseInteger(value, 0);
    }

    /**
     * Parse a string and return an integer value or a default value if a numeric value can't be parsed.
     */
    protected int parseInteger(StringBuilder value, int defaultValue) {
        // Empty or non-numeric text falls back to defaultValue and logs a warning with the raw
        // text.
        int res = defaultValue;
        try {
            res = Integer.parseInt(value.toString());
        } catch (NumberFormatException nfe) {
            L.w(TAG, "no value found or invalid integer, use default value:" + value.toString());
        }
        return res;
    }

    /**
     * Wrapper for safe parsing of InputStreams.
     */
    protected void parse(InputStream inputStream) throws IOException {

        // prevent npe with null value assigned to inputstream
        if (inputStream != null) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                // Turning off external entities keeps the parser from fetching outside resources
                // named in the XML. A parser that rejects these features is still used with its
                // defaults.
                try {
                    // Do not resolve external entities
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException | SAXException e) {
                    // Parser does not support these features
                }
                SAXParser parser = factory.newSAXParser();

                final XMLReader xmlReader = parser.getXMLReader();
                // The handler must be assigned by the subclass before parse is called; it receives
                // all SAX events.
                xmlReader.setContentHandler(handler);
                // The input is always decoded as UTF-8, whatever encoding the XML declaration
                // names.
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream,
                        Charsets.UTF_8.name()),
                        Application.getVR().getInteger(R.integer.buffer_size_2k));
                xmlReader.parse(new InputSource(in));
            } catch (ParserConfigurationException pce) {
                throw new IOException(Application.getVR().getString(R.string.log_error_xml_exception)
                        + ", Exception caught " + pce.getMessage(), pce);
            } catch (SAXException se) {
                throw new IOException(Application.getVR().getString(R.string.log_error_xml_exception)
                        + ", Exception caught " + se.getMessage(), se);
            } finally {
                // Close stream
                Utils.closeQuietly(inputStream);
            }
        }
    }

}
