/*
 * Stores strings as UTF-8 files named by their keys, in one directory under the app cache.
 * Failures in reading, writing or clearing are logged and never thrown, so a failed read looks the
 * same as a missing entry.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;

import com.velrotor.reader.utilities.L;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * A disk cache of rendered HTML under the app's cache directory.
 */
public class HtmlCache {

    private static final String TAG = HtmlCache.class.getSimpleName();
    private final File mDirectory;

    public HtmlCache(HtmlCacheParams params) {
        mDirectory = params.diskCacheDir;
        // The directory is created here only when the params ask for it, so initDiskCacheOnCreate
        // must be set before construction. Otherwise put creates it on the first write.
        if (params.initDiskCacheOnCreate && !mDirectory.isDirectory() && !mDirectory.mkdirs()) {
            L.w(TAG, "Unable to create " + mDirectory);
        }
    }

    /**
     * Deletes every entry of the cache.
     */
    public void clearCache() {
        try {
            FileUtils.cleanDirectory(mDirectory);
        } catch (IOException | IllegalArgumentException e) {
            L.w(TAG, "Unable to clear " + mDirectory, e);
        }
    }

    /**
     * The HTML kept under the key, or null.
     */
    public String get(String key) {
        // The key is used as a relative file name, so a key that contains separators points into
        // subfolders.
        File file = new File(mDirectory, key);
        try {
            return file.isFile() ? FileUtils.readFileToString(file, "UTF-8") : null;
        } catch (IOException e) {
            L.w(TAG, "Unable to read " + file, e);
            return null;
        }
    }

    /**
     * Keeps the HTML under the key.
     */
    public void put(String key, String html) {
        try {
            FileUtils.writeStringToFile(new File(mDirectory, key), html, "UTF-8");
        } catch (IOException e) {
            L.w(TAG, "Unable to write " + key + " to " + mDirectory, e);
        }
    }

    /**
     * Nothing is held open between calls.
     */
    public void close() {
    }

    /**
     * Where and how the cache is kept.
     */
    public static class HtmlCacheParams {
        public boolean initDiskCacheOnCreate = false;
        private final File diskCacheDir;

        public HtmlCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }
    }
}
