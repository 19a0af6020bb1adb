/*
 * Applies the "auto_delete" preference, where "0" means disabled, doing database and deletion work
 * on the calling thread. When enabled, it finds non-starred catalogs published more than the set
 * number of days ago and deletes each download through DownloadManager. Each successful deletion
 * is tracked. When disabled and no suggestion has been shown, it counts fully downloaded
 * non-starred catalogs. A count above a configured limit sets a preference asking for the
 * suggestion message.
 */
package com.velrotor.reader.activityhelper;

import android.content.res.Resources;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.util.List;

public class AutoDelete implements Runnable {

    private static final String TAG = AutoDelete.class.getSimpleName();

    @Override
    public void run() {
        final Resources resources = Application.getVR();
        final String autoDeleteSetting = ReaderPreferenceUtilities.getPreferencesString("auto_delete", resources.getString(R.string.auto_delete_default_value));
        final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();

        if (!"0".equals(autoDeleteSetting)) {

            L.i(TAG, resources.getString(R.string.log_info_auto_delete, "enabled", autoDeleteSetting));

            // Delete non starred catalogs that have been published before the delete days.
            final String where = "published < (SELECT DATETIME('now', '-" + autoDeleteSetting + " day')) AND star != 1";
            final List<Catalog> referenceCatalogs = databaseHelper.getCatalogs(null, null, where);
            for (final Catalog catalog : referenceCatalogs) {
                L.i(TAG, resources.getString(R.string.log_info_auto_delete_catalog, catalog.getCatalog(), catalog.getPublished()));

                DownloadManager dlManager = new DownloadManager();
                // A failed deletion is only left untracked; the loop goes on with the next
                // catalog.
                boolean deleteResult = dlManager.deleteDownload(catalog);
                if (deleteResult)
                    TrackingUtilities.getTracker().trackDeletePublication(catalog, true);


            }

        } else {

            L.i(TAG, resources.getString(R.string.log_info_auto_delete, "disabled", autoDeleteSetting));
            // Show a suggestion message to tell the user he can enable auto_delete, if he has downloaded some catalogs in full.

            boolean isAutoDeleteSuggestionMessageShown = ReaderPreferenceUtilities.getPreferenceBoolean("auto_delete_suggestion_message_shown", false);

            // The "shown" key is only read here; this method writes
            // "auto_delete_suggestion_display_message" instead.
            if (!isAutoDeleteSuggestionMessageShown){

                String where = "star != 1 AND partialcontent = '" + AbstractCatalogData.PartialContent.Full.name() +"'";

                // Get all the Full non starred Catalogs
                List<Catalog> catalogs = databaseHelper.getCatalogs(null, null, where);

                // Strictly greater, so with a limit of 5, six catalogs are needed.
                if (catalogs.size() > Application.getVR().getInteger(R.integer.auto_delete_suggestion_message_catalog_count)){

                    ReaderPreferenceUtilities.applyPreferenceValue("auto_delete_suggestion_display_message", true);

                }
            }
        }
    }
}
