/*
 * Carries a hit's boxes together with the page width and height their coordinates are measured
 * against.
 */
package com.velrotor.reader.model.content;

import java.util.List;

/**
 * A search hit on a page: its boxes in the units of a page of the given size.
 */
public class Word {

    private final int pageWidth;
    private final int pageHeight;
    /**
     * Kept as given and not copied.
     */
    private final List<WordBox> boxes;

    public Word(int pageWidth, int pageHeight, List<WordBox> boxes) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.boxes = boxes;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public List<WordBox> getBoxes() {
        return boxes;
    }
}
