/*
 * Static helpers for starting screens: reading a serializable argument from saved state or the
 * intent, building an intent from a class name, and building the kiosk intent. All intents are
 * built on the application context.
 */
package com.velrotor.reader.utilities;

import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.Application;

/**
 * Builds the intents that start the app's screens and reads serializable arguments back.
 */
public final class ActivityUtility {
    private static final String TAG = ActivityUtility.class.getSimpleName();

    private ActivityUtility() {
    }

    /**
     * The saved state wins over the intent; null when neither has the key.
     */
    public static Object get(Intent intent, Bundle savedInstanceState, String key) {
        // containsKey, not a null check, so a key saved with a null value still takes priority and
        // returns null without looking at the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            return savedInstanceState.getSerializable(key);
        }
        return intent != null && intent.hasExtra(key) ? intent.getSerializableExtra(key) : null;
    }

    /**
     * Returns null when the class cannot be found.
     */
    public static Intent getIntentForClass(String className) {
        try {
            // The intent is bound to the application context, so starting it from outside an
            // activity needs FLAG_ACTIVITY_NEW_TASK.
            return new Intent(Application.getAppContext(), Class.forName(className));
        } catch (ClassNotFoundException e) {
            L.e(TAG, className, e);
            return null;
        }
    }

    /**
     * The kiosk, named by class name so that the start does not depend on the kiosk's classes.
     */
    public static Intent getMainActivityIntent() {
        // No class lookup happens here, so a wrong name only fails when the intent is started.
        return new Intent().setClassName(Application.getAppContext(), "com.velrotor.reader.ui.KioskActivity");
    }
}
