/*
 * Storage rooted at the app's private files directory, which is always treated as readable and
 * writable. A null file name returns the root itself, and the sizes come from the file system that
 * holds the root.
 */
package com.velrotor.reader.utilities.storage;

import android.os.StatFs;

import com.velrotor.reader.Application;

import java.io.File;

/**
 * The app's private files directory.
 */
public class InternalStorage extends Storage {

    private final File mRoot;

    public InternalStorage() {
        mRoot = Application.getAppContext().getFilesDir();
    }

    @Override
    public boolean isStorageWritable() {
        return true;
    }

    @Override
    protected boolean isStorageReadable() {
        return true;
    }

    @Override
    public File getFile(String filename) {
        return filename == null ? mRoot : new File(mRoot, filename);
    }

    @Override
    public long freeBytes() {
        return getFreeBytes(new StatFs(mRoot.getPath()));
    }

    @Override
    public long totalBytes() {
        return getTotalBytes(new StatFs(mRoot.getPath()));
    }
}
