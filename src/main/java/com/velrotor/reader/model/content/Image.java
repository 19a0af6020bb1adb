/*
 * Holds one article image's medium and large URLs, caption and size, stored as a row of the images
 * table keyed by article_id and deleted along with its article. Local file paths are the article's
 * catalog folder plus the URL's last path segment, so getImageLocation, doesFileExists and
 * downloadLocalFile agree on where a file lives. getOnlineLocation and getLocalLocation pick the
 * URL by FileType and map it to that local path.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;

import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.Response;

public class Image implements Container, Serializable, ImageContainer {
    private static final String TAG = Image.class.getSimpleName();

    public static final String IMAGE_TABLE_NAME = "images";
    public static final String CREATE_IMAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE_NAME + " (article_id int, small text," +
            " medium text, large text, caption text, width int, height int, FOREIGN KEY (article_id) REFERENCES articles(article_id) ON DELETE CASCADE)";

    public static final String SMALL = "small";
    public static final String MEDIUM = "medium";
    public static final String LARGE = "large";
    public static final String CAPTION = "caption";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    private static final long serialVersionUID = 3458646488138L;
    private final String medium;
    private final String large;
    private final String caption;
    private final int width;
    private final int height;

    private Article article;

    public Image(Article article, final String medium, final String large, String caption, int width, int height) {
        this.article = article;
        this.medium = medium;
        this.large = large;
        this.caption = caption;
        this.width = width;
        this.height = height;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public Article getArticle() {
        return article;
    }

    public String getMedium() {
        return medium;
    }

    public String getLarge() {
        return large;
    }

    /**
     * HTML in the caption is converted to plain text; a null caption gives an empty string.
     */
    public String getCaption() {
        return caption != null ? Html.fromHtml(caption).toString() : "";
    }

    public int getWidth() {
        return width;
    }

    /**
     * Takes the text after the last '/', e.g. "a/b/pic.jpg" gives "pic.jpg"; with no '/',
     * lastIndexOf returns -1 and the whole string is kept.
     */
    public String getBasename(String url) {
        int beginIndex = url.lastIndexOf('/');
        return url.substring(beginIndex + 1);
    }

    /**
     * Folder and file name are joined with no separator added, so the folder string has to end
     * with one. Needs an article whose catalog is set.
     */
    public String getImageLocation(String url) {
        Catalog catalog = getArticle().getCatalog();
        String zipFolder = catalog.getFolderForCatalog();
        String filename = getBasename(url);
        return zipFolder + filename;
    }

    public boolean doesFileExists(String url) {
        Catalog catalog = getArticle().getCatalog();
        String zipFolder = catalog.getFolderForCatalog();
        String filename = getBasename(url);
        Storage storage = Storage.getInstance();
        return storage.doesFileExists(zipFolder + filename);
    }


    /**
     * The large URL is chosen only on big screens and only when it is non-empty; its length is
     * read, so large must be non-null on that path.
     */
    public String getImageURL(boolean isBigScreen) {
        String url = getMedium();
        if (isBigScreen && getLarge().length() > 0) {
            url = getLarge();
        }
        return url;
    }

    public String getImageLocation(Context context, boolean isBigScreen) {
        String url = getImageURL(isBigScreen);
        return getImageLocation(url);
    }

    /**
     * Only LARGE_THUMBNAIL_PAGE selects the large URL; every other type falls through to medium.
     */
    public String getImageURL(FileType type) {
        String url;
        switch(type) {
            case LARGE_THUMBNAIL_PAGE:
                url = getLarge();
                break;
            default:
                url = getMedium();
        }

        return url;
    }

    /**
     * Streams the HTTP body into the same path getImageLocation would return and passes back the
     * value from Storage.writeFile; the response is closed even when writing throws.
     */
    public long downloadLocalFile(String url) throws IOException {
        Catalog catalog = getArticle().getCatalog();
        String zipFolder = catalog.getFolderForCatalog();
        String filename = getBasename(url);
        Storage storage = Storage.getInstance();

        Response response = null;
        try {
            response = URLHelper.getHttpResponse(url);
            return storage.writeFile(response.body().byteStream(), zipFolder + filename);
        } finally {
            Utils.closeResponse(response);
        }
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String getTableName() {
        return IMAGE_TABLE_NAME;
    }

    /**
     * Requires an article to be set, since its ID becomes article_id.
     */
    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put("article_id", article.getArticleID());
        values.put(MEDIUM, medium);
        values.put(LARGE, large);
        values.put(CAPTION, caption);
        values.put(WIDTH, width);
        values.put(HEIGHT, height);
        return values;
    }

    @Override
    public String getOnlineLocation(FileType filename) {
        return getImageURL(filename);
    }

    /**
     * Maps the URL chosen for the type to its path in the catalog folder.
     */
    @Override
    public String getLocalLocation(FileType filename) {
        String url = getOnlineLocation(filename);
        return getImageLocation(url);
    }

    /**
     * The title is the plain-text caption.
     */
    @Override
    public String getTitle() {
        return getCaption();
    }
}
