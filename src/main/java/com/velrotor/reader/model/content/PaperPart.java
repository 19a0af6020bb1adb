/*
 * Gives the first and last page and the name of a catalog range.
 */
package com.velrotor.reader.model.content;

/**
 * A named range of pages of a catalog, such as a section or a category.
 */
public interface PaperPart {

    int getFirstPage();

    int getLastPage();

    String getName();
}
