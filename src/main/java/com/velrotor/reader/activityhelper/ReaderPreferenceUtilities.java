/*
 * Static helpers over the one private SharedPreferences file named by PREFERENCES, fetched from
 * the application context on every call, so no instance or state is kept. The set methods use
 * commit, which writes before returning on the calling thread; the apply variants write in the
 * background. Getters fall back to "", false or 0 where no default is passed.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

/**
 * Reads and writes the app's preferences file (ReaderPreferences.PREFERENCES).
 */
public final class ReaderPreferenceUtilities implements ReaderPreferences {

    /**
     * Not instantiable; all access is static.
     */
    private ReaderPreferenceUtilities() {
    }

    private static SharedPreferences getPreferences() {
        return Application.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getPreferencesString(String key) {
        return getPreferencesString(key, "");
    }

    public static String getPreferencesString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static boolean getPreferenceBoolean(String key) {
        return getPreferenceBoolean(key, false);
    }

    public static boolean getPreferenceBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static int getPreferencesInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static long getPreferencesLong(String key) {
        return getPreferences().getLong(key, 0);
    }

    public static void setPreferenceValue(String key, String value) {
        // commit makes the caller wait until the value is written, including when called from the
        // main thread.
        getPreferences().edit().putString(key, value).commit();
    }

    public static void setPreferenceValue(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public static void setPreferenceValue(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public static void setPreferenceValue(String key, long value) {
        getPreferences().edit().putLong(key, value).commit();
    }

    public static void applyPreferenceValue(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk later, so the caller
        // doesn't wait.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void applyPreferenceValue(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void removePreferenceKey(String key) {
        getPreferences().edit().remove(key).commit();
    }
}
