/*
 * Nav drawer web item for the info page, with URLs, titles and tracking name taken from resources.
 * When the info URL lies under the info view host path and a copy of the info HTML is in storage,
 * the constructor points the fallback at that local file and makes the item available offline.
 * Each launch opens the page through the web item and then, if a resource flag allows it,
 * downloads the info HTML on a background thread, so that a later construction can use it as the
 * fallback.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public class NavDrawerItemInfo extends NavDrawerItemWeb {

    private static final String TAG = NavDrawerItemInfo.class.getSimpleName();

    public NavDrawerItemInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getVR();

        mUrl = resources.getString(R.string.info_url);
        mFallbackUrl = resources.getString(R.string.info_fallback_url);

        // Offline stays allowed only if it already was and either URL names a bundled asset; the
        // cached-file branch below can still turn it on.
        mAvailableInOfflineMode = mAvailableInOfflineMode && (ResourcesUtilities.existsAssetFile(mUrl) || ResourcesUtilities.existsAssetFile(mFallbackUrl));

        // Only URLs starting with this host path use the cached copy and let the web view handle
        // links.
        if (mUrl.startsWith(Application.getVR().getString(R.string.url_info_view_host_path))){
            final String infoHtmlFilename = Application.getVR().getString(R.string.local_url_info_html);
            if (Storage.getInstance().doesFileExists(infoHtmlFilename)){
                File infoHtmlFile = Storage.getInstance().getFile(infoHtmlFilename);
                L.d(TAG, "We have cached info.html, so set it as fallback: " + infoHtmlFile.getAbsolutePath());
                mFallbackUrl = "file://" + infoHtmlFile.getAbsolutePath();
                mAvailableInOfflineMode = true;
            }
            // Set for every URL under the host path, whether or not a cached copy exists.
            mWebViewHandlesLinks = true;
        }

        mWebTitle = resources.getString(R.string.info);
        setTitle(resources.getString(R.string.navdrawer_item_info));
        mTracking = "Info";
    }

    @Override public void startActivity() {
        super.startActivity();
        // The download starts after the page is opened, so it refreshes the copy for the next time
        // rather than for this view.
        if (Application.getVR().getBoolean(R.bool.should_cache_info_html_for_offline_viewing)){
            AsyncTask.execute(new Runnable() {
                @Override public void run() {
                    downloadInfoHtml();
                }
            });
        }
    }

    private void downloadInfoHtml() {
        // Downloads from the resource URL passed through enrichUrl, not from mUrl.
        final String url = URLHelper.enrichUrl(Application.getVR().getString(R.string.info_url));
        final Storage storage = Storage.getInstance();
        final String infoHtmlFilename = Application.getVR().getString(R.string.local_url_info_html);

        InputStream inputStream = null;
        Response response = null;

        L.d(TAG, "Downloading info view html from url: "+url);

        try {
            response = URLHelper.getHttpResponse(url);
            inputStream = response.body().byteStream();
            storage.writeFile(inputStream, infoHtmlFilename);
        } catch (HttpException e){
            // A 404 removes the cached copy so it is no longer offered as the fallback; other HTTP
            // errors keep the old copy.
            if (e.getCode() == 404){
                storage.deleteFile(infoHtmlFilename);
            }
        } catch (IOException e){
            L.e(TAG, e.getMessage(), e);
        } finally {
            // Runs whether or not the steps above succeeded, including when no response was
            // obtained.
            Utils.closeQuietly(inputStream);
            Utils.closeResponse(response);
        }
    }
}
