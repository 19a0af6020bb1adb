/*
 * Holds one author and email of an article and writes them as a row of the byline table keyed by
 * article id.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * An author of an article. Null values are kept as "".
 */
public class Byline implements Container, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Column order used by getInsertValues: index 0 is the article id, 1 the author, 2 the email.
     */
    public static final String[] COLUMNS = {"article_id", "author", "email"};

    private int articleId;
    private final String author;
    private final String email;

    public Byline(int articleId, String author, String email) {
        this.articleId = articleId;
        this.author = author == null ? "" : author;
        this.email = email == null ? "" : email;
    }

    /**
     * EditionParser builds bylines with article id 0, so getInsertValues writes 0 until this is
     * called.
     */
    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public String getAuthor() {
        return author;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getTableName() {
        return "byline";
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], articleId);
        values.put(COLUMNS[1], author);
        values.put(COLUMNS[2], email);
        return values;
    }
}
