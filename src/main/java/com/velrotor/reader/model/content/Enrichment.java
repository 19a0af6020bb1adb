/*
 * Adds a target url to a page zone and writes both as an enrichments table row tied to its
 * catalog's database id.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * An area of a page that links to a url.
 */
public class Enrichment extends Zone implements Container {
    private static final long serialVersionUID = 1L;

    private Catalog catalog;
    private final String url;

    public Enrichment(Catalog catalog, String refID, String path, int page, String url, int zPosition) {
        super(refID, path, page, zPosition);
        this.catalog = catalog;
        this.url = url;
    }

    /**
     * EditionParser builds enrichments with a null catalog, so one must be set here before
     * getInsertValues. That method calls catalog.getDatabaseID() and would throw
     * NullPointerException otherwise.
     */
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getTableName() {
        return "enrichments";
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put(Catalog.CATALOG_ID, catalog.getDatabaseID());
        values.put("refid", refID);
        values.put("path", path);
        values.put("page", page);
        values.put("url", url);
        values.put("z_position", zPosition);
        return values;
    }
}
