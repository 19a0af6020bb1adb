/*
 * Holds a video url and poster url and writes them as a row of the video table keyed by article
 * id. Unlike Byline, null urls stay null.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * A video of an article, with its poster image.
 */
public class Video implements Container, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Column order used by getInsertValues: article id, video url, poster url.
     */
    public static final String[] COLUMNS = {"article_id", "video_url", "poster_url"};

    private int articleId;
    private final String videoUrl;
    private final String posterUrl;

    public Video(int articleId, String videoUrl, String posterUrl) {
        this.articleId = articleId;
        this.videoUrl = videoUrl;
        this.posterUrl = posterUrl;
    }

    /**
     * EditionParser builds videos with article id 0, which getInsertValues writes unless this is
     * called first.
     */
    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    @Override
    public String getTableName() {
        return "video";
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], articleId);
        values.put(COLUMNS[1], videoUrl);
        values.put(COLUMNS[2], posterUrl);
        return values;
    }
}
