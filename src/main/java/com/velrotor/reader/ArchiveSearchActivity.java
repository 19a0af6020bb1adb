/*
 * Lets the user type a query, fills a search URL template and parses the server's XML reply in the
 * background into hits, which an ArrayAdapter shows. Tapping a hit resolves its customer and
 * catalog to a Provisional off the main thread and passes it to BaseActivity.open with the hit's
 * page. The nested task reads a customer's structure XML and returns the first oldest or newest
 * date it finds, for callers outside this screen.
 */
package com.velrotor.reader;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.parser.ArchiveSearchXMLParser;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.strings.Replace;

import org.apache.commons.io.Charsets;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Response;

/**
 * Searches the editions on the server for a word and opens the edition of a hit at its page.
 */
public class ArchiveSearchActivity extends BaseActivity {

    private static final String TAG = ArchiveSearchActivity.class.getSimpleName();
    /**
     * Page size of one request; only the first page is requested, at offset 0.
     */
    private static final int ROWS = 20;

    private TextView mMessage;
    private ArrayAdapter<ArchiveSearchResult> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_search);
        getActionBarToolbar();
        setTitle(mResources.getString(R.string.archive));
        mMessage = (TextView) findViewById(R.id.archive_search_message);
        // The base adapter gets the item layout and title id, but getView sets all three text
        // views itself, so the default toString text in the title is always overwritten.
        mAdapter = new ArrayAdapter<ArchiveSearchResult>(this, R.layout.archive_search_item, R.id.archive_search_title) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // A hit without a snippet gets an empty string, so Html.fromHtml is never given
                // null.
                ArchiveSearchResult result = getItem(position);
                ((TextView) view.findViewById(R.id.archive_search_title)).setText(result.getTitle());
                ((TextView) view.findViewById(R.id.archive_search_published)).setText(result.getPublished());
                ((TextView) view.findViewById(R.id.archive_search_snippet)).setText(
                        Html.fromHtml(result.getSnippet() == null ? "" : result.getSnippet().getText()));
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.archive_search_results);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openResult(mAdapter.getItem(position));
            }
        });
        final EditText query = (EditText) findViewById(R.id.archive_search_query);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any editor action runs a search, including the Enter key. Returning true only
                // for the search action leaves other actions to their default handling.
                search(query.getText().toString().trim());
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });
    }

    /**
     * An empty query is refused; otherwise the server is asked across the archive's customers.
     */
    private void search(final String query) {
        // Old hits are cleared first, so an empty query or a failed request leaves an empty list.
        mAdapter.clear();
        if (query.isEmpty()) {
            mMessage.setText(mResources.getString(R.string.empty_search_watermark_text));
            return;
        }
        // A debug setting can widen the search to several customer prefixes; without it, only this
        // app's customer prefix is searched.
        String customers = DebugPrefsUtil.getArchiveSearchAcrossPrefixes();
        if (TextUtils.isEmpty(customers)) {
            customers = StringHelper.getCustomerPrefix();
        }
        try {
            // Only the query is URL-encoded, as UTF-8, so spaces and symbols survive in the URL;
            // the other values go into the template as they are.
            String url = Replace.in(R.string.url_archive_search)
                    .replace("CUSTOMERS", customers)
                    .replace("QUERY", URLEncoder.encode(query, Charsets.UTF_8.name()))
                    .replace("OFFSET", 0)
                    .replace("ROWS", ROWS)
                    .replace("LANGUAGE", StringHelper.getSearchLanguage())
                    .format().toString();
            // The message is cleared before the request and set again only when the reply has no
            // hits.
            mMessage.setText("");
            new ArchiveSearchXMLParser(url) {
                @Override
                protected void onPostExecute(ArchiveSearchResultSet resultSet) {
                    // A null result set, as from a failed request, counts as zero hits, so it is
                    // tracked and shown like an empty search.
                    int total = resultSet == null ? 0 : resultSet.getTotalResults();
                    TrackingUtilities.getTracker().trackSearch(null, query, AbstractTracker.Action.Archive, total);
                    if (total == 0) {
                        mMessage.setText(mResources.getString(R.string.search_no_results));
                    } else {
                        mAdapter.addAll(resultSet.getResults());
                    }
                }
            }.execute();
        } catch (XmlPullParserException | IOException e) {
            // Failures in building the request are only logged; the list stays empty and the
            // message blank.
            L.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens the edition of a hit at its page, as a kiosk cover does.
     */
    private void openResult(final ArchiveSearchResult result) {
        // The spinner stays on until BaseActivity.open turns it off after starting the next
        // screen. Here it is turned off only when the lookup fails.
        setSpinnerState(true);
        new AsyncTask<Void, Void, Provisional>() {
            @Override
            protected Provisional doInBackground(Void... params) {
                try {
                    // Runs on a worker thread because the lookup does I/O. An IOException yields
                    // null, which onPostExecute handles by stopping the spinner.
                    return Provisional.getProvisional(result.getCustomer(), result.getCatalog());
                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Provisional provisional) {
                if (provisional != null) {
                    // A hit carries no article reference, so refId is null; the page is passed
                    // instead.
                    open(provisional, null, result.getPage());
                } else {
                    setSpinnerState(false);
                }
            }
        }.execute();
    }

    /**
     * Finds the oldest or newest date of a customer's editions in its structure XML, as yyyy-MM-dd,
     * or "" when it can't be had. An empty folder id means the first folder.
     */
    public static class GetOldNewestDateFromCustomer extends AsyncTask<Void, Void, String> {

        /**
         * Which date, by its element in the structure XML.
         */
        public enum DateFormatFromStructure {
            /**
             * The constant's string is the tag name searched for under a matching folder.
             */
            OLDEST_DATE("min_date"), NEWEST_DATE("max_date");

            private final String mElement;

            DateFormatFromStructure(String element) {
                mElement = element;
            }
        }

        private final String mCustomer;
        private final String mFolderId;
        private final DateFormatFromStructure mWhich;

        public GetOldNewestDateFromCustomer(String customer, String folderId, DateFormatFromStructure which) {
            mCustomer = customer;
            mFolderId = folderId;
            mWhich = which;
        }

        @Override
        protected String doInBackground(Void... params) {
            Response response = null;
            try {
                // The finally block closes the response on every path, including the early return
                // from inside the loop.
                response = URLHelper.getHttpResponse(StructureParser.getStructureUrl(mCustomer));
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(response.body().byteStream(), Charsets.UTF_8.name());
                boolean inFolder = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("folder".equals(parser.getName())) {
                        // Each folder start tag decides whether the date elements that follow
                        // count. With an empty id every folder matches, so the first such element
                        // in the document wins. Otherwise only a folder whose id attribute equals
                        // mFolderId matches.
                        inFolder = TextUtils.isEmpty(mFolderId) || mFolderId.equals(parser.getAttributeValue(null, "id"));
                    } else if (inFolder && mWhich.mElement.equals(parser.getName())) {
                        // Only the text before the first space is kept, so a value shaped
                        // "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd"; a value without a space is
                        // returned whole.
                        return parser.nextText().split(" ")[0];
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                L.e(TAG, e.getMessage(), e);
            } finally {
                Utils.closeResponse(response);
            }
            // Reached when no matching element exists or parsing failed.
            return "";
        }
    }
}
