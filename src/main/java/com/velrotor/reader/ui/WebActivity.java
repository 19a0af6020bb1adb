/*
 * Shows a page in a WebView and falls back to a second URL, or to a no-network toast, when there
 * is no URL, no network or a failed fetch. openWebActivity packs the URL, fallback, title and two
 * link flags into the intent. onCreate reads them into fields that the WebViewClient checks for
 * each link. http and https pages are fetched on a background thread and the HTML is handed to the
 * WebView. Any other URL goes straight to the WebView. The progress bar hides when a page
 * finishes, or at once when there is nothing to show.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;

import okhttp3.Response;

/**
 * Shows a web page in the app, or its fallback page (an asset or a stored copy) when offline or
 * when the page cannot be fetched.
 */
public class WebActivity extends BaseActivity {
    private static final String TAG = WebActivity.class.getSimpleName();
    /**
     * Intent key set only by openWebActivity; it exists only within this class.
     */
    private static final String FORCE_USE_WEB_VIEW = "com.velrotor.reader.force_use_web_view";

    private WebView mWebView;
    private View mProgressBar;
    private String mFallbackUrl;
    private boolean mWebViewHandlesLinks;
    private boolean mForceUseWebView;

    public static void openWebActivity(Activity activity, String url, String title) {
        // The short form has no fallback, keeps links inside the page's view and leaves
        // forceUseWebView off.
        openWebActivity(activity, url, null, title, true, false);
    }

    /**
     * With webViewHandlesLinks, links stay in the page's view; otherwise they open in the browser,
     * except non-http links when forceUseWebView is set.
     */
    public static void openWebActivity(Activity activity, String url, String fallbackUrl, String title,
                                       boolean webViewHandlesLinks, boolean forceUseWebView) {
        Intent intent = new Intent(activity, WebActivity.class)
                .putExtra(Keys.URL, url)
                .putExtra(Keys.LINK_FALLBACK, fallbackUrl)
                .putExtra(Keys.TITLE, title)
                .putExtra(Keys.WEB_VIEW_HANDLES_LINKS, webViewHandlesLinks)
                .putExtra(FORCE_USE_WEB_VIEW, forceUseWebView);
        activity.startActivity(intent);
    }

    public static void startExternalBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the URL, the failure is only logged and the user sees nothing.
            L.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        getActionBarToolbar();
        String title = intent.getStringExtra(Keys.TITLE);
        // With no title extra the app name is shown.
        setTitle(title != null ? title : mResources.getString(R.string.app_name));
        mFallbackUrl = intent.getStringExtra(Keys.LINK_FALLBACK);
        // Both flags default to false, so an intent not built by openWebActivity sends every link
        // to the external browser.
        mWebViewHandlesLinks = intent.getBooleanExtra(Keys.WEB_VIEW_HANDLES_LINKS, false);
        mForceUseWebView = intent.getBooleanExtra(FORCE_USE_WEB_VIEW, false);
        mProgressBar = findViewById(R.id.web_progress_bar);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself; true means the browser
                // was started and the WebView stays on the current page. "https" also starts with
                // "http", so with forceUseWebView only other schemes stay inside.
                if (mWebViewHandlesLinks || (mForceUseWebView && !url.startsWith("http"))) {
                    return false;
                }
                startExternalBrowser(WebActivity.this, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        loadPage(intent.getStringExtra(Keys.URL));
    }

    /**
     * http pages are fetched here, so that a failure can fall back to the other page.
     */
    private void loadPage(final String url) {
        // Both a missing URL and no network go to the fallback before any fetch is tried.
        if (url == null || NetworksUtility.noNetworkAvailable()) {
            loadFallback();
        } else if (!url.startsWith("http")) {
            mWebView.loadUrl(url);
        } else {
            // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of
            // waiting in the serial queue.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Response response = null;
                    try {
                        response = URLHelper.getHttpResponse(url);
                        return response.body().string();
                    } catch (IOException e) {
                        L.w(TAG, url + ": " + e.getMessage());
                        return null;
                    } finally {
                        // Runs on success and failure alike, so the response is always released
                        // after its body is read.
                        Utils.closeResponse(response);
                    }
                }

                @Override
                protected void onPostExecute(String html) {
                    if (html == null) {
                        loadFallback();
                    } else {
                        // The page URL serves as the base URL, so relative links and resources
                        // resolve against it, and as the history entry.
                        mWebView.loadDataWithBaseURL(url, html, mResources.getString(R.string.text_html), "UTF-8", url);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void loadFallback() {
        if (mFallbackUrl != null) {
            // The progress bar stays up here until onPageFinished fires for the fallback page.
            mWebView.loadUrl(mFallbackUrl);
        } else {
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
        }
    }
}
