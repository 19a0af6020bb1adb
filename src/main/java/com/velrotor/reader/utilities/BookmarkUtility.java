/*
 * Toggles article bookmarks in the database and provides the sync entry points that callers use.
 * The toggle looks up the bookmark for the article and deletes it, or inserts a new one. The sync
 * completes at once, and the reset has nothing to do.
 */
package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.database.DatabaseHelper;

/**
 * Bookmarks of articles, kept in the database.
 */
public final class BookmarkUtility {

    private static final String TAG = BookmarkUtility.class.getSimpleName();

    private BookmarkUtility() {
    }

    /**
     * Bookmarks the article, or removes its bookmark when it has one.
     *
     * @return true when the article is bookmarked now
     */
    public static boolean bookmarkArticle(Context context, Article article) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();
        // The return value of the toggle follows from this lookup: an existing bookmark is removed
        // and false is returned.
        Bookmark bookmark = databaseHelper.getBookmark(article);
        if (bookmark != null) {
            L.d(TAG, "Removing bookmark " + article.getRefID());
            databaseHelper.deleteBookmark(bookmark);
            return false;
        }
        L.d(TAG, "Bookmarking " + article.getRefID());
        // A new bookmark records customer, catalog number, page and article reference, starting in
        // status NEW.
        databaseHelper.insertContainer(new Bookmark(article.getCustomer(), article.getCatalogNumber(), article.getPage(), article.getRefID(),
                Bookmark.BookmarkStatus.NEW.name()));
        return true;
    }

    /**
     * Bookmarks stay on this device (the code names no bookmark server), so the sync is done at
     * once and the callback, if any, is told so.
     */
    public static void syncBookmarksAndArticleContent(DataSynced callback) {
        // A null callback is allowed; the call then does nothing.
        if (callback != null) {
            callback.syncDone(true);
        }
    }

    /**
     * Nothing is synced, so there is no sync state to forget.
     */
    public static void resetBookmarkSync() {
    }
}
