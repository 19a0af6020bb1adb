/*
 * Stores read articles in the private article_status preferences as one string set per catalog,
 * keyed by the catalog number as text, e.g. 42 becomes "42".
 */
package com.velrotor.reader.fragments.helper.article;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps which articles of a catalog have been read, as a set of ref ids per catalog number.
 */
public final class ArticleStatusHelper {

    private static final String PREFERENCES = "article_status";

    private ArticleStatusHelper() {
    }

    private static SharedPreferences getPreferences() {
        return Application.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized void setRead(int catalogNumber, String refID) {
        // The set is copied before adding, since a set returned by SharedPreferences must not be
        // changed in place. The method is synchronized so two concurrent calls can't each write a
        // set missing the other's id.
        Set<String> read = new HashSet<>(getPreferences().getStringSet(String.valueOf(catalogNumber), new HashSet<String>()));
        read.add(refID);
        getPreferences().edit().putStringSet(String.valueOf(catalogNumber), read).apply();
    }

    public static boolean isRead(int catalogNumber, String refID) {
        return getPreferences().getStringSet(String.valueOf(catalogNumber), new HashSet<String>()).contains(refID);
    }

    public static void clearRead(int catalogNumber) {
        // Drops the catalog's whole set, so every article in it reads as unread.
        getPreferences().edit().remove(String.valueOf(catalogNumber)).apply();
    }
}
