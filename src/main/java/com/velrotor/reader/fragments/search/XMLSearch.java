/*
 * Holds the SQL that creates an SQLite FTS4 virtual table with ten article columns, from
 * article_id to supertitle, together with that table's name, fts_table.
 */
package com.velrotor.reader.fragments.search;

/**
 * Constants for the full-text search table.
 */
public class XMLSearch {
    private static final String TAG = XMLSearch.class.getSimpleName();
    /**
     * The SQL query used to create the fts_table.
     */
    public static final String CREATE_VIRTUAL_FTS_TABLE =
            "CREATE VIRTUAL TABLE " + XMLSearch.FTS_TABLE_NAME + " USING FTS4 (" +
                    "article_id, "  +
                    "catalogID, "  +
                    "title, " +
                    "blurb, " +
                    "content, " +
                    "byline, " +
                    "extra, " +
                    "subtitle, " +
                    "image_captions, " +
                    "supertitle);";

    public static final String FTS_TABLE_NAME = "fts_table";
}
