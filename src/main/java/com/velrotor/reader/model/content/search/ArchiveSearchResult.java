/*
 * Holds one archive search hit as immutable values: its page and catalog number within an edition,
 * its published, title, customer and edition strings, thumbnail and target urls, and a snippet.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * One hit of the server's archive search: a page of an edition.
 */
public class ArchiveSearchResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Page number within the edition's catalog; no range is checked.
     */
    private final int page;
    private final String published;
    private final String title;
    private final String customer;
    private final String edition;
    private final int catalog;
    private final String thumb;
    private final String url;
    private final ArchiveSearchResultSnippet snippet;

    /**
     * Arguments follow the field order: page first, the catalog number after edition, the snippet
     * last.
     */
    public ArchiveSearchResult(int page, String published, String title, String customer, String edition,
                               int catalog, String thumb, String url, ArchiveSearchResultSnippet snippet) {
        this.page = page;
        this.published = published;
        this.title = title;
        this.customer = customer;
        this.edition = edition;
        this.catalog = catalog;
        this.thumb = thumb;
        this.url = url;
        this.snippet = snippet;
    }

    public int getPage() {
        return page;
    }

    public String getPublished() {
        return published;
    }

    public String getTitle() {
        return title;
    }

    public String getCustomer() {
        return customer;
    }

    public String getEdition() {
        return edition;
    }

    public int getCatalog() {
        return catalog;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    public ArchiveSearchResultSnippet getSnippet() {
        return snippet;
    }
}
