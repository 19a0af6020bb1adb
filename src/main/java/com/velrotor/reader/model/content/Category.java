/*
 * Maps a page range of a catalog to a named category and stores it as a row in the categories
 * table, whose catalogID column references catalogs and cascades on delete. getInsertValues turns
 * the fields into that row and takes the catalog's database ID, so a catalog must be attached by
 * the constructor or by setCatalog before insertion. getCategoryInPage searches a list of these
 * ranges for a page, and getColor derives a display color from the comma-separated colors text.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.graphics.Color;

import java.util.Iterator;
import java.util.List;

public class Category implements Container, PaperPart {

    private static final String TAG = Category.class.getSimpleName();

    public static final String CATEGORY_TABLE_NAME = "categories";
    public static final String CREATE_CATEGORY_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS "+ CATEGORY_TABLE_NAME +"(catalogID int, first int, last int, name text, colors text, number int, FOREIGN KEY(catalogID) REFERENCES catalogs( catalogID) ON DELETE CASCADE)";

    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String NAME = "name";
    public static final String COLORS = "colors";
    public static final String NUMBER = "number";
    /**
     * Holds the Catalog object itself; only its getDatabaseID value is written, to the catalogID
     * column.
     */
    private Catalog catalogID;

    private final int first;
    private final int last;
    private final String name;
    private final String colors;
    private final int number;

    /**
     * Cache filled by getColor; it stays null until getColor sees a non-empty colors string.
     */
    private Integer color;

    public Category(Catalog catalog, final int first, final int last, String name, String colors, int number) {
        this.catalogID = catalog;
        this.first = first;
        this.last = last;
        this.name = name;
        this.colors = colors;
        this.number = number;
    }

    public Catalog getCatalogID() {
        return catalogID;
    }

    @Override
    public int getFirstPage() {
        return first;
    }

    @Override
    public int getLastPage() {
        return last;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getColors() {
        return colors;
    }

    /**
     * Only the first comma-separated entry is used, prefixed with '#': colors "ff0000,00ff00"
     * parses "#ff0000". When colors is null or empty, the previously cached value is returned,
     * which is null if none was ever parsed. Color.parseColor throws IllegalArgumentException for
     * text it cannot parse.
     */
    public Integer getColor() {
        if (colors != null && colors.length() > 0) {
            String[] colorArray = colors.split(",");
            color = Color.parseColor("#" + colorArray[0]);
        }

        return color;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String getTableName() {
        return CATEGORY_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        final ContentValues values = new ContentValues();
        values.put("catalogID", catalogID.getDatabaseID());
        values.put(FIRST, first);
        values.put(LAST, last);
        values.put(NAME, name);
        values.put(COLORS, colors);
        values.put(NUMBER, number);
        return values;
    }

    @Override
    public String toString() {
        return name + " from " + first + " to " + last;
    }

    /**
     * Equality uses first, last, name and number; the catalog and colors are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Category)) return false;

        Category cat = (Category) o;

        if (first != cat.first) return false;
        if (last != cat.last) return false;

        if (name != null ? !name.equals(cat.name) : cat.name != null) return false;
        if (number != cat.number) return false;

        return true;
    }

    /**
     * Built from first, last and name, which equals also compares, so equal categories always get
     * equal hashes.
     */
    @Override
    public int hashCode() {
        int result = first;
        result = 31 * result + last;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * Ranges are inclusive at both ends and the list is scanned in order, so with overlapping
     * ranges the earliest match wins: for ranges 1-4 and 4-8, page 4 returns the first. A null
     * list or no match yields null.
     */
    public static Category getCategoryInPage(List<Category> categories, int page) {
        if (categories != null) {
            for (Category category : categories) {
                if (category.getFirstPage() <= page && page <= category.getLastPage()) {
                    return category;
                }
            }
        }

        return null;
    }

    public void setCatalog(Catalog catalog) {
        this.catalogID = catalog;
    }

}
