/*
 * Gives the timehop decoration a constructor that takes the app's adapter type; all drawing is
 * inherited unchanged.
 */
package com.velrotor.reader.ui.stickyheadersrecyclerview;

/**
 * Draws the sticky section headers of a {@link StickyRecyclerHeadersAdapter}: timehop's decoration
 * (com.timehop.stickyheadersrecyclerview 0.4.3) under the app's name.
 */
public class StickyRecyclerHeadersDecoration extends com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration {

    /**
     * The app's adapter interface extends timehop's, so super accepts it as is.
     */
    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        super(adapter);
    }
}
