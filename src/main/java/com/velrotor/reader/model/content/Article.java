/*
 * Models one article of a catalog and maps it to rows of the articles table and to values for a
 * full-text search index. Field values come in through the constructor and go out through
 * getInsertValues and getFTSValues. Once setQuery has stored search words, the text getters wrap
 * each hit in a search_hit span. Bylines and videos are loaded lazily from the database on first
 * request. Catalog number, customer, folder and published date are delegated to the attached
 * Catalog, which must be set before those calls, and two comparators order articles by priority or
 * by page and then priority.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.support.annotation.WorkerThread;
import android.util.SparseArray;

import com.velrotor.reader.Application;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An article zone of a catalog. Articles can contain sub-articles and are connected
 * to the catalog they belong to.
 */
public class Article extends Zone implements Container, SearchResult {

    private static final String TAG = Article.class.getSimpleName();
    private static final long serialVersionUID = -6901131326863368613L;

    public static final String ARTICLE_TABLE_NAME = "articles";
    public static final String ARTICLE_ID = "article_id";
    public static final String CATEGORY_NUMBER = "category_number";
    public static final String PAGE = "page";
    public static final String CONTENT = "content";
    public static final String BLURB = "blurb";
    public static final String SUPERTITLE = "supertitle";
    public static final String TITLE = "title";
    public static final String PATH = "path";
    public static final String SUBTITLE = "subtitle";
    public static final String BY_LINE = "byline";
    public static final String EXTRA = "extra";
    public static final String EXTRACONTENT = "extracontent";
    public static final String EXID = "exid";
    public static final String REFID = "refid";
    public static final String EXTERNAL_ID = "external_id";
    public static final String BY_LINES = "bylines";

    public static final String BY_LINE_AUTHOR = "author";
    public static final String BY_LINES_EMAIL = "email";
    public static final String PRIORITY = "priority";
    public static final String TYPE = "type";
    public static final String IMAGE_CAPTIONS = "image_captions";

    public static final String SUBARTICLES = "subarticles";
    public static final String PARENT_ARTICLE = "parent_article";

    /**
     * Tolerance for the orientation tests. One side must exceed the other by more than 10 percent
     * before an image counts as portrait or landscape, and a ratio within that band counts as
     * square.
     */
    private final float imageOrientationFactor = 1.1f;

    /**
     * One row per article per catalog: the UNIQUE pair of catalog id and refid rejects a second
     * article with the same refid in one catalog. The foreign key with ON DELETE CASCADE ties
     * article rows to their catalog row. The z_position column name is repeated literally in
     * getInsertValues.
     */
    public static final String CREATE_ARTICLE_STATEMENT =
            "CREATE TABLE IF NOT EXISTS "
                    + ARTICLE_TABLE_NAME
                    + " ("
                    + ARTICLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Catalog.CATALOG_ID + " int, "
                    + PAGE + " int, "
                    + REFID + " text, "
                    + TITLE + " blurb, "
                    + PATH + " text, "
                    + BLURB + " blurb, "
                    + CONTENT + " blurb, "
                    + BY_LINE + " text, "
                    + EXTRA + " text,"
                    + SUBTITLE + " blurb, "
                    + SUPERTITLE + " text, "
                    + "z_position int, "
                    + EXTERNAL_ID + " varchar(64), "
                    + PRIORITY + " int, "
                    + TYPE + " text, "
                    + PARENT_ARTICLE + " INTEGER, "
                    + CATEGORY_NUMBER + " int, "
                    + "FOREIGN KEY(" + Catalog.CATALOG_ID + ") REFERENCES catalogs(" + Catalog.CATALOG_ID + ") ON DELETE CASCADE, "
                    + "UNIQUE (" + Catalog.CATALOG_ID + ", " + REFID + ")"
                    + ")";

    /**
     * Search words set by setQuery; while this is null the text getters return their text without
     * markup.
     */
    private String[] query = null;

    private int articleID;
    private Catalog catalog;
    private final String supertitle;
    private final String title;
    private final String subtitle;
    private final String blurb;
    private final String byLine;
    private final String content;
    private String extra;
    private final String externalId;
    private List<Image> images;
    private final int priority;
    private List<Byline> bylines;
    private String type;
    private int parentArticleId;
    private List<Article> subArticles;
    private List<Video> videos;
    private final int categoryNumber;

    /**
     * Common constructor
     *
     * @param articleID     the id of the article in the catalogs database.
     */
    public Article(int articleID, Catalog catalog, int page, String refID, String title,
            String path, String blurb, String byLine, String content, String extra,
            String subtitle, String supertitle, int zPosition, String externalId,
            List<Image> images, int priority, List<Byline> bylines, String type,
            int parentArticleId, List<Article> subArticles, List<Video> videos,
            int categoryNumber) {
        super(refID, path, page, zPosition);

        this.articleID = articleID;
        this.catalog = catalog;

        this.supertitle = supertitle;
        this.title = title;
        this.subtitle = subtitle;

        this.blurb = blurb;
        this.byLine = byLine;
        this.content = content;
        // A null extra is stored as an empty string, so getExtra never returns null.
        this.extra = extra == null ? "" : extra;
        this.externalId = externalId;
        this.images = images;
        this.priority = priority;
        this.bylines = bylines;
        this.type = type;
        this.parentArticleId = parentArticleId;
        this.subArticles = subArticles;
        this.videos = videos;
        this.categoryNumber = categoryNumber;

        // Gives each image a back-reference to this article. A null list stays null here, and
        // getImages turns it into an empty list.
        if (images != null) {
            for (Image image : images) {
                image.setArticle(this);
            }
        }
    }

    @Override
    public String getTableName() {
        return ARTICLE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        // No article_id is put, so the AUTOINCREMENT key is assigned by the database on insert.
        // The catalog must be set, since its database id fills the foreign-key column.
        ContentValues values = new ContentValues();

        values.put(Catalog.CATALOG_ID, catalog.getDatabaseID());
        values.put(PAGE, page);
        values.put(REFID, refID);
        values.put(TITLE, title);
        values.put(PATH, path);
        values.put(BLURB, blurb);
        values.put(BY_LINE, byLine);
        values.put(CONTENT, content);
        values.put(EXTRA, extra);
        values.put(SUBTITLE, subtitle);
        values.put(SUPERTITLE, supertitle);
        values.put("z_position", zPosition);
        values.put(EXTERNAL_ID, externalId);
        values.put(PRIORITY, priority);
        values.put(TYPE, type);
        values.put(PARENT_ARTICLE, parentArticleId);
        values.put(CATEGORY_NUMBER, categoryNumber);
        return values;
    }

    @Override
    public String toString() {
        // Works without an attached catalog, printing "no catalog" in place of its id.
        String catalogID = "no catalog";
        if (catalog != null) {
            catalogID = String.valueOf(catalog.getDatabaseID());
        }
        return "Article (" + catalogID + "): page " + page + ", refID: '" + refID + "', Title: '" + title + "', path: '" + path + "'";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Not the same class
        if (!(o instanceof Article)) {
            return false;
        }

        Article other = (Article) o;

        // Two articles are equal if either their row id or their refID matches. For example, an
        // unsaved copy (row id -1) with the same refID equals the stored one.
        return (articleID != -1 && articleID == other.articleID) || refID.equals(other.refID);
    }

    // Implementing the Container interface

    @Override
    public int getCatalogNumber() {
        // These Container methods delegate to the attached catalog and need it set, either through
        // the constructor or through setCatalog.
        return catalog.getCatalog();
    }

    @Override
    public String getCustomer() {
        return catalog.getCustomer();
    }

    @Override
    public String getFolderID() {
        return catalog.getFolderId();
    }

    @Override
    public String getPublished() {
        return catalog.getPublished();
    }

    /**
     * Splits on single spaces, so "red  car" gives "red", "" and "car", and the empty word is
     * skipped when searching. A null or empty query leaves any earlier query in place rather than
     * clearing it.
     */
    public void setQuery(String q) {
        if (q == null || q.length() == 0) {
            return;
        }
        query = q.split(" ");
    }

    public void setArticleID(int articleID) {
        this.articleID = articleID;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public String getTitle() {
        // A null title becomes an empty string in highLightQuery before the first letter is
        // upper-cased. Highlighting runs first, so the capitalisation applies to the marked-up
        // string.
        return StringHelper.upperCaseFirstLetter(highLightQuery(title));
    }

    public String getSupertitle() {
        return StringHelper.upperCaseFirstLetter(highLightQuery(supertitle));
    }

    public String getSubtitle() {
        return StringHelper.upperCaseFirstLetter(highLightQuery(subtitle));
    }

    public String getBlurb() {
        return highLightQuery(blurb);
    }

    public String getContent() {
        return highLightQuery(content);
    }

    /**
     * Returns the content without search markup, unlike getContent.
     */
    public String getRawContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public int getParentArticle() {
        return parentArticleId;
    }

    public String getType() {
        return type;
    }

    public String getExternalId() {
        return externalId;
    }

    // This method will return an empty list if no images available
    public List<Image> getImages() {
        return images != null ? images : new ArrayList<>();
    }

    /**
     * An image is portrait when its height exceeds its width times 1.1. For example, 100 wide by
     * 120 high qualifies since 110 < 120, while 100 by 105 does not. Returns null, not an empty
     * list, when the article has no images.
     */
    public List<Image> getPortraitImages() {
        List<Image> portraitImages = null;
        if (images != null) {
            portraitImages = new ArrayList<>(images.size());
            for (Image image : images) {
                if (image.getWidth() * imageOrientationFactor < image.getHeight()) {
                    portraitImages.add(image);
                }
            }
        }
        return portraitImages;
    }

    /**
     * Mirrors getPortraitImages: the width must exceed the height times 1.1, as with 120 wide by
     * 100 high. Returns null when there are no images.
     */
    public List<Image> getLandscapeImages() {
        List<Image> landscapeImages = null;
        if (images != null) {
            landscapeImages = new ArrayList<>(images.size());
            for (Image image : images) {
                if (image.getHeight() * imageOrientationFactor < image.getWidth()) {
                    landscapeImages.add(image);
                }
            }
        }
        return landscapeImages;
    }

    /**
     * Square means height over width lies between 1/1.1 (about 0.91) and 1.1. For example, 105
     * high by 100 wide gives 1.05 and is kept. Returns null when there are no images.
     */
    public List<Image> getSquareImages() {
        List<Image> squareImages = null;
        if (images != null) {
            squareImages = new ArrayList<>(images.size());
            for (Image image : images) {
                float ratio = (float) image.getHeight() / image.getWidth();
                if (ratio <= imageOrientationFactor && ratio >= 1 / imageOrientationFactor) {
                    squareImages.add(image);
                }
            }
        }
        return squareImages;
    }

    public int getArticleID() {
        return articleID;
    }

    public String getByLine() {
        return byLine;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Builds the full-text index row from the raw fields with HTML stripped, plus all image
     * captions. The catalog id is taken from the attached catalog, and the article row id comes
     * from the argument rather than from articleID.
     */
    public ContentValues getFTSValues(long articleID) {
        ContentValues fts = new ContentValues();

        fts.put("article_id", articleID);
        fts.put(Catalog.CATALOG_ID, catalog.getDatabaseID());
        fts.put(TITLE, StringHelper.stripHtml(title));
        fts.put(BLURB, StringHelper.stripHtml(blurb));
        fts.put(BY_LINE, StringHelper.stripHtml(byLine));
        fts.put(CONTENT, StringHelper.stripHtml(content));
        fts.put(EXTRA, StringHelper.stripHtml(extra));
        fts.put(SUBTITLE, StringHelper.stripHtml(subtitle));
        fts.put(SUPERTITLE, StringHelper.stripHtml(supertitle));
        fts.put(IMAGE_CAPTIONS, StringHelper.stripHtml(getCaptions()));

        return fts;
    }

    /**
     * Produces the same values as the other overload, but the catalog id comes from the argument,
     * so the attached catalog is not read.
     */
    public ContentValues getFTSValues(long articleID, int catalogID) {
        ContentValues fts = new ContentValues();

        fts.put("article_id", articleID);
        fts.put(Catalog.CATALOG_ID, catalogID);
        fts.put(TITLE, StringHelper.stripHtml(title));
        fts.put(BLURB, StringHelper.stripHtml(blurb));
        fts.put(BY_LINE, StringHelper.stripHtml(byLine));
        fts.put(CONTENT, StringHelper.stripHtml(content));
        fts.put(EXTRA, StringHelper.stripHtml(extra));
        fts.put(SUBTITLE, StringHelper.stripHtml(subtitle));
        fts.put(SUPERTITLE, StringHelper.stripHtml(supertitle));
        fts.put(IMAGE_CAPTIONS, StringHelper.stripHtml(getCaptions()));

        return fts;
    }

    /**
     * Returns the text with a search_hit span around each non-overlapping query hit, or the text
     * unchanged when no query is set; null text becomes "". For example, query "cat" on "a cat"
     * gives "a " followed by the span-wrapped "cat". Matching is case-sensitive because getIndexes
     * uses indexOf.
     */
    private String highLightQuery(String text) {
        if (text == null) {
            return "";
        }
        if (query == null || query.length == 0) {
            return text;
        }

        SparseArray<String> indexes = getIndexes(text);

        StringBuilder markedUpText = new StringBuilder();

        String currentWord = null;
        boolean wordActive = false;
        int currentWordIndex = 0;

        // Walks the text one character at a time. A hit outside an open span opens its span at its
        // start index and closes it once as many characters as the hit word has been copied.
        for (int i = 0; i < text.length(); i++) {
            String word = indexes.get(i);
            // A hit that starts inside an open span is ignored. With query "aa" on "aaa", only the
            // hit at 0 is marked and the one at 1 is dropped.
            if (word != null && !wordActive) {
                markedUpText.append("<span class=\"search_hit\">");
                currentWord = word;
                wordActive = true;
                currentWordIndex = 0;
            }

            char character = text.charAt(i);
            markedUpText.append(character);

            if (wordActive) {
                currentWordIndex++;

                if (currentWordIndex == currentWord.length()) {
                    markedUpText.append("</span>");
                    wordActive = false;
                }
            }
        }

        return markedUpText.toString();
    }

    /**
     * Maps every start index of every non-empty query word to that word, overlapping hits
     * included, so "aa" in "aaa" yields indexes 0 and 1. SparseArray.append replaces an existing
     * key, so a later word found at the same index takes over that index.
     */
    private SparseArray<String> getIndexes(String text) {
        SparseArray<String> indexes = new SparseArray<>();

        for (String word : query) {
            if (word.isEmpty()) {
                continue;
            }
            boolean firstTime = true;
            int index = 0;

            // Each later search starts one past the previous hit, so the scan always moves
            // forward. The loop ends when indexOf returns -1.
            while (index != -1) {
                if (!firstTime) {
                    index += 1;
                } else {
                    firstTime = false;
                }
                index = text.indexOf(word, index);
                if (index != -1) {
                    indexes.append(index, word);
                }
            }
        }

        return indexes;
    }

    /**
     * Joins every image caption, each followed by a space, for the search index.
     */
    private String getCaptions() {
        String captions = "";

        List<Image> images = getImages();
        if (images != null) {
            for (Image image : images) {
                captions += image.getCaption() + " ";
            }
        }

        return captions;
    }

    /**
     * Loads bylines from the database on the first call and caches them, so it must run off the
     * main thread. If the database returns null, the next call queries again.
     */
    @WorkerThread
    public List<Byline> getBylines() {
        if (bylines == null) {
            DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
            bylines = dbHelper.getBylines(articleID);
        }
        return bylines;
    }

    /**
     * Uses the same lazy, cached database load as getBylines, here for videos.
     */
    @WorkerThread
    public List<Video> getVideos() {
        if (videos == null) {
            DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
            videos = dbHelper.getVideos(articleID);
        }
        return videos;
    }

    public void setCatalog(Catalog c) {
        catalog = c;
    }

    public List<Article> getSubArticles() {
        return subArticles;
    }

    public void setParentArticle(int parentArticleId) {
        this.parentArticleId = parentArticleId;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public void setBylines(ArrayList<Byline> bylines) {
        this.bylines = bylines;
    }

    public void setSubArticles(List<Article> subArticles) {
        this.subArticles = subArticles;
    }

    public int getCategoryNumber() {
        return categoryNumber;
    }

    /**
     * Read state is kept by ArticleStatusHelper, keyed by catalog number and refID rather than row
     * id, so this needs the attached catalog.
     */
    public void hasBeenRead() {
        ArticleStatusHelper.setRead(getCatalogNumber(), getRefID());
    }

    public boolean isRead() {
        return ArticleStatusHelper.isRead(getCatalogNumber(), getRefID());
    }

    /**
     * Sorts by descending priority. For priorities 5 and 2, the result is 2 - 5 = -3, so the
     * article with 5 comes first. A null on either side compares as equal.
     */
    public static class PriorityComparator implements Comparator<Article> {

        @Override
        public int compare(Article article1, Article article2) {
            if (article1 == null || article2 == null) {
                return 0;
            }
            return article2.getPriority() - article1.getPriority();
        }
    }

    /**
     * Sorts by ascending page, then within a page by descending priority. A null on either side
     * compares as equal.
     */
    public static class PageAndPriorityComparator implements Comparator<Article> {

        @Override
        public int compare(Article article1, Article article2) {
            if (article1 == null || article2 == null) {
                return 0;
            }
            if (article1.getPage() != article2.getPage()) {
                return article1.getPage() - article2.getPage();
            } else {
                return article2.getPriority() - article1.getPriority();
            }
        }
    }
}
