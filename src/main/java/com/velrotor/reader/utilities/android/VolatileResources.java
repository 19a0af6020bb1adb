/*
 * Serves resource lookups from a private SharedPreferences file first and falls back to the
 * packaged resource when no entry exists under the resource's entry name. updateConfiguration
 * fetches a JSON document over HTTP and passes it to replaceSharedPreferencesValues, which clears
 * every stored override and refills the file from the "bool", "string", "integer", "string-array"
 * and "integer-array" groups, so each successful fetch fully replaces the earlier set. The
 * insertKeyValue overloads add single entries without clearing. Array overrides are kept as one
 * string whose items are separated by newlines.
 */
package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.BoolRes;
import android.support.annotation.ColorRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resources whose values can be overridden by server-side settings, which are stored in shared preferences.
 * The names of the resources must be identical with the keys on the server side. Resources without a matching
 * server-side key remain untouched. Strings, string arrays, booleans, integers, integer arrays and colors
 * can be overridden.
 */
public class VolatileResources extends android.content.res.Resources {

    /**
     * Name of the private preferences file that holds the overrides.
     */
    public static final String APP_CONFIG = "app_config_preferences";
    private static final String TAG = VolatileResources.class.getSimpleName();
    private final SharedPreferences mSharedPreferences;

    public VolatileResources(Context context, Resources resources) {
        // Built from the given Resources' assets, metrics and configuration, so the super calls
        // return the same packaged values that instance would.
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        mSharedPreferences = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
    }

    @Override
    public CharSequence getText(@StringRes int id) throws NotFoundException {
        // The key is only the entry name, e.g. "title" for a string named title, so same-named
        // entries of different resource types read the same preference key.
        String resourceEntryName = getResourceEntryName(id);
        try {
            // The packaged text is evaluated as the default before the lookup, so an unknown id
            // throws NotFoundException even if an override exists. The toString call drops any
            // styling. getString throws ClassCastException when the stored value under this key is
            // not a String.
            return mSharedPreferences.getString(resourceEntryName, super.getText(id).toString());
        } catch (ClassCastException e) {
            L.d(TAG, "Unable to cast " + resourceEntryName + " to a string");
            return super.getText(id).toString();
        }
    }

    @Override
    public boolean getBoolean(@BoolRes int id) throws NotFoundException {
        String resourceEntryName = getResourceEntryName(id);
        try {
            // A value stored under this key with another type, e.g. an int, makes getBoolean throw
            // ClassCastException, which falls back to the packaged value.
            return mSharedPreferences.getBoolean(resourceEntryName, super.getBoolean(id));
        } catch (ClassCastException e) {
            L.d(TAG, "Unable to cast " + resourceEntryName + " to a boolean");
            return super.getBoolean(id);
        }
    }

    @Override
    public int getColor(@ColorRes int id) throws NotFoundException {
        String resourceEntryName = getResourceEntryName(id);
        // Overrides are read as int color values, so they can come from the server's "integer"
        // group or from insertKeyValue(String, Integer).
        return mSharedPreferences.getInt(resourceEntryName, super.getColor(id));
    }

    @Override
    public int getInteger(@IntegerRes int id) throws NotFoundException {
        String resourceEntryName = getResourceEntryName(id);
        try {
            return mSharedPreferences.getInt(resourceEntryName, super.getInteger(id));
        } catch (ClassCastException e) {
            L.d(TAG, "Unable to cast " + resourceEntryName + " to an integer");
            return super.getInteger(id);
        }
    }

    @Override
    public CharSequence[] getTextArray(@ArrayRes int id) throws NotFoundException {
        String resourceEntryName = getResourceEntryName(id);
        String string = mSharedPreferences.getString(resourceEntryName, null);
        // For example, a stored "a\nb\nc" yields three items, and trailing empty items are dropped
        // by split.
        return string != null ? string.split("\n") : super.getTextArray(id);
    }

    @Override
    public String[] getStringArray(@ArrayRes int id) throws NotFoundException {
        String resourceEntryName = getResourceEntryName(id);
        String string = mSharedPreferences.getString(resourceEntryName, null);
        return string != null ? string.split("\n") : super.getStringArray(id);
    }

    @Override
    public int[] getIntArray(@ArrayRes int id) throws NotFoundException {
        String resourceEntryName = getResourceEntryName(id);
        String string = mSharedPreferences.getString(resourceEntryName, null);
        // For example, "10\n20" becomes {10, 20}. An item that is not a decimal int makes parseInt
        // throw NumberFormatException to the caller.
        if (string != null) {
            String[] split = string.split("\n");
            int[] intArray = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                intArray[i] = Integer.parseInt(split[i]);
            }
            return intArray;
        } else {
            return super.getIntArray(id);
        }
    }

    public void updateConfiguration() {
        // Without a network, the stored overrides stay as they are.
        if (NetworksUtility.isNetworkAvailable()) {
            Response response = null;
            try {
                final String udid = ReaderPreferenceUtilities.getPreferencesString("preference_unique_id");
                // The URL template is filled with the package name, version name and stored unique
                // id, in that order.
                final String url = getString(R.string.url_app_configuration, Application.getAppContext().getPackageName(), Application.getVersionName(), udid);

                Request.Builder builder = new Request.Builder().url(url);
                // noCache makes the request go to the server instead of being answered from the
                // HTTP cache.
                builder.cacheControl(new CacheControl.Builder().noCache().build());
                Request request = builder.build();

                response = URLHelper.getHttpResponse(request);
                JSONObject newAppConfig = new JSONObject(StreamHandling.getContent(response.body().byteStream()));

                // Only reached when the body parsed as JSON, so a failed fetch or bad JSON leaves
                // the old overrides in place.
                replaceSharedPreferencesValues(newAppConfig);
            } catch (IOException | JSONException e) {
                L.e(TAG, e.getMessage(), e);
            } finally {
                Utils.closeResponse(response);
            }
        }
    }

    /**
     * Synchronized on this instance, so two updates build and apply their editors one after the
     * other.
     */
    private synchronized void replaceSharedPreferencesValues(JSONObject newAppConfig) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // SharedPreferences applies clear before the puts of the same editor, so keys missing from
        // the new config revert to the packaged values.
        editor.clear();

        JSONObject typeGroup = newAppConfig.optJSONObject("bool");
        handleBools(editor, typeGroup);

        typeGroup = newAppConfig.optJSONObject("string");
        handleStrings(editor, typeGroup);

        typeGroup = newAppConfig.optJSONObject("integer");
        handleIntegers(editor, typeGroup);

        typeGroup = newAppConfig.optJSONObject("string-array");
        // Array groups are stored as plain strings, so their values must already be
        // newline-separated to be split by the array getters.
        handleStrings(editor, typeGroup);

        typeGroup = newAppConfig.optJSONObject("integer-array");
        handleStrings(editor, typeGroup);

        // apply writes to disk asynchronously, while the in-memory values change at once.
        editor.apply();
    }

    /**
     * Adds or replaces one override. The next successful updateConfiguration clears it.
     */
    public void insertKeyValue(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void insertKeyValue(String key, Boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void insertKeyValue(String key, Integer value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void handleIntegers(SharedPreferences.Editor editor, JSONObject typeGroup) {
        if (typeGroup != null) {
            Iterator<String> keys = typeGroup.keys();
            while (keys.hasNext()) {
                try {
                    // next is called inside the try, so a value that fails conversion only skips
                    // that key and the loop goes on.
                    String key = keys.next();
                    // getInt also accepts numeric strings and truncates doubles, e.g. 2.7 becomes
                    // 2.
                    int newValue = typeGroup.getInt(key);
                    L.d(TAG, "Server-side setting: " + key + "=" + newValue);
                    editor.putInt(key, newValue);
                } catch (JSONException e) {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private void handleBools(SharedPreferences.Editor editor, JSONObject typeGroup) {
        if (typeGroup != null) {
            Iterator<String> keys = typeGroup.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    // getBoolean accepts JSON booleans and the strings "true" and "false" in any
                    // case.
                    boolean newValue = typeGroup.getBoolean(key);
                    L.d(TAG, "Server-side setting: " + key + "=" + newValue);
                    editor.putBoolean(key, newValue);
                } catch (JSONException e) {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private void handleStrings(SharedPreferences.Editor editor, JSONObject typeGroup) {
        if (typeGroup != null) {
            Iterator<String> keys = typeGroup.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    // getString turns non-string values into text, e.g. the number 5 becomes "5".
                    String newValue = typeGroup.getString(key);
                    L.d(TAG, "Server-side setting: " + key + "=" + newValue);
                    editor.putString(key, newValue);
                } catch (JSONException e) {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
