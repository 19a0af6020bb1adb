/*
 * Pairs a search hit's marked-up text with its image url as immutable strings.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * The text of an archive search hit (HTML with the hit marked) and the url of its image.
 */
public class ArchiveSearchResultSnippet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String text;
    private final String url;

    public ArchiveSearchResultSnippet(String text, String url) {
        this.text = text;
        this.url = url;
    }

    /**
     * Returned as stored; any HTML in it is neither escaped nor stripped here.
     */
    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
