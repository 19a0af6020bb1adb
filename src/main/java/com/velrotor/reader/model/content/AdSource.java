/*
 * Holds one ad asset's metadata and writes it as a row of the adsource table through getTableName
 * and getInsertValues. The columns defined by CREATE_AD_SOURCES_TABLE match the keys written by
 * getInsertValues. The local file name is the last path segment of source, placed with resource
 * local_url_paper_ads. Equality and hashing cover every field except adId.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

import java.io.Serializable;

public class AdSource implements Container, Serializable {

    private int adId;
    private String source;
    private String type;
    private String resolution;
    private String orientation;
    private int width;
    private int height;
    private final static String TAG = AdSource.class.getSimpleName();

    private static final long serialVersionUID = -7532018620795179055L;
    public static final String AD_SOURCES_TABLE_NAME = "adsource";
    public static final String AD_ID = "id";
    public static final String SOURCE = "source";
    public static final String TYPE = "type";
    public static final String RESOLUTION = "resolution";
    public static final String ORIENTATION = "orientation";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    /**
     * Selection clause with one placeholder, to be bound to the ad id.
     */
    public static final String SELECT_AD_SOURCE = AD_ID + " = ?";

    /**
     * The id, width and height columns are int and the rest are text; IF NOT EXISTS lets the
     * statement run again on an existing database without error.
     */
    public static final String CREATE_AD_SOURCES_TABLE = "CREATE TABLE IF NOT EXISTS " + AD_SOURCES_TABLE_NAME + "(" +
            AD_ID + " int, " + SOURCE + " text, " + TYPE + " text, " + RESOLUTION + " text, " + ORIENTATION + " text, " + WIDTH + " int, " + HEIGHT + " int);";

    /**
     * Leaves ints at 0 and strings at null until the setters fill them; getFilename needs source
     * set first.
     */
    public AdSource() { }

    public AdSource(int adId, String source, String type, String resolution, String orientation, int width, int height) {
        this.adId = adId;
        this.source = source;
        this.type = type;
        this.resolution = resolution;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }
    @Override
    public String getTableName() {
        return AD_SOURCES_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put(AD_ID, adId);
        values.put(SOURCE, source);
        values.put(TYPE, type);
        values.put(RESOLUTION, resolution);
        values.put(ORIENTATION, orientation);
        values.put(WIDTH, width);
        values.put(HEIGHT, height);

        return values;
    }

    /**
     * Takes everything after the last '/'. For example, "x/y/ad.png" gives "ad.png", a value with
     * no slash (lastIndexOf returns -1) is returned whole, and a trailing slash gives the empty
     * string. A null source throws NullPointerException.
     */
    public String getFilename()
    {
        // Take only the end of the source, that is the filename.
        int lastSlash = source.lastIndexOf('/');
        return source.substring(lastSlash + 1);
    }

    public String getLocalFilename() {
        return Application.getVR().getString(R.string.local_url_paper_ads , getFilename());
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Parses the text, so "1024" stores 1024, while "1024px", an empty string or null store 0 and
     * log a warning.
     */
    public void setWidth(String width) {
        try {
            this.width = Integer.parseInt(width);
        } catch (NumberFormatException nfe) {
            this.width = 0;
            L.w(TAG, "Could not parse int from string " + width);
        }
    }

    public int getHeight() {
        return height;
    }

    /**
     * Same parsing rule as setWidth: unparseable or null text stores 0 and logs a warning.
     */
    public void setHeight(String height) {
        try {
            this.height = Integer.parseInt(height);
        } catch (NumberFormatException nfe) {
            this.height = 0;
            L.w(TAG, "Could not parse int from string " + height);
        }
    }

    /**
     * Compares width, height, orientation, resolution, source and type, treating two nulls as
     * equal. adId is ignored, so rows with different ids but identical content are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdSource adSource = (AdSource) o;

        if (height != adSource.height) return false;
        if (width != adSource.width) return false;
        if (orientation != null ? !orientation.equals(adSource.orientation) : adSource.orientation != null)
            return false;
        if (resolution != null ? !resolution.equals(adSource.resolution) : adSource.resolution != null)
            return false;
        if (source != null ? !source.equals(adSource.source) : adSource.source != null)
            return false;
        if (type != null ? !type.equals(adSource.type) : adSource.type != null) return false;

        return true;
    }

    /**
     * Combines the same fields as equals with the usual multiplier of 31, so equal objects always
     * produce equal hashes.
     */
    @Override
    public int hashCode() {
        int result = source != null ? source.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (resolution != null ? resolution.hashCode() : 0);
        result = 31 * result + (orientation != null ? orientation.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
