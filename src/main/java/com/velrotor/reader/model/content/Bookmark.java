/*
 * Holds a bookmark and its sync state and turns it into a bookmarks table row, with the state
 * stored by its enum name.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * A bookmarked article, kept by customer, catalog number, page and refid. The refid is unique in
 * the bookmarks table.
 */
public class Bookmark implements Container {

    /**
     * NEW is not yet synced, DELETED is removed here and waits to be synced.
     */
    public enum BookmarkStatus {NEW, SYNCED, DELETED}

    private final String customer;
    private final int catalog;
    private final int page;
    private final String refid;
    /**
     * The only mutable field. setStatus changes it, for example to mark a bookmark DELETED before
     * it is synced.
     */
    private BookmarkStatus status;

    /**
     * @param status the name of a BookmarkStatus
     */
    public Bookmark(String customer, int catalog, int page, String refid, String status) {
        this.customer = customer;
        this.catalog = catalog;
        this.page = page;
        this.refid = refid;
        // valueOf throws IllegalArgumentException for any name other than NEW, SYNCED or DELETED,
        // and NullPointerException for null. The string must therefore be a status name, as
        // getInsertValues stores it.
        this.status = BookmarkStatus.valueOf(status);
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalog() {
        return catalog;
    }

    public int getPage() {
        return page;
    }

    public String getRefID() {
        return refid;
    }

    public void setStatus(BookmarkStatus status) {
        this.status = status;
    }

    @Override
    public String getTableName() {
        return "bookmarks";
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("catalog", catalog);
        values.put("page", page);
        values.put("refid", refid);
        // Stored by name, the form the constructor reads back with valueOf.
        values.put("status", status.name());
        return values;
    }
}
