/*
 * Builds one stored edition per test. setUp inserts a catalog row, parses the edition.xml fixture
 * with EditionParser for that catalog, and stores its articles, sections, categories, enrichments
 * and hit zones in one insertParsedDataIntoDatabase call. Tests then read back through the
 * helper's getters, search, bookmark and delete. One test drives a private upgrade step on an
 * in-memory database built with an older schema. insertContainer returns the new row ID, or -1
 * when a row is refused, which is how the duplicate checks see a rejection.
 */
package com.velrotor.reader.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.parsers.EditionParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * An edition parsed by EditionParser and stored through insertParsedDataIntoDatabase, then read
 * back, searched, bookmarked and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * This is the shared helper from getDatabaseHelper, and it is closed after every test.
     */
    private DatabaseHelper mDb;
    private Catalog mCatalog;

    @Before
    public void setUp() throws IOException {
        mDb = DatabaseHelper.getDatabaseHelper();
        // The catalog is stored first because the parsed rows are tied to its new ID.
        mCatalog = catalog(1001);
        EditionParser parser = new EditionParser(mCatalog);
        parser.parse(getClass().getResourceAsStream("/content/edition.xml"));
        mDb.insertParsedDataIntoDatabase(mCatalog, parser.getArticles(), parser.getSections(), parser.getCategories(),
                parser.getEnrichments(), parser.getHitZones());
    }

    @After
    public void tearDown() {
        mDb.close();
    }

    /**
     * Creates a catalog with -1 as its ID, inserts it, and writes the returned ID back. The 4 and
     * 1365 passed here are what emptyValuesAndRejectedRows reads back as the lone section's last
     * page and height.
     */
    private Catalog catalog(int number) {
        Catalog catalog = new Catalog(-1, "demo", "", "2026-12-14", number, 4, 3, 120000, 1365, 1024,
                "Demo Daily", "11", false, false, null, null, "");
        catalog.setCatalogID(mDb.insertContainer(catalog));
        return catalog;
    }

    @Test
    public void storedEditionIsReadBack() {
        List<Article> articles = mDb.getArticles(mCatalog, null);
        assertEquals(2, articles.size());
        Article lead = articles.get(0);
        assertEquals("Harbour bridge opens", lead.getTitle());
        assertEquals("Photo a1", lead.getImages().get(0).getCaption());
        assertEquals("Ann Berg", lead.getBylines().get(0).getAuthor());
        assertEquals("", lead.getBylines().get(0).getEmail());
        assertEquals("a1s", lead.getSubArticles().get(0).getRefID());

        List<HitZone> zones = mDb.getHitZones(mCatalog, new Pages(2, 3));
        assertEquals(2, zones.size());
        assertEquals("a1", zones.get(0).getRefID());
        assertEquals(3, zones.get(0).getPathPoints().size());
        assertEquals(100f, zones.get(0).getPathPoints().get(1).x, 0);
        assertEquals("http://localhost/e1", mDb.getEnrichments(mCatalog, new Pages(3, 0)).get(0).getUrl());
        // Page 3's enrichment is found through Pages(3, 0), while pages 1 and 2 have none.
        assertTrue(mDb.getEnrichments(mCatalog, new Pages(1, 2)).isEmpty());

        List<Section> sections = mDb.getSections(mCatalog);
        assertEquals(2, sections.size());
        assertEquals("Weather", sections.get(1).getName());
        List<Category> categories = mDb.getCategories(mCatalog, null);
        assertEquals("News", categories.get(0).getName());
        assertEquals("News", mDb.getCategory(mCatalog, lead).getName());
    }

    @Test
    public void searchFindsArticleByWordOfItsText() {
        // A null catalog searches across every stored edition.
        List<Article> hits = mDb.search("harbour", null);
        assertEquals(1, hits.size());
        assertEquals("a1", hits.get(0).getRefID());
        // The prefix tonig is enough to find a2 when the search is limited to this catalog.
        assertEquals("a2", mDb.search("tonig", mCatalog).get(0).getRefID());
        // catalog(1002) is a new catalog with no articles, so even the full word finds nothing
        // there.
        assertTrue(mDb.search("tonight", catalog(1002)).isEmpty());
        assertTrue(mDb.search("zebra", null).isEmpty());
    }

    @Test
    public void bookmarkIsStoredListedAndDeleted() {
        Article lead = mDb.getArticles(mCatalog, null).get(0);
        mDb.insertContainer(new Bookmark("demo", 1001, 1, "a1", "NEW"));
        // An identical second bookmark is refused with -1, so only one row exists.
        assertEquals(-1, mDb.insertContainer(new Bookmark("demo", 1001, 1, "a1", "NEW")));
        assertEquals("Harbour bridge opens", mDb.getBookmarkedArticles().get(0).getTitle());

        Bookmark bookmark = mDb.getBookmark(lead);
        // Marking the bookmark DELETED drops its article from the bookmarked list but keeps the
        // row, which is still listed under that status.
        mDb.updateBookmark(bookmark, Bookmark.BookmarkStatus.DELETED);
        assertTrue(mDb.getBookmarkedArticles().isEmpty());
        assertEquals(1, mDb.getBookmarks(Bookmark.BookmarkStatus.DELETED).size());

        // A bookmarked edition keeps its row and articles when it is deleted
        mDb.deleteCatalogAndData(mCatalog);
        // Even with the bookmark marked DELETED, deleting the catalog keeps its row, flagged
        // PartialContent.Bookmarks, together with its articles.
        assertEquals(AbstractCatalogData.PartialContent.Bookmarks, mDb.getCatalog("demo", 1001).getPartialContent());
        assertTrue(mDb.hasArticles(mCatalog, null));

        mDb.deleteBookmark(bookmark);
        // deleteBookmark removes the row itself, so neither getBookmark nor the unfiltered
        // getBookmarks finds it any more.
        assertNull(mDb.getBookmark(lead));
        assertTrue(mDb.getBookmarks().isEmpty());
    }

    @Test
    public void deletingCatalogRemovesItsRows() {
        // With no bookmarks, the delete returns true and takes the catalog row, its articles,
        // zones, categories and search entries with it.
        assertTrue(mDb.deleteCatalogAndData(mCatalog));
        assertNull(mDb.getCatalog("demo", 1001));
        assertFalse(mDb.hasArticles(mCatalog, null));
        assertTrue(mDb.getHitZones(mCatalog, null).isEmpty());
        assertTrue(mDb.getCategories(mCatalog, null).isEmpty());
        assertTrue(mDb.search("harbour", null).isEmpty());
    }

    @Test
    public void emptyValuesAndRejectedRows() {
        Catalog empty = catalog(1002);
        // Without sections the whole catalog is one section of the catalog's size
        Section section = mDb.getSections(empty).get(0);
        assertEquals(4, section.getLastPage());
        assertEquals(1365, section.getHeight());
        // No page given: the zones of this catalog only
        assertTrue(mDb.getHitZones(empty, null).isEmpty());
        // Pages(0, 0) still returns both zones stored for mCatalog.
        assertEquals(2, mDb.getHitZones(mCatalog, new Pages(0, 0)).size());
        // A zone already stored is refused
        HitZone again = new HitZone(mCatalog, "a1", "0,0 100,0 100,100", 2, 2);
        // The refusal returns -1 and leaves the other catalog created in this test in place.
        assertEquals(-1, mDb.insertContainer(again));
        assertNotNull(mDb.getCatalog("demo", 1002));
    }

    /** The version 14 step keeps every hitzone of an older database, more rows than one cursor window holds. */
    @Test
    public void upgradeToVersionFourteenKeepsHitzones() throws Exception {
        // create(null) opens an in-memory database, which the finally block closes even if an
        // assertion fails.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        try {
            old.setForeignKeyConstraintsEnabled(true);
            old.execSQL("CREATE TABLE catalogs(catalogID INTEGER PRIMARY KEY AUTOINCREMENT, catalog int)");
            old.execSQL("INSERT INTO catalogs(catalog) VALUES (1001)");
            old.execSQL("CREATE TABLE hitzones(catalogID int, refid text, path text, page int)");
            // 200 copies of "100,200 " make a path of 1600 characters, so the 3000 rows carry
            // about 4.8 million characters of path.
            String path = new String(new char[200]).replace("\0", "100,200 ");
            // One transaction makes the 3000 inserts land together, and it is committed before the
            // upgrade step runs.
            old.beginTransaction();
            for (int i = 0; i < 3000; i++) {
                old.execSQL("INSERT INTO hitzones VALUES (1, ?, ?, 1)", new Object[]{"a" + i, path});
            }
            old.setTransactionSuccessful();
            old.endTransaction();
            // upgradeToVersionFourteen is private, so it is called by reflection on a helper built
            // with a null name, and the old database is passed in directly rather than opened
            // through that helper.
            Method step = DBOpenHelper.class.getDeclaredMethod("upgradeToVersionFourteen", SQLiteDatabase.class);
            step.setAccessible(true);
            step.invoke(new DBOpenHelper(RuntimeEnvironment.getApplication(), null, null, DBOpenHelper.DATABASE_VERSION_CURRENT), old);
            // All 3000 rows must still be in hitzones after the step has run.
            assertEquals(3000, DatabaseUtils.queryNumEntries(old, "hitzones"));
        } finally {
            old.close();
        }
    }
}
