/*
 * A hidden diagnostics screen that shows the package name, version summary and stored unique id,
 * and listens for gestures on a touch overlay. When the last eight flings are Up, Up, Down, Down,
 * Left, Right, Left, Right, it opens a WebView with an HTML page of configuration details. The
 * page draws on the feature list filled in onCreate, is built once per instance and is cached in
 * content, which the email button also sends as rendered text. Three confirmed single taps open a
 * chooser that mails the app's log files instead, and the saved-state bundle keeps the panel open
 * across recreation.
 */
package com.velrotor.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.providers.AdProviderFactory;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.android.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;

public class InternalDebugActivity extends BaseActivity {

    private static final String TAG = InternalDebugActivity.class.getSimpleName();

    private GestureDetector gestureDetector;
    /**
     * Shared by the overlay so that every touch on it goes through gestureDetector; the result it
     * returns decides whether the overlay keeps receiving the rest of a gesture.
     */
    View.OnTouchListener gestureListener;

    private enum Direction {
        Up, Down, Left, Right
    }

    private static final String STATE_OF_SHOW_KEY = "com.velrotor.reader.debug_show_info";
    private static final int SWIPE_MIN_DISTANCE = 0;
    private static final int SWIPE_THRESHOLD_VELOCITY = 500;

    /**
     * Set only by showSecretInfo and saved in onSaveInstanceState, so a recreated activity reopens
     * the panel from onCreate.
     */
    boolean showInfo = false;

    /**
     * Each recognised fling is appended here. Only the last eight entries are checked, so earlier
     * stray flings never block a later correct sequence, and a match clears the list.
     */
    List<Direction> swipes = new ArrayList<>();
    /**
     * Filled once by setupFeaturesList during onCreate; its order is the order shown on the page.
     */
    List<String> features = new ArrayList<>();

    /**
     * Counts confirmed single taps. It is reset in onCreate and after every third tap.
     */
    private int mClickCount;

    private Context context;

    private static final String LINE_BREAK = "<br/>";

    /**
     * Cached HTML for the secret page. It stays null until showSecretInfo first runs, and is then
     * reused by the WebView and the email button.
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_debug);

        context = Application.getAppContext();

        Button emailButton = (Button) findViewById(R.id.button);
        emailButton.setOnClickListener(new SecretEmailOnClickListener());

        gestureDetector = new GestureDetector(this, new MyGestureDetector());

        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        TextView appIdAndVersionTextView = (TextView) findViewById(R.id.app_id);
        appIdAndVersionTextView.setText(getPackageName());

        TextView versionTextView = (TextView) findViewById(R.id.version);
        final String version = Application.getVersionName();
        final int versionCode = Application.getVersionCode();
        final String genericVersion = "v2.16.04";
        final String summary = mResources.getString(R.string.preference_app_version_summary, version, versionCode, genericVersion);
        versionTextView.setText(summary);

        TextView deviceIdTextView = (TextView) findViewById(R.id.device_id);
        final String description = ReaderPreferenceUtilities.getPreferencesString("preference_unique_id");
        deviceIdTextView.setText(description);

        View view = findViewById(R.id.internal_overlay);
        view.setOnTouchListener(gestureListener);

        // Must run before the saved-state check below, because showSecretInfo reads features
        // through getActiveFeatures.
        setupFeaturesList();

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(STATE_OF_SHOW_KEY)) {
                showSecretInfo();
            }
        }

        mClickCount = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.getIntent() != null) {
            final Intent intent = this.getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                // Only VIEW intents are handed on; other actions leave the screen as it is.
                handleDeepLinking(intent);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_OF_SHOW_KEY, showInfo);
    }

    private void showSecretInfo() {

        // Sets a static flag on DebugPrefsUtil, so the change stays visible to other code for the
        // life of the process, not just this screen.
        DebugPrefsUtil.showDebugMenu = true;

        showInfo = true;
        View view = findViewById(R.id.content);
        view.setVisibility(View.VISIBLE);
        // Swaps the plain app-info block for the detailed panel.
        findViewById(R.id.internal_app_info).setVisibility(View.GONE);
        String analyticsPropertyId = getText(context, R.string.google_analytics_property_id);
        String debugAnalyticsId = DebugPrefsUtil.getAnalyticsId();

        // A debug analytics id replaces the resource value unless it is the literal "DEFAULT".
        if (!"DEFAULT".equals(debugAnalyticsId)) {
            L.d(TAG, "Using GA id " + debugAnalyticsId);
            analyticsPropertyId = debugAnalyticsId;
        }

        final String scheme = Application.getVR().getString(R.string.scheme);
        final String packageId = Application.getAppContext().getPackageName();
        final String prefix = StringHelper.getCustomerPrefix();
        // Built from the custom scheme, the package name and the customer prefix, concatenated
        // into the query without encoding.
        final String deepLinkingUrl = "http://test.host.example/clh/index.php?prefix=" + scheme + "&packageId="
            + packageId + "&customer=" + prefix;

        // The page is built only on the first call per instance. Later calls, such as a repeated
        // secret swipe, reuse it, so values like the registration id reflect that first call.
        if (this.content == null) {
            StringBuilder content = new StringBuilder();

            content.append("<!DOCTYPE HTML>");
            content.append("<html>");
            content.append("<body>");
            content.append(getText(context, R.string.app_name));
            content.append(LINE_BREAK);
            content.append("<b>Generic version tag:</b>");
            content.append(LINE_BREAK);
            content.append("v");
            content.append("2.16.04");
            content.append(LINE_BREAK);
            content.append(analyticsPropertyId);
            content.append(getText(context, R.string.customer_prefix));
            content.append(getText(context, R.string.main_prefix));
            content.append(LINE_BREAK);
            content.append(LINE_BREAK);
            content.append("<b>Ads URL:</b>");
            content.append(LINE_BREAK);
            content.append(getAdsUrl());
            content.append(LINE_BREAK);
            content.append(LINE_BREAK);
            content.append("<b>Available URL:</b>");
            content.append(LINE_BREAK);
            content.append(StringHelper.getKioskSourceLog(getApplicationContext()));
            content.append(LINE_BREAK);
            content.append(LINE_BREAK);
            content.append("<b>Authenticate URL:</b>");
            content.append(LINE_BREAK);
            content.append(getAuthenticateUrl());
            content.append(LINE_BREAK);
            content.append(LINE_BREAK);
            content.append("<b>Features:</b>");
            content.append(LINE_BREAK);
            content.append(getActiveFeatures());
            content.append(LINE_BREAK);
            content.append(LINE_BREAK);
            content.append("<b>Push notification registration id:</b>");
            content.append(LINE_BREAK);
            content.append(CloudMessagingUtilities.getRegistrationId(this));
            content.append(LINE_BREAK);
            content.append(LINE_BREAK);
            content.append("<b>Device id:</b>");
            content.append(LINE_BREAK);
            content.append(SystemUtil.getDeviceId());
            content.append(LINE_BREAK);
            content.append(LINE_BREAK);
            content.append("<b>Deep link examples:</b>");
            content.append(LINE_BREAK);
            content.append("<a href=\"" + deepLinkingUrl + "\">Open deep-linking test page</a>");

            if (Application.isDebugBuildType()) {
                content.append(LINE_BREAK);
                content.append(LINE_BREAK);
                content.append("<b>Heap space:</b>");
                content.append(LINE_BREAK);
                // Integer division gives whole MiB; for example, a maxMemory of 268435456 bytes
                // shows as 256.
                content.append(Runtime.getRuntime().maxMemory() / 1024 / 1024);
            }

            content.append("</body>");
            content.append("</html>");

            this.content = content.toString();
        }

        WebView webView = (WebView) view.findViewById(R.id.webview);
        // Passes the cached page and the MIME type from the text_html resource to loadData, with
        // the encoding given as UTF-8.
        webView.loadData(content, getResources().getString(R.string.text_html), Charsets.UTF_8.name());
    }

    /**
     * Turns a resource into a labelled HTML block: the entry name "customer_prefix" becomes
     * "customer prefix", goes through upperCaseFirstLetter, and the result is
     * "<br/><b>…:</b><br/>value<br/>". The context argument is not read.
     */
    private String getText(Context context, int id) {
        String title = Application.getVR().getResourceEntryName(id);
        title = title.replaceAll("_", " ");
        return String.format("<br/><b>%s:</b><br/>%s<br/>", StringHelper.upperCaseFirstLetter(title), Application.getVR().getString(id));
    }

    private String getAdsUrl(){
        return AdUtility.getAdsUrl();
    }

    /**
     * Each feature is followed by a line break, so an empty list gives an empty string.
     */
    private String getActiveFeatures() {
        StringBuilder featureList = new StringBuilder();
        for(String feature : features) {
            featureList.append(feature);
            featureList.append(LINE_BREAK);
        }
        return featureList.toString();
    }

    private void setupFeaturesList() {

        // Archive features follow the debug preferences; most of the rest follow boolean
        // resources.
        if(DebugPrefsUtil.isArchiveEnabled()) {
            features.add("Archive");
        }

        if(DebugPrefsUtil.isArchiveSearchEnabled()) {
            features.add("Archive search");
        }

        // These two entries are added unconditionally.
        features.add("Pictures in article view");

        if (Application.getVR().getBoolean(R.bool.enable_article_sharing)) {
            features.add("Email and Social Sharing");
        }

        features.add("Picture galleries in the article view");

        if (Application.getVR().getBoolean(R.bool.use_page_bar)) {
            features.add("Horizontal Page Overview");
        }

        if (Application.getVR().getBoolean(R.bool.use_bookmarks)) {
            features.add("Bookmarks");
        }

        if (Application.getVR().getBoolean(R.bool.show_enrichment_blinks)) {
            features.add("Clickable Ads");
        }

        if (Application.getVR().getBoolean(R.bool.auto_delete_enable)) {
            features.add("Auto delete");
        }

        if (Application.getVR().getBoolean(R.bool.auto_download_enable)) {
            features.add("Automatic download");
        }

        if(Application.getVR().getBoolean(R.bool.rss_enabled)) {
            // RSS shows under exactly one of two names, chosen by whether kiosk cards open a link.
            if(Application.getVR().getBoolean(R.bool.rss_cards_in_kiosk_opens_link)) {
                features.add("Newsticker");
            } else {
                features.add("Live feed");
            }
        }

        // Push support is inferred from a non-empty sender id resource.
        if (Application.getVR().getString(R.string.google_cloud_messaging_app_sender_id).length() > 0 ) {
            features.add("Push Notifications");
        }

        if (Application.getVR().getBoolean(R.bool.region_picker)) {
            features.add("Region Picker");
        }

        if (Application.getVR().getBoolean(R.bool.rate_this_app_enabled)) {
            features.add("Rate this app");
        }

        // A ClassNotFoundException is taken to mean the SDK is absent, so its entry is simply left
        // out.
        try {
            if (AdProviderFactory.getCxenseClass() != null) {
                features.add("Cxense SDK integration");
            }
        } catch (ClassNotFoundException ignore) {
            // Do nothing
        }

        try {
            if (AdProviderFactory.getAdtechClass() != null) {
                features.add("Adtech SDK integration");
            }
        } catch (ClassNotFoundException ignore) {
            // Do nothing
        }

    }

    /**
     * Fills the authenticate URL format with empty strings and a zero, keeping only the OS release
     * and "android" as real values. The format must accept twelve arguments, and its second
     * placeholder must accept an int.
     */
    public String getAuthenticateUrl() {
        String format = getResources().getString(R.string.url_authenticate);
        return String.format(
                format,
                "",
                0,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                Build.VERSION.RELEASE,
                "android",
                ""
        );
    }

    /**
     * Does nothing when getExternalFilesDir returns null, for example when external storage is
     * unavailable.
     */
    private void openSendLogChooser() {
        File logDir = Application.getAppContext().getExternalFilesDir(null);
        if (logDir != null) {
            File logfile1 = new File(logDir.getAbsolutePath() + "/current.log");
            File logfile2 = new File(logDir.getAbsolutePath() + "/previous.log");
            // Create intent and chooser
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, mResources.getString(R.string.app_name) + " " +
                    StringHelper.getCustomerPrefix() + " logs");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Each log is attached only if it exists and is readable, so the chooser may open with
            // one attachment or none.
            if (logfile1.exists() && logfile1.canRead()) {
                Uri attachmentUri1 = Uri.fromFile(logfile1);
                uris.add(attachmentUri1);
            }
            if (logfile2.exists() && logfile2.canRead()) {
                Uri attachmentUri2 = Uri.fromFile(logfile2);
                uris.add(attachmentUri2);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, "Send log files..."));
        }
    }

    /**
     * Sends the cached page as an HTML-typed share. Html.fromHtml turns it into styled text, so
     * the recipient sees formatted text rather than raw tags.
     */
    public class SecretEmailOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(InternalDebugActivity.this.getString(R.string.text_html));
            i.putExtra(Intent.EXTRA_SUBJECT,
                    "Debug data from " + mResources.getString(R.string.app_name));
            // The button shows only with the secret page, so content has been built when it is
            // pressed.
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
            try {
                startActivity(Intent.createChooser(i, "Send mail..."));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(InternalDebugActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns flings into swipe directions and counts confirmed taps; both paths return true so that
     * the detector treats the events as consumed.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // horizontal swipe
                if (Math.abs(velocityX) > Math.abs(velocityY)) {

                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        swipes.add(Direction.Left);
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        swipes.add(Direction.Right);
                        // The sequence is checked only after a Right fling, since a valid pattern
                        // can only end on Right.
                        checkForCorrectSwipeOrder();
                    }
                }
                // vertical swipe
                else {
                    if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        swipes.add(Direction.Up);
                    } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        swipes.add(Direction.Down);
                    }
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            return true;
        }

        private void checkForCorrectSwipeOrder() {
            // Example: with swipes [Down, Up, Up, Down, Down, Left, Right, Left, Right], the size
            // is 9 and entries 1 to 8 match, so the list is cleared and the panel opens.
            if (swipes.size() > 7 && swipes.get(swipes.size() - 8) == Direction.Up &&
                    swipes.get(swipes.size() - 7) == Direction.Up &&
                    swipes.get(swipes.size() - 6) == Direction.Down &&
                    swipes.get(swipes.size() - 5) == Direction.Down &&
                    swipes.get(swipes.size() - 4) == Direction.Left &&
                    swipes.get(swipes.size() - 3) == Direction.Right &&
                    swipes.get(swipes.size() - 2) == Direction.Left &&
                    swipes.get(swipes.size() - 1) == Direction.Right
            ) {
                swipes.clear();
                showSecretInfo();
            }

        }

        /**
         * Returning true on the down event claims the gesture. Without it, the listener would
         * return false and the overlay would not receive the rest of the gesture, so flings and
         * taps would never be detected.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Pre-increment means the toast counts from 1; on the third tap it shows "3 click(s)",
            // the count resets, and the log chooser opens.
            Toast.makeText(InternalDebugActivity.this, ++mClickCount + " click(s)", Toast.LENGTH_SHORT).show();
            if (mClickCount >= 3) {
                mClickCount = 0;
                openSendLogChooser();
            }
            return true;
        }
    }
}
