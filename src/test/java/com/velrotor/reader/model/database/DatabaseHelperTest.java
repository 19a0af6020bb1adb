package com.velrotor.reader.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An edition stored through insertParsedDataIntoDatabase and read back, searched, bookmarked and
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper mDb;
    private Catalog mCatalog;

    @Before
    public void setUp() {
        mDb = DatabaseHelper.getDatabaseHelper();
        mCatalog = catalog(1001);
        Article lead = article("a1", 1, "Harbour bridge opens", "<p>The new harbour bridge opens today.</p>",
                Collections.singletonList(article("a1s", 1, "Traffic", "<p>Expect queues.</p>", null)));
        List<Article> articles = Arrays.asList(lead, article("a2", 3, "Storm warning", "<p>Wind tonight.</p>", null));
        mDb.insertParsedDataIntoDatabase(mCatalog, articles,
                Arrays.asList(new Section(null, 1, 2, 0, 0, "News"), new Section(null, 3, 4, 0, 0, "Weather")),
                Collections.singletonList(new Category(null, 1, 4, "News", "c8102e,ffffff", 1)),
                Collections.singletonList(new Enrichment(null, "e1", "10,10 90,10 90,90", 3, "http://localhost/e1", 5)),
                Arrays.asList(new HitZone(null, "a1", "0,0 100,0 100,100", 2, 2), new HitZone(null, "a2", "0,0 50,50 0,50", 3, 1)));
    }

    @After
    public void tearDown() {
        mDb.close();
    }

    private Catalog catalog(int number) {
        Catalog catalog = new Catalog(-1, "demo", "", "2026-12-14", number, 4, 3, 120000, 1365, 1024,
                "Demo Daily", "11", false, false, null, null, "");
        catalog.setCatalogID(mDb.insertContainer(catalog));
        return catalog;
    }

    private static Article article(String refId, int page, String title, String content, List<Article> subArticles) {
        List<Image> images = new ArrayList<Image>();
        images.add(new Image(null, "http://localhost/" + refId + ".jpg", "", "Photo " + refId, 800, 600));
        return new Article(-1, null, page, refId, title, "10,10 500,10 500,400", "", "", content, "", "", "", 1, "x-" + refId,
                images, 10, new ArrayList<Byline>(Collections.singletonList(new Byline(0, "Ann Berg", null))), "article", -1,
                subArticles, new ArrayList<Video>(), 1);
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
        List<Article> hits = mDb.search("harbour", null);
        assertEquals(1, hits.size());
        assertEquals("a1", hits.get(0).getRefID());
        assertEquals("a2", mDb.search("tonig", mCatalog).get(0).getRefID());
        assertTrue(mDb.search("tonight", catalog(1002)).isEmpty());
        assertTrue(mDb.search("zebra", null).isEmpty());
    }

    @Test
    public void bookmarkIsStoredListedAndDeleted() {
        Article lead = mDb.getArticles(mCatalog, null).get(0);
        mDb.insertContainer(new Bookmark("demo", 1001, 1, "a1", "NEW"));
        assertEquals(-1, mDb.insertContainer(new Bookmark("demo", 1001, 1, "a1", "NEW")));
        assertEquals("Harbour bridge opens", mDb.getBookmarkedArticles().get(0).getTitle());

        Bookmark bookmark = mDb.getBookmark(lead);
        mDb.updateBookmark(bookmark, Bookmark.BookmarkStatus.DELETED);
        assertTrue(mDb.getBookmarkedArticles().isEmpty());
        assertEquals(1, mDb.getBookmarks(Bookmark.BookmarkStatus.DELETED).size());

        // A bookmarked edition keeps its row and articles when it is deleted
        mDb.deleteCatalogAndData(mCatalog);
        assertEquals(AbstractCatalogData.PartialContent.Bookmarks, mDb.getCatalog("demo", 1001).getPartialContent());
        assertTrue(mDb.hasArticles(mCatalog, null));

        mDb.deleteBookmark(bookmark);
        assertNull(mDb.getBookmark(lead));
        assertTrue(mDb.getBookmarks().isEmpty());
    }

    @Test
    public void deletingCatalogRemovesItsRows() {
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
        assertEquals(2, mDb.getHitZones(mCatalog, new Pages(0, 0)).size());
        // A zone already stored is refused
        HitZone again = new HitZone(mCatalog, "a1", "0,0 100,0 100,100", 2, 2);
        assertEquals(-1, mDb.insertContainer(again));
        assertNotNull(mDb.getCatalog("demo", 1002));
    }
}
