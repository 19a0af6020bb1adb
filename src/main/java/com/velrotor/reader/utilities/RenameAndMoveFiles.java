/*
 * Moves every regular file from one directory tree to another, keeping the relative paths, and
 * sends a local progress broadcast after each file. Free space is checked once up front and then
 * files move one by one, so a failure partway leaves the earlier files already moved.
 */
package com.velrotor.reader.utilities;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Moves the app's files from one storage location to another, telling listeners how far it has
 * come after each file.
 */
public class RenameAndMoveFiles {

    public static final String FILE_MOVED_ACTION = "com.velrotor.reader.file.moved.action";
    /**
     * The extra key for the count moved so far, while TOTAL_FILES holds the total; both are sent
     * as long.
     */
    public static final String MOVED_FILES = "com.velrotor.areader.moved_files";
    public static final String TOTAL_FILES = "com.velrotor.areader.total_files";

    /**
     * Moves every file below fromDir to the same place below toDir.
     *
     * @throws IOException when toDir has too little space or a file can't be moved
     */
    public void moveFilesBetweenStorageLocation(File fromDir, File toDir) throws IOException {
        // The listing is recursive with no extension filter and holds only files, so empty
        // directories are not recreated and the source directories stay behind.
        Collection<File> files = FileUtils.listFiles(fromDir, null, true);
        long needed = FileUtils.sizeOfDirectory(fromDir);
        // Checked against the whole source size before anything moves, so a target that is too
        // small leaves both trees untouched.
        if (toDir.getUsableSpace() < needed) {
            throw new IOException("Not enough space to move " + needed + " bytes to " + toDir);
        }
        long moved = 0;
        for (File file : files) {
            // Example: with fromDir /a, the file /a/x/y.pdf goes to toDir/x/y.pdf.
            File target = new File(toDir, fromDir.toURI().relativize(file.toURI()).getPath());
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace " + target);
            }
            FileUtils.forceMkdir(target.getParentFile());
            // renameTo only works within one file system, so a move to other storage falls back to
            // copy and delete.
            if (!file.renameTo(target)) {
                FileUtils.moveFile(file, target);
            }
            moved++;
            LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(new Intent(FILE_MOVED_ACTION)
                    .putExtra(MOVED_FILES, moved).putExtra(TOTAL_FILES, (long) files.size()));
        }
    }
}
