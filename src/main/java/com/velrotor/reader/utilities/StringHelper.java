/*
 * Static string utilities plus lookups of customer configuration. The text helpers work only on
 * their arguments, while the prefix, folder and language getters read string resources through
 * Application.getVR() and stored values from ReaderPreferenceUtilities or Provisional, each
 * falling back in a fixed order. getCustomerPrefix can block its caller for up to 10 seconds while
 * a background task loads the structure and stores the customer and folder it finds. The URL
 * builders then format resource templates with these values.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.StructureParser;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class StringHelper {

    private static final String TAG = StringHelper.class.getSimpleName();

    private StringHelper() {
    }

    /**
     * Generates a MD5 of the string, if available, else it creates the hashCode of the string.
     */
    public static String md5(String stringToConvert) {

        String hash;

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so the same text can hash differently
            // where that charset differs; a null input throws NullPointerException here.
            digest.update(stringToConvert.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0..255, so byte -1 gives ff. A byte
                // of 10 gives a and is padded below to 0a, which keeps the result at 32 hex
                // characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            hash = hexString.toString();

        } catch (NoSuchAlgorithmException nsae) {
            L.d(TAG, "MD5 not available");

            // The fallback is the decimal hashCode, possibly with a minus sign, so callers cannot
            // count on a fixed length or hex format.
            hash = "" + stringToConvert.hashCode();
        }
        return hash;

    }

    public static String upperCaseFirstLetter(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }

        // Only the first char changes and the rest is copied as is, so "abc" gives "Abc"; null and
        // empty strings come back unchanged.
        Character c = s.charAt(0);
        c = Character.toUpperCase(c);
        if (s.length() == 1) {
            s = c.toString();
        } else {
            s = c.toString() + s.subSequence(1, s.length());
        }
        return s;
    }

    public static String lowerCaseFirstLetter(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }

        // Mirrors upperCaseFirstLetter: "ABC" gives "aBC".
        Character c = s.charAt(0);
        c = Character.toLowerCase(c);
        if (s.length() == 1) {
            s = c.toString();
        } else {
            s = c.toString() + s.subSequence(1, s.length());
        }
        return s;
    }

    public static boolean isStringNonEmpty(String string) {
        return string != null && string.length() > 0;
    }

    public static String addLeadingZero(int day) {
        String ret;
        // Only values below 10 get one zero: 5 gives 05 and 12 gives 12. Negative values also take
        // this branch, so -3 gives 0-3.
        if (day < 10) {
            ret = String.format("0%d", day);
        } else {
            ret = String.valueOf(day);
        }

        return ret;
    }

    public static String addLeading(String string, int length, char filler) {
        // Longer strings are returned untouched, not truncated. For addLeading("7", 3, '0') the
        // loop runs for i = 2 and 3, giving 007.
        if (string.length() >= length) {
            return string;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = string.length() + 1; i <= length; i++) {
            sb.append(filler);
        }
        sb.append(string);
        return sb.toString();
    }

    public static String replaceConstants(String contentString, String[] content, String[] tags) {
        // Enforced only when assertions are enabled. Otherwise a content array shorter than tags
        // throws ArrayIndexOutOfBoundsException once such a tag is found.
        assert tags.length == content.length;
        StringBuilder builder = new StringBuilder(contentString);
        for (int i = 0; i < tags.length; i++) {
            // Only the first occurrence of each tag is replaced. Tags are applied in order on the
            // same builder, so text inserted for an earlier tag can itself be replaced by a later
            // tag, and a null content value becomes an empty string.
            int index = builder.indexOf(tags[i]);
            if (index >= 0) {
                String replacementValue;
                if (content[i] != null) {
                    replacementValue = content[i];
                } else {
                    replacementValue = "";
                }
                builder.replace(index, index + tags[i].length(), replacementValue);
            }
        }

        return builder.toString();
    }

    public static String join(Object[] objArray, String delimiter) {
        // Arrays.asList wraps the array as a fixed-size list; the list overload appends null
        // elements as the text null.
        List<Object> list = Arrays.asList(objArray);
        return join(list, delimiter);
    }

    public static String join(List<Object> list, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object elm : list) {
            // The first flag puts the delimiter only between elements, so a, b, c with ", " gives
            // "a, b, c". An empty list gives an empty string.
            if (!first) {
                sb.append(delimiter);
            }
            first = false;
            sb.append(elm);
        }
        return sb.toString();
    }

    public static String[] concat(String[] a, String[] b) {
        String[] c;
        // When one side is null or empty, the other array itself is returned, not a new one, and
        // two nulls give null.
        if (a == null || a.length == 0) {
            c = b;
        } else if (b == null || b.length == 0) {
            c = a;
        } else {
            int aLen = a.length;
            int bLen = b.length;
            c = new String[aLen + bLen];
            System.arraycopy(a, 0, c, 0, aLen);
            System.arraycopy(b, 0, c, aLen, bLen);
        }
        return c;
    }

    public static String stripHtml(String html) {
        if (html == null) {
            return "";
        } else {
            // Html.fromHtml drops tags and decodes entities; null input yields an empty string
            // rather than null.
            return Html.fromHtml(html).toString();
        }
    }

    public static String stripNonAlphaNumeric(String in){
        // Keeps ASCII letters, digits and the dot, so v1.2-beta becomes v1.2beta; a null input
        // throws NullPointerException.
        return in.replaceAll("[^A-Za-z0-9.]", "");
    }


    /**
     * First get customer prefix from local storage. If this cannot be found, get from xml.
     * If xml is empty and a main prefix is configured, load the region structure in the
     * background and use the customer of its first edition.
     *
     * @return prefix to customer
     */
    public static synchronized String getCustomerPrefix() {
        // The method is synchronized, so concurrent callers queue behind a running lookup. The
        // value stored for the start navigation item comes first, then the customer_prefix
        // resource.
        String customerPrefix = Provisional.getCustomerPrefix(R.id.nav_drawer_item_start);

        if (TextUtils.isEmpty(customerPrefix)) {
            customerPrefix = Application.getVR().getString(R.string.customer_prefix);
        }

        // Returns early with a found prefix, or with the still-empty value when no main_prefix is
        // configured. The background lookup therefore runs only when main_prefix is set and both
        // sources are empty.
        if (!TextUtils.isEmpty(customerPrefix) || TextUtils.isEmpty(Application.getVR().getString(R.string.main_prefix))) {
            return customerPrefix;
        }

        /**
         * If we cant find CustomerPrefix get region structure via doInBackground.
         */
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Edition region = StructureParser.getStructure("");
                    final List<Edition> regionEditions = region.getEditions();
                    if (regionEditions == null || regionEditions.size() <= 0) {
                        return null;
                    }
                    Edition chosenEdition;
                    // Picks the first child of the first region edition when it has children, else
                    // that region edition itself.
                    if (regionEditions.get(0).getEditions().size() > 0) {
                        chosenEdition = regionEditions.get(0).getEditions().get(0);
                    } else {
                        chosenEdition = regionEditions.get(0);
                    }

                    // Storing prefix and folder lets the next call return from the stored value
                    // without starting this task again.
                    Provisional.saveCustomerPrefix(R.id.nav_drawer_item_start, chosenEdition.getCustomer());
                    Provisional.saveCustomerFolder(R.id.nav_drawer_item_start, chosenEdition.getFolderId());
                    return chosenEdition.getCustomer();

                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                    return null;
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        try {
            // The caller blocks here for up to 10 s. On timeout, interruption or failure, the
            // empty prefix from above is returned, while the task may still finish and store its
            // result later.
            customerPrefix = task.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            L.d(TAG, e.getMessage(), e);
        }


        return customerPrefix;
    }

    /**
     * Get customer prefix from preferences, falling back to the configured customer prefix
     */
    public static String getUserSelectedCustomerPrefix() {
        String preferences_default_customer_prefix = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_customer_prefix");
        // An empty preference falls back to the customer_prefix resource, and an empty resource
        // becomes null, so callers get null rather than an empty string.
        if ("".equals(preferences_default_customer_prefix)) {
            preferences_default_customer_prefix = Application.getVR().getString(R.string.customer_prefix);
            if ("".equals(preferences_default_customer_prefix)) {
                preferences_default_customer_prefix = null;
            }
        }

        return preferences_default_customer_prefix;
    }

    /**
     * Get primary customer prefix, or the configured customer prefix.
     */
    public static String getPrimaryCustomerPrefix() {
        String primaryCustomerPrefix = Application.getVR().getString(R.string.main_prefix);
        // This method can return an empty string when both resources are empty, whereas
        // getUserSelectedCustomerPrefix returns null in that case.
        if (primaryCustomerPrefix == null || primaryCustomerPrefix.length() <= 0) {
            primaryCustomerPrefix = Application.getVR().getString(R.string.customer_prefix);
        }
        return primaryCustomerPrefix;
    }

    /**
     * Get the configured additional customer prefixes with ads.
     *
     * @return additional customer prefixes
     */
    public static String getAdditionalAdPrefixes() {
        String allAdPrefixes = Application.getVR().getString(R.string.additional_customers_with_ads);
        return allAdPrefixes;
    }

    public static boolean isDate(String date) {
        if (date == null) {
            return false;
        }
        // Checks only the shape of four, two and two digits joined by hyphens, not that the date
        // exists, so 9999-99-99 passes.
        return date.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    /**
     * Get FolderId either from config file or user preferences
     * using a preferences fallback.
     *
     * @return folderId
     */
    public static String getFolderId() {
        String folderId = Application.getVR().getString(R.string.folder_id);
        // The folder_id resource takes priority; the preference is read only when the resource is
        // empty, and an empty string results when neither is set.
        if (folderId == null || folderId.length() == 0) {
            folderId = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_folder_id", "");
        }

        return folderId;
    }

    /**
     * Get search language from R.string.search_language and check that it exists in
     * R.array.searchable_languages.
     *
     * @return configured search language, or an empty string if none is set up
     */
    public static String getSearchLanguage() {
        String searchLanguage = Application.getVR().getString(R.string.search_language);
        String[] searchLanguages;
        // A non-empty language must appear in searchable_languages or an
        // InvalidConfigurationException is thrown. An empty one only logs a warning and returns an
        // empty string.
        if (searchLanguage.length() > 0) {
            searchLanguages = Application.getVR().getStringArray(R.array.searchable_languages);
            boolean languageExists = false;
            for (String language : searchLanguages) {
                if (searchLanguage.equals(language)) {
                    languageExists = true;
                    break;
                }
            }

            if (!languageExists) {
                throw new InvalidConfigurationException(Application.getVR().getString(
                    R.string.log_error_invalid_search_language) + searchLanguage);
            }
        } else {
            L.w(TAG, Application.getVR().getString(R.string.log_warning_missing_search_language_set_up));
            searchLanguage = "";
        }
        return searchLanguage;
    }

    public static String getKioskSourceLog(Context context) {
        // Resolves the prefix through getCustomerPrefix, so this call can block for up to 10 s.
        return getKioskSourceLog(getCustomerPrefix());
    }

    public static String getKioskSourceLog(String prefix) {
        // Only the seventh format argument, the prefix, carries a value; the other url_kiosksource
        // arguments are empty strings.
        return Application.getVR().getString(R.string.url_kiosksource, "", "", "", "", "", "", prefix, "");
    }

    public static String getForgottenPasswordSource(String email) {
        return  Application.getVR().getString(R.string.forgotten_password_login_url,
                getPrimaryCustomerPrefix(), email);
    }

    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            // Null returns false without touching the pattern; otherwise the whole sequence must
            // match EMAIL_ADDRESS.
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static String getAvailableSource(int stringId, String date, Bias bias, String customerPrefix, String folderId) {
        String androidId = ReaderPreferenceUtilities.getPreferencesString("preference_unique_id");
        final String defaultPassword = "";
        final String defaultNumber = "";

        // Stored email, password and subscription number are URI-encoded so they can sit in a URL;
        // missing values become empty strings.
        SharedPreferences preferences = Application.getAppContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String pass = Uri.encode(preferences.getString("user_password", defaultPassword));
        String adId = Uri.encode(preferences.getString("user_email", defaultPassword));
        String aboNo = Uri.encode(preferences.getString("user_subscription_number", defaultNumber));


        // The argument order passed to the template is fixed: id, date, bias, email, password,
        // subscription number, prefix, folder. The resource chosen by stringId decides which of
        // them appear.
        return Application.getVR().getString(stringId, androidId, date, bias, adId, pass, aboNo, customerPrefix, folderId);
    }
}
