/*
 * Downloads the ads feed and writes each ad, with its sources, to the database. Each ad is first
 * offered to updateAd. Only when no stored ad matches is it inserted, and its sources are then
 * inserted with the new ad's row id. Network errors reach the caller; malformed JSON is logged and
 * stops the run.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the ads feed (JSON, url_ads) into the ads and adsource tables. An ad already stored
 * under its name, customer and folder is updated.
 */
public final class AdUtility {

    private static final String TAG = AdUtility.class.getSimpleName();

    private AdUtility() {
    }

    public static String getAdsUrl() {
        return URLHelper.enrichUrl(Application.getVR().getString(R.string.url_ads));
    }

    /**
     * An IOException reaches the caller, while a JSONException is logged and ends the loop, so ads
     * stored before the bad entry are kept.
     */
    public static void fetchAds(String url) throws IOException {
        Response response = null;
        try {
            response = URLHelper.getHttpResponse(url);
            // The body must be a JSON object with an "ads" array.
            JSONArray ads = new JSONObject(response.body().string()).getJSONArray("ads");
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();
            for (int i = 0; i < ads.length(); i++) {
                JSONObject json = ads.getJSONObject(i);
                List<AdSource> sources = new ArrayList<AdSource>();
                // type, name, customer and the "sources" array are required (get*), and a missing
                // one aborts the run; the opt* fields default to "" or 0.
                JSONArray jsonSources = json.getJSONArray("sources");
                for (int j = 0; j < jsonSources.length(); j++) {
                    JSONObject s = jsonSources.getJSONObject(j);
                    // The ad id is 0 for now, because the parent row id is only known after the ad
                    // is inserted.
                    sources.add(new AdSource(0, s.getString("source"), s.optString("type"), s.optString("resolution"),
                            s.optString("orientation"), s.optInt("width"), s.optInt("height")));
                }
                Ad ad = new Ad(0, AdTypes.getAdType(json.getString("type")), json.getString("name"), json.getString("customer"),
                        json.optString("url"), 0, json.optString("tracking"), json.optString("folder"), json.optString("catalogs"),
                        json.optString("pages"), json.optString("date_from"), json.optString("date_to"), sources);
                // The sources are written only for newly inserted ads; this method does not touch
                // the sources of an updated ad.
                if (!databaseHelper.updateAd(ad)) {
                    // The parent must be inserted before its sources, because each source needs
                    // its row id, cast here from long to int.
                    int id = (int) databaseHelper.insertContainer(ad);
                    for (AdSource source : sources) {
                        source.setAdId(id);
                        databaseHelper.insertContainer(source);
                    }
                }
            }
        } catch (JSONException e) {
            L.e(TAG, e.getMessage(), e);
        } finally {
            Utils.closeResponse(response);
        }
    }
}
