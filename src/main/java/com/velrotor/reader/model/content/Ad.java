/*
 * Holds one ad as immutable fields and turns it into a row of the ads table. getInsertValues
 * writes every field except id and sources, and stores the type by its type string.
 * getDatabaseSelect gives the three values that pick out an existing row.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.List;

/**
 * An ad of the ads feed. Catalogs and pages are comma-wrapped lists (",12,13,") or "", dates are
 * "yyyy-MM-dd HH:mm:ss" or "".
 */
public class Ad implements Container, Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;
    private final AdTypes type;
    private final String name;
    private final String customer;
    private final String url;
    private final int timesShown;
    private final String tracking;
    private final String folder;
    private final String catalogs;
    private final String pages;
    private final String dateFrom;
    private final String dateTo;
    /**
     * Not copied: the caller's list is kept and getSources returns it as is.
     */
    private final List<AdSource> sources;

    public Ad(int id, AdTypes type, String name, String customer, String url, int timesShown, String tracking,
              String folder, String catalogs, String pages, String dateFrom, String dateTo, List<AdSource> sources) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.customer = customer;
        this.url = url;
        this.timesShown = timesShown;
        this.tracking = tracking;
        this.folder = folder;
        this.catalogs = catalogs;
        this.pages = pages;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.sources = sources;
    }

    /**
     * The arguments of "name = ? AND customer = ? AND folder = ?".
     */
    public String[] getDatabaseSelect() {
        // The order must match the placeholders: name, customer, folder. Two ads that share all
        // three select the same rows.
        return new String[] {name, customer, folder};
    }

    public int getId() {
        return id;
    }

    public AdTypes getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getTracking() {
        return tracking;
    }

    public List<AdSource> getSources() {
        return sources;
    }

    @Override
    public String getTableName() {
        return "ads";
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        // A null type is stored as an empty string. AdTypes.getAdType maps that back to null,
        // because none of its type strings is empty.
        values.put("type", type == null ? "" : type.getTypeString());
        values.put("folder", folder);
        values.put("pages", pages);
        values.put("catalogs", catalogs);
        values.put("date_from", dateFrom);
        values.put("date_to", dateTo);
        values.put("name", name);
        values.put("url", url);
        values.put("timesShown", timesShown);
        values.put("tracking", tracking);
        values.put("customer", customer);
        return values;
    }
}
