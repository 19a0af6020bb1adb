/*
 * Writes a page zone as a hitzones table row tied to its catalog's database id. Unlike Enrichment,
 * it carries no url.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * A clickable area of a page that opens the article with the same refid.
 */
public class HitZone extends Zone implements Container {
    private static final long serialVersionUID = 1L;

    private Catalog catalog;

    public HitZone(Catalog catalog, String refID, String path, int page, int zPosition) {
        super(refID, path, page, zPosition);
        this.catalog = catalog;
    }

    /**
     * EditionParser passes a null catalog, so set one here before getInsertValues, which
     * dereferences it for the catalog id.
     */
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public String getTableName() {
        return "hitzones";
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put(Catalog.CATALOG_ID, catalog.getDatabaseID());
        values.put("refid", refID);
        values.put("path", path);
        values.put("page", page);
        values.put("z_position", zPosition);
        return values;
    }
}
