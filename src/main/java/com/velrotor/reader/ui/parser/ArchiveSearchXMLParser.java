/*
 * Fetches archive search XML on a background thread through AsyncTask and turns it into an
 * ArchiveSearchResultSet. doInBackground opens the response for the URL given to the constructor
 * and hands a pull parser positioned on the root element to readResults. Each reader consumes one
 * element from its start tag to its own end tag. readInfo stores offset, results and rows as
 * strings in instance fields, and readResult builds one ArchiveSearchResult per "result" element.
 * Only after readResults returns are those fields turned into numbers, each defaulting to 0 when
 * absent or not an integer.
 */
package com.velrotor.reader.ui.parser;

import android.os.AsyncTask;
import android.util.Xml;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSnippet;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Response;

import org.apache.commons.io.Charsets;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArchiveSearchXMLParser extends AsyncTask<Void, Void, ArchiveSearchResultSet> {

    /**
     * Simple XML parser for search result XML from archive search.
     */
    private static final String TAG = ArchiveSearchXMLParser.class.getSimpleName();
    /**
     * With a null namespace, each parser.require call skips the namespace check and compares only
     * the event type and the tag name.
     */
    private static final String ns = null;
    private static final String RESULT = "result";
    /**
     * Written by readInfo during parsing and read by doInBackground only after readResults
     * returns; without an info element they stay empty and so parse to 0.
     */
    private String mOffset = "";
    private String mRows = "";
    private String mResults = "";

    private String mUrl = "";

    public ArchiveSearchXMLParser(String url) throws XmlPullParserException, IOException {
        mUrl = url;
    }

    /**
     * Any XmlPullParserException or IOException, including a root element not named "results", is
     * logged and makes the task return null; the finally block closes the stream and the response
     * on both paths.
     */
    @Override
    protected ArchiveSearchResultSet doInBackground(Void... voids) {
        InputStream stream = null;
        Response httpResponse = null;
        try {
            httpResponse = URLHelper.getHttpResponse(mUrl);
            stream = httpResponse.body().byteStream();
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, Charsets.UTF_8.name());
            // Moves past the prolog and any whitespace onto the root start tag, which readResults
            // then requires.
            parser.nextTag();
            ArrayList<ArchiveSearchResult> results = readResults(parser);
            return new ArchiveSearchResultSet(parseInteger(mOffset, 0), parseInteger(mResults, 0), parseInteger(mRows, 0), results);
        } catch (XmlPullParserException | IOException e) {
            L.e(TAG, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(stream);
            Utils.closeResponse(httpResponse);
        }
        return null;
    }

    private ArrayList<ArchiveSearchResult> readResults(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<ArchiveSearchResult> results = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "results");
        // Each child reader leaves the parser on its element's own end tag, so the END_TAG that
        // stops this loop is the root's; text between children is passed over by the START_TAG
        // check.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "info":
                    readInfo(parser);
                    break;
                case RESULT:
                    results.add(readResult(parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return results;
    }

    public void readInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "info");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "offset":
                    mOffset = readField(parser, "offset");
                    break;
                // This is the "results" count inside info, not the root element of the same name,
                // which readResults handles one level up.
                case "results":
                    mResults = readField(parser, "results");
                    break;
                case "rows":
                    mRows = readField(parser, "rows");
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
    }

    private ArchiveSearchResult readResult(XmlPullParser parser) throws XmlPullParserException, IOException {
        String title = ""
                , snippet = ""
                , snippetURL = ""
                , published = ""
                , customer = ""
                , edition = ""
                , thumb = ""
                , url = ""
                , page = ""
                , catalog = "";
        // Children that never appear keep their empty default, so page and catalog then become 0
        // through parseInteger; unknown children are skipped whole, however deeply nested.
        parser.require(XmlPullParser.START_TAG, ns, RESULT);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "title":
                    title = readField(parser, "title");
                    break;
                case "snippet":
                    snippet = readField(parser, "snippet");
                    break;
                case "snippet_url":
                    snippetURL = readField(parser, "snippet_url");
                    break;
                case "published":
                    published = readField(parser, "published");
                    break;
                case "customer":
                    customer = readField(parser, "customer");
                    break;
                case "edition":
                    edition = readField(parser, "edition");
                    break;
                case "thumb":
                    thumb = readField(parser, "thumb");
                    break;
                case "url":
                    url = readField(parser, "url");
                    break;
                case "page":
                    page = readField(parser, "page");
                    break;
                case "catalog":
                    catalog = readField(parser, "catalog");
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        ArchiveSearchResultSnippet snippetObj = new ArchiveSearchResultSnippet(snippet, snippetURL);
        return new ArchiveSearchResult(parseInteger(page, 0), published, title, customer, edition, parseInteger(catalog, 0), thumb, url, snippetObj);
    }

    private String readField(XmlPullParser parser, String nameOfField) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, nameOfField);
        String field = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, nameOfField);
        return field;
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For "<page>12</page>" the next event is TEXT "12", and nextTag moves onto the end tag.
        // For an empty "<page/>" the next event is already END_TAG, so "" is returned and
        // readField's END_TAG check still passes. An element holding child elements fails that
        // check with an XmlPullParserException.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips non-essential tags
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting from the current start tag. For <extra><a/></extra>, depth goes 1, then 2
        // on <a>, 1 on </a> and 0 on </extra>. That leaves the parser on the element's own end
        // tag, so the caller's next() reaches the following sibling.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Simple int parser with default value, similar to Integer.parseInt.
     */
    protected int parseInteger(String string, int defaultValue) {
        // Integer.parseInt throws NumberFormatException for null, "", " 12" or "abc", so each of
        // these yields defaultValue and logs a warning.
        int returnValue = defaultValue;
        try {
            returnValue = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            L.w(TAG, "no value found or invalid integer, use default value:" + defaultValue);
        }
        return returnValue;
    }

}
