/*
 * Shows one full-RSS item in a WebView that stays hidden behind a progress bar until its first
 * page finishes loading. newInstance stores the item as a serializable argument, onCreate reads it
 * back, and onCreateView sets up the view and calls loadHtml. loadHtml loads a stored local copy,
 * with image tags stripped when offline, or else the item's source URL. Single taps close the host
 * activity unless a link has been handed off since the last resume. The web view is registered
 * with RssDetailActivity when the view is built, and unregistered and destroyed in onDestroy.
 */
package com.velrotor.reader.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.squareup.leakcanary.RefWatcher;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.RssDetailActivity;
import com.velrotor.reader.ui.ShareDialog;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.Charsets;

/**
 * A fragment representing the detail page for a single RSS item within fullrss.
 */
public class RssDetailFragment extends Fragment implements View.OnTouchListener {

    private static final String TAG = RssDetailFragment.class.getSimpleName();
    private WebView mWebView;
    /**
     * Set when a link is handed to another app and cleared in onResume; while it is set, single
     * taps do not close the activity.
     */
    private boolean mLinkedClicked;
    private static final String EXTRA_RSS_ITEM = "extra_rss_item";
    private FullRSS mRssItem;
    private GestureDetector mDetector;
    private ProgressBar mProgressBar;
    /**
     * True from onCreateView until onDestroyView; getWebView returns null outside that window, so
     * loadHtml does nothing then.
     */
    private boolean mIsWebViewAvailable;

    class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Once a link has opened elsewhere, taps are ignored until the fragment resumes, so
            // the activity does not finish behind the opened link.
            if (!mLinkedClicked) {
                close();
            }
            // The tap is reported as consumed whether or not the activity was closed.
            return true;
        }
    }

    /**
     * Create an instance of this fragment.
     */
    public static RssDetailFragment newInstance(FullRSS rssItem) {
        RssDetailFragment fragment = new RssDetailFragment();
        Bundle args = new Bundle();
        // onCreate reads the item back under this same key, so the fragment must be built through
        // this method.
        args.putSerializable(EXTRA_RSS_ITEM, rssItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // We need to initialize the detector for the gestures to work
        mDetector = new GestureDetector(Application.getAppContext(), new WebViewGestureListener());
        // Inflate the layout containing the web view object.
        View rootView = inflater.inflate(R.layout.rss_detail_layout, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // The bar is shown on top while the web view starts out GONE; onPageFinished swaps them.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.bringToFront();
        this.mWebView = (WebView) rootView.findViewById(R.id.web_view);
        this.mWebView.setVisibility(View.GONE);

        // Catch the touch events for the web view to detect single taps.
        this.mWebView.setOnTouchListener(this);

        // Marked available before loadHtml runs below, because loadHtml only loads through
        // getWebView.
        mIsWebViewAvailable = true;
        // Configure related browser settings

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16 and up, pages loaded from file URLs may not read other files or other
            // origins.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Uses the saved text zoom preference, falling back to the WebView's current zoom when
        // none is stored.
        webSettings.setTextZoom(ReaderPreferenceUtilities.getPreferencesInt("com.velrotor.areader.web.view.text.zoom_value", webSettings.getTextZoom()));
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        // Configure the client to use when opening URLs
        mWebView.setWebChromeClient(new WebChromeClient());
        // Navigation is routed outward: the page itself loads in the view, while followed links
        // open in another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView wv, String url) {
                // Both checks guard against the callback arriving after onDestroy has set mWebView
                // to null.
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                if (mWebView != null) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Setting the flag before starting the intent stops the tap that follows a link
                // from also closing the activity.
                mLinkedClicked = true;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    L.e(TAG, e.getMessage(), e);
                }
                // Returning true stops the WebView from loading the URL itself, even when no app
                // could handle it and the error was only logged.
                return true;
            }
        });

        if (L.isLog()) {  // Only enable logging in debug mode.
            // Replaces the plain WebChromeClient set above so that page console output reaches the
            // app log.
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    L.d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    return true;
                }
            });
        }

        // Enable debugging of the web view contents
        if (Application.isDebug() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Application.isDebug()) {
            // In debug builds the cache is cleared, so the following load is not served from
            // cached content.
            mWebView.clearCache(true);
        }

        // Setup the content
        loadHtml();

        // Register the web view with the supplied activity
        ((RssDetailActivity) getActivity()).registerWebView(mWebView);

        return rootView;
    }

    /**
     * getActivity is null once the fragment is detached, so finish is only called while an
     * activity is attached.
     */
    protected void close() {
        FragmentActivity activity = getActivity();
        // Activity might have disappeared
        if (activity != null) {
            activity.finish();
        }

    }

    public void displayShareDialog() {
        ShareDialog.showRssSharingDialog(getActivity(), mRssItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the RSS item from arguments
        mRssItem = (FullRSS) getArguments().getSerializable(
                EXTRA_RSS_ITEM);
    }

    /**
     * Load the content for the web view. This can either take place from a local file or from the website.
     */
    public synchronized void loadHtml() {
        // The item's local name is the storage key checked for a downloaded copy.
        String localURL = mRssItem.getLocalName();
        // Setup the content
        WebView webView = getWebView();
        if (webView != null) {
            if (Storage.getInstance().doesFileExists(localURL)) {
                final File filename = Storage.getInstance().getFile(localURL);
                // Offline, the stored HTML is loaded with its img tags removed, presumably because
                // the images it refers to could not be fetched anyway.
                if (!NetworksUtility.isNetworkAvailable()) {
                    loadHtmlWithoutImageTag(filename);
                } else {
                    L.d(TAG, "Loading local RSS url " + filename.getAbsolutePath());
                    webView.loadUrl("file://" + filename.getAbsolutePath());
                }
            } else {
                L.d(TAG, "Loading RSS url " + mRssItem.getSource());
                // With no stored copy, the item's source address is loaded as it stands.
                webView.loadUrl(mRssItem.getSource());
            }
        }
    }

    /**
     * Reads the file in one buffer sized by available() and decodes it with the platform charset.
     * It then removes every <img ...> tag: for example, "<p>a<img src='x.png'>b</p>" becomes
     * "<p>ab</p>". The result is loaded with an empty base URL, the mime type from a string
     * resource, and UTF-8. On IOException the error is logged and nothing is loaded.
     */
    private void loadHtmlWithoutImageTag(final File filename) {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(filename);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String myString = new String(buffer);
            // remove image tag
            Pattern pattern = Pattern.compile("<img[^>]+\\>", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(myString);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(sb, "");
            }
            matcher.appendTail(sb);
            getWebView().loadDataWithBaseURL("", sb.toString(), Application.getVR().getString(R.string.text_html), Charsets.UTF_8.name(), null);
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
        }
    }

    public void loadBlank() {
        // Navigates the web view to an empty page.
        getWebView().loadUrl("about:blank");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView together with the fragment.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        // Clears the link flag so taps can close the activity again after returning from an opened
        // link.
        mLinkedClicked = false;
        mWebView.onResume();

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // From here on getWebView returns null, although mWebView itself is kept until onDestroy.
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters, destroys and nulls the view together; the null check keeps this from
        // running twice on the same instance.
        if (mWebView != null) {
            ((RssDetailActivity) getActivity()).unregisterWebView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }

        // Has LeakCanary watch this fragment after destruction, to report it if it stays
        // reachable.
        RefWatcher refWatcher = Application.getRefWatcher(getActivity());
        refWatcher.watch(this);
        super.onDestroy();
    }

    public WebView getWebView() {
        // Callers get null whenever the view hierarchy is not alive.
        return mIsWebViewAvailable ? mWebView : null;
    }


    /**
     * Returns true when the WebView had history to step back through, so the caller should not
     * handle the back press itself.
     */
    public boolean backPressed() {
        boolean result = false;

        if (mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        }

        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the web view goes to the gesture detector, which fires
        // onSingleTapConfirmed.
        return mDetector.onTouchEvent(event);
    }

}
