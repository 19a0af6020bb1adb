package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class ArticleHelpers {

    private static final String TAG = ArticleHelpers.class.getSimpleName();

    private ArticleHelpers() {
    }

    /**
     * String tags that can be replaced by a given string.
     */
    static final String[] contentPlaceholders = new String[]{"[BACKGROUND_COLOR]", "[ARTICLEIMAGE]",
            "[CAPTION]", "[APP_NAME]", "[SUPERTITLE]", "[TITLE]", "[SUBTITLE]", "[BLURB]", "[CONTENT]",
            "[BYLINE]", "[EXTRACONTENT]", "[PAGEIMAGE]", "[AD]", "[PUBLICATIONDATE]", "[VIDEO]"};

    /**
     * Compose article page image path
     *
     * @return The composed page image path, otherwise <code>null</code>
     */
    public static String composePageImagePath(Article article) {
        String encryptedFilePath = article.getCatalog().getLocalFileLocation(Screen.getThumbnailIdForScreen(), article.getPage());
        File file = Storage.getInstance().getFile(encryptedFilePath);

        // If the image has been downloaded
        if (file.exists()) {
            // Turns the absolute path into a URL using the file_absolute_path resource format.
            return Application.getVR().getString(R.string.file_absolute_path, file.getAbsolutePath());
        }
        return null;
    }

    /**
     * Compose article sharing content html
     *
     * @return Composed html content
     */
    public static String composeArticleSharingContent(Article article,
                                                      Section section,
                                                      String caption,
                                                      String imageHTML,
                                                      String imagePath,
                                                      String adPath,
                                                      String videoHTML) {
        return composeArticleContentHtml(R.raw.article_share, article, section, caption, imageHTML, imagePath, adPath, videoHTML);
    }

    /**
     * Compose article html content
     *
     * @param id         The id of the raw HTML template
     * @param article    The article that will be composed the HTML
     * @param section    The section of the article
     * @param caption    The string be replaced in [CAPTION] tag
     * @param imageHTML  The string be replaced in [ARTICLEIMAGE] tag
     * @param imagePath  The string be replaced in [PAGEIMAGE] tag
     * @param adPath     The string be replaced in [AD] tag
     * @param videoHTML  The string be replaced in [VIDEO] tag
     *
     * @return Composed html content
     */
    private static String composeArticleContentHtml(int id,
                                                    Article article,
                                                    Section section,
                                                    String caption,
                                                    String imageHTML,
                                                    String imagePath,
                                                    String adPath,
                                                    String videoHTML) {
        Resources vr = Application.getVR();
        // If the template cannot be read, the result is an empty string, with the error logged at
        // debug level.
        String htmlContent = "";
        try {
            htmlContent = StreamHandling.getContent(vr.openRawResource(id));
        } catch (IOException e) {
            L.d(TAG, vr.getString(R.string.log_error_reading_data));
        }
        return composeArticleContentHtml(htmlContent, article, section, caption, imageHTML, imagePath, adPath, videoHTML);
    }

    /**
     * Compose article html content from a template's text (a template set's article template),
     * filling the placeholders as for the raw templates.
     *
     * @return Composed html content
     */
    public static String composeArticleContentHtml(String htmlContent,
                                                   Article article,
                                                   Section section,
                                                   String caption,
                                                   String imageHTML,
                                                   String imagePath,
                                                   String adPath,
                                                   String videoHTML) {
        Context context = Application.getAppContext();
        Resources vr = Application.getVR();
        int sectionColor = Section.getSectionColor(context);
        String appName = vr.getString(R.string.share_article_app_name, vr.getString(R.string.app_name));
        String authors = getBylines(article);

        // Keep this order matched to contentPlaceholders, for example index 2 is caption for
        // [CAPTION] and index 8 is the content for [CONTENT].
        String[] highlightContent = new String[]{ResourcesUtilities.convertColor2Html(sectionColor),
                imageHTML, caption, appName, article.getSupertitle(), article.getTitle(), article.getSubtitle(), article.getBlurb(),
                article.getContent(), authors, article.getExtra(), imagePath, adPath, getDateString(article), videoHTML};

        htmlContent = StringHelper.replaceConstants(htmlContent, highlightContent, contentPlaceholders);

        return htmlContent;
    }

    /**
     * Get the bylines for the HTML content
     */
    private static String getBylines(Article article) {
        StringBuilder builder = new StringBuilder();
        List<Byline> bylines = article.getBylines();
        // If bylines are available, use them.
        if (bylines != null && bylines.size() > 0) {
            for (Byline b : bylines) {
                builder.append("<div class='bylines'>");
                builder.append("<div class='byline_author'>" + TextUtils.htmlEncode(b.getAuthor()) + "</div>");
                builder.append("<div class='byline_email'>" + TextUtils.htmlEncode(b.getEmail()) + "</div>");
                builder.append("</div>");
            }

        } else if (article.getByLine() != null) {
            String byline = article.getByLine();
            builder.append(byline);
        }

        return builder.toString();
    }

    /**
     * Get the publish date string for the HTML content
     *
     * @return The formatted publish date string
     */
    private static String getDateString(Article article) {
        Resources vr = Application.getVR();
        // The catalog's published date is in YYYYMMDD form and is formatted with the app's own
        // pattern and locale, then given a capital first letter.
        String tmpString = DateHelper.convertYYYYMMDD2Format(article.getCatalog().getPublished(), vr.getString(R.string.article_date), vr.getString(R.string.custom_locale));
        tmpString = StringHelper.upperCaseFirstLetter(tmpString);
        return tmpString;
    }
}
