/*
 * Holds one teaser as an immutable value and maps it onto the SQLite table described by
 * CREATE_TEASER_TABLE. The constructor takes every column value, getInsertValues writes them back
 * under the same column names, and getTableName names the target table. The image getters sort the
 * stored image into portrait, landscape or square from its width and height, and
 * PriorityComparator orders teasers by priority.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.utilities.StringHelper;

import java.util.Comparator;

public class Teaser implements Container{
    public static final String TEASER_TABLE_NAME = "teasers";
    private static final String TAG = Teaser.class.getSimpleName();
    public static final String CUSTOMER = "customer";
    public static final String CATALOG = "catalog";
    public static final String PAGE = "page";
    public static final String REFID = "refid";
    public static final String FOLDER = "folder";
    public static final String TITLE = "title";
    public static final String BLURB = "blurb";
    public static final String EXTERNAL_ID = "external_id";
    public static final String IMAGE = "image";
    public static final String VERSION = "version";
    public static final String PUBLISHED = "published";
    public static final String IMAGE_WIDTH = "image_width";
    public static final String IMAGE_HEIGHT = "image_height";
    public static final String PRIORITY = "priority";

    /**
     * Column names come from the constants above, so renaming a constant renames the column. refid
     * is UNIQUE, so a second insert with an existing refid conflicts on that constraint, and
     * published is declared varchar(20).
     */
    public static final String CREATE_TEASER_TABLE = "CREATE TABLE IF NOT EXISTS " + TEASER_TABLE_NAME
            + "(" + CUSTOMER + " text, " + CATALOG + " int, "
            + PAGE + " int, " + REFID + " text UNIQUE, " + FOLDER + " text, "
            + TITLE + " text, " + BLURB + " text, "
            + EXTERNAL_ID + " text, " + IMAGE + " text, " + VERSION + " int, "
            + PUBLISHED + " varchar(20), "
            + IMAGE_WIDTH + " int, " + IMAGE_HEIGHT + " int, " + PRIORITY + " int);";

    public final String customer;
    private final int catalog;
    private final int page;
    private final String refID;
    private final String folder;
    private final String title;
    private final String blurb;
    private final String externalId;
    private final String imageURL;
    private final int version;
    private final String published;
    private final int imageWidth;
    private final int imageHeight;
    private final int priority;

    /**
     * Tolerance for the orientation checks: one side must exceed the other by more than 10 percent
     * before the image counts as portrait or landscape.
     */
    private final float imageOrientationFactor = 1.1f;

    @Override
    public String getTableName() {
        return TEASER_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        // Puts all 14 columns under the same keys used in CREATE_TEASER_TABLE, so a column added
        // to the table also needs a put here. The title goes in raw, not in the form getTitle
        // returns.
        ContentValues cv = new ContentValues();
        cv.put(CUSTOMER, customer);
        cv.put(CATALOG, catalog);
        cv.put(PAGE, page);
        cv.put(REFID, refID);
        cv.put(FOLDER, folder);
        cv.put(TITLE, title);
        cv.put(BLURB, blurb);
        cv.put(EXTERNAL_ID, externalId);
        cv.put(IMAGE, imageURL);
        cv.put(VERSION, version);
        cv.put(PUBLISHED, published);
        cv.put(IMAGE_WIDTH, imageWidth);
        cv.put(IMAGE_HEIGHT, imageHeight);
        cv.put(PRIORITY, priority);

        return cv;
    }

    public Teaser(String customer, int catalog, int page, String refID,
            String folder, String title, String blurb, String externalId,
            String imageURL, int version, String published, int imageWidth, int imageHeight, int priority) {
        this.customer = customer;
        this.catalog = catalog;
        this.page = page;
        this.refID = refID;
        this.folder = folder;
        this.title = title;
        this.blurb = blurb;
        this.externalId = externalId;
        this.imageURL = imageURL;
        this.version = version;
        this.published = published;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.priority = priority;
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
        return refID;
    }

    public String getFolder() {
        return folder;
    }

    public String getTitle() {
        // Returns the title after StringHelper.upperCaseFirstLetter, so readers see a different
        // form from the raw value that getInsertValues stores.
        return StringHelper.upperCaseFirstLetter(title);
    }

    public String getBlurb() {
        return blurb;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getVersion() {
        return version;
    }

    public String getPublished() {
        return published;
    }

    public boolean hasImage() {
        // An empty URL string means no image. length() is called directly, so imageURL must not be
        // null here.
        return imageURL.length() > 0;
    }
    public int getImageWidth() {
        return imageWidth;
    }
    public int getImageHeight() {
        return imageHeight;
    }
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the URL only when height exceeds width by more than the factor, else null. For 1000
     * wide and 1200 tall, 1000 * 1.1 = 1100 is below 1200, so the image is portrait.
     */
    public String getPortraitImage() {
        if(imageWidth * imageOrientationFactor < imageHeight) {
            return imageURL;
        }
        return null;
    }

    /**
     * Mirror of getPortraitImage: 1200 wide and 1000 tall gives 1000 * 1.1 = 1100, which is below
     * 1200, so the image is landscape.
     */
    public String getLandscapeImage() {
        if(imageHeight * imageOrientationFactor < imageWidth) {
            return imageURL;
        }
        return null;
    }

    /**
     * Returns the URL when height divided by width lies between 1/1.1 (about 0.909) and 1.1. For
     * 1000 wide and 1050 tall the ratio is 1.05, so the image counts as square. The float cast
     * keeps the division from truncating to an integer.
     */
    public String getSquareImages() {
        float factor = (float)imageHeight/imageWidth;
        if(factor <= imageOrientationFactor && factor >= 1/imageOrientationFactor) {
            return imageURL;
        }
        return null;
    }

    /**
     * Sorts teasers by descending priority, because it subtracts the left priority from the right.
     * Priorities 5 and 2 give 2 - 5 = -3, which puts the 5 first. A null on either side is
     * reported as equal.
     */
    public static class PriorityComparator implements Comparator<Teaser> {

        @Override
        public int compare(Teaser lhs, Teaser rhs) {
            if(lhs == null || rhs == null) {
                return 0;
            }
            return rhs.getPriority() - lhs.getPriority();
        }
    }
}
