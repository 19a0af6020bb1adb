package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.URLHelper;

import java.io.IOException;
import java.util.Map;

/**
 * Class to parse deep-linking intents and pass it on to the different activities.
 */
public class IntentHandler {
    private final static String TAG = IntentHandler.class.getSimpleName();
    /**
     * Sentinel for an unset catalog; a real catalog of -1 cannot be told apart from no catalog.
     */
    private static final int NO_VALUE = -1;
    private static final String URI_HOST_OPEN = "open";
    private static final String URI_HOST_SEARCH = "search";
    private static final String URI_HOST_VIEW = "view";
    private static final String URI_HOST_ARGUMENT = "argument";
    private static final String URI_TARGET_DATE = "date";
    private static final String URI_TARGET_DATE_FROM = "date_from";
    private static final String URI_TARGET_DATE_TO = "date_to";
    private static final String URI_TARGET_CATALOG = "catalog";
    private static final String URI_TARGET_ARTICLE_REFID = "article";
    private static final String URI_TARGET_NAME = "name";
    private static final String URI_TARGET_PAGE = "page";
    private static final String URI_TARGET_VOUCHER = "voucher";
    private static final String URI_TARGET_QUERY = "query";
    private static final String URI_TARGET_TOAST = "toast";
    /**
     * These fields keep their values between calls, so one instance reused for several intents can
     * carry stale targets forward.
     */
    private int uriTargetCatalog = NO_VALUE;
    // To keep track of the arguments
    private String uriHostArgument = null;
    private String uriTargetDate = null;
    private String uriTargetPage = null;
    private String uriTargetArticleRefID = null;
    private String uriTargetView = null;
    private String uriTargetVoucher = null;
    private String uriTargetQuery = null;
    private String uriTargetDateFrom = null;
    private String uriTargetDateTo = null;

    /**
     * This function will parse the intent to the correct classes. If you have launched 
     * An external deeplinking link you need to parse it like this:
     * vr://deeplinking_identifier.{your.package}/open?date=2020-01-01.
     * to have the toast to work you will also have to add a key with String value to your intent 
     * Here "toast" can be everything. "toast",{something}
     * @param activity - The activity calling the function
     * @param intent - The intent to be parsed
     */
    
    public void handleIntent(final Activity activity, final Intent intent) {
        if (intent == null) {
            // There is no intent
            return;
        }
        // Order matters: the OAuth extra is read first, then URI query values overwrite it, then
        // extras from inside the app overwrite both.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // deeplinking - from external app
            handleExternalOAuthIntent(intent);
            // getData may be null for a view intent without a URI, and parseUrl dereferences it
            // without a check.
            parseUrl(activity, intent.getData());
            parseIntent(activity, intent);
            if (uriTargetCatalog != NO_VALUE) {
                openProvisional(activity, StringHelper.getPrimaryCustomerPrefix(), String.valueOf(uriTargetCatalog));
            }
        } else if (intent.hasExtra("com.velrotor.reader.uri.target.provisional")) {
            // The server lookup runs off the main thread because it does network IO; the
            // provisional found is opened on the main thread, an IOException only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Check if provisional belongs to another customer.
                        String customer = StringHelper.getPrimaryCustomerPrefix();
                        if (intent.hasExtra("com.velrotor.reader.uri.target.customer")) {
                            customer = intent.getExtras().getString("com.velrotor.reader.uri.target.customer");
                        }
                        // openProvisional puts the catalog as a String, which is why
                        // getExtraInteger parses a string extra; a non-numeric catalog becomes 0.
                        int provisionalCatalog = getExtraInteger(intent, "com.velrotor.reader.uri.target.provisional", 0);
                        final Provisional provisional = Provisional.getProvisional(customer, provisionalCatalog);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProvisional(activity, provisional);
                            }
                        });
                    } catch (IOException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }
            }).start();
        } else if ("com.velrotor.reader.open".equals(intent.getAction())) {
            // Legacy deep link from Debra call
            handleIntentAction(intent);
        }
        // Writing the log
        L.d(TAG, activity.getString(R.string.log_deeplink_intent, uriTargetDate, uriTargetArticleRefID, uriTargetPage));
    }
    
    /**
     * This function will parse an action to the correct classes
     * @param activity - The activity calling the function
     * @param action - The action to parse
     */
    public void handleAction(final Activity activity, final Action action, final Intent intent) {
        if (activity == null) return;
        // Throws if the intent has no extras, because getExtras then returns null.
        final Edition edition = (Edition) intent.getExtras().get("com.velrotor.reader.model.content.edition");
        Provisional provisional = null;
        if (edition != null) provisional = edition.getProvisional();
        // We get the provisional from edition.getProvisional first. If the provisional is null and because the intent
        // can contain a provisional we try to get it from the intent.
        if (provisional == null) provisional = (Provisional) intent.getExtras().get("com.velrotor.reader.provisional");
        // With neither an edition nor a provisional there is nothing to open, so the user sees a
        // generic error.
        if (provisional == null && edition == null) {
            Toast.makeText(activity.getApplicationContext(),R.string.error,Toast.LENGTH_LONG).show();
            return;
        }
        // Values from the provisional take priority; edition is dereferenced only when provisional
        // is null, and the check above makes it non-null then.
        final String customer = (provisional != null) ? provisional.getCustomer() : edition.getCustomer();
        final String folderId = (provisional != null) ? provisional.getFolderId() : edition.getFolderId();
        final String catalog = (provisional != null) ? String.valueOf(provisional.getCatalog()) : edition.getCatalog();
        switch (action) {
            case OpenProvisional:
                if (provisional != null) {
                    openProvisional(activity, provisional);
                } else {
                    openProvisional(activity, customer, catalog);
                }
                break;
            case OpenKiosk:
            case OpenKioskWithArchive:
                Intent nIntent = getKioskIntent(edition, customer, folderId);
                if (action == Action.OpenKioskWithArchive) {
                    nIntent.putExtra("com.velrotor.is_archive_enable", true);
                }
                activity.startActivity(nIntent);
                break;
            case OpenApp:
                String targetPackageName = intent.getStringExtra("com.velrotor.reader.uri.target.package");
                ApplicationUtility.openExternalApplication(activity, targetPackageName);
                break;
        }
    }

    private void openProvisional(Activity activity, Provisional provisional) {
        ((BaseActivity) activity).open(provisional, uriTargetArticleRefID, parseIntegerIgnoreException(uriTargetPage, 0));
    }

    /**
     * Opens a provisional by passing customer and catalog on to handleIntent
     * @param activity
     * @param customer
     * @param catalog
     */
    private void openProvisional(Activity activity, String customer, String catalog) {
        Intent originalIntent = new Intent();
        originalIntent.putExtra("com.velrotor.reader.uri.target.customer", customer);
        originalIntent.putExtra("com.velrotor.reader.uri.target.provisional", catalog);
        handleIntent(activity, originalIntent);
    }

    /**
     * Maps an action text to its Action, defaulting to OpenKiosk
     * @param action
     * @return
     */
    public static Action getAction(String action) {
        // Unknown, null and "open_structure" text all fall through to OpenKiosk.
        if (Action.OpenProvisional.text.equals(action)) return Action.OpenProvisional;
        if (Action.OpenApp.text.equals(action)) return Action.OpenApp;
        if (Action.OpenKioskWithArchive.text.equals(action)) return Action.OpenKioskWithArchive;
        return Action.OpenKiosk;
    }

    /**
     * Builds the kiosk intent for the given edition
     * @param customer
     * @param folderId
     * @param edition
     * @return
     */
    private Intent getKioskIntent(final Edition edition, final String customer, final String folderId) {
        final Intent kiosk = ActivityUtility.getMainActivityIntent();
        kiosk.putExtra("com.velrotor.areader.kiosk.ui.customer_prefix", customer);
        kiosk.putExtra("com.velrotor.areader.kiosk.ui.folder_id", folderId);
        String folderName = (edition != null) ? edition.getName() : null;
        kiosk.putExtra("com.velrotor.areader.kiosk.ui.toolbar_title", folderName);
        return kiosk;
    }

    public enum Action {
        OpenStructure("open_structure"), OpenProvisional("open_provisional"), OpenKiosk("open_kiosk"), OpenKioskWithArchive("open_archive_kiosk"), OpenApp("open_app");
        final String text;

        private Action(String txt) {
            text = txt;
        }
    }

    /**
     * Parses the new pattern of deep-linking /open , /view, /search
     * @param activity - The activity calling the function
     * @param data - Containing the data to be parsed
     */
    private void parseUrl(Activity activity, Uri data) {
        uriHostArgument = data.getHost();
        Map<String, String> query = URLHelper.splitQuery(data);
        if (URI_HOST_OPEN.equals(uriHostArgument)) {
            uriTargetDate = query.get(URI_TARGET_DATE);
            // A missing or non-numeric catalog leaves NO_VALUE.
            uriTargetCatalog = parseIntegerIgnoreException(query.get(URI_TARGET_CATALOG), NO_VALUE);
            uriTargetPage = query.get(URI_TARGET_PAGE);
            uriTargetArticleRefID = query.get(URI_TARGET_ARTICLE_REFID);
        } else if (URI_HOST_SEARCH.equals(uriHostArgument)) {
            uriTargetQuery = query.get(URI_TARGET_QUERY);
            uriTargetDateTo = query.get(URI_TARGET_DATE_TO);
            uriTargetDateFrom = query.get(URI_TARGET_DATE_FROM);
        } else if (URI_HOST_VIEW.equals(uriHostArgument)) {
            uriTargetView = query.get(URI_TARGET_NAME);
        }
        // The voucher is read for every host, not only open.
        uriTargetVoucher = query.get(URI_TARGET_VOUCHER);
        String toastMsg = query.get(URI_TARGET_TOAST);
        if (toastMsg != null) showToastFromBackgroundThread(activity, toastMsg, Toast.LENGTH_LONG);
        // Verify that the target is a provisional.
        verifyTargetProvisional();
    }

    /**
     * Handles an OAuth-callback
     * @param intent - Containing the date to be parsed
     */
    private void handleExternalOAuthIntent(Intent intent) {
        uriTargetDate = getExtra(intent, "com.velrotor.reader.uri.target.provisional");
        // Verify that the target is a provisional.
        verifyTargetProvisional();
    }

    /**
     * Parses the intent if it is called from inside the app with extra parameters
     * @param activity - The calling activity
     * @param intent - The intent to be parsed
     */
    private void parseIntent(Activity activity, Intent intent) {
        if (intent.hasExtra(URI_HOST_ARGUMENT)) {
            uriHostArgument = getExtra(intent, URI_HOST_ARGUMENT);
            if (URI_HOST_OPEN.equals(uriHostArgument)) {
                uriTargetCatalog = getExtraInteger(intent, URI_TARGET_CATALOG, NO_VALUE);
                uriTargetDate = getExtra(intent, URI_TARGET_DATE);
                // This is a fix to get around an error from debra where Open is called with parameters catalog: YYYY-MM-DD and date: code
                if (uriTargetCatalog == NO_VALUE && (uriTargetDate == null || !StringHelper.isDate(uriTargetDate))) {
                    uriTargetDate = getExtra(intent, URI_TARGET_CATALOG);
                    uriTargetCatalog = getExtraInteger(intent, URI_TARGET_DATE, NO_VALUE);
                }
                uriTargetPage = getExtra(intent, URI_TARGET_PAGE);
                uriTargetArticleRefID = getExtra(intent, URI_TARGET_ARTICLE_REFID);
                // The page taken from the article ref id overwrites any explicit page extra.
                getUriTargetPageFromRefID();
            } else if (URI_HOST_VIEW.equals(uriHostArgument)) {
                uriTargetView = getExtra(intent, URI_TARGET_NAME);
            } else if (URI_HOST_SEARCH.equals(uriHostArgument)) {
                uriTargetQuery = getExtra(intent, URI_TARGET_QUERY);
                uriTargetDateTo = getExtra(intent, URI_TARGET_DATE_TO);
                uriTargetDateFrom = getExtra(intent, URI_TARGET_DATE_FROM);
            }
        }
        if (intent.hasExtra(URI_TARGET_TOAST)) {
            String toastMsg = intent.getExtras().getString(URI_TARGET_TOAST);
            showToastFromBackgroundThread(activity, toastMsg, Toast.LENGTH_LONG);
        }
        // Overwrites the voucher taken from the URI with null when the intent has no voucher
        // extra.
        uriTargetVoucher = getExtra(intent, URI_TARGET_VOUCHER);
    }

    /**
     * Gets a class from strings.xml via the intent
     * @param intent - The intend from which to get the activity
     * @param context - The context to pick up the activity from if necessary 
     * @return - The activity as a string
     */
    public String getActivity(Intent intent, Context context) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            uriHostArgument = getExtra(intent, URI_HOST_ARGUMENT);
            if (URI_HOST_VIEW.equals(uriHostArgument)) {
                uriTargetView = getExtra(intent, URI_TARGET_NAME);
            } else {
                // Falls back to the URI host when the extra does not say view; throws if the
                // intent has no data.
                uriHostArgument = intent.getData().getHost();
                if (URI_HOST_VIEW.equals(uriHostArgument)) {
                    Map<String, String> query = URLHelper.splitQuery(intent.getData());
                    uriTargetView = query.get(URI_TARGET_NAME);
                }
            }
            L.d(TAG, context.getString(R.string.log_debug_starting_view, uriTargetView));
        }
        if (uriTargetView != null && uriTargetView.length() > 0) {
            String[] targetViews = Application.getVR().getStringArray(R.array.deep_linking_name);
            String[] targetClasses = Application.getVR().getStringArray(R.array.deep_linking_classes);
            // Names and classes are matched by array index, so the two resource arrays must stay
            // in the same order.
            for (int i = 0; i < targetViews.length; i++) {
                if (uriTargetView.equals(targetViews[i])) {
                    if (targetClasses.length > i) {
                        L.d(TAG, context.getString(R.string.log_debug_starting_class, uriTargetView));
                        return targetClasses[i];
                    } else {
                        L.d(TAG, context.getString(R.string.log_error_starting_class));
                        break;
                    }
                }
            }
            L.d(TAG, context.getString(R.string.log_error_starting_class, uriTargetView));
        }
        return null;
    }

    /**
     * Asks for a voucher to be used.
     * @return - The variable to a voucher
     */
    public String getVoucher() {
        return uriTargetVoucher;
    }

    /**
     * Handles a search function
     * @param context - This will not work because many implementations of search does not give a context
     */
    public void handleSearch(Context context) {
        L.d(TAG, uriTargetQuery);
        L.d(TAG, uriTargetDateTo);
        L.d(TAG, uriTargetDateFrom);
    }

    /**
     * This is to handle Debra calls
     * @param intent - The intent to be parsed 
     */
    @Deprecated
    private void handleIntentAction(Intent intent) {
        Bundle extras = intent.getExtras();
        uriTargetDate = intent.hasExtra(URI_TARGET_CATALOG) ? extras.getString(URI_TARGET_CATALOG) : null;
        uriTargetArticleRefID = intent.hasExtra(URI_TARGET_ARTICLE_REFID) ? extras.getString(URI_TARGET_ARTICLE_REFID) : null;
        getUriTargetPageFromRefID();
    }

    /**
     * Extracts the pagenumber from a URI
     */
    private void getUriTargetPageFromRefID() {
        if (uriTargetArticleRefID != null) {
            // Takes the text between the first and last slash, e.g. "abc/12/xyz" gives page "12".
            // With one slash or none the page is left unchanged.
            int pageStart = uriTargetArticleRefID.indexOf('/') + 1;
            int pageEnd = uriTargetArticleRefID.lastIndexOf('/');
            if (pageStart > 0 && pageEnd >= pageStart) {
                uriTargetPage = uriTargetArticleRefID.substring(pageStart, pageEnd);
            }
        }
    }

    /**
     * Simple function to check if the uriTargetDate is a provisional (date) or a catalog(integer).
     * All parts of the code relies on uriTargetDate beeing a date
     */
    private void verifyTargetProvisional() {
        // A non-date value is moved into the catalog, e.g. "1234" becomes catalog 1234 and date
        // null; non-numeric text becomes NO_VALUE.
        if (uriTargetDate != null && !StringHelper.isDate(uriTargetDate)) {
            uriTargetCatalog = parseIntegerIgnoreException(uriTargetDate, NO_VALUE);
            uriTargetDate = null;
        }
    }

    private void showToastFromBackgroundThread(final Activity activity, final String text, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, duration).show();
            }
        });
    }

    /**
     * Get an integer from the intent
     * @param intent
     * @param name - Key value
     * @param defaultValue
     * @return the value or default value
     */
    private int getExtraInteger(Intent intent, String name, int defaultValue) {
        // Expects the extra to be stored as a String; a value stored as an int reads as null here
        // and gives the default.
        return intent.hasExtra(name) ? parseIntegerIgnoreException(intent.getExtras().getString(name), defaultValue) : defaultValue;
    }

    /**
     * Parses a String to int and returns the default value if any errors occur
     * @param integer String to parse
     * @param defaultValue that will be returned if errors occur
     * @return the integer, if successful parsing was made
     */
    private int parseIntegerIgnoreException(String integer, int defaultValue) {
        int value = defaultValue;
        try {
            // A null input also throws NumberFormatException, so null gives the default.
            value = Integer.parseInt(integer);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * Gets a String extra from the intent
     * @param intent the intent where the extra should be retrieved from
     * @param name the name of the extra
     * @return the extra or null
     */
    private String getExtra(Intent intent, String name) {
        return getExtra(intent, name, null);
    }

    /**
     * Get an extra from the intent object
     * param name String name of the extra
     * param defaultValue String value if the extra is not found
     * return the extra or defaultValue
     */
    private String getExtra(Intent intent, String name, String defaultValue) {
        return intent.hasExtra(name) ? intent.getExtras().getString(name) : defaultValue;
    }
}
