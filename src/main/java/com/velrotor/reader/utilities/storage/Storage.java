/*
 * Provides file storage at a location chosen by the "storage_location" preference. Subclasses
 * supply the path mapping through getFile, the readable and writable checks, and the byte counts.
 * getInstance rereads the preference on every call and rebuilds the cached instance when the value
 * changes, so callers should fetch it each time rather than hold on to it. Downloads go through
 * writeFile, which streams into a ".temp" sibling and renames it over the target only after a
 * complete, non-empty write, so a failed write leaves the existing target in place.
 * writeFileAndLoad reuses a non-empty local copy before downloading and then opens the result
 * through loadFile.
 */
package com.velrotor.reader.utilities.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.image.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public abstract class Storage {

    private final static String TAG = Storage.class.getSimpleName();
    private static final String NOMEDIA_FILE = ".nomedia";
    private static final String TMP = "tmp";
    /**
     * The cached instance and the preference value it was built for; getInstance compares against
     * sStorageLocation to decide whether to rebuild.
     */
    private static Storage sInstance = null;
    private static String sStorageLocation = null;


    protected Storage() {
    }

    //Creates a .nomedia file so that media scanners skip this storage
    protected void disableMediaScanning(Context context) {
        // The marker goes wherever getFile maps a bare name, and its parent directory is created
        // first if it is missing.
        File nomediaFile = getFile(NOMEDIA_FILE);
        File directory = getDirectory(NOMEDIA_FILE);
        try {
            // Nothing is done when the marker already exists, so repeated calls cost only the
            // checks; a false from createNewFile means the marker could not be created.
            if(nomediaFile != null && !nomediaFile.exists() && directory != null &&isStorageWritable()) {
                // create directory if not exists
                if (directory.exists() || directory.mkdirs()) {
                    if (!nomediaFile.createNewFile()) {
                        L.w(TAG, context.getString(R.string.log_warn_nomedia_file_not_written));
                    }
                }
            }
        } catch (IOException ex) {
            L.e(TAG, "error_writing_data_to_file " + nomediaFile);
        }
    }

    public abstract boolean isStorageWritable();

    /**
     * The default "EXTERNAL" applies when no preference is saved. A new instance is built when
     * none exists yet or when the value differs from the one the cache was built for, so a changed
     * setting takes effect on the next call.
     */
    public static Storage getInstance() {
        final String storageLocationPref = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).getString("storage_location", "EXTERNAL");
        if (!storageLocationPref.equals(sStorageLocation) || sInstance == null) {
            sInstance = getStorage(storageLocationPref);
            sStorageLocation = storageLocationPref;
        }
        return sInstance;
    }

    /**
     * returns an array of all storage dirs, the primary external storage is always the first in the list
     */
    public File[] getStorageDirs() {
        File[] externalDirs = null;

        // getExternalFilesDirs exists from API 19, hence the check against 18; it returns the
        // primary external directory first and secondary volumes after it.
        if (Build.VERSION.SDK_INT > 18) {
            externalDirs = Application.getAppContext().getExternalFilesDirs(null);
        }
        else {
            // Older releases lack that call, so a fixed SD card mount path is probed instead; the
            // two-slot array is only made when that mount exists and is writable, and the app's
            // files folder under it is created.
            File exsd = new File("/storage/extSdCard/Android/data");
            if (exsd.exists() && exsd.canWrite()) {
                externalDirs = new File[2];
                File sdDir = new File("/storage/extSdCard/Android/data/"+Application.getAppContext().getPackageName()+"/files");

                if (sdDir.mkdirs() || sdDir.isDirectory()) {
                    externalDirs[1] = sdDir;
                }
            }
            // Index 0 is always the primary external files directory; when the SD card path was
            // not usable, the array holds just that one entry.
            if (externalDirs == null) {
                externalDirs = new File[1];
            }
            externalDirs[0] = Application.getAppContext().getExternalFilesDir(null);
        }
        return externalDirs;
    }

    /**
     * "SD_CARD" gives ExternalStorage(1), "EXTERNAL" gives ExternalStorage(0) and "INTERNAL" gives
     * InternalStorage; any other value, including null, falls back to ExternalStorage(0).
     */
    public static Storage getStorage(final String storageLocationPref) {
        if ("SD_CARD".equals(storageLocationPref)) {
            return new ExternalStorage(1);
        } else if ("EXTERNAL".equals(storageLocationPref)) {
            return new ExternalStorage(0);
        } else if ("INTERNAL".equals(storageLocationPref)) {
            return new InternalStorage();
        }
        return new ExternalStorage(0);
    }

    /**
     * @return true if the storage can currently be read.
     */
    protected abstract boolean isStorageReadable();

    /**
     * @return the file or directory pointed to with the current storage.
     */
    public abstract File getFile(String filename);

    /**
     * returns the free bytes of the storage in use
     */
    public abstract long freeBytes();

    /**
     * returns the total bytes of the storage in use
     */
    public abstract long totalBytes();

    /**
     * Load a file identified by the given path
     */
    public FileInputStream loadFile(String filename, boolean showError) {
        FileInputStream result = null;
        // Returns null when the storage is unreadable or the file cannot be opened; otherwise the
        // caller owns the open stream and must close it.
        if (isStorageReadable()) {
            try {
                result = new FileInputStream(getFile(filename));
            } catch (FileNotFoundException ffe) {
                if (showError) {
                    L.e(TAG, "error_file_not_found " + filename);
                }
            }
        }
        return result;
    }

    /**
     * Writes the stream to the given file and loads it
     */
    public FileInputStream writeFileAndLoad(InputStream source, String filename, boolean showError) {

        // A null source skips writing and only tries the existing file. A write failure is caught
        // here, so the load that follows returns whatever target file already exists, or null.
        if (source != null) {
            try {
                writeFile(source, filename);
            } catch (IOException e) {
                L.e(TAG, "IOException: " + e.getMessage(), e);
            }
        }

        return loadFile(filename, showError);
    }

    public FileInputStream writeFileAndLoad(String urlString, String filename, boolean showError) {
        FileInputStream file = null;
        // Returns null when either argument is null.
        if (urlString != null && filename != null) {
            // A non-empty local copy wins, so the URL is only fetched when doesFileExists reports
            // the file as missing or zero-length.
            if (doesFileExists(filename)) {
                L.v(TAG, "File " + filename + " found in local storage");
                file = loadFile(filename, showError);
            } else {
                if (showError) {
                    final String logDebugWriteAndLoadFile = Application.getVR().getString(R.string.log_debug_write_and_load_file, urlString);
                    L.v(TAG, logDebugWriteAndLoadFile);
                }
                Response httpResponse = null;
                try {
                    httpResponse = URLHelper.getHttpResponse(urlString);
                    final InputStream source = httpResponse.body().byteStream();
                    L.v(TAG, "File " + filename + " will load and be written to local storage");
                    // The nested call closes source through writeFile and returns the freshly
                    // written file opened for reading; the finally block then closes the response.
                    return writeFileAndLoad(source, filename, showError);
                }
                catch (HttpException e) {
                    // A 404 returns null without a report; other HTTP codes are reported and also
                    // return null.
                    if (e.getCode() != 404) {
                        L.e(TAG, "HttpException: " +e.getMessage(), e);
                    }
                }
                catch (IOException e) {
                    L.e(TAG, "IOException: " +e.getMessage(), e);
                }
                finally {
                    //Closing response
                    Utils.closeResponse(httpResponse);
                }
            }
        }
        return file;
    }

    /**
     * Downloads without opening the result. Failures are reported and swallowed, and both the body
     * stream and the response are closed in the finally block on every path.
     */
    public void writeFile(String urlString, String filename) {
        if (urlString != null && filename != null) {
            Response httpResponse = null;
            InputStream source = null;
            try {
                httpResponse = URLHelper.getHttpResponse(urlString);
                source = httpResponse.body().byteStream();
                L.v(TAG, "File " + filename + " will be written to local storage");
                if (source != null) {
                    try {
                        writeFile(source, filename);
                    } catch (IOException e) {
                        L.e(TAG, "IOException: " + e.getMessage(), e);
                    }
                }
            }
            catch (IOException e) {
                L.e(TAG, "IOException on URL: " + urlString);
                L.e(TAG, "IOException: " + e.getMessage(), e);
            } finally {
                //Closing an InputStream
                Utils.closeQuietly(source);

                //Closing response
                Utils.closeResponse(httpResponse );
            }
        }
    }

    /**
     * writes a file to the current storage. Does not delete the file afterwards. Closes the inputstream
     * @return -1 on error or the number of bytes written
     */
    public long writeFile(InputStream in, String filename) throws IOException {
        try {
            // Unwritable storage returns -1 without touching any file; the input stream is still
            // closed by the outer finally.
            if (!isStorageWritable()) {
                return -1;
            }

            File tmpFile = null;
            try {
                File outFile = null;
                // tmp file
                String tmpFileNameForWriting = filename + ".temp";
                // Data goes to filename + ".temp" first, e.g. "covers/12.jpg" is streamed into
                // "covers/12.jpg.temp", so the target is only swapped once the whole body has been
                // written.
                tmpFile = getFile(tmpFileNameForWriting);
                outFile = getFile(filename);
                File directory = getDirectory(filename);
                // The target's parent is created when it is missing; failing to create it is the
                // one case raised as a new IOException.
                if (directory != null && !directory.exists() && !directory.mkdirs()) {
                    String error = Application.getVR().getString(R.string.log_error_creating_directory, directory.getAbsolutePath());
                    L.e(TAG, error);
                    throw new IOException(error);
                }
                // A leftover temp file is removed before the new write starts.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                FileOutputStream out = FileUtils.openOutputStream(tmpFile);
                // write to tmp file
                long bytesWritten = StreamHandling.writeData(out, in);
                // An empty body counts as failure, which matches doesFileExists treating
                // zero-length files as absent.
                if(bytesWritten <= 0){
                    L.e(TAG, "No bytes written to temp file");
                    return  -1;
                }
                // The old target is deleted only after a successful write, so an empty or failed
                // download leaves it intact.
                if (outFile.exists()) {
                    outFile.delete();
                }

                if (tmpFile.renameTo(outFile)) {
                    return bytesWritten;
                } else {
                    L.e(TAG, "Error renaming temp file to " + filename);
                    return -1;
                }

            } catch (IOException ie) {
                // The partial temp file is removed before the exception is rethrown to the caller.
                tmpFile.delete();
                L.e(TAG, "error_writing_data_to_file " + tmpFile);
                L.e(TAG, ie.getMessage(), ie);
                throw ie;
            }
        } finally {
            // The caller's stream is closed on every path, including the early -1 returns.
            Utils.closeQuietly(in);
        }

    }

    protected File getDirectory(String filename) {
        final File applicationPath = getFile(filename);
        // Returns the parent of whatever getFile maps the name to, or null when getFile gives
        // null.
        return applicationPath == null ? null : applicationPath.getParentFile();
    }

    /**
     * @param filename must be relative to the root folder of the storage. Can include a /.
     * @return true if the file exists and is not empty
     */
    public boolean doesFileExists(String filename) {
        // File.length() is 0 for a missing file, so both missing and empty files give false.
        return isStorageReadable() && getFile(filename).length() != 0;
    }

    /**
     * @return the number of files in a directory (not counting sub directories), -1 if the storage is not readable
     */
    public int numberOfFilesInDirectory(String directory){
        int nrOfFiles = 0;
        if(isStorageReadable()){
            File file = getFile(directory);
            // listFiles returns null when the path is not a readable directory, which leaves the
            // count at 0. Only plain files count: a folder holding "b.txt" and a subfolder "c"
            // gives 1.
            if(file.listFiles() != null) {
                if (file.listFiles().length> 0) {
                    for (File f : file.listFiles()) {
                        if (f.isFile()) {
                            nrOfFiles++;
                        }
                    }
                }
            }
        }else{
            return -1;
        }
        return nrOfFiles;
    }

    /**
     * Deletes a directory recursively.
     *
     * @param directory  directory to delete
     */
    public boolean deleteDirectory(File  directory) {
        boolean deleted = false;
        // Returns false without trying when storage is not writable. After an IOException, one
        // more attempt is made; true means either attempt completed.
        if (isStorageWritable()) {
            try {
                FileUtils.deleteDirectory(directory);
                deleted = true;
            } catch (IOException e) {
                L.w(TAG, e.getMessage(), e);
                try {
                    FileUtils.deleteDirectory(directory);
                    deleted = true;
                } catch (IOException e2) {
                    L.e(TAG, e2.getMessage(), e2);
                }
            }
        }

        return deleted;
    }

    /**
     * @param filename the name of the file to delete with this storage
     */
    public boolean deleteFile(String filename) {
        boolean success= false;
        final File file = getFile(filename);
        if (file != null) {
            // A file that is already missing counts as deleted; the result is false only when
            // getFile gives null or File.delete fails.
            success = !file.exists() || file.delete();
        }
        return success;
    }

    public boolean spaceFor(long bytes) {
        final long totalBytes = freeBytes();
        // The comparison is strict: with 1000 free bytes, spaceFor(1000) is false and
        // spaceFor(999) is true.
        return totalBytes > bytes;
    }

    @TargetApi(18)
    public static long getFreeBytes(StatFs stats) {
        // StatFs.getAvailableBytes exists from API 18; older versions get -1.
        if (Build.VERSION.SDK_INT >= 18) {
            return stats.getAvailableBytes();
        }
        else {
            return -1;
        }
    }

    @TargetApi(18)
    public static long getTotalBytes(StatFs stats) {
        // Same API 18 gate as getFreeBytes, using StatFs.getTotalBytes.
        if (Build.VERSION.SDK_INT >= 18) {
            return stats.getTotalBytes();
        }
        else {
            return -1;
        }
    }
}
