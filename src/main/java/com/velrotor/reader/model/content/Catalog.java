/*
 * Represents a downloaded catalog: its database row, a reading bookmark, the paths of its local
 * files and its full deletion. The bookmark is one string of three "$"-separated fields (page,
 * article and scroll offset), written whole or one field at a time and read back per field.
 * deleteCatalog removes the database rows first. Then, in order, it removes the template package
 * if no catalog of the same customer and folder remains, the spread image cache, the read-status
 * records and the catalog folder. Equality and hashing use only the database id.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.SpreadCache;
import com.velrotor.reader.utilities.network.RemoveTemplatePackageTask;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog extends AbstractCatalogData implements Serializable, Comparable {
    private static final String TAG = Catalog.class.getSimpleName();
    private static final long serialVersionUID = 2081107821570649724L;

    /**
     * Each constant's index is the position of its field in the bookmark string.
     */
    public enum Bookmark {
        Page(0),
        Article(1),
        ScrollTo(2);

        private final int index;

        Bookmark(int bookmarkIndex) {
            index = bookmarkIndex;
        }

        public int getIndex() {
            return index;
        }
    }

    private static final String DIVIDER = "$";
    /**
     * Three empty fields; getBookmark substitutes this for a null or empty bookmark.
     */
    private static final String EMPTY_BOOKMARK = DIVIDER + DIVIDER;

    /**
     * The "$" is escaped because, unescaped, it is the regex end-of-input anchor.
     */
    private static final Pattern DIVIDER_PATTERN = Pattern.compile("\\" + DIVIDER);

    private AbstractCatalogData.PartialContent partialContent = AbstractCatalogData.PartialContent.Full;

    /**
     * Stays -1 until setCatalogID stores the database row id.
     */
    private long catalogID = -1;
    private String bookmark = "";
    private boolean mAutoDeletePrevention;

    public static final String CATALOG_ID = "catalogID";
    public static final String BOOKMARK = "bookmark";
    public static final String AUTO_DELETE_PREVENTION = "star";

    /**
     * These update statements are format templates, with %s and %d placeholders for the new values
     * and the catalog id.
     */
    public static final String CATALOG_UPDATE_STATEMENT = "UPDATE catalogs"
            + " SET version = '%s', title = '%s', width = %d, height = %d"
            + " WHERE "
            + CATALOG_ID + " = %d";
    public static final String CATALOG_UPDATE_BOOKMARK_STATEMENT = "UPDATE catalogs"
            + " SET "
            + BOOKMARK
            + " = '%s'"
            + " WHERE "
            + CATALOG_ID + " = %d";

    public static final String CATALOG_UPDATE_STAR_STATEMENT = "UPDATE catalogs"
            + " SET star = %d"
            + " WHERE "
            + CATALOG_ID + " = %d";
    public static final String CATALOG_UPDATE_PARTIAL_CONTENT = "UPDATE catalogs"
            + " SET partialcontent = '%s'"
            + " WHERE "
            + CATALOG_ID + " = %d";
    /**
     * UNIQUE (catalog, customer) allows one row per catalog number and customer. partialcontent
     * defaults to Full and star to 0.
     */
    public static final String CATALOG_CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS catalogs ("
            + CATALOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "bytes INT, "
            + "catalog INT, "
            + "customer VARCHAR(20), "
            + "height INT, "
            + "pages INT, "
            + "published DATE, "
            + "title VARCHAR(40), "
            + "version INT, "
            + "width INT, "
            + "folderID VARCHAR(40), "
            + "star INT default 0, "
            + BOOKMARK + " VARCHAR(60), "
            + "type VARCHAR(15), "
            + "partialcontent VARCHAR(16) DEFAULT '" + AbstractCatalogData.PartialContent.Full.name() + "', "
            + "edition VARCHAR(40), "
            + "generated DATETIME"
            + ", CONSTRAINT cc UNIQUE (catalog, customer));";

    public Catalog(long catalogID, String customer, String generated, String published, int catalog,
            int pages, int version, int bytes, int height, int width, String title, String folderID,
            boolean archive, boolean autoDelePrevention, String bookmark,
            String partialContent, String edition) {
        super(customer, generated, published, catalog, pages, version, width, height, bytes, folderID, archive, edition);
        this.catalogID = catalogID;
        this.title = title;
        mAutoDeletePrevention = autoDelePrevention;
        this.bookmark = bookmark;
        // A null partial-content name means Full. Any other name must match a PartialContent
        // constant, since Enum.valueOf throws otherwise.
        this.partialContent = (partialContent != null) ? AbstractCatalogData.PartialContent.valueOf(partialContent) : AbstractCatalogData.PartialContent.Full;
    }

    @Override
    public int compareTo(Object other) {
        // Orders catalogs by their published strings, compared lexicographically.
        String comparePublished = ((Catalog) other).getPublished();
        return published.compareTo(comparePublished);
    }

    public void setCatalogID(long catalogId) {
        this.catalogID = catalogId;
    }

    public void setAutoDeletePrevention(boolean autoDeletePrevention) {
        mAutoDeletePrevention = autoDeletePrevention;
    }

    public void setBookmark(int spreadPage, int zoneId, int offset) {
        // Overwrites all three fields; for example, (4, 12, 300) gives "4$12$300".
        bookmark = spreadPage + DIVIDER + zoneId + DIVIDER + offset;
    }

    /**
     * Replaces only the field at the type's index. With "4$12$300", setBookmark(7, Article) gives
     * "4$7$300", and on an empty bookmark setBookmark(3, Page) gives "3$$". A bookmark with fewer
     * fields than the index is left unchanged.
     */
    public void setBookmark(int id, Bookmark type) {
        getBookmark(); // Assures that we have a sane bookmark string

        // The -1 limit keeps trailing empty fields, so "$$" splits into three empty strings
        // instead of none.
        String[] elements = DIVIDER_PATTERN.split(bookmark, -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            if (type.getIndex() == i) {
                sb.append(id);
            } else {
                sb.append(elements[i]);
            }

            if (i != elements.length - 1) {
                sb.append(DIVIDER);
            }
        }

        this.bookmark = sb.toString();
    }

    public long getDatabaseID() {
        return catalogID;
    }

    @Override
    public int getHeight() {
        // A zero or negative height falls back to the default thumbnail height resource. getWidth
        // does the same for width, and isWidthSmallerThanHeight compares these resolved values.
        return (height > 0) ? height : Application.getVR().getInteger(R.integer.default_catalog_thumb_height);
    }

    public boolean getAutoDeletePrevention() {
        return mAutoDeletePrevention;
    }

    @Override
    public int getWidth() {
        return (width > 0) ? width : Application.getVR().getInteger(R.integer.default_catalog_thumb_width);
    }

    public boolean isWidthSmallerThanHeight() {
        return getWidth() < getHeight();
    }

    public String getBookmark() {
        // Replaces a null or empty bookmark with "$$" and stores it; the field-wise setter and
        // getter rely on this.
        if ((bookmark == null) || (bookmark.length() <= 0)) {
            bookmark = EMPTY_BOOKMARK;
        }
        return bookmark;
    }

    /**
     * Returns the field at the type's index as an int, or -1 when that field is empty or absent.
     * For "4$$300", Article gives -1 and ScrollTo gives 300. A non-numeric field makes
     * Integer.valueOf throw NumberFormatException.
     */
    public int getBookmark(Bookmark type) {
        int retVal = -1;
        getBookmark(); // Make sure that we have a sane bookmark string
        String[] elements = DIVIDER_PATTERN.split(bookmark, -1);
        for (int i = 0; i < elements.length; i++) {
            if (type.getIndex() == i) {
                if (elements[i].length() != 0) {
                    retVal = Integer.valueOf(elements[i]);
                }
                break;
            }
        }
        return retVal;
    }

    public boolean isArchive() {
        return archive;
    }

    public AbstractCatalogData.PartialContent getPartialContent() {
        return partialContent;
    }

    public void setPartialContent(AbstractCatalogData.PartialContent partialContent) {
        this.partialContent = partialContent;
    }

    public String getExistingBackdropFilePath(int page) {
        String backdrop = getLocalFileLocation(FileType.BACKGROUND, page);
        String backdropWebP = getLocalFileLocation(FileType.BACKGROUND_WEBP, page);
        String backdropLarge = getLocalFileLocation(FileType.ARCHIVE_LARGE, page);
        // Decide what backdrop file to use
        String backdropFile;
        // Prefers the plain background, then the WebP one, then the large archive image. When none
        // exists, the plain background path is still returned, and that file may not exist.
        if (Storage.getInstance().doesFileExists(backdrop)) {
            backdropFile = backdrop;
        } else if (Storage.getInstance().doesFileExists(backdropWebP)) {
            backdropFile = backdropWebP;
        } else if (Storage.getInstance().doesFileExists(backdropLarge)) {
            backdropFile = backdropLarge;
        } else {
            backdropFile = backdrop;
        }

        return backdropFile;
    }

    /**
     * Return the local file path of the given file type and page within this catalog's folder.
     */
    public String getLocalFileLocation(FileType filepattern, int pageNumber) {
        // The file type's value is a string resource used as a format with the page number, and
        // the result is appended to the catalog folder.
        return getFolderForCatalog()
                + Application.getVR().getString(filepattern.getValue(),
                pageNumber);
    }

    public String getLockFilename() {
        // For customer "abc" and catalog 12, this gives "kiosk_abc_12.lck".
        return "kiosk_" + getCustomer() + "_" + getCatalog() + ".lck";
    }

    @Override
    public ContentValues getInsertValues() {
        // Leaves out the row id, star and bookmark. The id comes from AUTOINCREMENT, and star and
        // bookmark are written by their own update statements. The type column holds "archive" or
        // an empty string.
        ContentValues data = new ContentValues();
        data.put("customer", customer);
        data.put("generated", generated);
        data.put("published", published);
        data.put("catalog", catalog);
        data.put("pages", pages);
        data.put("version", version);
        data.put("bytes", bytes);
        data.put("height", height);
        data.put("width", width);
        data.put("title", title);
        data.put("folderID", folderID);
        data.put("type", archive ? "archive" : "");
        data.put("partialcontent", partialContent.name());
        data.put("edition", edition);
        return data;
    }

    /**
     * Returns false without touching any files when the database delete fails. Every later step
     * runs only after the rows are gone.
     */
    public static boolean deleteCatalog(Catalog catalogToDelete) {
        L.d(TAG, "debug_stop_downloading_catalog " + catalogToDelete);
        DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
        if (!dbHelper.deleteCatalogAndData(
                catalogToDelete))// CLEAR  catalog and all other data in SQLite database
        {
            return false;
        }

        // Runs after the database delete, so the lookup of remaining catalogs no longer counts
        // this one.
        deleteTemplatePackage(catalogToDelete.getCustomer(),
                catalogToDelete.getFolderId());

        // cleanup spread image cache:
        SpreadCache.ImageCacheParams params = new SpreadCache.ImageCacheParams(Application
                .getAppContext(), "spreads");
        // Opens the disk cache named "spreads", clears it and closes it again.
        params.initDiskCacheOnCreate = true;
        SpreadCache spreadCache = new SpreadCache(params);
        spreadCache.clearCache();
        spreadCache.close();

        ArticleStatusHelper.clearRead(catalogToDelete.getCatalog());

        Storage storage = Storage.getInstance();
        File catalog = storage.getFile(catalogToDelete.getFolderForCatalog());
        // A failed folder delete returns false, even though the database rows, cache and read
        // state are already removed.
        if (!storage.deleteDirectory(catalog)) {
            L.d(TAG, "Error deleting path " + catalog);
            return false;
        }

        return true;
    }

    private static void deleteTemplatePackage(String customer, String folderId) {
        DatabaseHelper dbHelper = DatabaseHelper
                .getDatabaseHelper(Application.getAppContext());
        // Values are quote-escaped before being concatenated into the where clause. The folder
        // condition is added only for a non-empty folder id.
        String whereClause = "customer = '" + escapeSqlLiteral(customer) + "'";
        if ((folderId != null) && (folderId.length() > 0)) {
            whereClause += " AND folderID = '" + escapeSqlLiteral(folderId) + "'";
        }
        List<Catalog> catalogs = dbHelper.getCatalogs("1", null,
                whereClause);
        // The template package is removed only when the query returns a list and that list has no
        // catalog left for the customer and folder.
        if (catalogs != null) {
            if (catalogs.size() == 0) {
                // delete template package
                RemoveTemplatePackageTask removeTemplatePackage = new RemoveTemplatePackageTask(
                        customer, folderId);
                removeTemplatePackage.execute();
            }
        }
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // For example, it's becomes it''s; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    public static boolean isPartialContent(Context context,
            Provisional provisional) {
        DatabaseHelper dbHelper = DatabaseHelper
                .getDatabaseHelper(context);
        Catalog existingCatalog = dbHelper.getCatalog(
                provisional.getCustomer(), provisional.getCatalog());
        // True only when a stored catalog for the provisional's customer and number exists and is
        // not marked Full.
        if ((existingCatalog != null)
                && (existingCatalog.getPartialContent() != AbstractCatalogData.PartialContent.Full)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean doesCatalogExist(Context context,
            Provisional provisional) {
        DatabaseHelper dbHelper = DatabaseHelper
                .getDatabaseHelper(context);
        Catalog existingCatalog = dbHelper.getCatalog(
                provisional.getCustomer(), provisional.getCatalog());

        return doesCatalogExist(context, existingCatalog, provisional);
    }

    public static boolean doesCatalogExist(Context context,
            Catalog existingCatalog, Provisional provisional) {
        // Needs both the provisional's page check to pass and a stored catalog to exist.
        return (provisional.checkPagesExists() && (existingCatalog != null));
    }

    /**
     * Reads the "version" key of the JSON info file. Returns -1 when the file cannot be obtained,
     * read or parsed, or when it has no version.
     */
    public int getCatalogFilesVersion() {
        String infoFilePath = getInfoFilePath();
        int version = -1;
        File infoFile = Storage.getInstance().getFile(infoFilePath);
        if (infoFile != null) {
            String data;
            try {
                data = FileUtils.readFileToString(infoFile);
                JSONObject json = new JSONObject(data);
                version = json.optInt("version", -1);
            } catch (JSONException | IOException e) {
                L.e(TAG, e.getMessage(), e);
            }
        }
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Catalog catalog = (Catalog) o;

        // Only the database id is compared, so two unsaved catalogs, both with id -1, are equal.
        if (catalogID != catalog.catalogID) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its two halves, consistent with equals.
        return (int) (catalogID ^ (catalogID >>> 32));
    }
}
