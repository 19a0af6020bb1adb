package com.velrotor.reader;

/**
 * Navigation of a screen that shows the spreads of a catalog.
 */
public interface SpreadNavigationInterface {

    /**
     * Shows the spread that holds the page.
     *
     * @return true when the page was found and shown
     */
    boolean goToPage(int pageNumber);

    /**
     * The number of the (left) page shown now.
     */
    int getCurrentPageNumber();
}
