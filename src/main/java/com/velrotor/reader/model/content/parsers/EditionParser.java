/*
 * Turns a catalog's edition XML into sections, categories, top-level articles with their images,
 * bylines, videos and sub-articles, hit zones, enrichments and header values. The SAX handler
 * keeps a stack of open element names. An element counts as a record when RECORDS gives its name
 * for its parent, and each record gets its own field map on mRecords. Text of other elements goes
 * into the innermost open record's map, or into the header map at the bottom. When a record
 * closes, endRecord builds its object and files it with its owner.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Video;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the edition XML of a catalog (format in README) into the objects that
 * DatabaseHelper.insertParsedDataIntoDatabase stores. Each record element (section, category,
 * article, image, byline, video, hitzone, enrichment) holds its values as child elements' text;
 * the header values are the root's own children.
 */
public class EditionParser extends AbstractParser {

    /** Record element name for each list element name. */
    private static final Map<String, String> RECORDS = new HashMap<String, String>();

    static {
        RECORDS.put("sections", "section");
        RECORDS.put("categories", "category");
        RECORDS.put("articles", "article");
        // Sub-article lists hold article records too, which lets articles nest inside articles.
        RECORDS.put(Article.SUBARTICLES, "article");
        RECORDS.put("images", "image");
        RECORDS.put(Article.BY_LINES, Article.BY_LINE);
        RECORDS.put("videos", "video");
        RECORDS.put("hitzones", "hitzone");
        RECORDS.put("enrichments", "enrichment");
    }

    private final Catalog mCatalog;
    private final List<Article> mArticles = new ArrayList<Article>();
    private final List<Section> mSections = new ArrayList<Section>();
    private final List<Category> mCategories = new ArrayList<Category>();
    private final List<HitZone> mHitZones = new ArrayList<HitZone>();
    private final List<Enrichment> mEnrichments = new ArrayList<Enrichment>();
    /** The values of the open records, innermost first; the last one is the header. */
    private final Deque<Map<String, StringBuilder>> mRecords = new ArrayDeque<Map<String, StringBuilder>>();
    /** The children already built for each open article. */
    private final Deque<List<Image>> mImages = new ArrayDeque<List<Image>>();
    private final Deque<List<Byline>> mBylines = new ArrayDeque<List<Byline>>();
    private final Deque<List<Video>> mVideos = new ArrayDeque<List<Video>>();
    private final Deque<List<Article>> mSubArticles = new ArrayDeque<List<Article>>();
    /**
     * Names of the open elements, innermost first. peek() is the parent when a child starts, and
     * again after the pop in endElement when it ends.
     */
    private final Deque<String> mElements = new ArrayDeque<String>();
    /**
     * Replaced after each end rather than cleared, because the field maps keep the builder object
     * itself.
     */
    private StringBuilder mText = new StringBuilder();

    public EditionParser(Catalog catalog) {
        mCatalog = catalog;
        // The header map, pushed before parsing so it stays at the bottom and catches every field
        // that is not inside a record.
        mRecords.push(new HashMap<String, StringBuilder>());
        handler = new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // For the root, peek() is null and RECORDS.get(null) is null, so only a child
                // named as its list's record starts a record, for example "section" inside
                // "sections".
                if (localName.equals(RECORDS.get(mElements.peek()))) {
                    mRecords.push(new HashMap<String, StringBuilder>());
                    // Each article gets fresh child lists. They are pushed in step with its field
                    // map and popped together in endRecord.
                    if ("article".equals(localName)) {
                        mImages.push(new ArrayList<Image>());
                        mBylines.push(new ArrayList<Byline>());
                        mVideos.push(new ArrayList<Video>());
                        mSubArticles.push(new ArrayList<Article>());
                    }
                }
                mElements.push(localName);
                mText = new StringBuilder();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                mText.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                mElements.pop();
                // After its own name is popped, peek() is the parent, so the same RECORDS test as
                // in startElement recognizes a closing record.
                if (localName.equals(RECORDS.get(mElements.peek()))) {
                    endRecord(localName, mRecords.pop());
                } else {
                    // Any non-record element, list wrappers included, is stored by name in the
                    // innermost open record. A repeated name keeps the last value.
                    mRecords.peek().put(localName, mText);
                }
                mText = new StringBuilder();
            }
        };
    }

    /**
     * Only RECORDS values reach here, so the final branch handles article records.
     */
    private void endRecord(String name, Map<String, StringBuilder> f) {
        if ("section".equals(name)) {
            mSections.add(new Section(null, number(f, "first", 0), number(f, "last", 0), number(f, "width", 0),
                    number(f, "height", 0), text(f, "name")));
        } else if ("category".equals(name)) {
            mCategories.add(new Category(null, number(f, "first", 0), number(f, "last", 0), text(f, "name"), text(f, "colors"),
                    number(f, "number", 0)));
        } else if ("image".equals(name)) {
            // Images, bylines and videos go into the innermost open article's lists, so they must
            // appear inside an article record.
            mImages.peek().add(new Image(null, text(f, "medium"), text(f, "large"), text(f, "caption"), number(f, "width", 0),
                    number(f, "height", 0)));
        } else if (Article.BY_LINE.equals(name)) {
            mBylines.peek().add(new Byline(0, text(f, Article.BY_LINE_AUTHOR), text(f, Article.BY_LINES_EMAIL)));
        } else if ("video".equals(name)) {
            mVideos.peek().add(new Video(0, text(f, "video_url"), text(f, "poster_url")));
        } else if ("hitzone".equals(name)) {
            // Zones are built with a null catalog and kept in flat lists, regardless of any open
            // article.
            mHitZones.add(new HitZone(null, text(f, Article.REFID), text(f, Article.PATH), number(f, Article.PAGE, 0),
                    number(f, "z_position", 0)));
        } else if ("enrichment".equals(name)) {
            mEnrichments.add(new Enrichment(null, text(f, Article.REFID), text(f, Article.PATH), number(f, Article.PAGE, 0),
                    text(f, "url"), number(f, "z_position", 0)));
        } else {
            // Building the arguments pops this article's own child lists. That exposes the
            // enclosing article's lists, if any, to the check below.
            Article article = new Article(-1, mCatalog, number(f, Article.PAGE, 0), text(f, Article.REFID), text(f, Article.TITLE),
                    text(f, Article.PATH), text(f, Article.BLURB), text(f, Article.BY_LINE), text(f, Article.CONTENT),
                    text(f, Article.EXTRACONTENT), text(f, Article.SUBTITLE), text(f, Article.SUPERTITLE), number(f, "z_position", 0),
                    text(f, Article.EXID), mImages.pop(), number(f, Article.PRIORITY, 1), mBylines.pop(), text(f, Article.TYPE), -1,
                    mSubArticles.pop(), mVideos.pop(), number(f, Article.CATEGORY_NUMBER, 0));
            (mSubArticles.isEmpty() ? mArticles : mSubArticles.peek()).add(article);
        }
    }

    private static String text(Map<String, StringBuilder> fields, String name) {
        // Missing fields read as "", and present ones are trimmed of the XML's surrounding
        // whitespace.
        return fields.containsKey(name) ? fields.get(name).toString().trim() : "";
    }

    private int number(Map<String, StringBuilder> fields, String name, int defaultValue) {
        return parseInteger(new StringBuilder(text(fields, name)), defaultValue);
    }

    @Override
    public void parse(InputStream inputStream) throws IOException {
        // State is never reset, so a second parse appends to the same lists. Use one parser per
        // stream.
        super.parse(inputStream);
    }

    /**
     * The catalog with the version, title, width and height of the edition's header.
     */
    public Catalog getCatalog() {
        // getLast() is the map pushed in the constructor, which holds the root's direct fields
        // once parsing is done.
        Map<String, StringBuilder> header = mRecords.getLast();
        // Every value comes from the given catalog except version, height and width, which fall
        // back to the catalog's own values, and title, which is empty when absent. Height is
        // passed before width.
        return new Catalog(mCatalog.getDatabaseID(), mCatalog.getCustomer(), "", mCatalog.getPublished(), mCatalog.getCatalog(),
                mCatalog.getPages(), number(header, "version", mCatalog.getVersion()), mCatalog.getBytes(),
                number(header, "height", mCatalog.getHeight()), number(header, "width", mCatalog.getWidth()), text(header, "title"),
                mCatalog.getFolderId(), mCatalog.isArchive(), mCatalog.getAutoDeletePrevention(), mCatalog.getBookmark(),
                mCatalog.getPartialContent().name(), mCatalog.getEdition());
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    public List<Section> getSections() {
        return mSections;
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    public List<HitZone> getHitZones() {
        return mHitZones;
    }

    public List<Enrichment> getEnrichments() {
        return mEnrichments;
    }
}
