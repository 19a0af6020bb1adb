/*
 * Represents one row of the template_package table, linking a customer and folder ID to a hash and
 * a path. It also supplies the table's SQL, column names and where clause, along with insert
 * values and a JSON form. Its static helpers resolve where a package lives on disk: the app's
 * external files directory when usable, otherwise internal storage, with the manifest file that
 * TemplateManifest reads placed inside that directory.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.utilities.storage.InternalStorage;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object mapping for table template_package
 */
public class TemplatePackage implements Container, Serializable {
    private static final String TAG = TemplatePackage.class.getSimpleName();

    // Columns for template_package table
    public static final String CUSTOMER = "customer";
    public static final String HASH = "hash";
    public static final String FOLDER_ID = "folderID";
    public static final String PATH = "path";
    public static final String[] COLUMNS = {CUSTOMER, FOLDER_ID, HASH, PATH};

    /**
     * Two conditions to find the row inside template_package with matching customer and folderId
     */
    public static final String whereClauseCustomerFolderId = CUSTOMER + " = ? AND " + FOLDER_ID + " = ?";

    /**
     * SQL statement to create the template_package table
     */
    public static final String TEMPLATE_PACKAGE_TABLE_NAME = "template_package";
    /**
     * Every column is text, with no key or constraint. IF NOT EXISTS lets this statement run on
     * every start without failing once the table exists.
     */
    public static final String CREATE_TEMPLATE_PACKAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TEMPLATE_PACKAGE_TABLE_NAME + "(" +
            CUSTOMER + " text" + ", " +
            FOLDER_ID + " text" + ", " +
            HASH + " text" + ", " +
            PATH + " text" + ");";

    private final String mCustomer;
    private final String mFolderID;
    private final String mHash;
    private final String mPath;

    public TemplatePackage(String customer, String folderId, String hash, String path) {
        this.mCustomer = customer;
        this.mFolderID = folderId;
        this.mHash = hash;
        this.mPath = path;
    }

    @Override
    public String getTableName() {
        return TEMPLATE_PACKAGE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        // The keys are the column names, so these values can be inserted directly into the table.
        ContentValues values = new ContentValues();
        values.put(CUSTOMER, mCustomer);
        values.put(FOLDER_ID, mFolderID);
        values.put(HASH, mHash);
        values.put(PATH, mPath);
        return values;
    }

    public String getCustomer() {
        return mCustomer;
    }

    public String getFolderID() {
        return mFolderID;
    }

    public String getHash() {
        return mHash;
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public String toString() {
        return "TemplatePackage{" +
                "customer='" + mCustomer + '\'' +
                ", folderID=" + mFolderID +
                ", hash=" + mHash +
                ", path='" + mPath + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TemplatePackage that = (TemplatePackage) o;

        // Folder ID and path are compared null-safely, while customer and hash are compared by
        // calling equals on this object's values.
        if (mFolderID != null ? !mFolderID.equals(that.mFolderID) : that.mFolderID != null) return false;
        if (!mHash.equals(that.mHash)) return false;
        if (!mCustomer.equals(that.mCustomer)) return false;
        return !(mPath != null ? !mPath.equals(that.mPath) : that.mPath != null);

    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal packages get equal hash
        // codes. When folder ID, hash and path are all null, the result is just the customer's
        // hash code.
        int result = mCustomer.hashCode();
        result = 31 * result + (mFolderID != null ? mFolderID.hashCode() : 0);
        result = 31 * result + (mHash != null ? mHash.hashCode() : 0);
        result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
        return result;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // The table column names double as JSON keys, so the JSON and database forms share field
        // names.
        object.put(CUSTOMER, mCustomer);
        object.put(FOLDER_ID, mFolderID);
        object.put(HASH, mHash);
        object.put(PATH, mPath);
        return object;
    }

    private static final String getTemplatePackageDirectory(String customer, String folderId) {
        // The relative directory comes from a resource format filled with the customer and folder
        // ID, and both storage locations below append it.
        return Application.getVR().getString(R.string.local_url_template_package, customer, folderId);
    }

    /**
     * Returns the current path the template is stored to
     * @return
     */
    @NonNull
    public static File getDestinationDir(String customer, String folderId) {
        // First try to use the app's external files directory
        File externalFilesDir = Application.getAppContext().getExternalFilesDir(null);
        // If device has external storage then use this
        if (externalFilesDir != null && externalFilesDir.exists() && externalFilesDir.canWrite()) {
            // External storage is used only if its directory is non-null, exists and is writable.
            // Otherwise the path falls back to internal storage, so the same customer and folder
            // can resolve to different places as storage availability changes.
            return new File(externalFilesDir + File.separator + getTemplatePackageDirectory(customer, folderId));
        }

        // Otherwise use our internal storage
        return new File(new InternalStorage().getFile(null) + File.separator + getTemplatePackageDirectory(customer, folderId));
    }

    public static File getTemplateManifest(String customer, String folderId) {
        // The manifest is a file named manifest directly inside the destination directory.
        return new File(getDestinationDir(customer, folderId).getAbsolutePath() + File.separator + "manifest");
    }
}
