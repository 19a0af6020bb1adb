/*
 * Persists the user's login data in a private SharedPreferences file named user_preferences. It
 * holds the email and password, subscription number, voucher code, display name, two flags, and
 * custom authentication fields under a user_data_custom_ prefix. Every getter falls back to an
 * empty string or false, so callers never see null for a missing key. The credential setters write
 * with commit, report the result, and notify the tracker only when the write succeeded. Flag,
 * display-name and custom-data writes use apply and report nothing. clearCredentials resets all of
 * it in one call.
 */
package com.velrotor.reader.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This class handles all the user preferences and user related information.
 * The login details are stored in the user shared preferences.
 *
 */
public class User {
    // Class name for logging
    private static final String TAG = User.class.getSimpleName();

    // User preferences file
    private static final SharedPreferences sSharedPreferences = Application.getAppContext().getSharedPreferences("user_preferences", 0);

    /**
     * Gets the username of user.
     *
     * @return Username
     */
    public static String getUsername() {
        // Returns the user_email value, which setCredentials fills with the username; it is empty
        // when nothing was saved or after clearCredentials.
        final String email = sSharedPreferences.getString("user_email", "");
        return email;
    }

    /**
     * Gets the password of user.
     *
     * @return Password
     */
    public static String getPassword() {
        final String password = sSharedPreferences.getString("user_password", "");
        return password;
    }

    /**
     * Gets the subscription number of user.
     *
     * @return Subscription number
     */
    public static String getSubscriptionNumber() {
        final String subscriptionNumber = sSharedPreferences.getString("user_subscription_number", "");
        return subscriptionNumber;
    }

    /**
     * Gets the voucher code of user.
     *
     * @return voucher
     */
    public static String getVoucher() {
        final String voucher = sSharedPreferences.getString("user_voucher", "");
        return voucher;
    }

    /**
     * Sets the credentials of user.
     *
     * @param newUsername Username to store
     * @param newPassword Password to store
     * @return Whether the credentials were saved
     */
    public static boolean setCredentials(final String newUsername, final String newPassword) {
        final SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString("user_email", newUsername);
        editor.putString("user_password", newPassword);
        // commit writes synchronously and returns false if the write failed, in which case no
        // login-change event is sent.
        boolean credentialsSaved = editor.commit();
        if(credentialsSaved)
            TrackingUtilities.getTracker().userLoginChanged();

        return credentialsSaved;
    }

    /**
     * Sets the subscription number.
     *
     * @param newSubscriptionNumber Subscription number to store
     * @return Whether the subscription number was saved
     */
    public static boolean setSubscription(final String newSubscriptionNumber) {
        final SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString("user_subscription_number", newSubscriptionNumber);
        // Only the subscription number changes; the stored email and password stay, yet the
        // tracker still reports a login change.
        boolean credentialsSaved = editor.commit();

        if(credentialsSaved)
            TrackingUtilities.getTracker().userLoginChanged();

        return credentialsSaved;
    }

    /**
     * Sets the voucher code.
     *
     * @param newVoucher Voucher code to store
     * @return Whether the voucher code was saved
     */
    public static boolean setVoucher(final String newVoucher) {
        final SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString("user_voucher", newVoucher);
        // Same pattern as setSubscription: a synchronous commit, with the tracker notified only on
        // success.
        boolean credentialsSaved = editor.commit();

        if(credentialsSaved)
            TrackingUtilities.getTracker().userLoginChanged();

        return credentialsSaved;
    }

    /**
     * Does user have credentials?
     *
     * @return A value indicates that user has credentials or not,
     */
    public static boolean hasCredentials() {
        // True when any one of the four stored values is non-empty, so a voucher alone or a
        // subscription number alone counts as credentials.
        return ((getUsername().length() > 0) || (getPassword().length() > 0)
                || (getSubscriptionNumber().length() > 0) || (getVoucher().length() > 0));
    }

    /**
     * Does user credentials have been used with success?
     *
     * @return A value indicates credentials have been used with success or not,
     */
    public static boolean hasCredentialsBeenUsedWithSuccess() {
        // False until setCredentialsBeenUsedWithSuccess(true) is called; clearCredentials resets
        // it.
        final boolean hasBeenUsed = sSharedPreferences.getBoolean("user_credentials_used", false);
        return hasBeenUsed;
    }

    /**
     * Set that user's credentials have been used with success.
     *
     * @param hasBeenUsed Whether the credentials have been used with success
     */
    public static void setCredentialsBeenUsedWithSuccess(final boolean hasBeenUsed) {
        final SharedPreferences.Editor sharedPreferencesEditor = sSharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("user_credentials_used", hasBeenUsed);
        // apply saves asynchronously and gives no result, unlike the commit used for the
        // credentials themselves.
        sharedPreferencesEditor.apply();
    }

    /**
     * Determines if user's credentials have been obtained via Smart lock.
     *
     * @return A value indicates that user's credentials have been obtained via Smart lock or not
     */
    public static boolean isCredentialsFromSmartLock() {
        final boolean fromSmartLock = sSharedPreferences.getBoolean("user_credentials_from_smart_lock", false);
        return fromSmartLock;
    }

    /**
     * Set that user's credentials have been obtained via Smart lock.
     *
     * @param fromSmartLock Whether the credentials came from Smart lock
     */
    public static void setCredentialsFromSmartLock(final boolean fromSmartLock) {
        final SharedPreferences.Editor sharedPreferencesEditor = sSharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("user_credentials_from_smart_lock", fromSmartLock);
        sharedPreferencesEditor.apply();
    }

    /**
     * Clear account credentials from local storage
     */
    public static boolean clearCredentials() {
        final SharedPreferences.Editor editor = sSharedPreferences.edit();
        // Putting null removes each key, so the getters go back to returning empty strings.
        editor.putString("user_email", null);
        editor.putString("user_password", null);
        editor.putString("user_subscription_number", null);
        editor.putString("user_voucher", null);
        // The returned result covers only this commit; the flag, display-name and custom-data
        // resets below use apply and cannot change it.
        boolean clearSuccess = editor.commit();

        setCredentialsBeenUsedWithSuccess(false);
        setCredentialsFromSmartLock(false);

        // Null removes the display name key, so getDisplayName returns an empty string afterwards.
        setDisplayName(null);

        // Clear user data
        clearUserData();

        return clearSuccess;
    }

    /**
     * Gets display name
     *
     * @return displayName
     */
    public static String getDisplayName() {
        final String displayName = sSharedPreferences.getString("user_display_name", "");
        return displayName;
    }

    public static void setDisplayName(final String displayName) {
        final SharedPreferences.Editor sharedPreferencesEditor = sSharedPreferences.edit();
        sharedPreferencesEditor.putString("user_display_name", displayName);
        sharedPreferencesEditor.apply();
    }

    /**
     * Collects the names of the device's Google accounts that look like email addresses, in the
     * order AccountManager returns them; the list is empty when there are none.
     */
    public static List<String> getGoogleAccountEmails() {
        final List<String> capturedAccountEmails = new ArrayList<String>();

        // Get AccountManager
        final AccountManager accountManager = AccountManager.get(Application.getAppContext());

        // Go through existing Google accounts on the device
        for (Account account : accountManager.getAccountsByType("com.google")) {
            // Account names that don't match the email pattern are skipped.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) { // Make sure that the account "name" is a valid email address
                capturedAccountEmails.add(account.name);
            }
        }

        return capturedAccountEmails;
    }

    /**
     * Get custom user data from shared preferences. They should be stored
     * there after a valid authentication.
     *
     * @param key Data key
     * @return User data, or empty string if not present
     *
     * @see #setUserData(org.json.JSONObject)
     */
    public static String getUserData(final String key) {
        // Keys carry the same user_data_custom_ prefix that setUserData and clearUserData write.
        // Only keys from the authenticate_user_data_custom array are ever stored, so any other key
        // returns an empty string.
        final String userDataValue = sSharedPreferences.getString("user_data_custom_"
                + key, "");
        return userDataValue;
    }

    /**
     * Store custom user data in shared preferences. They should have been a
     * part of a successful authentication.
     *
     * @param userData Data containing the custom values
     *
     * @see #getUserData(String)
     */
    public static void setUserData(final JSONObject userData) {
        final SharedPreferences.Editor sharedPreferencesEditor = sSharedPreferences.edit();
        // Store all keys with default values empty strings
        final String[] keys = Application.getVR()
                .getStringArray(R.array.authenticate_user_data_custom);
        // Only keys named in the resource array are copied, and fields of userData outside it are
        // ignored. optString stores an empty string for a listed key that is absent, and a null
        // userData writes nothing.
        for (final String key : keys) {
            if (userData != null) {
                sharedPreferencesEditor.putString("user_data_custom_" + key,
                        userData.optString(key));
            }
        }
        sharedPreferencesEditor.apply();
    }

    /**
     * Clear custom user data from shared preferences.
     *
     * @see #setUserData(org.json.JSONObject)
     * @see #getUserData(String)
     */
    public static void clearUserData() {
        final SharedPreferences.Editor sharedPreferencesEditor = sSharedPreferences.edit();
        // Clear all keys with default values empty strings
        final String[] keys = Application.getVR()
                .getStringArray(R.array.authenticate_user_data_custom);
        for (final String key : keys) {
            // Writes empty strings rather than removing keys; getUserData returns an empty string
            // either way.
            sharedPreferencesEditor.putString("user_data_custom_" + key, "");
        }
        sharedPreferencesEditor.apply();
    }

}
