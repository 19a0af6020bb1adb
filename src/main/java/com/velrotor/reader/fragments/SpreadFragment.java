package com.velrotor.reader.fragments;

/**
 * Shared by fragments that show a spread of items.
 */
public interface SpreadFragment {
    /**
     * Last clicked ad time stamp.
     */
    String LAST_AD_CLICKED_TIME = "com.velrotor.reader.LAST_AD_CLICKED_TIME";

    /**
     * Get the item id which is currently being displayed in this spread.
     *
     * @return Id of the item.
     */
    int getItemId();
}
