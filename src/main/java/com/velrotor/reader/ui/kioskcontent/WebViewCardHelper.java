/*
 * Sets up a WebView inside a kiosk card from resource flags and decides what happens to links
 * tapped in it. setupWebViewCard shows a progress bar until the first page finishes. Only then
 * does it install a client that hands each later navigation to getShouldOverrideUrlLoadingHandler.
 * That handler filters URLs by a configured substring. It then routes vlinternal links through
 * handleWebViewFunction, sends other links to an external viewer or opens them in WebActivity. A
 * touch listener keeps the last down coordinates in fields across events to decide whether the
 * parent view may take over a drag.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.L;

public class WebViewCardHelper {
    private static final String TAG = WebViewCardHelper.class.getSimpleName();
    /**
     * Scheme prefix that marks links the app handles itself instead of loading them as web pages.
     */
    private static final String VLINTERNAL_SCHEME = "vlinternal";
    public BaseActivity mActivity;
    private final Resources mResources;

    // Scrolling
    float mStartY = 0;
    float mStartX = 0;

    public WebViewCardHelper(BaseActivity activity) {
        mActivity = activity;
        mResources = Application.getVR();
    }

    /**
     * The first child of holder must be a CardView that contains card_webview and
     * card_webview_progress. Any other first child makes the cast fail.
     */
    public void setupWebViewCard(String contentURL, final ViewGroup holder) {
        CardView webCardView = (CardView) holder.getChildAt(0);
        final boolean openExternal = mResources.getBoolean(R.bool.kiosk_web_view_open_external);
        final boolean noScrolling = mResources.getBoolean(R.bool.kiosk_web_view_no_scrolling);
        final boolean hardwareAcceleration = mResources.getBoolean(R.bool.kiosk_web_view_hardware_acceleration);
        final boolean disableCache = mResources.getBoolean(R.bool.kiosk_web_view_disable_caching);

        final ProgressBar progressBar = (ProgressBar)  webCardView.findViewById(R.id.card_webview_progress);
        progressBar.setVisibility(View.VISIBLE);

        final WebView webView = (WebView) webCardView.findViewById(R.id.card_webview);
        // INVISIBLE rather than GONE keeps the view in the layout while the page loads.
        // onPageFinished makes it visible again.
        webView.setVisibility(View.INVISIBLE);

        webView.setWebChromeClient(new WebChromeClient());

        //this enable the javascript engine
        webView.getSettings().setJavaScriptEnabled(true);

        // App cache settings are applied only when caching is allowed. With caching disabled, the
        // cache mode below is LOAD_NO_CACHE.
        if (!disableCache) {
            // Caching
            String appCachePath = Application.getAppContext().getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(appCachePath);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
        }

        webView.getSettings().setCacheMode(disableCache ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

        // Use a software layer when hardware acceleration is off
        if (!hardwareAcceleration) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Enable chrome inspection in debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (Application.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Once the first page has loaded, intercept further url loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Returning true from this client means the WebView never loads a tapped link
                // itself.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return getShouldOverrideUrlLoadingHandler(url, openExternal);
                    }
                });
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (noScrolling) {
                    // With scrolling off, move events are consumed so the page cannot scroll. Down
                    // and up still reach the WebView, so taps keep working.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                } else {
                    ViewParent viewParent = view.getParent();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mStartY = event.getY();
                            mStartX = event.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example: down at (50,100). A move to y=120 stays within 25 px, so
                            // the parent may not intercept and the WebView keeps the drag. A move
                            // to (55,130) leaves the band while x stays within 10 px, so the
                            // parent may take the vertical drag.
                            if (mStartY - 25 < event.getY() && event.getY() < mStartY + 25) {
                                viewParent.requestDisallowInterceptTouchEvent(true);
                            } else if (mStartX - 10 < event.getX() && event.getX() < mStartX + 10){
                                viewParent.requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        // After a cancelled gesture, the parent may intercept touches again.
                        case MotionEvent.ACTION_CANCEL:
                            viewParent.requestDisallowInterceptTouchEvent(false);
                            break;
                        default:
                            break;
                    }
                }
                // The listener always returns false here, so the WebView still handles the event.
                return false;
            }
        });

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.loadUrl(contentURL);

        //this make transparent corners in the webview if you load the page in a CardView view.
        webView.setBackgroundColor(Color.TRANSPARENT);

                webView.setContentDescription("Kiosk web card");


    }

    /**
     * Always returns true, so the WebView never loads a link itself. A URL that fails the filter
     * is simply dropped.
     */
    protected boolean getShouldOverrideUrlLoadingHandler(String url, boolean openExternal) {
        boolean result = true;

        // If only URLs that contains a specific substring string should be opened.
        boolean isAllowedURL = false;
        // An empty configured string allows every URL. Otherwise only URLs containing it are acted
        // on.
        String clickedUrlContains = mResources.getString(R.string.kiosk_web_view_clicked_urls_contains);
        if (clickedUrlContains.length() > 0) {
            if (url.contains(clickedUrlContains)) {
                isAllowedURL = true;
            }
        } else {
            // If any link is allowed
            isAllowedURL = true;
        }

        if (isAllowedURL) {
            try {
                // Links with the vlinternal:// scheme can switch to a nav drawer item (gototab parameter)
                // or open a url inside the app (url and optional title parameters).
                // If gototab is given, url is ignored.
                if (url.startsWith( VLINTERNAL_SCHEME + "://" )) {
                    Uri uri = Uri.parse(url);
                    String urlParameter = uri.getQueryParameter("url");
                    String titleParameter = uri.getQueryParameter("title");
                    String goToTabParameter = uri.getQueryParameter("gototab");

                    handleWebViewFunction(urlParameter, titleParameter, goToTabParameter);

                } else {
                    if (openExternal) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mActivity.startActivity(i);
                    } else {
                        WebActivity.openWebActivity(mActivity, url, null, null, true, false);
                    }
                }

            } catch (ActivityNotFoundException e) {
                Context context = Application.getAppContext();
                final String errorText = context.getString(R.string.error);
                Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
                L.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    private void handleWebViewFunction(String urlParameter, String titleParameter, String goToTabParameter) {
        if (goToTabParameter != null) {
            // goToTabParameter param call goToTab
            try {
                // A gototab value that is not a number is only logged, and no navigation happens.
                int index = Integer.parseInt(goToTabParameter);
                mActivity.goToNavDrawerItem( index);
            } catch (NumberFormatException e) {
                L.e(TAG, e.getMessage(), e);
            }
        } else {
            WebActivity.openWebActivity(mActivity, urlParameter, null, titleParameter, true, false);
        }
    }
}
