/*
 * Builds the list of spreads, each holding a left page and a right page, where 0 means there is no
 * right page, and finds which spread holds a given page. The layout is worked out again on every
 * call. It uses the sections, or the catalog's page count when there are no sections, and the
 * orientation read at that moment.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the pages of a catalog out in spreads. In portrait every page is a spread of its own. In
 * landscape each section starts with its first page alone, then pairs the following pages, and
 * ends with its last page alone when no pair took it (like the page bar's items).
 */
public class SpreadHelper {
    private final List<Section> mSections;
    private final Catalog mCatalog;
    /**
     * When true, getSpreads uses the landscape layout whatever the screen reports.
     */
    private boolean mForceLandscape;

    /**
     * @param catalog used for its page count when there are no sections; may be null
     */
    public SpreadHelper(List<Section> sections, Catalog catalog) {
        mSections = sections;
        mCatalog = catalog;
    }

    public void setForceLandscape(boolean forceLandscape) {
        mForceLandscape = forceLandscape;
    }

    public List<Spread> getSpreads() {
        boolean landscape = mForceLandscape || Screen.isInLandscape();
        List<Spread> spreads = new ArrayList<Spread>();
        if (mSections == null || mSections.isEmpty()) {
            if (mCatalog != null) {
                // Pages then run from 1 to the catalog's page count. With neither sections nor a
                // catalog the list is empty.
                addSpreads(spreads, 1, mCatalog.getPages(), landscape);
            }
        } else {
            for (Section section : mSections) {
                addSpreads(spreads, section.getFirstPage(), section.getLastPage(), landscape);
            }
        }
        return spreads;
    }

    private void addSpreads(List<Spread> spreads, int first, int last, boolean landscape) {
        for (int page = first; page <= last; page++) {
            // Trace for pages 1 to 4 in landscape: 1 alone, then 2 and 3 as a pair, then 4 alone.
            // For pages 1 to 5, the last pair is 4 and 5, which takes the last page.
            if (!landscape || page == first || page == last) {
                spreads.add(new Spread(new Pages(page, 0)));
            } else {
                spreads.add(new Spread(new Pages(page, page + 1)));
                // Skips the right page so that the loop step lands past the pair.
                page++;
            }
        }
    }

    /**
     * The index of the spread that holds the page, or -1.
     */
    public int getSpreadForPage(int page) {
        // Rebuilds the whole list, so the index matches the current orientation.
        List<Spread> spreads = getSpreads();
        for (int i = 0; i < spreads.size(); i++) {
            Pages pages = spreads.get(i).pages;
            if (pages.leftPage == page || pages.rightPage == page) {
                return i;
            }
        }
        return -1;
    }
}
