/*
 * Maps each kind of locally stored page file to a string resource id whose text is that file's
 * name pattern. getType turns a resource id back into its constant, and getFilename turns a
 * constant into the resource text.
 */
package com.velrotor.reader.model;

import android.content.Context;
import android.content.res.Resources;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

public enum FileType {

    BACKGROUND(R.string.local_no_text_page),
    BACKGROUND_WEBP(R.string.local_no_text_page_webp),
    THUMBNAIL_PAGE(R.string.local_thumbnail_page_small),
    LARGE_THUMBNAIL_PAGE(R.string.local_thumbnail_page),
    VECTOR_FORMAT(R.string.local_vector_format),
    ARCHIVE_LARGE(R.string.local_archive_large);

    /**
     * Holds a string resource id, not the name itself; the text is read from resources when
     * needed, and elsewhere it is formatted with a page number.
     */
    private final int filename;

    FileType(int fileName) {
        this.filename = fileName;
    }

    public int getValue() {
        return filename;
    }

    /**
     * Compares the id with each constant in declaration order; for example,
     * R.string.local_vector_format gives VECTOR_FORMAT. An id that matches no constant gives null,
     * so callers must handle null.
     */
    public static FileType getType(int type) {
        return (BACKGROUND.getValue() == type) ? FileType.BACKGROUND
                : (BACKGROUND_WEBP.getValue() == type) ? FileType.BACKGROUND_WEBP
                : (THUMBNAIL_PAGE.getValue() == type) ? FileType.THUMBNAIL_PAGE
                : (LARGE_THUMBNAIL_PAGE.getValue() == type) ? FileType.LARGE_THUMBNAIL_PAGE
                : (VECTOR_FORMAT.getValue() == type) ? FileType.VECTOR_FORMAT
                : (ARCHIVE_LARGE.getValue() == type) ? FileType.ARCHIVE_LARGE
                : null;
    }

    /**
     * Reads the resource text for the constant's own id, so the result equals
     * getString(fileType.getValue()) with no format arguments applied. A null fileType makes the
     * enum switch throw NullPointerException.
     */
    public static String getFilename(Context context, FileType fileType) {
        Resources resources = Application.getVR();
        String filename = null;

        switch (fileType) {
            case BACKGROUND:
                filename = resources.getString(BACKGROUND.getValue());
                break;
            case BACKGROUND_WEBP:
                filename = resources.getString(BACKGROUND_WEBP.getValue());
                break;
            case THUMBNAIL_PAGE:
                filename =  resources.getString(THUMBNAIL_PAGE.getValue());
                break;
            case LARGE_THUMBNAIL_PAGE:
                filename =  resources.getString(LARGE_THUMBNAIL_PAGE.getValue());
                break;
            case VECTOR_FORMAT:
                filename = resources.getString(VECTOR_FORMAT.getValue());
                break;
            case ARCHIVE_LARGE:
                filename = resources.getString(ARCHIVE_LARGE.getValue());
                break;
        }

        return filename;
    }

}
