/*
 * Holds the paging window of an archive search together with the hits in it.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of archive search hits: rows hits from offset, out of totalResults.
 */
public class ArchiveSearchResultSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int offset;
    private final int rows;
    private final int totalResults;
    private final ArrayList<ArchiveSearchResult> results;

    /**
     * Mind the order: totalResults comes before rows here, while the fields and getters list rows
     * first.
     */
    public ArchiveSearchResultSet(int offset, int totalResults, int rows, ArrayList<ArchiveSearchResult> results) {
        this.offset = offset;
        this.totalResults = totalResults;
        this.rows = rows;
        // The list is kept, not copied, so changes made by the caller show through getResults.
        this.results = results;
    }

    public int getOffset() {
        return offset;
    }

    public int getRows() {
        return rows;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public ArrayList<ArchiveSearchResult> getResults() {
        return results;
    }
}
