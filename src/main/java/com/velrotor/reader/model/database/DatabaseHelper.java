/*
 * Keeps the reader's offline content in one SQLite file and turns its rows into model objects:
 * catalogs, articles with their images, bylines and videos, categories, sections, hit zones,
 * enrichments, ads, bookmarks, teasers, template packages and download records. One shared
 * instance, created on first request and opened writable, owns the SQLiteDatabase handle that
 * every method uses. Freshly parsed catalog content is written by insertParsedDataIntoDatabase. It
 * wraps insertContainer and insertContainers in one transaction and also fills fts_table, which
 * search queries. Reads map cursor columns by fixed positions, and getArticles recurses to attach
 * sub-articles. Deleting a catalog row leaves its content rows in place until cleanup removes the
 * orphans and rebuilds fts_table.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.DownloadUrls;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.Video;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DatabaseHelper
{
	public static final String TAG = DatabaseHelper.class.getSimpleName();

	/**
	 * Shared instance. It is null until the first getDatabaseHelper call, and null again after
	 * close(), so the next request opens a fresh handle.
	 */
	private static DatabaseHelper databaseHelper = null;

	/**
	 * Identifies a single bookmark by its four key columns. Bind values go in the order
	 * getBookmarkArgs builds them: customer, catalog number, page, refid.
	 */
	private static final String bookmarkWhereClause = 
		"customer = ? AND catalog = ? AND page = ? AND refid = ?";
	/**
	 * Selects every teaser of one catalog number for one customer. The bind order is customer,
	 * then catalog.
	 */
	private static final String teaserWhereClause = 
			"customer = ? AND catalog = ?";

	private static final String DATABASE_FILE_NAME = "data.db";
	/**
	 * Passed with the file name to DBOpenHelper each time an instance opens its handle.
	 */
	private static final int DATABASE_VERSION = 30;

	/**
	 * Projection for catalog reads. Each column's position must equal the index constant that
	 * getCatalog(Cursor) reads it with, so CATALOG_ID through GENERATED follow this exact order.
	 */
	private static final String CATALOG_COLUMNS[] = 
			{
		"catalogID",
		"customer",
		"published",
		"catalog",
		"pages",
		"version",
		"bytes",
		"height",
		"width",
		"title",
		"folderID",
		"star",
		"bookmark",
		"type",
		"partialcontent",
		"edition",
		"generated"
			};
	/**
	 * Projection for article reads, kept in step with the ARTICLE_* indexes. getArticlesColumns
	 * exposes it, and cleanup reads position 1 (catalogID) from it directly.
	 */
	private static final String ARTICLE_COLUMNS[] = 
			{
		"article_id",
		"catalogID",
		"page",
		"refid",
		"title",
		"path",
		"blurb",
		"content",
		"byline",
		"extra",
		"subtitle",
		"supertitle",
		"z_position",
		"external_id",
		"priority",
		"type",
		"parent_article",
		"category_number"
			};
	/**
	 * SECTION_FIRST through SECTION_NAME index into this order.
	 */
	private static final String SECTION_COLUMNS[] =
			{
		"first",
		"last",
		"width",
		"height",
		"name"
			};
	/**
	 * CATEGORIES_FIRST through CATEGORIES_NUMBER index into this order.
	 */
	private static final String CATEGORIES_COLUMNS[] =
			{
		"first",
		"last",
		"name",
		"colors",
		"number"
			};
	private static final String HITZONES_COLUMNS[] =
			{
		"refid",
		"path",
		"z_position",
		"page"
			};
	/**
	 * getEnrichments reads refid, path and page through the ENRICHMENT_* constants, and url and
	 * z_position through the raw positions 3 and 4.
	 */
	private static final String ENRICHMENTS_COLUMNS[] = 
			{
		"refid",
		"path",
		"page",
		"url",
		"z_position"
			};

	/**
	 * The IMAGE_* constants index into this order.
	 */
	private static final String IMAGES_COLUMNS[] = 
			{
		"caption",
		"width",
		"height",
		"small",
		"medium",
		"large"
			};
	/**
	 * AD_ID through AD_CUSTOMER index into this order. getAds reads all twelve columns to build
	 * each Ad.
	 */
	private static final String ADS_COLUMNS[] =
			{
		"ad_id",
		"type",
		"name",
		"url",
		"timesShown",
		"tracking",
		"folder",
		"catalogs",
		"pages",
		"date_from",
		"date_to",
		"customer"
			};

	/**
	 * AD_SOURCE_ID through AD_SOURCE_HEIGHT index into this order.
	 */
	private static final String ADS_SOURCE_COLUMNS[] =
			{
		"id",
		"source",
		"type",
		"resolution",
		"orientation",
		"width",
		"height"
			};
	/**
	 * Bookmark reads use the BOOKMARK_* constants as positions in this array.
	 */
	private static final String BOOKMARK_COLUMNS[] =
			{
					"customer",
					"catalog",
					"page",
					"refid",
					"status"
			};

	/**
	 * Teaser reads use the TEASER_* constants as positions in this array, in the same order the
	 * Teaser constructor takes them.
	 */
	private static final String TEASER_COLUMNS[] =
			{
					"customer",
					"catalog",
					"page",
					"refid",
					"folder",
					"title",
					"blurb",
					"external_id",
					"image",
					"version",
					"published",
					"image_width",
					"image_height",
					"priority"
			};

	/**
	 * Positions into CATALOG_COLUMNS. If the array is reordered without updating these,
	 * getCatalog(Cursor) silently reads the wrong column.
	 */
	private static final int CATALOG_ID = 0;
	private static final int CUSTOMER = 1;
	private static final int PUBLISHED = 2;
	private static final int CATALOG = 3;
	private static final int PAGES = 4;
	private static final int VERSION = 5;
	private static final int BYTES = 6;
	private static final int HEIGHT = 7;
	private static final int WIDTH = 8;
	private static final int TITLE = 9;
	private static final int FOLDER_ID = 10;
	/**
	 * Index 11 is the star column, which updateCatalogPreventAutoDeleteState writes as 1 or 0.
	 */
	private static final int AUTO_DELETE_PREVENTION = 11;
	private static final int BOOKMARK = 12;
	private static final int TYPE = 13;
	private static final int PARTIAL = 14;
	private static final int EDITION = 15;
	private static final int GENERATED = 16;

	/**
	 * Positions into ARTICLE_COLUMNS. Index 1 (catalogID) has no constant because getArticle
	 * receives the Catalog as an argument.
	 */
	private static final int ARTICLE_ID = 0;
	private static final int ARTICLE_PAGE = 2;
	private static final int ARTICLE_REFID = 3;
	private static final int ARTICLE_TITLE = 4;
	private static final int ARTICLE_PATH = 5;
	private static final int ARTICLE_BLURB = 6;
	private static final int ARTICLE_CONTENT = 7;
	private static final int ARTICLE_BY_LINE = 8;
	private static final int ARTICLE_EXTRA_CONTENT = 9;
	private static final int ARTICLE_SUBTITLE = 10;
	private static final int ARTICLE_SUPERTITLE = 11;
	private static final int ARTICLE_Z_POSITION = 12;
	private static final int ARTICLE_EXTERNAL_ID = 13;
	private static final int ARTICLE_PRIORITY = 14;
	private static final int ARTICLE_TYPE = 15;
	private static final int ARTICLE_PARENT_ARTICLE = 16;
	private static final int ARTICLE_CATEGORY_NUMBER = 17;

	/**
	 * Positions into SECTION_COLUMNS.
	 */
	private static final int SECTION_FIRST = 0;
	private static final int SECTION_LAST = 1;
	private static final int SECTION_WIDTH = 2;
	private static final int SECTION_HEIGHT = 3;
	private static final int SECTION_NAME = 4;

	private static final int CATEGORIES_FIRST = 0;
	private static final int CATEGORIES_LAST = 1;
	private static final int CATEGORIES_NAME = 2;
	private static final int CATEGORIES_COLORS = 3;
	private static final int CATEGORIES_NUMBER = 4;

	/**
	 * Positions into HITZONES_COLUMNS. Note that z_position comes before page here, while the
	 * HitZone constructor takes page first.
	 */
	private static final int HITZONE_REFID = 0;
	private static final int HITZONE_PATH = 1;
	private static final int HITZONE_Z_POSITION = 2;
	private static final int HITZONE_PAGE = 3;

	private static final int ENRICHMENT_REFID = 0;
	private static final int ENRICHMENT_PATH = 1;
	private static final int ENRICHMENT_PAGE = 2;

	/**
	 * Positions into IMAGES_COLUMNS. Index 3 has no constant.
	 */
	private static final int IMAGE_CAPTION = 0;
	private static final int IMAGE_WIDTH = 1;
	private static final int IMAGE_HEIGHT = 2;
	private static final int IMAGE_MEDIUM = 4;
	private static final int IMAGE_LARGE = 5;

	/**
	 * Positions into ADS_COLUMNS.
	 */
	private static final int AD_ID = 0;
	private static final int AD_TYPE = 1;
	private static final int AD_NAME = 2;
	private static final int AD_URL = 3;
	private static final int AD_TIMES_SHOWN = 4;
	private static final int AD_TRACKING = 5;
	private static final int AD_FOLDER = 6;
	private static final int AD_CATALOGS = 7;
	private static final int AD_PAGES = 8;
	private static final int AD_DATEFROM = 9;
	private static final int AD_DATETO = 10;
	private static final int AD_CUSTOMER = 11;

	/**
	 * Positions into ADS_SOURCE_COLUMNS.
	 */
	private static final int AD_SOURCE_ID = 0;
	private static final int AD_SOURCE_SOURCE = 1;
	private static final int AD_SOURCE_TYPE = 2;
	private static final int AD_SOURCE_RESOLUTION = 3;
	private static final int AD_SOURCE_ORIENTATION = 4;
	private static final int AD_SOURCE_WIDTH = 5;
	private static final int AD_SOURCE_HEIGHT = 6;

	/**
	 * Positions into BOOKMARK_COLUMNS.
	 */
	private static final int BOOKMARK_CUSTOMER = 0;
	private static final int BOOKMARK_CATALOG = 1;
	private static final int BOOKMARK_PAGE = 2;
	private static final int BOOKMARK_REFID = 3;
	private static final int BOOKMARK_STATUS = 4;

	/**
	 * Positions into TEASER_COLUMNS.
	 */
	private static final int TEASER_CUSTOMER = 0;
	private static final int TEASER_CATALOG = 1;
	private static final int TEASER_PAGE = 2;
	private static final int TEASER_REFID = 3;
	private static final int TEASER_FOLDER = 4;
	private static final int TEASER_TITLE = 5;
	private static final int TEASER_BLURB = 6;
	private static final int TEASER_EXTERNAL_ID = 7;
	private static final int TEASER_IMAGE = 8;
	private static final int TEASER_VERSION = 9;
	private static final int TEASER_PUBLISHED = 10;
	private static final int TEASER_IMAGE_WIDTH = 11;
	private static final int TEASER_IMAGE_HEIGHT = 12;
	private static final int TEASER_PRIORITY = 13;


	/**
	 * Used to resolve log message resources and passed to DownloadInfo.Reader.
	 */
	private final Context context;
	/**
	 * The single open handle. Every query, insert, delete and transaction in this class runs on
	 * it.
	 */
	private final SQLiteDatabase db;

	/**
	 * Selects which handle the constructor asks DBOpenHelper for. createDatabaseHelper always
	 * requests WRITABLE.
	 */
	private enum DatabaseState
	{
		WRITABLE,
		READABLE
	}

	/**
	 * Closes the handle and clears the shared instance. Any holder of the old instance must not
	 * use it afterwards, because its db is closed.
	 */
	void close()
	{
		this.db.close();
		databaseHelper = null;
	}

	/**
	 * Opens the database through DBOpenHelper. READABLE asks for a readable handle; any other
	 * state falls through to the default branch and gets a writable one.
	 */
	private DatabaseHelper(Context context, DatabaseState dbState)
	{
		this.context = context;
		DBOpenHelper helper = new DBOpenHelper(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
		switch (dbState)
		{
		case READABLE:
			this.db = helper.getReadableDatabase();
			break;
		default:
			this.db = helper.getWritableDatabase();
		}

	}

	/**
	 * Same as getDatabaseHelper(Context), using the application context.
	 */
	public static DatabaseHelper getDatabaseHelper()
	{
		return getDatabaseHelper(Application.getAppContext());
	}

	/**
	 * The unsynchronized null check avoids taking the lock once the instance exists. Creation
	 * itself goes through the synchronized createDatabaseHelper.
	 */
	public static DatabaseHelper getDatabaseHelper(Context context)
	{
		if (databaseHelper == null)
		{
			createDatabaseHelper(context);
		}
		return databaseHelper;
	}

	/**
	 * Re-checks under the class lock, so two threads that both saw null still create only one
	 * instance.
	 */
	private synchronized static void createDatabaseHelper(Context context)
	{
		if (databaseHelper == null)
		{
			databaseHelper = new DatabaseHelper(context, DatabaseState.WRITABLE);
		}
	}

	/**
	 * Inserts the container's row into its own table and returns the new row id. For an Article it
	 * also adds an fts_table row built from that id, so search can find the article. A constraint
	 * violation or other SQLiteException is passed to L with the exception, and the method returns
	 * -1. Callers such as insertContainers treat -1 as failure.
	 */
	public synchronized long insertContainer(Container container) 
	{
		try
		{
			long id = db.insertOrThrow(container.getTableName(), null, container.getInsertValues());

			if (container instanceof Article)
			{
				Article article = (Article) container;
				ContentValues cv = article.getFTSValues(id);
				db.insert("fts_table", null, cv); 
			}

			return id;
		}
		catch (SQLiteConstraintException e)
		{
			L.w(TAG, context.getString(R.string.log_warn_constrain_violated), e);
		}
		catch (SQLiteException e)
		{
			L.e(TAG, context.getString(R.string.log_error_inserting_into_database), e);
		}
		return -1;
	} 

	/**
	 * Inserts the list inside its own transaction.
	 */
	private boolean insertContainers(List<? extends Container> containerList)
	{
		return insertContainers(containerList, true);
	}

	/**
	 * Returns true for a null list, and otherwise true only when every insertContainer call
	 * returned an id. With beginTransaction true, the batch runs in a transaction that is marked
	 * successful only when nothing failed. When this runs inside an outer transaction, Android's
	 * nested-transaction rule makes the outer one roll back at its end if this inner one ended
	 * unsuccessfully. Passing false inserts directly into whatever transaction is already open.
	 */
	private boolean insertContainers(List<? extends Container> containerList, boolean beginTransaction)
	{
		boolean success = true;
		if (containerList == null)
		{
			return success;
		}
		try 
		{
			if (beginTransaction)
			{
				db.beginTransaction();
			}
			for (Container container : containerList)
			{
				long id = insertContainer(container);
				if (id == -1 )
				{
					success = false;
				}
			}
			if (success && beginTransaction)
			{
				db.setTransactionSuccessful();
			}
		} 
		finally 
		{
			// endTransaction runs even when an insert throws, so the transaction opened above is
			// never left open.
			if (beginTransaction)
			{
				db.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Reads SQLite's last_insert_rowid() for this connection. That is the row id of the most
	 * recent successful insert on this handle. The value is narrowed to int. On SQLException the
	 * method returns -1.
	 */
	public int getLatestID() 
	{  
		long result = -1;
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("SELECT last_insert_rowid()", null);
			if (cursor.moveToFirst())  
			{
				result = cursor.getInt(0);
			}
		}
		catch (SQLException e) 
		{
			L.w(TAG, context.getString(R.string.log_error_getting_last_id), e);
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}

		return (int) result;
	}

	/**
	 * Finds the catalog with this catalog number for this customer and returns the first matching
	 * row, or null when none matches or the query fails. The number is written into the clause;
	 * the customer is bound as an argument.
	 */
	public Catalog getCatalog(String customer, int catalog)
	{
		Catalog cat = null;
		Cursor cursor = null;
		String where = "catalog = "+catalog+" AND customer = ?";
		try 
		{
			cursor = db.query("catalogs",CATALOG_COLUMNS,where,new String[] {String.valueOf(customer)},null,null,null);

			if (cursor.moveToFirst())
			{
				cat = getCatalog(cursor);
			}
		}
		catch (SQLException e) 
		{
			L.w(TAG, String.format(context.getString(R.string.log_error_db_getting_catalog), where), e);
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}

		return cat;
	}

	/**
	 * The limit, order and where strings go to the query unchanged, and null means no limit, no
	 * ordering or no filter. Each row becomes a Catalog through getCatalog(Cursor). A failing
	 * query returns whatever was collected so far, usually an empty list.
	 */
	public List<Catalog> getCatalogs(String limit, String order, String where)
	{
		List<Catalog> catalogs = new ArrayList<Catalog>();
		Cursor cursor = null;
		try 
		{ 
			cursor = db.query("catalogs",CATALOG_COLUMNS,where,null,null,null,order,limit);

			if (cursor.moveToFirst()) 
			{
				do  
				{
					catalogs.add(getCatalog(cursor));
				} while (cursor.moveToNext());
			}
		}
		catch (SQLException e) 
		{
			L.w(TAG, String.format(context.getString(R.string.log_error_db_getting_catalogs), limit, where, order), e);
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}
		return catalogs;
	}

	/**
	 * Writes version, title, width and height for the row whose catalogID equals the catalog's
	 * database id. Returns false only when execSQL throws.
	 */
	public boolean updateCatalog(Catalog catalog)
	{
		boolean  success = true;

		String sql = "UPDATE catalogs SET version = ?, title = ?, width = ?, height = ? WHERE catalogID = ?";
		try
		{
			db.execSQL(sql, new Object[] {catalog.getVersion(), catalog.getTitle(), catalog.getWidth(), catalog.getHeight(), catalog.getDatabaseID()});
		}
		catch (SQLException e) 
		{
			L.e(TAG, context.getString(R.string.log_error_updating_catalog, sql), e);
			success = false;
		}
		return success;
	}

	/**
	 * Stores the auto-delete prevention flag in the star column as 1 for true and 0 for false.
	 * getCatalog(Cursor) reads it back as true only when the value is exactly 1.
	 */
	public boolean updateCatalogPreventAutoDeleteState(Catalog catalog) 
	{
		boolean success = true;

		int star = 0; // FALSE
		if (catalog.getAutoDeletePrevention()) 
		{
			star = 1; // TRUE
		}

		String sql = String.format("UPDATE catalogs SET star = %d WHERE catalogID = %d", star, catalog.getDatabaseID());

		try 
		{
			db.execSQL(sql);
		}
		catch (SQLException e) 
		{
			L.e(TAG, context.getString(R.string.log_error_updating_star, sql), e);
			success = false;
		}

		return success;
	}

	/**
	 * Stores the catalog's bookmark value through the bound-argument form of execSqlOnDatabase.
	 */
	public boolean updateCatalogBookmark(Catalog catalog)
	{
		String sql = "UPDATE catalogs SET bookmark = ? WHERE catalogID = ?";
		return execSqlOnDatabase(sql, new Object[] {catalog.getBookmark(), catalog.getDatabaseID()}, R.string.log_error_updating_bookmark);
	}

	/**
	 * Stores the enum's string form, quoted, in partialcontent. deleteCatalogAndData uses this to
	 * keep a catalog that still has bookmarks.
	 */
	public boolean updateCatalogPartialContent(Catalog catalog, AbstractCatalogData.PartialContent partialContent)
	{
		String sql = String.format("UPDATE catalogs SET partialcontent = '%s' WHERE catalogID = %d", partialContent, catalog.getDatabaseID());
		return execSqlOnDatabase(sql, R.string.log_error_updating_catalog_partial_content);
	}

	/**
	 * Runs one statement. On SQLException it formats logErrorResource with the SQL text, passes
	 * the result to L with the exception, and returns false.
	 */
	private boolean execSqlOnDatabase(String sql, int logErrorResource)
	{
		boolean success = true;
		try
		{
			db.execSQL(sql);
		}
		catch (SQLException e)
		{
			L.e(TAG, context.getString(logErrorResource, sql), e);
			success = false;
		}
		return success;
	}

	/**
	 * Same as the single-argument form, but binds bindArgs into the statement's placeholders in
	 * order.
	 */
	private boolean execSqlOnDatabase(String sql, Object[] bindArgs, int logErrorResource)
	{
		boolean success = true;
		try
		{
			db.execSQL(sql, bindArgs);
		}
		catch (SQLException e)
		{
			L.e(TAG, context.getString(logErrorResource, sql), e);
			success = false;
		}
		return success;
	}

	/**
	 * If any bookmark refers to this catalog number, the catalog row is kept and only marked as
	 * having partial Bookmarks content. Otherwise the article search rows and the catalog row are
	 * deleted. Content rows in articles, categories and similar tables are removed later by
	 * cleanup, because their catalogID no longer matches a catalog.
	 */
	public boolean deleteCatalogAndData(Catalog catalog) 
	{
		boolean result = true;
		long id = catalog.getDatabaseID();
		String[] whereArgs = new String[] {""+id};
		int affectedRows = 0;

		List<Bookmark> bookmarks = getBookmarks(catalog);
		try
		{
			// getBookmarks(catalog) matches on the catalog number alone, so a bookmark from any
			// customer with the same number keeps the catalog.
			if (bookmarks != null && !bookmarks.isEmpty()) {
				updateCatalogPartialContent(catalog, AbstractCatalogData.PartialContent.Bookmarks);
			} else {
				// fts_table is an FTS4 virtual table whose columns carry no declared type, so the
				// stored catalogID is cast before it is compared with the bound id.
				db.delete("fts_table", "CAST(catalogID AS NUMERIC) = ?" , whereArgs);

				affectedRows = db.delete("catalogs", "catalogID = ?",whereArgs);

				// Success means exactly one catalog row was removed. Zero rows, for an id that was
				// never stored, yields false.
				if (affectedRows == 1)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}
		catch (SQLException e)
		{
			L.d(TAG, context.getString(R.string.log_error_deleting_catalogid), e);
		}
		L.d(TAG, String.format(context.getString(R.string.log_rows_affected_when_deleting), affectedRows));

		return result;
	}

	/**
	 * Loads the catalog's top-level articles, ordered by page and then refid, with their images,
	 * bylines and nested sub-articles attached.
	 */
	public List<Article> getArticles(Catalog catalog, String where)
	{
		return getArticles(catalog, -1, where, "page ASC, refid ASC");
	}

	/**
	 * Same as getArticles, but orders each page's articles by z_position from highest to lowest,
	 * so the topmost article on a page comes first.
	 */
	public List<Article> getClickableArticles(Catalog catalog, String where)
	{
		return getArticles(catalog, -1, where, "page ASC, z_position DESC");
	}

	/**
	 * Builds the filter from the catalog id (-1 when catalog is null) and the parent article, then
	 * appends the caller's where with AND. For each row it loads images, bylines and children,
	 * recursing once per nesting level. Example: catalog id 5 with articleID -1 gives "catalogID =
	 * 5 AND (parent_article IS NULL OR parent_article = -1)", which selects the top-level articles
	 * that insertArticles stored with parent -1.
	 */
	private List<Article> getArticles(Catalog catalog, int articleID, String where, String order)
	{
		// Locks on Article.class, so the recursive article reads do not interleave with
		// hasArticles or with other article loads.
		synchronized(Article.class)
		{
			List<Article> articles = new ArrayList<Article>();

			Cursor cursor = null;

			String tmp = "catalogID = "+(catalog == null?-1:catalog.getDatabaseID());
			if (articleID > -1)
				tmp = tmp + " AND parent_article = " + articleID;
			else 
				tmp = tmp + " AND (parent_article IS NULL OR parent_article = " + articleID + ")";

			if (where != null)
			{
				tmp = tmp + " AND "+where;
			}

			try
			{
				cursor = db.query("articles", ARTICLE_COLUMNS, tmp, null, null, null, order, null);

				if (cursor.moveToFirst()) 
				{
					do  
					{
						Article article = getArticle(cursor, catalog);

						List<Image> images = getImages(article);
						article.setImages(images);
						
						ArrayList<Byline> bylines = getBylines(article.getArticleID());
						article.setBylines(bylines);
						
						List<Article> subArticles = getArticles(catalog, article.getArticleID(), null, order);
						article.setSubArticles(subArticles);
						articles.add(article);
					} while (cursor.moveToNext());
				}
			} 
			finally
			{      
				if (cursor != null)
				{
					cursor.close();
				}
			}
			return articles;
		}
	}

	/**
	 * Looks up the article with this refid in the catalog and, if its parent_article is above -1,
	 * loads that parent by article_id through getArticles. Returns null when the refid is not
	 * found or no parent row exists.
	 */
	public Article getParentArticle(Catalog catalog, String articleID) 
	{
		Cursor cursor = null;
		String tmp = "refid = ?"; 
		tmp = "catalogID = "+(catalog == null ? -1 : catalog.getDatabaseID()) + " AND " + tmp;

		try {
			cursor = db.query("articles", ARTICLE_COLUMNS, tmp, new String[] {String.valueOf(articleID)}, null, null, null, null);
			if (cursor.moveToFirst())   
			{								
				int pid = cursor.getInt(ARTICLE_PARENT_ARTICLE);
				if (pid > -1)
				{
					List<Article> articles = getArticles(catalog, -1, "article_id = '" + pid + "'", null);
					if (articles.size() > 0) 
					{
						return articles.get(0);					  
					}
					else 
					{
						return null;
					}
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * True when at least one article of the catalog matches the extra where. The catalog id is -1
	 * when catalog is null. The cursor is closed before the result is returned.
	 */
	public boolean hasArticles(Catalog catalog, String where) 
	{
		synchronized(Article.class)
		{
			Cursor cursor = null;
			String tmp = "catalogID = "+(catalog == null?-1:catalog.getDatabaseID());

			if (where != null)
			{
				tmp = tmp + " AND "+where;
			}
			try
			{
				cursor = db.query("articles",ARTICLE_COLUMNS,tmp,null,null,null,null,null);

				return cursor.moveToFirst();

			} 
			finally 
			{   
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	}

	/**
	 * The catalog must not be null, because its database id is read before the query. The caller's
	 * where is appended with AND, and rows come back ordered by first page.
	 */
	public List<Category> getCategories(Catalog catalog, String where)
	{
		List<Category> categories = new ArrayList<Category>();
		String tmp = "catalogID = "+catalog.getDatabaseID();
		if (where != null)
		{
			tmp = tmp + " AND "+where;
		}

		Cursor cursor = null;
		try 
		{
			cursor = db.query("categories",CATEGORIES_COLUMNS,tmp,null,null,null,"first ASC");
			if (cursor.moveToFirst()) 
			{
				do 
				{
					categories.add(new Category(catalog,cursor.getInt(CATEGORIES_FIRST),cursor.getInt(CATEGORIES_LAST),
							cursor.getString(CATEGORIES_NAME),cursor.getString(CATEGORIES_COLORS),cursor.getInt(CATEGORIES_NUMBER)));
				} while (cursor.moveToNext());
			}
		}
		finally 
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return categories;
	}

	/**
	 * A category number above zero is tried first. If that finds nothing, the method falls back to
	 * the first category whose first..last page range contains the article's page. Example: page 7
	 * with a stored range of 5 to 9 matches that category.
	 */
	public Category getCategory(Catalog catalog, Article article)
	{
		Category category = null;

		if (article.getCategoryNumber() > 0) 
		{
			category = getCategory(catalog, article.getCategoryNumber());
			if(category != null) {
				return category;				
			}
		}

		List<Category> categories = getDatabaseHelper(context).getCategories(catalog,"first<=\""+article.getPage()+"\" AND last>=\""+article.getPage()+"\"");

		if (categories.size() > 0) 
		{
			category = categories.get(0); 
		}

		return category;
	}

	/**
	 * Returns the first category whose first..last range contains page, ordered by first, or null.
	 */
	public Category getCategoryByPage(Catalog catalog, int page) 
	{
		List<Category> categories = getDatabaseHelper(context).getCategories(catalog, 
				"first<=\""+page+"\" AND last>=\""+page+"\"");
		if (categories.size() > 0) 
		{
			return categories.get(0);
		}
		return null;
	}

	/**
	 * Returns the first category with this number in the catalog, or null.
	 */
	public Category getCategory(Catalog catalog, int number)
	{
		List<Category> categories = getDatabaseHelper(context).getCategories(catalog, "number=" + number);
		if (categories.size() > 0) 
		{
			return categories.get(0);
		}
		return null;
	}

	/**
	 * Returns the hit zones on the given pages, ordered by z_position from highest to lowest. With
	 * no usable pages the filter is the catalog id alone, so every hit zone of the catalog is
	 * returned.
	 */
	public List<HitZone> getHitZones(Catalog catalog, Pages pages)
	{
		List<HitZone> hitZones = new ArrayList<HitZone>();
		Cursor cursor = null;

		// The trailing " AND " is either completed by getSelectionForPages or stripped by it.
		String where = "catalogID = "+catalog.getDatabaseID()+" AND ";

		where = getSelectionForPages("page", pages, where);
		
		String orderBy = "z_position DESC";
		try 
		{
			cursor = db.query("hitzones",HITZONES_COLUMNS,where,null,null,null, orderBy);

			if (cursor.moveToFirst()) 
			{
				do 
				{
					hitZones.add(new HitZone(catalog,cursor.getString(HITZONE_REFID),cursor.getString(HITZONE_PATH),cursor.getInt(HITZONE_PAGE),cursor.getInt(HITZONE_Z_POSITION)));
				} while (cursor.moveToNext());
			}
		} 
		finally 
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return hitZones;
	}

	/**
	 * Returns enrichments restricted to the catalog and pages in the same way as getHitZones,
	 * highest z_position first.
	 */
	public List<Enrichment> getEnrichments(Catalog catalog, Pages pages)
	{
		List<Enrichment> enrichments = new ArrayList<Enrichment>();
		Cursor cursor = null;
		String where = "catalogID = "+catalog.getDatabaseID()+" AND ";

		where = getSelectionForPages("page", pages, where);

		String orderBY = "z_position DESC";
		try 
		{
			cursor = db.query("enrichments",ENRICHMENTS_COLUMNS,where,null,null,null,orderBY);
			if (cursor.moveToFirst()) 
			{
				do 
				{
					enrichments.add(new Enrichment(catalog,cursor.getString(ENRICHMENT_REFID),cursor.getString(ENRICHMENT_PATH),cursor.getInt(ENRICHMENT_PAGE),cursor.getString(3),cursor.getInt(4)));
				} while (cursor.moveToNext());
			}
		} 
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return enrichments;
	}

	/**
	 * Appends a page condition to a where that ends in " AND ". Pages at or below zero are
	 * ignored. Example: "catalogID = 5 AND " with leftPage 2 and rightPage 3 gives "catalogID = 5
	 * AND (page = 2 OR page = 3)". leftPage 0 and rightPage 3 gives "catalogID = 5 AND (page =
	 * 3)". Null pages, or both pages at zero, give "catalogID = 5".
	 */
	public static String getSelectionForPages(String constantPage, Pages pages,  String where) {
		// Without pages the selection is the given where, without its trailing " AND "
		String selection = where.replaceAll(" AND $", "");
		if (pages != null && (pages.leftPage > 0 || pages.rightPage > 0))
		{
			selection = where + "(";
			
			if (pages != null && pages.leftPage > 0)
			{
				selection = selection +  constantPage + " = " + pages.leftPage;
			}

			if (pages != null && pages.rightPage > 0) 
			{
				if (pages.leftPage > 0)
				{
					selection = selection + " OR ";
				}
				selection = selection + constantPage + " = " + pages.rightPage;
			}
			selection = selection + ")";
		}
		return selection;
	}

	/**
	 * Returns every image row of the article, passing the medium and large paths, caption and size
	 * to each Image.
	 */
	public List<Image> getImages(Article article)
	{
		List<Image> images = new ArrayList<Image>();
		Cursor cursor = null;      

		String where = "article_id = " + article.getArticleID();
		try 
		{
			cursor = db.query("images",IMAGES_COLUMNS,where,null,null,null,null);

			if (cursor.moveToFirst()) 
			{
				do 
				{
					images.add(new Image(article,cursor.getString(IMAGE_MEDIUM),cursor.getString(IMAGE_LARGE),cursor.getString(IMAGE_CAPTION),cursor.getInt(IMAGE_WIDTH),cursor.getInt(IMAGE_HEIGHT)));
				} while (cursor.moveToNext());
			}
		} 
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return images;
	}


	/**
	 * Builds one filter from all arguments and returns matching distinct ads, least-shown first,
	 * each with its sources. Ads qualify when the current local time lies between date_from and
	 * date_to, or when both dates are empty. The timestamp is formatted as yyyy-MM-dd HH:mm:ss, so
	 * the text comparison follows time order for dates stored in that format.
	 */
	public List<Ad> getAds(AdTypes type, String where, String customer, String folder, Integer catalogID, Integer pageNumber, boolean includeAdsForSpecificPages)
	{
		List<Ad> ads = new ArrayList<Ad>();
		Cursor cursor = null;
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		String tmp = "(('"+ timeStamp + "' BETWEEN date_from AND date_to) OR date_from = '' AND date_to = '')";

		if (type != null)
		{
			tmp = tmp +" AND type = '"+type.getTypeString()+"'";
		}
		if (where != null)
		{
			if (tmp.length() > 0)
			{
				tmp = tmp + " AND ";
			}
			tmp = tmp + where;
		}
		
		String specificAdsCustomers = Application.getVR().getString(R.string.customers_using_specific_ads);
		
		// Customers named in the customers_using_specific_ads resource match only unassigned ads
		// and their own ads. All other customers also match ads of the primary prefix and of each
		// comma-separated additional prefix. Example: customer abc, primary prefix p and
		// additional prefixes q,r give "(customer IS NULL OR customer = 'abc' OR customer = 'p' OR
		// customer = 'q' OR customer = 'r')".
		if (customer != null)
			if (specificAdsCustomers.contains(customer)) {
				if (tmp.length() > 0)
				 {
					tmp = tmp + " AND ";
				}
				tmp = tmp + "(customer IS NULL OR customer = '" + customer + "')";
			} else {
			if (tmp.length() > 0) {
				tmp = tmp + " AND ";
			}
			StringBuilder customerWhere = new StringBuilder();
			customerWhere.append("customer");
			customerWhere.append(" IS NULL");
			addCustomer(customerWhere, customer);
			addCustomer(customerWhere, StringHelper.getPrimaryCustomerPrefix());
			
			String additionalAdPrefixes = StringHelper.getAdditionalAdPrefixes();
			for (String adPrefix : additionalAdPrefixes.split(",")) {
				addCustomer(customerWhere, adPrefix);
			}
			tmp = tmp + "(" + customerWhere.toString() + ")";
		} 

		// A folder of "0" or null means no folder restriction. Otherwise an ad qualifies when it
		// has no folder or has this folder.
		if (folder != null && !folder.equals("0"))
		 {
			if (tmp.length() > 0) {
				tmp = tmp + " AND ";
			}
			tmp = tmp + "(folder ='' OR folder = '" + folder + "')";
		}

		// Without specific-page ads, only ads with an empty pages list qualify. With them and a
		// page number, the LIKE matches a page between commas, for example ",3,4,5," for page 4,
		// so page 4 does not match ",14,".
		if (!includeAdsForSpecificPages) {
			if (tmp.length() > 0) {
				tmp = tmp + " AND ";
			}
			tmp = tmp + "pages = ''";
		} else if (pageNumber != null) {
			if (tmp.length() > 0) {
				tmp = tmp + " AND ";
			}
			tmp = tmp + "pages LIKE '%," + pageNumber + ",%'";
		}
		
		// Catalog lists use the same comma-wrapped form, and an empty list means the ad applies to
		// any catalog.
		if (catalogID != null) 
		{
			if (tmp.length() > 0) {
				tmp = tmp + " AND ";
			}
			tmp = tmp +  " (catalogs ='' OR catalogs LIKE '%," + catalogID + ",%')";
		}
		
		try
		{
			cursor = db.query(true,"ads",ADS_COLUMNS,tmp,null,null,null,"timesShown ASC",null);
			if (cursor.moveToFirst()) 
			{
				do 
				{
					int id = cursor.getInt(AD_ID);
					List<AdSource> sources = getAdSources(id);
					ads.add(new Ad(id,AdTypes.getAdType(cursor.getString(AD_TYPE)),cursor.getString(AD_NAME),cursor.getString(AD_CUSTOMER),cursor.getString(AD_URL),cursor.getInt(AD_TIMES_SHOWN),cursor.getString(AD_TRACKING),cursor.getString(AD_FOLDER),cursor.getString(AD_CATALOGS),cursor.getString(AD_PAGES),cursor.getString(AD_DATEFROM),cursor.getString(AD_DATETO),sources));
				} while (cursor.moveToNext());
			}
		} 
		finally 
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return ads;
	}
	
	/**
	 * Appends " OR customer = '<customer>'" and skips null or empty values. It is always called
	 * after "customer IS NULL" is present, so each addition is joined with OR.
	 */
	private void addCustomer(StringBuilder customerWhere, String customer) {
		if (customer != null && customer.length() > 0) {
			if (customerWhere.length() > 0) {
				customerWhere.append(" OR ");
			}
			customerWhere.append("customer");
			customerWhere.append(" = '");
			customerWhere.append(customer);
			customerWhere.append("'");
		}
	}

	/**
	 * Returns all source rows whose id equals the ad's id. The empty order string leaves the rows
	 * in the order the query returns them.
	 */
	private List<AdSource> getAdSources(int id)
	{
		List<AdSource> sources = new ArrayList<AdSource>(1);
		Cursor cursor = null;
		String tmp = "id = "+id;
		try
		{
			cursor = db.query("adsource",ADS_SOURCE_COLUMNS,tmp,null,null,null,"");
			if (cursor.moveToFirst()) 
			{
				do 
				{
					sources.add(new AdSource(cursor.getInt(AD_SOURCE_ID),cursor.getString(AD_SOURCE_SOURCE),cursor.getString(AD_SOURCE_TYPE),cursor.getString(AD_SOURCE_RESOLUTION),cursor.getString(AD_SOURCE_ORIENTATION),cursor.getInt(AD_SOURCE_WIDTH),cursor.getInt(AD_SOURCE_HEIGHT)));
				} while (cursor.moveToNext());
			}
		} 
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return sources;
	}

	public boolean deleteAd(Ad ad)
	{               
		// Ads are matched on name, customer and folder, with the three values taken in order from
		// ad.getDatabaseSelect().
		return db.delete("ads", "name = ? AND customer = ? AND folder = ?", ad.getDatabaseSelect()) > 0 || db.delete("adsource","id = ?",new String[] {""+ad.getId()}) > 0;
	}

	/**
	 * Overwrites the matching ad row, keyed as in deleteAd, with the ad's insert values. Returns
	 * true when at least one row changed.
	 */
	public boolean updateAd(Ad ad)
	{
		return db.update("ads", ad.getInsertValues(), "name = ? AND customer = ? AND folder = ?", ad.getDatabaseSelect()) > 0;
	}

	/**
	 * Reads the catalog's sections ordered by first page. When none are stored, it returns a
	 * single section covering pages 1 to the catalog's page count, with the catalog's size and
	 * title. A null catalog raises a NullPointerException that is caught, and the method then
	 * returns an empty list.
	 */
	public List<Section> getSections(Catalog catalog)
	{
		List<Section> sections = new ArrayList<Section>();
		try 
		{
			Cursor cursor = null;
			String where = "catalogID = " + catalog.getDatabaseID();
			try 
			{
				cursor = db.query("sections", SECTION_COLUMNS, where, null, null, null, "first");
				if (cursor.moveToFirst()) 
				{
					do 
					{
						sections.add(new Section(catalog, cursor.getInt(SECTION_FIRST),
								cursor.getInt(SECTION_LAST), cursor.getInt(SECTION_WIDTH),
								cursor.getInt(SECTION_HEIGHT), cursor.getString(SECTION_NAME)));
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (sections.isEmpty()) {
				sections.add(new Section(catalog, 1, catalog.getPages(),
						catalog.getWidth(), catalog.getHeight(), catalog.getTitle()));
			}
		} catch (NullPointerException npe) {
			L.e(TAG, npe.getMessage(), npe);
		}
		return sections;
	}
	
	/**
	 * Because getSections always yields at least one section for a real catalog, this is true only
	 * when more than one section exists.
	 */
	public boolean hasSections(Catalog catalog) {
		List<Section> sections = getSections(catalog);
		return sections != null && sections.size() > 1;
	}

	/**
	 * Runs a full-text match over fts_table with a trailing wildcard, so "solar" becomes "solar*"
	 * and also matches "solarpanel". Each hit is loaded as a full article, restricted to the given
	 * catalog or, when catalog is null, to whichever catalog owns the hit. A query with double
	 * quotes is then narrowed to articles whose text fields or image captions contain the unquoted
	 * phrase exactly, with case-sensitive contains.
	 */
	public ArrayList<Article> search(String query, Catalog catalog)
	{
		ArrayList<Article> articles = new ArrayList<Article>();
		String match = addWildCard(query);
		String selection = "fts_table match ?";
		String[] selectionArgs = new String[] {match};
		Cursor cursor = null;

		try 
		{
			cursor = db.query(true,
					"fts_table",
					new String[] {"catalogID", "article_id"},
					selection, 
					selectionArgs, 
					null, 
					null, 
					null, 								 
					null);

			if (cursor.moveToFirst()) 
			{                
				do 
				{
					// The FTS row stores catalogID as text, so it is parsed before being compared
					// with the catalog's database id.
					if ((catalog != null && catalog.getDatabaseID() == Long.parseLong(cursor.getString(0)) ) || catalog == null) 
					{
						Catalog cat = catalog;
						if (catalog == null) {
							// A hit whose catalog row no longer exists gives null here and is
							// skipped.
							cat = getCatalog(Long.parseLong(cursor.getString(0)));
						}
						if (cat != null)
						{
							articles.addAll(getArticles(cat, "article_id = " + cursor.getString(1)));
						}
					}
				} while (cursor.moveToNext());
			}
		}
		finally 
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (query.contains("\""))
		{
			query = query.replace("\"", "");
			List<Article> temp = new ArrayList<Article>();
			for (Article article : articles)
			{
				if (article.getTitle().contains(query) || article.getBlurb().contains(query) || 
						article.getContent().contains(query) || article.getSubtitle().contains(query) || 
						article.getSupertitle().contains(query) || article.getExtra().contains(query) ||
						checkForImageCaption(article ,query)) {

					temp.add(article);
				}
			}
			articles = new ArrayList<Article>(temp);
		}

		return articles;
	}

	/**
	 * True when any image caption or image title of the article contains the text.
	 */
	private boolean checkForImageCaption(Article article, String query)
	{
		List<Image> images = article.getImages();
		for (Image image : images)
		{
			if (image.getCaption().contains(query) || image.getTitle().contains(query))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the images, bylines and videos of the catalog's top-level articles, then all
	 * article, category, hit zone, enrichment and section rows of the catalog. Neither the catalog
	 * row nor fts_table is touched. Returns true when any row at all was deleted.
	 */
	public boolean deleteCatalogContent(Catalog catalog)
	{
		boolean result = false;
		long id = catalog.getDatabaseID();
		String[] whereArgs = new String[] {""+id};
		int affectedRows = 0;
		List<Article> articles = getArticles(catalog, null);
		for (Article article : articles)
		{
			String[] removeArgs = new String[]{""+article.getArticleID()};
			affectedRows += db.delete("images", "article_id = ?",removeArgs);
			affectedRows += db.delete("byline", "article_id = ?",removeArgs);
			affectedRows += db.delete("video", "article_id = ?",removeArgs);
		}
		affectedRows += db.delete("articles", "catalogID = ?",whereArgs);
		affectedRows += db.delete("categories", "catalogID = ?",whereArgs);
		affectedRows += db.delete("hitzones", "catalogID = ?",whereArgs);
		affectedRows += db.delete("enrichments", "catalogID = ?",whereArgs);
		affectedRows += db.delete("sections", "catalogID = ?",whereArgs);
		L.d(TAG, "Deleted " + affectedRows + " rows of content");
		if (affectedRows > 0) 
		{
			result = true;
		}
		return result;
	}

	/**
	 * Builds a Catalog from a row projected with CATALOG_COLUMNS. The archive flag is true only
	 * for type "archive", and auto-delete prevention is true only when star is 1.
	 */
	private Catalog getCatalog(Cursor cursor) 
	{
		boolean archive = "archive".equals(cursor.getString(TYPE));
		int autoDeletePrevention = cursor.getInt(AUTO_DELETE_PREVENTION);
		Catalog cat = new Catalog(cursor.getInt(CATALOG_ID), cursor.getString(CUSTOMER), cursor.getString(GENERATED), cursor.getString(PUBLISHED), 
									cursor.getInt(CATALOG), cursor.getInt(PAGES), cursor.getInt(VERSION), 
									cursor.getInt(BYTES), cursor.getInt(HEIGHT), cursor.getInt(WIDTH), 
									cursor.getString(TITLE), cursor.getString(FOLDER_ID), 
									archive, autoDeletePrevention == 1, cursor.getString(BOOKMARK), cursor.getString(PARTIAL),
									cursor.getString(EDITION));
		return cat;
	}

	/**
	 * Loads one catalog by its database id, or returns null when no row has that id.
	 */
	private Catalog getCatalog(long id)
	{
		Catalog catalog = null;
		Cursor cursor = null;
		try 
		{
			cursor = db.query("catalogs",CATALOG_COLUMNS,"catalogID = ?",new String[] {""+id},null,null,null);
			if (cursor.moveToFirst()) 
			{
				catalog = getCatalog(cursor);
			}
		} 
		finally 
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return catalog;
	}

	/**
	 * Strips double quotes from the query. It appends "*" for a prefix match unless the text
	 * already ends with "*".
	 */
	private String addWildCard(String query) 
	{
		String temp = query.replace("\"", "");
		if (!temp.endsWith("\"") && !temp.endsWith("*")) 
		{
			temp = temp + "*";
		}
		else if (temp.endsWith("%")) 
		{
			temp = temp.substring(0, temp.length()-1);
		}
		return temp;
	}    

	/**
	 * Maps a row in ARTICLE_COLUMNS order to an Article. Fields not stored in the articles table
	 * are passed as null, and images, bylines and sub-articles are attached afterwards by the
	 * callers.
	 */
	public static Article getArticle(Cursor cursor, Catalog catalog) 
	{
		return new Article(cursor.getInt(ARTICLE_ID), catalog, 
						   cursor.getInt(ARTICLE_PAGE), cursor.getString(ARTICLE_REFID), 
						   cursor.getString(ARTICLE_TITLE), cursor.getString(ARTICLE_PATH), 
						   cursor.getString(ARTICLE_BLURB), cursor.getString(ARTICLE_BY_LINE), 
						   cursor.getString(ARTICLE_CONTENT), cursor.getString(ARTICLE_EXTRA_CONTENT), 
						   cursor.getString(ARTICLE_SUBTITLE), cursor.getString(ARTICLE_SUPERTITLE), 
						   cursor.getInt(ARTICLE_Z_POSITION), cursor.getString(ARTICLE_EXTERNAL_ID), 
						   null, cursor.getInt(ARTICLE_PRIORITY), 
						   null, cursor.getString(ARTICLE_TYPE), 
						   cursor.getInt(ARTICLE_PARENT_ARTICLE), 
						   null, null, cursor.getInt(ARTICLE_CATEGORY_NUMBER));
	}

	/**
	 * Returns the array itself rather than a copy, so callers must not modify it.
	 */
	public static String[] getArticlesColumns() 
	{
		return ARTICLE_COLUMNS;
	}
	
	/**
	 * Maps each bookmarked catalog number to a customer. The TreeMap keeps the numbers sorted, and
	 * when several rows share a number, the last row read decides the customer.
	 */
	public Map<Integer, String> getBookmarkedCatalogs()
	{
		Cursor cursor = null;
		String orderBy = "catalog";
		Map<Integer, String> catalogs = new TreeMap<Integer, String>();
		try
		{
			cursor = db.query("bookmarks", new String[] {"catalog", "customer"}, 
					null, null, null, null, orderBy);
			if (cursor.moveToFirst())
			{
				do
				{
					catalogs.put(cursor.getInt(0), cursor.getString(1));
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return catalogs;
	}

	/**
	 * With no statuses, returns every bookmark. Otherwise the statuses become OR-joined
	 * placeholders bound to the enum names. Example: NEW and SYNCED give "status = ? OR status =
	 * ?" with arguments NEW, SYNCED.
	 */
	public List<Bookmark> getBookmarks(Bookmark.BookmarkStatus...status)
	{
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		Cursor cursor = null;
		String orderBy = null;
		String whereClause = null;
		String[] whereArgs = null;

		if (status != null && status.length > 0) {
			StringBuilder where = new StringBuilder();
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < status.length; i++) {
				if (i > 0) {
					where.append(" OR ");
				}
				where.append("status");
				where.append(" = ?");
				list.add(status[i].name());
			}
			whereArgs = list.toArray(new String[list.size()]);
			whereClause = where.toString();
		}

		try
		{
			cursor = db.query("bookmarks", BOOKMARK_COLUMNS, whereClause, whereArgs, null, null, orderBy);
			if (cursor.moveToFirst())
			{
				do
				{
					bookmarks.add(new Bookmark(cursor.getString(BOOKMARK_CUSTOMER), cursor.getInt(BOOKMARK_CATALOG),
							cursor.getInt(BOOKMARK_PAGE), cursor.getString(BOOKMARK_REFID), cursor.getString(BOOKMARK_STATUS)));
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return bookmarks;
	}
	
	/**
	 * Returns every teaser stored for this customer and catalog number.
	 */
	public List<Teaser> getArticleTeaser(String customer, int catalogID) {
		List<Teaser> teasers = new ArrayList<Teaser>();
		Cursor cursor = null;
		String[] whereArgs = new String[] {customer, ""+catalogID};
		String whereClause = teaserWhereClause;

		try
		{
			cursor = db.query("teasers", TEASER_COLUMNS, whereClause, whereArgs, null, null, null);
			if (cursor.moveToFirst())
			{
				do
				{
					teasers.add(new Teaser(cursor.getString(TEASER_CUSTOMER), cursor.getInt(TEASER_CATALOG),
							cursor.getInt(TEASER_PAGE), cursor.getString(TEASER_REFID), cursor.getString(TEASER_FOLDER),
							cursor.getString(TEASER_TITLE), cursor.getString(TEASER_BLURB), cursor.getString(TEASER_EXTERNAL_ID),
							cursor.getString(TEASER_IMAGE), cursor.getInt(TEASER_VERSION), cursor.getString(TEASER_PUBLISHED),
							cursor.getInt(TEASER_IMAGE_WIDTH), cursor.getInt(TEASER_IMAGE_HEIGHT), cursor.getInt(TEASER_PRIORITY)));
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return teasers;
	}

	/**
	 * Matches on the catalog number only, so bookmarks of every customer with that number are
	 * returned.
	 */
	public List<Bookmark> getBookmarks(Catalog catalog)
	{
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		Cursor cursor = null;
		String[] whereArgs = new String[] {""+catalog.getCatalog()};

		try
		{
			cursor = db.query("bookmarks", BOOKMARK_COLUMNS, "catalog = ?", whereArgs, null, null, null);
			if (cursor.moveToFirst())
			{
				do
				{
					bookmarks.add(new Bookmark(cursor.getString(BOOKMARK_CUSTOMER), cursor.getInt(BOOKMARK_CATALOG),
							cursor.getInt(BOOKMARK_PAGE), cursor.getString(BOOKMARK_REFID), cursor.getString(BOOKMARK_STATUS)));
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return bookmarks;
	}

	/**
	 * Looks up the bookmark at the article's customer, catalog number, page and refid.
	 */
	public Bookmark getBookmark(Article article)
	{
		return getBookmark(article.getCustomer(), article.getCatalogNumber(), article.getPage(), article.getRefID());
	}

	/**
	 * Returns the first bookmark matching all four key columns, or null.
	 */
	public Bookmark getBookmark(String customer, int catalog, int page, String refid)
	{
		Bookmark bookmark = null;
		Cursor cursor = null;
		String[] whereArgs = getBookmarkArgs(customer, catalog, page, refid);
		String whereClause = bookmarkWhereClause;

		try
		{
			cursor = db.query("bookmarks", BOOKMARK_COLUMNS, whereClause, whereArgs, null, null, null);
			if (cursor.moveToFirst())
			{
				bookmark = new Bookmark(cursor.getString(BOOKMARK_CUSTOMER), cursor.getInt(BOOKMARK_CATALOG),
						cursor.getInt(BOOKMARK_PAGE), cursor.getString(BOOKMARK_REFID), cursor.getString(BOOKMARK_STATUS));
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return bookmark;
	}

	/**
	 * The row is found by the bookmark's customer, catalog, page and refid. That key does not
	 * include status, so changing the status first leaves the match unaffected. All of the
	 * bookmark's insert values are then written over that row. A null bookmark is ignored.
	 */
	public void updateBookmark(Bookmark bookmark, Bookmark.BookmarkStatus newStatus)
	{
		if (bookmark != null)
		{
			String[] whereArgs = getBookmarkArgs(bookmark);
			bookmark.setStatus(newStatus);
			db.update("bookmarks", bookmark.getInsertValues(), bookmarkWhereClause, whereArgs);
		}
	}

	/**
	 * Parses the argument as yyyy-MM-dd; if parsing fails, the cut-off is the current time. Every
	 * teaser is loaded and only those published strictly before the cut-off are kept. Teasers
	 * whose published value cannot be parsed are left out.
	 */
	public ArrayList<Teaser> getArticleTeaserOlderThanDate(String published){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		try {
			date = formatter.parse(published);
		} catch (ParseException e) {
			L.e(TAG, e.getMessage(), e);
		}
		ArrayList<Teaser> teaserArrayList = new ArrayList<Teaser>();
		Cursor cursor = null;
		
		try {
			cursor = db.query("teasers", TEASER_COLUMNS, null, null,null, null, null);
			if(cursor.moveToFirst()){
				do
				{
					teaserArrayList.add(new Teaser(cursor.getString(TEASER_CUSTOMER), cursor.getInt(TEASER_CATALOG),
							cursor.getInt(TEASER_PAGE), cursor.getString(TEASER_REFID), cursor.getString(TEASER_FOLDER),
							cursor.getString(TEASER_TITLE), cursor.getString(TEASER_BLURB), cursor.getString(TEASER_EXTERNAL_ID),
							cursor.getString(TEASER_IMAGE), cursor.getInt(TEASER_VERSION), cursor.getString(TEASER_PUBLISHED),
							cursor.getInt(TEASER_IMAGE_WIDTH), cursor.getInt(TEASER_IMAGE_HEIGHT), cursor.getInt(TEASER_PRIORITY)));
				}
				while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		ArrayList<Teaser> listOfTeaser = new ArrayList<Teaser>();
		for(Teaser teaser: teaserArrayList){
			try {
				Date teaserDate = formatter.parse(teaser.getPublished());
				if(teaserDate.getTime()<date.getTime()){
					listOfTeaser.add(teaser);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return listOfTeaser;
	}

	/**
	 * A teaser is identified by customer, catalog number, page and refid. Returns true when at
	 * least one row was deleted.
	 */
	public boolean deleteArticleTeaser(Teaser teaser) {
		String[] whereArgs = new String[] {teaser.getCustomer(), ""+teaser.getCatalog(), ""+teaser.getPage(), ""+teaser.getRefID()};
		int result = db.delete("teasers", "customer = ? AND catalog = ? AND page = ? AND refid = ?", whereArgs);
		
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Deletes the teasers of this catalog number for every customer, and returns true when any
	 * were removed.
	 */
	public boolean deleteArticleTeasers(int catalogID) {
		String[] whereArgs = new String[] {""+catalogID};
		int result = db.delete("teasers", "catalog = ?", whereArgs);
		
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Compares published values as text, which follows date order while both sides share the same
	 * fixed-width date format. Returns the number of rows removed.
	 */
	public int deleteArticleTeasersBeforeDate(String catalogPublished) {
		String[] whereArgs = new String[] {""+catalogPublished};
		int result = db.delete("teasers", "published < ?", whereArgs);
		
		return result;
	}
	

	/**
	 * Deletes the row with the bookmark's four key values. A bookmark that is not stored changes
	 * nothing.
	 */
	public void deleteBookmark(Bookmark bookmark)
	{
		String[] whereArgs = getBookmarkArgs(bookmark.getCustomer(), bookmark.getCatalog(), bookmark.getPage(), bookmark.getRefID());
		String whereClause = bookmarkWhereClause;
		db.delete("bookmarks", whereClause, whereArgs);
	}

	private String[] getBookmarkArgs(Bookmark bookmark) {
		return getBookmarkArgs(bookmark.getCustomer(), bookmark.getCatalog(), bookmark.getPage(), bookmark.getRefID());
	}

	/**
	 * The order must match bookmarkWhereClause: customer, catalog, page, refid.
	 */
	private String[] getBookmarkArgs(String customer, int catalog, int page, String refid) {
		return new String[] {customer, ""+catalog, ""+page, refid};
	}

	/**
	 * For each NEW or SYNCED bookmark, loads the lowest-page article with the bookmark's refid in
	 * the catalog with the same number and customer. Images, bylines and sub-articles are attached
	 * as in getArticles. The Catalog objects come from one read of all catalogs taken beforehand,
	 * and the article's catalog is null when none matches.
	 */
	public List<Article> getBookmarkedArticles() 
	{
		List<Article> articles = new ArrayList<Article>();
		Cursor cursor = null;      
		List<Bookmark> bookmarks = getBookmarks(Bookmark.BookmarkStatus.NEW, Bookmark.BookmarkStatus.SYNCED);
		List<Catalog> catalogs = getCatalogs(null, null, null);

		try 
		{
			for (Bookmark bookmark : bookmarks) 
			{
				// Release the cursor of the previous bookmark before querying the next one
				if (cursor != null)
				{
					cursor.close();
				}
				String where = "refid = ? AND catalogID IN (SELECT catalogID FROM catalogs WHERE catalog = ? AND customer = ?)";
				String[] whereArgs = new String[] {bookmark.getRefID(), ""+bookmark.getCatalog(), bookmark.getCustomer()};
				cursor = db.query("articles", ARTICLE_COLUMNS, where, whereArgs,null,null,"page ASC","1");

				if (cursor.moveToFirst()) 
				{
					do 
					{
						Catalog catalog = null;
						for (Catalog c : catalogs) 
						{
							if (c.getCatalog() == bookmark.getCatalog() && c.getCustomer().equals(bookmark.getCustomer()))
							{
								catalog = c;
								break;
							}
						}
						Article article = getArticle(cursor, catalog);

						List<Image> images = getImages(article);
						article.setImages(images);
						
						ArrayList<Byline> bylines = getBylines(article.getArticleID());
						article.setBylines(bylines);
						
						List<Article> subArticles = getArticles(catalog, article.getArticleID(), null, "page ASC");
						article.setSubArticles(subArticles);
						articles.add(article);
					} while (cursor.moveToNext());
				}
			}
		} 
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return articles;
	}

	/**
	 * Returns the first template package stored for this customer and folder, or null. The four
	 * constructor values are read in TemplatePackage.COLUMNS order.
	 */
	public TemplatePackage getTemplatePackage(String customer, String folderID)
	{
		TemplatePackage templatePackage = null;
		Cursor cursor = null;
		String[] whereArgs = new String[] {customer, folderID};
		String whereClause = "customer = ? AND folderID = ?";

		try
		{
			cursor = db.query("template_package", TemplatePackage.COLUMNS, whereClause, whereArgs, null, null, null);
			if (cursor.moveToFirst())
			{
				templatePackage = new TemplatePackage(cursor.getString(0),
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3));
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return templatePackage;
	}

	/**
	 * Returns the number of rows removed for the package's customer and folder.
	 */
	public int deleteTemplatePackage(TemplatePackage templatePackage)
	{
		String[] whereArgs = new String[] {templatePackage.getCustomer(), templatePackage.getFolderID()};
		String whereClause = "customer = ? AND folderID = ?";
		return db.delete("template_package", whereClause, whereArgs);
	}
	
	/**
	 * The cursor starts before the first row, so the while loop visits every row and an empty
	 * result leaves the list empty.
	 */
	public ArrayList<Byline> getBylines(int articleID) 
	{
		ArrayList<Byline> bylines = new ArrayList<Byline>();
		Cursor cursor = null;      
		String where = "article_id = ?";
		String[] whereArgs = new String[] {""+articleID};
		try 
		{
			cursor = db.query("byline", Byline.COLUMNS, where, whereArgs,null,null,null);
			
		    while (cursor.moveToNext()) 
			{
				Byline byline = new Byline(cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2));
				bylines.add(byline);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return bylines;
	}
	
	/**
	 * Reads all video rows of the article in Video.COLUMNS order. An article with none returns an
	 * empty list.
	 */
	public ArrayList<Video> getVideos(int articleID) 
	{
		ArrayList<Video> videos = new ArrayList<Video>();
		Cursor cursor = null;      
		String where = "article_id = ?";
		String[] whereArgs = new String[] {""+articleID};
		try 
		{
			cursor = db.query("video", Video.COLUMNS, where, whereArgs,null,null,null);
			
		    while (cursor.moveToNext()) 
			{
				Video video = new Video(cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2));
				videos.add(video);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return videos;
	}

	/**
	 * Writes one catalog's parsed content in a single transaction. Articles, hit zones and
	 * categories are stored only when the save_xml_content resource is true, and sections and
	 * enrichments are always stored. Each container is first given the catalog, so its inserted
	 * row refers to that catalog.
	 */
	public synchronized void insertParsedDataIntoDatabase(Catalog catalog, List<Article> articles,
			List<Section> sections, List<Category> categories, List<Enrichment> enrichments, List<HitZone> hitZones)
	{
		L.v(TAG, context.getString(R.string.log_info_begin_transaction));
		try
		{
			db.beginTransaction();
			//Make sure that all results will be true if the retrieved content doesn't need to be saved
			boolean savedResults = true;
			boolean savedHitzonesResults = true;
			boolean savedCategoryResults = true;

			if (Application.getVR().getBoolean(R.bool.save_xml_content))
			{
				L.v(TAG, context.getString(R.string.log_info_insert_articles));
				savedResults = insertArticles(catalog, -1, articles);
				L.v(TAG, context.getString(R.string.log_info_insert_hit_zones));

				if (hitZones!=null && hitZones.size()>0)
				{
					for (HitZone hitzone : hitZones)
					{
						hitzone.setCatalog(catalog);
					}
				}
				savedHitzonesResults = insertContainers(hitZones);
				
				L.v(TAG, context.getString(R.string.log_info_insert_categories));
				
				if (categories!=null && categories.size()>0)
				{
					for (Category category : categories)
					{
						category.setCatalog(catalog);
					}
				}				
				savedCategoryResults = insertContainers(categories);
			}

			L.v(TAG, context.getString(R.string.log_info_insert_sections));
			
			if (sections!=null && sections.size()>0)
			{
				for (Section section : sections)
				{
					section.setCatalog(catalog);
				}
			}
			boolean savedSectionResults = insertContainers(sections);

			L.v(TAG, context.getString(R.string.log_info_insert_enrichments));
			
			if (enrichments!=null && enrichments.size()>0)
			{
				for (Enrichment enrichment : enrichments)
				{
					enrichment.setCatalog(catalog);
				}
			}			
			// Enrichments go straight into the outer transaction instead of opening a nested one.
			boolean savedEnrichmentResults = insertContainers(enrichments, false);

			// The flags only decide whether the success message is logged. The transaction is
			// marked successful on the next line in every case.
			if (savedHitzonesResults && savedCategoryResults && savedResults && savedSectionResults && savedEnrichmentResults)
			{
				L.v(TAG, context.getString(R.string.log_info_transaction_success));
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		L.v(TAG, context.getString(R.string.log_info_end_transaction));
	}


	/**
	 * Inserts each article with the given parent id (-1 for top level), stores the new id on the
	 * article, and links its images to it before inserting them. Bylines and videos receive the
	 * same id as their foreign key. Sub-articles recurse with this article's id as their parent.
	 * Returns false once any image or sub-article insert reports failure.
	 */
	private boolean insertArticles(Catalog catalog, int parentArticleID, List<Article> articleList)
	{
		boolean success = true;
		if (articleList != null)
		{
			for (Article article : articleList)
			{
				article.setCatalog(catalog);
				article.setParentArticle(parentArticleID);
				// insertContainer returns -1 on failure, and that -1 then becomes the article's id
				// and its children's parent.
				int id = (int) insertContainer(article);
				article.setArticleID(id);
				if(article.getImages() != null) {
					for (Image image : article.getImages()) {
						if (image != null)
							image.setArticle(article);
					}
				}

				if (!success || !insertContainers(article.getImages()))
				{
					success = false;
				}

				insertArticleBylines(article.getArticleID(), article.getBylines());
				
				insertArticleVideos(article.getArticleID(), article.getVideos());

				List<Article> subArticles = article.getSubArticles();
				if (subArticles != null && subArticles.size() > 0)
				{
					if (!success || !insertArticles(catalog, id, subArticles) )
					{
						success = false;
					}
				}
			}
		}
		return success;
	}
	
	/**
	 * Expects a non-null list. Each byline is stamped with the article id before insertion, and an
	 * empty list inserts nothing.
	 */
	private void insertArticleBylines(int articleId, List<Byline> bylines)
	{
		//Set correct value for Byline article_id foreign key and insert
		if (bylines.size() > 0)
		{
			for (Byline byline : bylines)
			{
				byline.setArticleId(articleId);
			}
			insertContainers(bylines);
		}
	}
	
	/**
	 * Expects a non-null list. Each video is stamped with the article id before insertion, and an
	 * empty list inserts nothing.
	 */
	private void insertArticleVideos(int articleId, List<Video> videos)
	{
		//Set correct value for Video article_id foreign key and insert
		if (videos.size() > 0)
		{
			for (Video video : videos)
			{
				video.setArticleId(articleId);
			}
			insertContainers(videos);
		}
	}

	/**
	 * Returns an open cursor over every download, newest id first. The caller owns it and must
	 * close it.
	 */
	public Cursor getDownloadsCursor() 
	{
		return db.query("downloads", null, null, null, null, null, "id desc");
	}

	/**
	 * Returns the newest download id for this customer and catalog number, or -1 when none exists.
	 */
	public long getDownloadId(String customer, int catalogID)
	{
		String where = "customer = ? AND catalog = ?";
		String[] whereArgs = new String[] {customer, ""+catalogID};  
		Cursor cursor = null;
		try
		{
			cursor = db.query("downloads", new String[] {"id"}, where, whereArgs, null, null, "id desc");
			if (cursor.moveToNext())
			{
				return cursor.getInt(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Builds a DownloadInfo from the row with this id through DownloadInfo.Reader, or returns null
	 * when there is no such row.
	 */
	public DownloadInfo getDownloadInfo(long id) 
	{
		String where = "id = ? ";
		String[] whereArgs = new String[] {""+id};  
		Cursor cursor = null;
		try
		{
			cursor = db.query("downloads", null, where, whereArgs, null, null, null);
			if (cursor.moveToNext())
			{
				DownloadInfo.Reader reader = new DownloadInfo.Reader(cursor);
				return reader.newDownloadInfo(context);        
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Creates a pending download row with zeroed counters and no error, stamped with the current
	 * time in milliseconds. Each URL column is set only when that URL is present. insertOrThrow
	 * raises an exception instead of returning -1 when the insert fails.
	 */
	public long insertDownload(Catalog catalog, DownloadUrls downloadUrls, boolean autoDownload)
	{
		ContentValues cv = new ContentValues();
		cv.put("customer", catalog.getCustomer());
		cv.put("catalog", catalog.getCatalog());
		cv.put("status", DownloadInfo.STATUS_PENDING);
		cv.put("deleted", 0);
		cv.put("auto_download", (autoDownload ? 1 : 0));
		cv.put("numfailed", 0);
		cv.put("current_bytes", 0);
		cv.put("total_bytes", 0);
		cv.put("reason", downloadUrls.mReason);
		cv.put("lastmod", System.currentTimeMillis());
		cv.put("errorMsg", "");
		if (downloadUrls.mTeaserUrl != null)
		{
			cv.put("teaser_url", downloadUrls.mTeaserUrl);
		}
		if (downloadUrls.mVectorUrl != null)
		{
			cv.put("vector_url", downloadUrls.mVectorUrl);
		}
		if (downloadUrls.mBackdropUrl != null)
		{
			cv.put("backdrop_url", downloadUrls.mBackdropUrl);
		}
		if (downloadUrls.mBackdropWebpUrl != null)
		{
			cv.put("backdrop_webp_url", downloadUrls.mBackdropWebpUrl);
		}
		if (downloadUrls.mArchiveUrl != null)
		{
			cv.put("archive_url", downloadUrls.mArchiveUrl);
		}
		long id = db.insertOrThrow("downloads", null, cv);
		return id;
	}

	/**
	 * Returns the number of download rows removed for this id, 0 or 1.
	 */
	public int deleteDownload(long id) 
	{
		String[] whereArgs = new String[] {""+id};
		return db.delete("downloads", "id = ?", whereArgs);
	}

	/**
	 * True when a row with this id existed and received the new status.
	 */
	public boolean updateDownloadStatus(long id, int status)
	{
		String[] whereArgs = new String[] {""+id};
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		return (db.update("downloads", cv, "id = ?", whereArgs) > 0);
	}
	
	/**
	 * Marks every download of this customer and catalog number as deleted without removing the
	 * rows.
	 */
	public boolean updateDownloadDeleted(String customer, int catalogID)
	{
		String[] whereArgs = new String[] {customer, ""+catalogID};
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);
		return (db.update("downloads", cv, "customer = ? AND catalog = ?", whereArgs) > 0);
	}

	/**
	 * The id is always bound. An extra condition is appended with AND and must contain no
	 * placeholders of its own, because only the id is bound. Returns the number of rows changed.
	 */
	public int updateDownload(long id, ContentValues cv, String where)
	{
		String[] whereArgs = new String[] {""+id}; 
		String _where;
		if (where==null || where.length()==0)
		{
			_where = "id = ?";
		}
		else
		{
			_where = "id = ?" + " AND " + where;
		}
		return db.update("downloads", cv, _where, whereArgs);
	}

	/**
	 * Writes the control value. Control 0 also resets the status to pending. Returns false when no
	 * row has this id.
	 */
	public boolean controlDownload(long id, int control)
	{
		boolean result = true;
		String[] whereArgs = new String[] {""+id};
		ContentValues cv = new ContentValues();
		cv.put("control", control);
		if (control == 0)
		{
			cv.put("status", DownloadInfo.STATUS_PENDING);
		}
		if (db.update("downloads", cv, "id = ?", whereArgs) <= 0)
		{
			result =false;
		}
		return result;
	}

	/**
	 * Removes content rows whose catalog row is gone, then rebuilds the search table from all
	 * remaining articles. Articles are purged before images, bylines and videos, so the children
	 * of articles removed in this run are caught by the following deletes.
	 */
	public void cleanup()
	{
		L.d(TAG, "Cleaning up database");

		int numDeleted = db.delete("categories", "catalogID not in ( select catalogID from catalogs )", null);

		L.d(TAG, "Cleaned up " + numDeleted + " categories");

		numDeleted = db.delete("hitzones", "catalogID not in ( select catalogID from catalogs )", null);

		L.d(TAG, "Cleaned up " + numDeleted + " hitzones");

		numDeleted = db.delete("enrichments", "catalogID not in ( select catalogID from catalogs )", null);

		L.d(TAG, "Cleaned up " + numDeleted + " enrichments");

		numDeleted = db.delete("sections", "catalogID not in ( select catalogID from catalogs )", null);

		L.d(TAG, "Cleaned up " + numDeleted + " sections");

		String subSelect = "article_id not in ( select article_id from articles )";

		numDeleted = db.delete("articles", "catalogID not in ( select catalogID from catalogs )", null);

		L.d(TAG, "Cleaned up " + numDeleted + " articles");

		numDeleted = db.delete("images", subSelect, null);

		L.d(TAG, "Cleaned up " + numDeleted + " images");
		
		numDeleted = db.delete("byline", subSelect, null);

		L.d(TAG, "Cleaned up " + numDeleted + " bylines");
		
		numDeleted = db.delete("video", subSelect, null);

		L.d(TAG, "Cleaned up " + numDeleted + " videos");

		// The search table is dropped and recreated with the same FTS4 columns, so entries left by
		// deleted articles disappear.
		db.execSQL("DROP TABLE fts_table");

		db.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, " +
				"subtitle, image_captions, supertitle);");

		Cursor cursor = db.query("articles", getArticlesColumns(), null, null, null, null, null, null);        

		while(cursor.moveToNext()) 
		{
			Article article = getArticle(cursor, null);

			// Position 1 of ARTICLE_COLUMNS is catalogID. It is passed separately because
			// getArticle was given no Catalog here.
			ContentValues cv = article.getFTSValues(article.getArticleID(), cursor.getInt(1));

			db.insert("fts_table", null, cv); 
		}
		cursor.close();

		L.d(TAG, "Done with cleanup");
	}
}
