/*
 * Base record for a downloaded catalog, written as a row of the "catalogs" table through
 * getTableName and getInsertValues. It also checks which per-page files exist in the catalog's
 * folder on Storage. The folder path comes from resource local_url_paper formatted with customer
 * and catalog. Each per-page file name is a FileType resource id formatted with a 1-based page
 * number. Non-archive catalogs need a background (png or webp), a vector file and a thumbnail for
 * each page. Archive catalogs need a large archive image and a thumbnail.
 * deletePotentialBlankPages removes undersized files so that these checks later report the page as
 * missing.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract public class AbstractCatalogData implements Serializable, Container {

    private static final long serialVersionUID = 5504326990419481146L;
    private static final String TAG = AbstractCatalogData.class.getSimpleName();
    protected final String customer;
    protected final String published;
    protected final int catalog;
    protected final int pages;
    protected final int version;
    /**
     * Width and height start at zero but are overwritten by the constructor; unlike most fields
     * they are not final.
     */
    protected int height = 0;
    protected int width = 0;
    /**
     * Defaults to the empty string; nothing in this class assigns it, so only subclasses or
     * same-package code can give it a value.
     */
    protected String title = EMPTY;
    /**
     * Stays null until setAuthenticateResponse or copyAuthenticateParser runs; it is printed by
     * toString but not written to the database.
     */
    protected AuthenticateResponse authenticateResponse = null;
    protected final int bytes;
    protected final String folderID;
    protected final boolean archive;
    protected final String edition;
    protected final String generated;
    public static final String CATALOG_TABLE_NAME = "catalogs";
    protected static final String EMPTY = "";
    /**
     * Column names used as keys in getInsertValues; TYPE and PARTIAL_CONTENT receive derived
     * values rather than a field of the same name.
     */
    public static final String CUSTOMER = "customer";
    public static final String PUBLISHED = "published";
    public static final String CATALOG = "catalog";
    public static final String TITLE = "title";
    public static final String PAGES = "pages";
    public static final String VERSION = "version";
    public static final String BYTES = "bytes";
    public static final String FOLDER_ID = "folderID";
    public static final String TYPE = "type";
    public static final String ARCHIVE = "archive";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String EDITION = "edition";
    public static final String PARTIAL_CONTENT = "partialcontent";
    public static final String GENERATED = "generated";

    /**
     * getInsertValues always stores the name of Full, so a fresh row is marked "Full".
     */
    public enum PartialContent {Full, Limited, Bookmarks}
    ;

    protected AbstractCatalogData(String customer, String generated, String published, int catalog,
                                  int pages, int version,
                                  int width, int height,
                                  int bytes, String folderId, boolean archive,
                                  String edition) {

        this.customer = customer;
        this.generated = generated;
        this.published = published;
        this.catalog = catalog;
        this.pages = pages;
        this.version = version;
        this.width = width;
        this.height = height;
        this.bytes = bytes;
        this.folderID = folderId;
        this.archive = archive;
        this.edition = edition;
    }

    @Override
    public String toString() {
        return "AbstractCatalogData{" +
                "authenticateResponse=" + authenticateResponse +
                ", customer='" + customer + '\'' +
                ", published='" + published + '\'' +
                ", catalog=" + catalog +
                ", pages=" + pages +
                ", version=" + version +
                ", bytes=" + bytes +
                ", folderID='" + folderID + '\'' +
                ", archive='" + (archive ? "true" : "false") + '\'' +
                ", edition=" + edition +
                '}';
    }

    @Override
    public final String getTableName() {
        return CATALOG_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put(BYTES, bytes);
        values.put(CATALOG, catalog);
        values.put(CUSTOMER, customer);
        values.put(WIDTH, width);
        values.put(HEIGHT, height);
        values.put(PAGES, pages);
        values.put(PUBLISHED, published);
        values.put(TITLE, title);
        values.put(VERSION, version);
        values.put(FOLDER_ID, folderID);
        values.put(TYPE, (archive) ? "archive" : EMPTY);
        values.put(PARTIAL_CONTENT, PartialContent.Full.name());
        values.put(EDITION, edition);
        values.put(GENERATED, generated);
        return values;
    }

    public void setAuthenticateResponse(AuthenticateResponse authenticateResponse) {
        this.authenticateResponse = authenticateResponse;
    }

    /**
     * Assigns the other record's reference, so both objects share one AuthenticateResponse
     * instance afterwards.
     */
    public void copyAuthenticateParser(AbstractCatalogData catalogData) {
        authenticateResponse = catalogData.authenticateResponse;
    }

    public final String getCustomer() {
        return customer;
    }

    public final String getPublished() {
        return published;
    }

    public final int getCatalog() {
        return catalog;
    }

    public String getTitle() {
        return title;
    }

    /**
     * With a non-empty edition the result is the edition, " - ", then the published value
     * reformatted by DateHelper using the pattern in resource library_date. A null or empty
     * edition falls back to the title, which may be empty.
     */
    public String getFormattedTitle() {
        // Check if we have a catalog with an edition name
        // If so - show name and the date - If not, just show the title
        if (getEdition() != null && getEdition().length() > 0) {
            return getEdition() + " - " + DateHelper.convertYYYYMMDD2Format(getPublished(), Application.getVR().getString(R.string.library_date));
        } else {
            return getTitle();
        }
    }

    public final int getPages() {
        return pages;
    }

    public final int getVersion() {
        return version;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public final int getBytes() {
        return bytes;
    }

    public final String getFolderId() {
        return folderID;
    }

    public String getEdition() {
        return edition;
    }

    /**
     * getInfoFilePath and the page checks append file names directly to this string, adding no
     * separator.
     */
    public final String getFolderForCatalog() {
        return Application.getVR().getString(R.string.local_url_paper, customer, catalog);
    }

    public final String getInfoFilePath() {
        return getFolderForCatalog() + "info.json";
    }

    public String getPayload() {
        return customer + "/" + catalog;
    }

    /**
     * Accepts the page if the non-archive set is complete, otherwise tries the archive set. Both
     * sets require the thumbnail type chosen by Screen for the current screen, so a thumbnail of
     * the other size does not count here.
     */
    public final boolean checkPageExists(int page) {
        String path = getFolderForCatalog();
        if (checkPageWithVectorExists(page, path)) {
            return true;
        }
        return checkArchivePageExists(page, path);
    }

    /**
     * Lists the folder once into a name set and then checks pages 1 through getPages(). Unlike
     * checkPageExists, it accepts either thumbnail size and uses the archive flag instead of
     * probing both layouts. It returns false when the folder is missing or cannot be listed, and
     * true for zero pages if the listing works.
     */
    public boolean checkPagesExists() {
        Set<String> allFiles = getDownloadedFiles();
        // Check if directory exists
        if (allFiles != null) {
            for (int i = 1; i <= getPages(); i++) {
                if (archive) {
                    if (!exists(allFiles, R.string.local_archive_large, i)) {
                        return false;
                    }
                } else {
                    if (!exists(allFiles, R.string.local_no_text_page, i) && !exists(allFiles, R.string.local_no_text_page_webp, i)) {
                        return false;
                    }
                    if (!exists(allFiles, R.string.local_vector_format, i)) {
                        return false;
                    }
                }
                if (!exists(allFiles, R.string.local_thumbnail_page, i) && !exists(allFiles, R.string.local_thumbnail_page_small, i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Formats the resource with page number i and tests membership in the listing; only names are
     * compared, not file sizes.
     */
    private boolean exists(Set<String> allFiles, int file, int i) {
        return allFiles.contains(Application.getVR().getString(file, i));
    }

    /**
     * Returns the 1-based number of the first page failing checkPageExists, or -1 when every page
     * passes or pages is zero or less. Each page costs several storage lookups.
     */
    public int calculateFirstNonDownloadedSetOfFiles() {
        // Return the first non downloaded set of files.
        for (int i = 1; i <= pages; i++) {
            if (!checkPageExists(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Pages are added in ascending order; an empty list means every page passed checkPageExists.
     */
    public List<Integer> getUndownloadedPages() {
        // Return a list of all undownloaded pages
        List<Integer> undownloadedPages = new ArrayList<Integer>();
        for (int i = 1; i <= pages; i++) {
            if (!checkPageExists(i)) {
                undownloadedPages.add(i);
            }
        }

        return undownloadedPages;
    }

    /**
     * Counts directory entries, not pages, skipping any name starting with "a". A missing folder
     * or a failed listing yields 0.
     */
    public int getNumberOfDownloadedFiles() {
        int numberOfFiles = 0;
        Storage storage = Storage.getInstance();
        File directory = storage.getFile(this.getFolderForCatalog());


        if (directory != null) {
            String[] files = directory.list(
                    new FilenameFilter() {
                        public boolean accept(File directory, String fileName) {
                            return fileName != null && !fileName.startsWith("a");
                        }
                    }
            );

            if (files != null) {
                numberOfFiles = files.length;
            }
        }
        return numberOfFiles;
    }

    /**
     * Returns null rather than an empty set when the folder is missing or cannot be listed;
     * callers treat null as "nothing downloaded".
     */
    private Set<String> getDownloadedFiles() {
        Storage storage = Storage.getInstance();
        File directory = storage.getFile(this.getFolderForCatalog());

        Set<String> allFiles = null;
        if (directory != null) {

            if (directory.list() != null) {
                allFiles = new HashSet<>();
                Collections.addAll(allFiles, directory.list());
            }
        }
        return allFiles;
    }

    /**
     * Decides by page 1 alone: if its full non-archive set exists the result is
     * files_per_page_normal, otherwise files_per_page_archive, including when nothing is
     * downloaded yet.
     */
    public int getNumberOfFilesPerPage() {
        String directory = this.getFolderForCatalog();
        return (checkPageWithVectorExists(1, directory)) ?
                Application.getVR().getInteger(R.integer.files_per_page_normal) :
                Application.getVR().getInteger(R.integer.files_per_page_archive);
    }

    private boolean checkArchivePageExists(int page, String directory) {
        FileType thumnail = Screen.getThumbnailIdForScreen();
        return checkPagesExists(new int[]{thumnail.getValue(), FileType.ARCHIVE_LARGE.getValue()}, page, directory);
    }

    /**
     * Needs the screen's thumbnail and the vector file, plus either the png background or the webp
     * background.
     */
    private boolean checkPageWithVectorExists(int page, String directory) {
        FileType thumnail = Screen.getThumbnailIdForScreen();
        return checkPagesExists(new int[]{thumnail.getValue(), FileType.BACKGROUND.getValue(), FileType.VECTOR_FORMAT.getValue()}, page, directory) ||
               checkPagesExists(new int[]{thumnail.getValue(), FileType.BACKGROUND_WEBP.getValue(), FileType.VECTOR_FORMAT.getValue()}, page, directory);
    }

    /**
     * True only when every id, formatted with the page and prefixed by the directory, exists. It
     * stops at the first missing file; an empty array gives true.
     */
    private boolean checkPagesExists(int[] fileType, int page, String directory) {
        Storage storage = Storage.getInstance();
        boolean exists = true;
        for (int file : fileType) {
            if (!storage.doesFileExists(directory + Application.getVR().getString(file, page))) {
                exists = false;
                break;
            }
        }
        return exists;
    }

    /**
     * If an edition has a page with a backdrop image of almost all white and
     * a vector file with more or less white as well, it will result in the page
     * size being under 20000 bytes.
     *
     * The only way to be able to differentiate between a normal page and a blank page,
     * is to check vector file for white and compare to the backdrop or real file size.
     *
     * @return boolean true if there was something to delete.
     */
    public boolean deletePotentialBlankPages()
    {
        // Without a folder listing there is nothing to inspect or delete.
        Set<String> allFiles = getDownloadedFiles();
        if (allFiles == null) {
            return false;
        }

        // Examines pages from 1 up to but not including getPages(). Because each branch returns
        // right after a deletion, at most one page is removed per call.
        for (int i = 1; i < getPages(); i++) {
            if (archive) {
                if (exists(allFiles, R.string.local_archive_large, i)) {
                    String compareWith = getFolderForCatalog() + Application.getVR().getString(R.string.local_archive_large, i);
                    File compare = Storage.getInstance().getFile(compareWith);

                    // In archive catalogs a large image under 20000 bytes counts as blank; only
                    // that image is deleted and the thumbnail is kept.
                    if (compare.length() < 20000) {
                        L.d(TAG, "Deleting empty page " + i);
                        compare.delete();
                        return true;
                    }
                }
            } else {
                // The png background is preferred when both png and webp names are listed.
                File backdrop = null;
                if (exists(allFiles, R.string.local_no_text_page, i)) {
                    String backdropToDelete = getFolderForCatalog() + Application.getVR().getString(R.string.local_no_text_page, i);
                    backdrop = Storage.getInstance().getFile(backdropToDelete);
                } else if (exists(allFiles, R.string.local_no_text_page_webp, i)) {
                    String backdropToDelete = getFolderForCatalog() + Application.getVR().getString(R.string.local_no_text_page_webp, i);
                    backdrop = Storage.getInstance().getFile(backdropToDelete);
                }

                // Both limits must hold. For example, a 12-byte vector with a 15000-byte backdrop
                // is deleted, but a 12-byte vector with no backdrop, or with a 25000-byte
                // backdrop, is kept.
                if (exists(allFiles, R.string.local_vector_format, i)) {
                    String vectorFileName = getFolderForCatalog() + Application.getVR().getString(R.string.local_vector_format, i);
                    File vector = Storage.getInstance().getFile(vectorFileName);

                    // If we have a new type file, it might be a difference between the vectorFile and the
                    // backdrop. So delete both.
                    if (vector.length() < 20 && backdrop != null && backdrop.length() < 20000) {
                        // Delete the vector and backdrop
                        L.d(TAG, "Deleting empty page " + i);
                        vector.delete();
                        backdrop.delete();

                        // Thumbnails of both sizes are removed too, so the page fails the
                        // existence checks and is fetched again. Presence is judged from the
                        // listing taken at the start of the call.
                        if (exists(allFiles, R.string.local_thumbnail_page, i)) {
                            File thumbnail = Storage.getInstance().getFile(getFolderForCatalog() + Application.getVR().getString(R.string.local_thumbnail_page, i));
                            if (thumbnail != null) {
                                thumbnail.delete();
                            }
                        }

                        if (exists(allFiles, R.string.local_thumbnail_page_small, i)) {
                            File thumbnail = Storage.getInstance().getFile(getFolderForCatalog() + Application.getVR().getString(R.string.local_thumbnail_page_small, i));
                            if (thumbnail != null) {
                                thumbnail.delete();
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }
}
