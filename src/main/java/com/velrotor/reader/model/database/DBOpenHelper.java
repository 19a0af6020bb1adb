/*
 * Creates and migrates the app's local SQLite database, which holds catalogs, articles with their
 * images, bylines and videos, page regions, ads, bookmarks, teasers, downloads and a full-text
 * search table over article text. A new install gets the whole current schema in onCreate. An
 * existing install runs onUpgrade, which broadcasts that an update has started and then applies
 * each version step in ascending order. A step runs only when the stored version is older than
 * that step, so every step above the stored version runs, oldest first. Steps that change
 * searchable article columns set a flag, and the search table is rebuilt once after all steps have
 * run. Most later steps first check whether a column already exists, so running them on a table
 * that has it does nothing.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.utilities.L;

/**
 * SQLiteOpenHelper drives the calls: onConfigure runs first on every open, then onCreate for a new
 * file or onUpgrade for an older one, then onOpen.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = DBOpenHelper.class.getSimpleName();

    /**
     * Equals the highest step constant below, VERSION_THIRTY; it is only used here to log the
     * version the search table was rebuilt for.
     */
    public static final int DATABASE_VERSION_CURRENT = 30;
    /**
     * Action of the local broadcast that onUpgrade sends before it runs its first step.
     */
    public static final String UPDATING_DATABASE_ACTION = "com.velrotor.areader.database_is_updating_action";
    /**
     * Extra key in that broadcast; onUpgrade always sets it to true.
     */
    public static final String UPDATING_DATABASE_KEY = "com.velrotor.areader.database_is_updating_key";
    /**
     * Preference key that upgrade step 29 sets to true; that step stores only this flag and does
     * no schema work.
     */
    public static final String CLEANUP_DATABASE_VERSION_TWENTY_NINE = "com.velrotor.areader.cleanup_database_29";

    /**
     * Step thresholds compared against the stored version in onUpgrade; versions 4 and 23 have no
     * work of their own there.
     */
    private static final int VERSION_TWO = 2;
    private static final int VERSION_THREE = 3;
    private static final int VERSION_FIVE = 5;
    private static final int VERSION_SIX = 6;
    private static final int VERSION_SEVEN = 7;
    private static final int VERSION_EIGHT = 8;
    private static final int VERSION_NINE = 9;
    private static final int VERSION_TEN = 10;
    private static final int VERSION_ELEVEN = 11;
    private static final int VERSION_TWELVE = 12;
    private static final int VERSION_THIRTEEN = 13;
    private static final int VERSION_FOURTEEN = 14;
    private static final int VERSION_FIFTEEN = 15;
    private static final int VERSION_SIXTEEN = 16;
    private static final int VERSION_SEVENTEEN = 17;
    private static final int VERSION_EIGHTEEN = 18;
    private static final int VERSION_NINETEEN = 19;
    private static final int VERSION_TWENTY = 20;
    private static final int VERSION_TWENTY_ONE = 21;
    private static final int VERSION_TWENTY_TWO = 22;
    private static final int VERSION_TWENTY_THREE = 23;
    private static final int VERSION_TWENTY_FOUR = 24;
    private static final int VERSION_TWENTY_FIVE = 25;
    private static final int VERSION_TWENTY_SIX = 26;
    private static final int VERSION_TWENTY_SEVEN= 27;
    private static final int VERSION_TWENTY_EIGHT= 28;
    private static final int VERSION_TWENTY_NINE= 29;
    private static final int VERSION_THIRTY = 30;

    /**
     * Used only to build log messages from string resources in the upgrade steps.
     */
    private final Context context;

    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Builds the final schema in one pass, so a new install never runs the upgrade steps; the
     * articles, ads, categories, template_package and other statements here already carry the
     * columns those steps add one by one.
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        database.execSQL(Catalog.CATALOG_CREATE_TABLE_SQL);
        // article_id is the parent key for images, byline and video, so deleting an article
        // cascades to their rows once foreign keys are on; UNIQUE(catalogID, refid) allows only
        // one article per reference inside a catalog.
        database.execSQL("CREATE TABLE IF NOT EXISTS articles (article_id INTEGER PRIMARY KEY AUTOINCREMENT, catalogID int, page int, refid text, title blurb, path text, blurb blurb, content blurb, byline text, extra text," +
                "subtitle blurb, supertitle text, z_position int, external_id varchar(64), priority int, type text, parent_article INTEGER, category_number int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid))");
        database.execSQL("CREATE TABLE IF NOT EXISTS images (article_id int, small text, medium text, large text, caption text, width int, height int, FOREIGN KEY (article_id) REFERENCES articles(article_id) ON DELETE CASCADE)");
        database.execSQL("CREATE TABLE IF NOT EXISTS categories(catalogID int, first int, last int, name text, colors text, number int, FOREIGN KEY(catalogID) REFERENCES catalogs( catalogID) ON DELETE CASCADE)");
        database.execSQL("CREATE TABLE IF NOT EXISTS hitzones(catalogID int, refid text, path text, page int, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
        database.execSQL("CREATE TABLE IF NOT EXISTS enrichments(catalogID int, refid text, path text, page int, url text, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
        database.execSQL("CREATE TABLE IF NOT EXISTS sections (catalogID int, first int, last int, width int, height int, name text, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE)");
        database.execSQL("CREATE TABLE IF NOT EXISTS ads(ad_id INTEGER PRIMARY KEY AUTOINCREMENT, type int, folder text, pages text, catalogs text, date_from varchar(20), date_to varchar(20), name text, url text, timesShown int, tracking text, customer text);");
        database.execSQL("CREATE TABLE IF NOT EXISTS adsource(id int, source text, type text, resolution text, orientation text, width int, height int);");
        database.execSQL("CREATE TABLE IF NOT EXISTS bookmarks(customer text, catalog int, page int, refid text UNIQUE, status text);");
        // Full-text table over article text; it has no IF NOT EXISTS, and updateFTSDatabase
        // recreates it with this same column list.
        database.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
        database.execSQL("CREATE TABLE IF NOT EXISTS template_package(customer text, folderID text, hash text, path text);");
        database.execSQL("CREATE TABLE IF NOT EXISTS byline (article_id INTEGER, author text, email text, FOREIGN KEY(article_id) REFERENCES articles(article_id) ON DELETE CASCADE )");
        database.execSQL("CREATE TABLE IF NOT EXISTS video (article_id INTEGER, video_url text, poster_url text, FOREIGN KEY(article_id) REFERENCES articles(article_id) ON DELETE CASCADE )");
        database.execSQL("CREATE TABLE IF NOT EXISTS teasers(customer text, catalog int, page int, refid text UNIQUE, folder text, title text, blurb text, external_id text, image text, version int, published varchar(20), image_width int, image_height int, priority int);");
        // Same definition that upgrade step 28 recreates, so new and upgraded installs end with
        // the same downloads table.
        database.execSQL("CREATE TABLE IF NOT EXISTS downloads(id INTEGER PRIMARY KEY AUTOINCREMENT, customer text, catalog int, control int, status int, deleted int, auto_download int, prioritize_page int, current_bytes int, total_bytes int, numfailed int," +
                " errorMsg text, lastmod int, reason text, teaser_url text, vector_url text, backdrop_url text, backdrop_webp_url text, archive_url text);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Collects the requests from several steps so the search table is rebuilt only once, after
        // every column change.
        boolean doUpdateFTSDatabase = false;

        // We create the intend for the broadcast
        Intent databaseIsUpdating = new Intent();
        // Specify the predefined action
        databaseIsUpdating.setAction(UPDATING_DATABASE_ACTION);
        // Add the data with keys
        databaseIsUpdating.putExtra(UPDATING_DATABASE_KEY, true);
        // Broadcast message
        LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(databaseIsUpdating);

        // Version 2 introduces Byline to articles table
        if (oldVersion < VERSION_TWO) {
            upgradeToVersionTwo(database);
        }

        // Each block tests the stored version on its own, so the steps add up: a database at
        // version 17 runs steps 18, 19, 20, 21, 22, 24 and on to 30, while one at 29 runs only
        // step 30.
        if (oldVersion < VERSION_THREE) {
            upgradeToVersionThree(database);
        }

        if(oldVersion < VERSION_FIVE) {
            upgradeToVersionFive(database);
        }

        if(oldVersion < VERSION_SIX) {
            upgradeToVersionSix(database);
        }

        if(oldVersion < VERSION_SEVEN) {
            upgradeToVersionSeven(database);
        }

        if(oldVersion < VERSION_EIGHT) {
            upgradeToVersionEight(database);
        }

        if(oldVersion < VERSION_NINE) {
            // Steps 9, 10, 12 and 17 set the flag; for a stored version of 10 the checks against
            // 12 and 17 are true and the search table is rebuilt, while at 17 or above it is not.
            doUpdateFTSDatabase = true;
            upgradeToVersionNine(database);
        }
        if(oldVersion < VERSION_TEN){
            doUpdateFTSDatabase = true;
            upgradeToVersionTen(database);
        }

        if(oldVersion < VERSION_ELEVEN) {
            upgradeToVersionEleven(database);
        }

        if(oldVersion < VERSION_TWELVE) {
            doUpdateFTSDatabase = true;
        }

        // Drops ads with all its rows and recreates it with the full current definition, which
        // already includes the timesShown and tracking columns added by steps 6 and 7.
        if(oldVersion < VERSION_THIRTEEN) {
            database.execSQL("DROP TABLE ads");
            database.execSQL("CREATE TABLE IF NOT EXISTS ads(ad_id INTEGER PRIMARY KEY AUTOINCREMENT, type int, folder text, pages text, catalogs text, date_from varchar(20), date_to varchar(20), name text, url text, timesShown int, tracking text, customer text);");
            database.execSQL("CREATE TABLE IF NOT EXISTS adsource(id int, source text, type text, resolution text, orientation text, width int, height int);");
        }

        if(oldVersion < VERSION_FOURTEEN) {
            upgradeToVersionFourteen(database);
        }

        if(oldVersion < VERSION_FIFTEEN) {
            upgradeToVersionFifteen(database);
        }

        // The stored version is passed on because step 16 adds z_position to enrichments and
        // hitzones only when earlier steps in this same run did not just create them with it.
        if(oldVersion < VERSION_SIXTEEN) {
            upgradeToVersionSixteen(database,oldVersion);
        }

        if(oldVersion < VERSION_SEVENTEEN) {
            doUpdateFTSDatabase = true;
        }

        // Steps 18 and 19 use doUpdateToVersion, so they also run for a database already past them
        // when their number is listed in the force-update resource array.
        if(doUpdateToVersion(oldVersion, VERSION_EIGHTEEN)) {
            upgradeToVersionEighteen(database);
        }

        if(doUpdateToVersion(oldVersion, VERSION_NINETEEN)) {
            upgradeToVersionNineteen(database);
        }

        if(oldVersion < VERSION_TWENTY) {
            upgradeToVersionTwenty(database);
        }

        if(oldVersion < VERSION_TWENTY_ONE) {
            upgradeToVersionTwentyOne(database);
        }

        if(oldVersion < VERSION_TWENTY_TWO) {
            upgradeToVersionTwentyTwo(database);
        }

        // Nothing runs for version 23; the sequence goes from step 22 straight to step 24.
        if(oldVersion < VERSION_TWENTY_FOUR) {
            upgradeToVersionTwentyFour(database);
        }

        if(oldVersion < VERSION_TWENTY_FIVE) {
            upgradeToVersionTwentyFive(database);
        }

        if(oldVersion < VERSION_TWENTY_SIX) {
            upgradeToVersionTwentySix(database);
        }

        if(oldVersion < VERSION_TWENTY_SEVEN) {
            upgradeToVersionTwentySeven(database);
        }

        if(oldVersion < VERSION_TWENTY_EIGHT) {
            upgradeToVersionTwentyEight(database);
        }

        // Step 29 only stores a preference flag; it changes nothing in the database.
        if(oldVersion < VERSION_TWENTY_NINE) {
            upgradeToVersionTwentyNine(database);
        }

        if(oldVersion < VERSION_THIRTY) {
            upgradeToVersionThirty(database);
        }



        // Runs after all steps so the rebuild reads the articles table with every column the steps
        // added.
        if(doUpdateFTSDatabase) {
            updateFTSDatabase(database);
            L.d(TAG, "FTS database updated to newest version ("+DATABASE_VERSION_CURRENT+").");
        }
    }

    /**
     * The column check skips the ALTER when template_package already has hash, as it does when
     * step 24 created the table during this same upgrade.
     */
    private void upgradeToVersionThirty(SQLiteDatabase database) {
        boolean hashColumnCreate = checkColumnCreate(database,"template_package", "hash");
        if(hashColumnCreate) {
            String upgrade = "ALTER TABLE template_package ADD COLUMN hash text";
            database.execSQL(upgrade);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 30, upgrade));
        }
    }

    private void upgradeToVersionTwentyNine(SQLiteDatabase database) {
        // The database is not touched here; only the preference under
        // CLEANUP_DATABASE_VERSION_TWENTY_NINE is set to true.
        ReaderPreferenceUtilities.setPreferenceValue(CLEANUP_DATABASE_VERSION_TWENTY_NINE, true);
    }

    private void upgradeToVersionTwentyEight(SQLiteDatabase database) {
        // Dropping and recreating throws away every stored download row, and the new table has the
        // same columns as in onCreate.
        database.execSQL("DROP TABLE IF EXISTS downloads");
        database.execSQL("CREATE TABLE IF NOT EXISTS downloads(id INTEGER PRIMARY KEY AUTOINCREMENT, customer text, catalog int, control int, status int, deleted int, auto_download int, prioritize_page int, current_bytes int, total_bytes int, numfailed int," +
                " errorMsg text, lastmod int, reason text, teaser_url text, vector_url text, backdrop_url text, backdrop_webp_url text, archive_url text);");
    }

    private void upgradeToVersionTwentySeven(SQLiteDatabase database) {
        // Teasers are rebuilt empty with the current columns; any stored teaser rows are lost.
        database.execSQL("DROP TABLE IF EXISTS teasers");
        database.execSQL("CREATE TABLE IF NOT EXISTS teasers(customer text, catalog int, page int, refid text UNIQUE, folder text, title text, blurb text, external_id text, image text, version int, published varchar(20), image_width int, image_height int, priority int);");
        boolean customerColumnCreate = checkColumnCreate(database, "ads", "customer");
        if(customerColumnCreate) {
            String upgrade = "ALTER TABLE ads ADD COLUMN customer text";
            database.execSQL(upgrade);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 27, upgrade));
        }
        // Relies on the priority column added by step 24, which runs earlier in onUpgrade;
        // SQLite's integer affinity stores the quoted '1' as the number 1, so only rows without a
        // value are changed.
        database.execSQL("UPDATE articles SET priority = '1' WHERE priority IS NULL");
    }

    private void upgradeToVersionTwentySix(SQLiteDatabase database) {
        // Adds category_number to articles and number to categories, each only if the table does
        // not have it yet.
        boolean fieldCategoryNumberCreate = checkColumnCreate(database, "articles", "category_number");
        if(fieldCategoryNumberCreate) {
            String upgrade = "ALTER TABLE articles ADD COLUMN category_number int";
            database.execSQL(upgrade);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 26, upgrade));
        }
        boolean fieldCategoryNumberColumn2Create = checkColumnCreate(database, "categories", "number");
        if(fieldCategoryNumberColumn2Create) {
            String upgrade = "ALTER TABLE categories ADD COLUMN number int";
            database.execSQL(upgrade);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 26, upgrade));
        }
    }

    private void upgradeToVersionTwentyFive(SQLiteDatabase database) {
        // IF NOT EXISTS makes this a no-op when the table is already there.
        database.execSQL("CREATE TABLE IF NOT EXISTS video (article_id INTEGER, video_url text, poster_url text, FOREIGN KEY(article_id) REFERENCES articles(article_id) ON DELETE CASCADE )");
    }

    private void upgradeToVersionTwentyFour(SQLiteDatabase database) {
        // Both CREATE statements use IF NOT EXISTS, and the four ALTERs are guarded by column
        // checks, so this step can run on a table that already has the columns.
        database.execSQL("CREATE TABLE IF NOT EXISTS template_package(customer text, folderID text, hash text, path text);");
        database.execSQL("CREATE TABLE IF NOT EXISTS byline (article_id INTEGER, author text, email text, FOREIGN KEY(article_id) REFERENCES articles(article_id) ON DELETE CASCADE )");
        boolean generatedColumnCreate = checkColumnCreate(database, "catalogs", "generated");
        if(generatedColumnCreate) {
            String upgradeCatalog = "ALTER TABLE catalogs ADD COLUMN generated DATETIME";
            database.execSQL(upgradeCatalog);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 24, upgradeCatalog));
        }
        boolean priorityColumnCreate = checkColumnCreate(database, "articles", "priority");
        if(priorityColumnCreate) {
            String upgradeArticle = "ALTER TABLE articles ADD COLUMN priority int";
            database.execSQL(upgradeArticle);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 24, upgradeArticle));
        }
        boolean typeColumnCreate = checkColumnCreate(database, "articles", "type");
        if(typeColumnCreate) {
            String upgradeArticle = "ALTER TABLE articles ADD COLUMN type text";
            database.execSQL(upgradeArticle);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 24, upgradeArticle));
        }
        boolean parentArticleColumnCreate = checkColumnCreate(database, "articles", "parent_article");
        if(parentArticleColumnCreate) {
            String upgradeArticle = "ALTER TABLE articles ADD COLUMN parent_article int";
            database.execSQL(upgradeArticle);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 24, upgradeArticle));
        }
    }

    private void upgradeToVersionTwentyTwo(SQLiteDatabase database) {
        boolean editionColumnCreate = checkColumnCreate(database, "catalogs", "edition");
        if(editionColumnCreate) {
            String upgradeCatalog = "ALTER TABLE catalogs ADD COLUMN edition VARCHAR(40)";
            database.execSQL(upgradeCatalog);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 22, upgradeCatalog));
        }
    }

    private void upgradeToVersionTwentyOne(SQLiteDatabase database) {
        // date_from and date_to are already in the ads definition that step 13 recreates, so for
        // databases below 13 both checks find the columns and nothing is added.
        boolean dateFromColumnCreate = checkColumnCreate(database,"ads", "date_from");
        if(dateFromColumnCreate) {
            String upgradeAds = "ALTER TABLE ads ADD COLUMN date_from varchar(20)";
            database.execSQL(upgradeAds);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 21, upgradeAds));
        }
        boolean dateToColumnCreate = checkColumnCreate(database,"ads", "date_to");
        if(dateToColumnCreate) {
            String upgradeAds = "ALTER TABLE ads ADD COLUMN date_to varchar(20)";
            database.execSQL(upgradeAds);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 21, upgradeAds));
        }
    }

    private void upgradeToVersionTwenty(SQLiteDatabase database) {
        boolean articleExternalIdColumnCreate = checkColumnCreate(database, "articles", "external_id");
        if(articleExternalIdColumnCreate) {
            String upgradeArticle = "ALTER TABLE articles ADD COLUMN external_id varchar(64)";
            database.execSQL(upgradeArticle);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 20, upgradeArticle));
        }
    }

    private void upgradeToVersionNineteen(SQLiteDatabase database) {
        // Needs the bookmarks table that step 18 creates, which runs just before this step in
        // onUpgrade.
        String upgradeCatalog = "CREATE UNIQUE INDEX bookmarks_refid ON bookmarks(refid)";
        database.execSQL(upgradeCatalog);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 19, upgradeCatalog));
    }

    private void upgradeToVersionEighteen(SQLiteDatabase database) {
        // Safe on a table that exists already, which matters because this step can also be forced
        // through the resource array.
        database.execSQL("CREATE TABLE IF NOT EXISTS bookmarks(customer text, catalog int, page int, refid text UNIQUE, status text);");
        boolean partialcontentColumnCreate = checkColumnCreate(database, "catalogs", "partialcontent");
        if(partialcontentColumnCreate) {
            // SQLite gives every existing catalog row the column default, so rows present before
            // the upgrade read the name of PartialContent.Full.
            String upgradeCatalog = "ALTER TABLE catalogs ADD COLUMN partialcontent varchar(16) DEFAULT '" + AbstractCatalogData.PartialContent.Full.name() + "'";
            database.execSQL(upgradeCatalog);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 18, upgradeCatalog));
        }
    }

    /**
     * The articles ALTER has no column check, so it runs only when the stored version is below 16.
     */
    private void upgradeToVersionSixteen(SQLiteDatabase database, int oldVersion) {
        String upgrade = "ALTER TABLE articles ADD COLUMN z_position int";
        database.execSQL(upgrade);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 16, upgrade));

        // Only a database stored at exactly 15 gets here, since step 16 runs only below 16; for
        // anything older, step 15 in this run has just created enrichments with z_position.
        if(oldVersion >= VERSION_FIFTEEN) {
            upgrade = "ALTER TABLE enrichments ADD COLUMN z_position int";
            database.execSQL(upgrade);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 16, upgrade));
        }
        // For a stored version of 14 or 15, hitzones has not been recreated by step 14 in this
        // run; for older databases step 14 already built it with z_position.
        if(oldVersion >= VERSION_FOURTEEN) {
            upgrade = "ALTER TABLE hitzones ADD COLUMN z_position int";
            database.execSQL(upgrade);
            L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 16, upgrade));
        }
    }

    private void upgradeToVersionFifteen(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS enrichments(catalogID int, refid text, path text, page int, url text, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
    }

    private void upgradeToVersionFourteen(SQLiteDatabase database) {
        // Recreate the hitzones table with its new definition and copy the existing rows back in.
        String[] HITZONES_COLUMNS = {"catalogID", "refid", "path", "page"};
        Cursor cursor = null;
        try {
            // The cursor fetches its rows only as it moves, so it reads the old table under a new
            // name, which is dropped once its rows are copied.
            database.execSQL("ALTER TABLE hitzones RENAME TO hitzones_old");
            database.execSQL("CREATE TABLE IF NOT EXISTS hitzones(catalogID int, refid text, path text, page int, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
            // Only the four old columns are read; z_position stays null in the copied rows.
            cursor = database.query("hitzones_old", HITZONES_COLUMNS, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    final ContentValues initialValues = new ContentValues();
                    initialValues.put("catalogID",cursor.getInt(0));
                    initialValues.put("refid", cursor.getString(1));
                    initialValues.put("path", cursor.getString(2));
                    initialValues.put("page", cursor.getInt(3));
                    // insert returns -1 instead of throwing when a row breaks the table's UNIQUE
                    // rule, so duplicate rows from the old table are skipped rather than stopping
                    // the step.
                    database.insert("hitzones", null, initialValues);
                } while (cursor.moveToNext());
            }
            // The cursor is closed before the DROP, so nothing is still reading hitzones_old when
            // it is removed.
            cursor.close();
            database.execSQL("DROP TABLE hitzones_old");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like the steps from 2 to 16, this ALTER has no column check and relies on running only when
     * the stored version is below its number.
     */
    private void upgradeToVersionEleven(SQLiteDatabase database) {
        String upgradeCatalog = "ALTER TABLE catalogs ADD COLUMN type VARCHAR(15)";
        database.execSQL(upgradeCatalog);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 11, upgradeCatalog));
    }

    private void upgradeToVersionTen(SQLiteDatabase database) {
        // The base ends without a space, so each suffix starts with one; both columns go into
        // articles and the step logs each statement separately.
        String upgradeArticle1 = "ALTER TABLE articles ADD COLUMN";
        String upgradeArticle2 = upgradeArticle1 + " subtitle BLURB";
        database.execSQL(upgradeArticle2);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 10, upgradeArticle2));
        upgradeArticle2 = upgradeArticle1 + " supertitle TEXT";
        database.execSQL(upgradeArticle2);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 10, upgradeArticle2));
    }

    private void upgradeToVersionNine(SQLiteDatabase database) {
        String upgradeArticle = "ALTER TABLE articles ADD COLUMN extra TEXT";
        database.execSQL(upgradeArticle);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 9, upgradeArticle));
    }

    private void upgradeToVersionEight(SQLiteDatabase database) {
        String upgrade = "ALTER TABLE categories ADD COLUMN colors text";
        database.execSQL(upgrade);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 8, upgrade));
    }

    private void upgradeToVersionSeven(SQLiteDatabase database) {
        String upgrade = "ALTER TABLE ads ADD COLUMN tracking text";
        database.execSQL(upgrade);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 7, upgrade));
    }

    private void upgradeToVersionSix(SQLiteDatabase database) {
        String upgrade6 = "ALTER TABLE ads ADD COLUMN timesShown INT DEFAULT 0";
        database.execSQL(upgrade6);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 6, upgrade6));
    }

    private void upgradeToVersionFive(SQLiteDatabase database) {
        String upgrade5 = "ALTER TABLE catalogs ADD COLUMN bookmark VARCHAR(60)";
        database.execSQL(upgrade5);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 5, upgrade5));
    }

    private void upgradeToVersionThree(SQLiteDatabase database) {
        String upgrade3 = "ALTER TABLE catalogs ADD COLUMN star INT DEFAULT 0";
        database.execSQL(upgrade3);
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 3, upgrade3));
    }


    /**
     * The ALTER has no column check; the search table is dropped and recreated with the current
     * column list, so it starts empty here.
     */
    private void upgradeToVersionTwo(SQLiteDatabase database) {
        String upgrade2 = "ALTER TABLE articles ADD COLUMN byline TEXT";
        database.execSQL(upgrade2);
        // DROP TABLE without IF EXISTS expects fts_table to be present already.
        database.execSQL("DROP TABLE fts_table");
        database.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
        L.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, 2, upgrade2));
    }

    /**
     * Empties the search table by recreating it, then inserts one search row for every article
     * row, in the order the query returns them.
     */
    private void updateFTSDatabase(SQLiteDatabase database) {
        database.execSQL("DROP TABLE fts_table");
        database.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
        // The projection comes from DatabaseHelper.getArticlesColumns, and each row is turned into
        // an Article by DatabaseHelper.getArticle.
        Cursor cursor = database.query("articles", DatabaseHelper.getArticlesColumns(), null, null, null, null, null, null);
        while(cursor.moveToNext()) {
            Article article = DatabaseHelper.getArticle(cursor, null);
            // The second argument is read from the cursor at column index 1 of that projection.
            ContentValues cv = article.getFTSValues(article.getArticleID(), cursor.getInt(1));
            database.insert("fts_table", null, cv);
        }
    }

    /**
     * Decides whether an upgrade step should run.
     * @param oldVersion The current oldVersion of the client's database
     * @param currentVersion The current version in the upgrade block.
     * @return True if the database is older than this step, or if this step is listed in R.array.database_force_update.
     */
    private boolean doUpdateToVersion(int oldVersion, int currentVersion) {
        if(oldVersion < currentVersion) {
            return true;
        }
        // The array is read from resources on every call; with a stored version of 25 and a step
        // of 18 the first check is false, so the step runs only if 18 is in the array.
        int[] forceUpdates = Application.getVR().getIntArray(R.array.database_force_update);
        // A step listed in the resources is run again even if the database is already past it.
        for(int i: forceUpdates) {
            if(currentVersion == i) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    @Override
    public void onConfigure(final SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs before onCreate and onUpgrade, so foreign keys and write-ahead logging
        // are already active while the upgrade steps run.
        db.setForeignKeyConstraintsEnabled(true);
        db.enableWriteAheadLogging();
    }

    /**
     * @return True if column `columnName` doesnt exist in table `tableName`.
     */
    private boolean checkColumnCreate(SQLiteDatabase database, String tableName, String columnName) {
        // Starts as true, meaning the column is absent, and becomes false on the first name that
        // matches; a table with no rows from table_info also gives true.
        boolean checkField = true;
        Cursor cursor = null;
        cursor = database.rawQuery("PRAGMA table_info('" + tableName + "')", null);
        if(cursor.moveToFirst()) {
            do {
                // The match is exact and case-sensitive on the column name string.
                if(columnName.equals(cursor.getString(1))) {
                    checkField = false;
                    break;
                }
            } while (cursor.moveToNext());
        }
        return checkField;
    }

    /**
     * Removes rows that no longer belong to an existing catalog or article.
     * The cleanup runs in the background.
     * @param database the database to clean up
     */
    private void executeDatabaseCleanup(SQLiteDatabase database) {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                L.d(TAG, "Cleaning up database");
                String[] selectionArgs = null;
                // The subquery matches rows whose catalogID has no row in catalogs, so each delete
                // removes only rows left behind by a removed catalog; selectionArgs is null
                // because these clauses have no placeholders.
                String selectInCatalog = "catalogID not in ( select catalogID from catalogs )";
                int foundInCatalog = database.delete("categories", selectInCatalog, selectionArgs);
                L.d(TAG, "Cleaned up " + foundInCatalog + " categories");

                foundInCatalog = database.delete("hitzones", selectInCatalog, selectionArgs);
                L.d(TAG, "Cleaned up " + foundInCatalog+" hitzones");

                foundInCatalog = database.delete("enrichments",selectInCatalog,selectionArgs);
                L.d(TAG, "Cleaned up " + foundInCatalog+ " enrichments");

                foundInCatalog = database.delete("sections",selectInCatalog,selectionArgs);
                L.d(TAG, "Cleaned up " + foundInCatalog+ " sections");

                // Must clean up articles before images, since it will cascade delete here.
                foundInCatalog = database.delete("articles",selectInCatalog,selectionArgs);
                L.d(TAG, "Cleaned up " + foundInCatalog +" articles");

                // Checked against articles after the articles delete above, so images, bylines and
                // videos of articles removed in that step also count as left behind here.
                String selectInArticle = "article_id not in ( select article_id from articles )";
                foundInCatalog = database.delete("images",selectInArticle,selectionArgs);
                L.d(TAG, "Cleaned up " + foundInCatalog +" images");

                foundInCatalog = database.delete("byline",selectInArticle,selectionArgs);
                L.d(TAG, "Cleaned up " + foundInCatalog +" bylines");

                foundInCatalog = database.delete("video",selectInArticle,selectionArgs);
                L.d(TAG, "Cleaned up " + foundInCatalog +" videos");

                L.d(TAG, "Done with cleanup");

                return null;
            }
        };
        task.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
