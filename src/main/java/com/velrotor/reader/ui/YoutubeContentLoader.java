/*
 * Fetches the items of a YouTube playlist over HTTP and turns each JSON entry into a
 * YoutubeContentItem. The constructor reads the API key and cache period from resources once, and
 * getYouTubeItems builds the request URL, runs it synchronously through the shared OkHttp client
 * and parses the "items" array. Missing configuration, network errors and JSON errors are logged
 * and give an empty or partial list instead of an exception.
 */
package com.velrotor.reader.ui;

import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeContentLoader {

    private final static String TAG= YoutubeContentLoader.class.getSimpleName();

    private final String mGoogleApiKey;
    /**
     * Redownload period in milliseconds, divided by 1000 for the request's max-age, so 300000
     * becomes 300 seconds.
     */
    private final int mRedownloadPeriodMs;
    private final Resources mResources;


    public YoutubeContentLoader() {
        this.mResources = Application.getVR();
        this.mGoogleApiKey = mResources.getString(R.string.google_developer_api_key);
        this.mRedownloadPeriodMs = mResources.getInteger(R.integer.kiosk_xml_redownload_period);
    }

    public ArrayList<YoutubeContentItem> getYouTubeItems(String YoutubePlaylistId) {
        ArrayList<YoutubeContentItem> listOfYoutubeItems;
        // A null or empty id falls back to the playlist id from resources, which may itself be
        // empty and is caught by the check below.
        if(YoutubePlaylistId == null || YoutubePlaylistId.length() == 0) {
            YoutubePlaylistId = mResources.getString(R.string.youtube_playlist_id);
        }

        if (mGoogleApiKey.length() == 0) {
            L.w(TAG, "No Google Developer API key available");
            listOfYoutubeItems = new ArrayList<>();
        }
        else if (YoutubePlaylistId.length() == 0) {
            L.w(TAG, "YouTube playlist id");
            listOfYoutubeItems = new ArrayList<>();
        }
        else {
            int maxResults;
            // The number of results comes from separate resources for mobile and for other
            // connection types.
            if (NetworksUtility.getConnectionType() == ConnectivityManager.TYPE_MOBILE) {
                maxResults = mResources.getInteger(R.integer.youtube_playlist_size_mobile);
            } else {
                maxResults = mResources.getInteger(R.integer.youtube_playlist_size_wifi);
            }
            // The format resource receives the playlist id, result count and API key in that
            // order.
            String url = mResources.getString(R.string.url_youtube_playlist_items, YoutubePlaylistId, maxResults, mGoogleApiKey);
            L.d(TAG, "Loading youtube items for playlist: " + YoutubePlaylistId);

            listOfYoutubeItems = new ArrayList<>();
            OkHttpClient client = OkHttpClientFactory.getInstance();
            // max-age accepts a cached response up to the redownload period old, and max-stale
            // also accepts one up to 7200 seconds past expiry.
            Request request = new Request.Builder()
                    .url(url)
                    .cacheControl(new CacheControl.Builder()
                            .maxAge(mRedownloadPeriodMs / 1000, TimeUnit.SECONDS)
                            .maxStale(120 * 60, TimeUnit.SECONDS)
                            .build())
                    .build();
            Response response = null;
            try {
                Call call = client.newCall(request);
                response = call.execute();
                // Non-successful responses become an IOException so they share the catch below.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                JSONObject jobj = new JSONObject(response.body().string());
                JSONArray jArray = jobj.getJSONArray("items");
                // A JSONException part-way through keeps the items already added in the returned
                // list.
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject video = (JSONObject) jArray.get(i);
                    listOfYoutubeItems.add(new YoutubeContentItem(video));
                }
            } catch (IOException | JSONException e) {
                L.e(TAG, e.getMessage(), e);
            } finally {
                // Runs whether parsing succeeded or not; response is still null if newCall or
                // execute threw.
                Utils.closeResponse(response);
            }
        }
        return listOfYoutubeItems;
    }
}
