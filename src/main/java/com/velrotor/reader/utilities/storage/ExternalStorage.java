/*
 * Storage backed by one of the directories from getStorageDirs, chosen by index. When no directory
 * exists at that index, the storage reports itself as unreadable and unwritable, returns no files
 * and reports zero bytes.
 */
package com.velrotor.reader.utilities.storage;

import android.os.Environment;
import android.os.StatFs;

import com.velrotor.reader.Application;

import java.io.File;

/**
 * One of the app's external files directories: 0 is the primary external storage, 1 the SD card.
 */
public class ExternalStorage extends Storage {

    private final File mRoot;

    public ExternalStorage(int index) {
        File[] dirs = getStorageDirs();
        // An index past the end leaves no root, while a negative index would throw.
        mRoot = dirs != null && index < dirs.length ? dirs[index] : null;
        disableMediaScanning(Application.getAppContext());
    }

    private String getState() {
        // The state is read per directory, so the SD card and the primary storage can report
        // different states.
        return mRoot == null ? Environment.MEDIA_UNKNOWN : Environment.getExternalStorageState(mRoot);
    }

    @Override
    public boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(getState());
    }

    @Override
    protected boolean isStorageReadable() {
        String state = getState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    @Override
    public File getFile(String filename) {
        if (mRoot == null) {
            return null;
        }
        // A null name returns the root directory itself.
        return filename == null ? mRoot : new File(mRoot, filename);
    }

    @Override
    public long freeBytes() {
        return mRoot == null ? 0 : getFreeBytes(new StatFs(mRoot.getPath()));
    }

    @Override
    public long totalBytes() {
        return mRoot == null ? 0 : getTotalBytes(new StatFs(mRoot.getPath()));
    }
}
