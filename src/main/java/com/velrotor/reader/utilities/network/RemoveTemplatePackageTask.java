/*
 * On a background thread, deletes the stored template package for one customer and folder, and
 * then deletes its unpacked directory.
 */
package com.velrotor.reader.utilities.network;

import android.os.AsyncTask;

import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Removes the template package of a customer and folder: its database row and its unpacked files.
 */
public class RemoveTemplatePackageTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = RemoveTemplatePackageTask.class.getSimpleName();
    private final String mCustomer;
    private final String mFolderId;

    public RemoveTemplatePackageTask(String customer, String folderId) {
        mCustomer = customer;
        mFolderId = folderId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();
        TemplatePackage templatePackage = databaseHelper.getTemplatePackage(mCustomer, mFolderId);
        // A missing row is not an error. The directory below is removed either way, so files on
        // disk go even when no row exists.
        if (templatePackage != null) {
            databaseHelper.deleteTemplatePackage(templatePackage);
        }
        File directory = TemplatePackage.getDestinationDir(mCustomer, mFolderId);
        try {
            // A directory that doesn't exist is no error for deleteDirectory. Other failures are
            // only logged, so the task always finishes and returns null.
            FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            L.w(TAG, "Unable to delete " + directory, e);
        }
        return null;
    }
}
