/*
 * Loads an edition's article teasers off the main thread. doInBackground returns the stored
 * teasers; only when there are none does it call updateTeasers, which fetches the feed and
 * rewrites the table, and then it reads the table again. updateTeasers can also be called on its
 * own with the version the caller already has, so the teasers are refreshed only when the feed is
 * newer.
 */
package com.velrotor.reader.model.network;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the article teasers of an edition: the stored ones, else those of the teasers feed
 * (url_teasers, JSON {"version": N, "teasers": [...]} with the teasers table's column names).
 */
public class GetTeaserContent extends AsyncTask<Void, Void, List<Teaser>> {

    private static final String TAG = GetTeaserContent.class.getSimpleName();
    private final String mCustomer;
    private final int mCatalog;

    public GetTeaserContent(String customer, int catalog) {
        mCustomer = customer;
        mCatalog = catalog;
    }

    @Override
    protected List<Teaser> doInBackground(Void... params) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();
        List<Teaser> teasers = databaseHelper.getArticleTeaser(mCustomer, mCatalog);
        // A current version of -1 means any feed version of 0 or more replaces the table. A
        // JSONException is logged, and the still empty list is returned.
        if (teasers.isEmpty()) {
            try {
                updateTeasers(-1);
                teasers = databaseHelper.getArticleTeaser(mCustomer, mCatalog);
            } catch (JSONException e) {
                L.e(TAG, e.getMessage(), e);
            }
        }
        return teasers;
    }

    /**
     * Replaces the stored teasers with the feed's when its version is newer than the given one.
     * Blocks; returns whether they were replaced.
     */
    public boolean updateTeasers(int currentTeaserVersion) throws JSONException {
        Response response = null;
        JSONObject feed;
        try {
            response = URLHelper.getHttpResponse(Application.getVR().getString(R.string.url_teasers, mCustomer, mCatalog));
            // The body is read in full as a string before the response is closed in finally. A
            // JSONException from bad JSON leaves this method and goes to the caller.
            feed = new JSONObject(response.body().string());
        } catch (IOException e) {
            L.w(TAG, e.getMessage());
            return false;
        } finally {
            Utils.closeResponse(response);
        }
        int version = feed.getInt(Teaser.VERSION);
        // Equal versions count as not newer: with a feed at version 4 and a current version of 4,
        // nothing is touched.
        if (version <= currentTeaserVersion) {
            return false;
        }
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();
        // Old teasers are deleted before any new one is read, so a JSONException part way through
        // leaves only the entries stored before it.
        databaseHelper.deleteArticleTeasers(mCatalog);
        JSONArray teasers = feed.getJSONArray("teasers");
        for (int i = 0; i < teasers.length(); i++) {
            JSONObject t = teasers.getJSONObject(i);
            // page, refid and title are required and throw JSONException when absent. The opt
            // fields default to an empty string or 0, and priority defaults to 1. Every row gets
            // the feed's version.
            databaseHelper.insertContainer(new Teaser(mCustomer, mCatalog, t.getInt(Teaser.PAGE), t.getString(Teaser.REFID),
                    t.optString(Teaser.FOLDER), t.getString(Teaser.TITLE), t.optString(Teaser.BLURB), t.optString(Teaser.EXTERNAL_ID),
                    t.optString(Teaser.IMAGE), version, t.optString(Teaser.PUBLISHED), t.optInt(Teaser.IMAGE_WIDTH),
                    t.optInt(Teaser.IMAGE_HEIGHT), t.optInt(Teaser.PRIORITY, 1)));
        }
        return true;
    }
}
