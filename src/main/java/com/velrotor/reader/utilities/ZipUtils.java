package com.velrotor.reader.utilities;

import com.velrotor.reader.utilities.image.Utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives.
 */
public final class ZipUtils {

    private static final String TAG = ZipUtils.class.getSimpleName();

    private ZipUtils() {
    }

    /**
     * Extracts every entry of the stream below destinationDir, keeping the relative paths. Entries that
     * would land outside destinationDir are skipped. The stream is closed. A read or write failure
     * throws, as the archive is then only partly unpacked.
     */
    public static void unzip(InputStream in, File destinationDir) {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            String root = destinationDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destinationDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    L.w(TAG, "Skipping zip entry outside the destination: " + entry.getName());
                } else if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    FileOutputStream out = FileUtils.openOutputStream(target);
                    try {
                        IOUtils.copy(zip, out);
                    } finally {
                        Utils.closeQuietly(out);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to unzip into " + destinationDir, e);
        } finally {
            Utils.closeQuietly(zip);
        }
    }
}
