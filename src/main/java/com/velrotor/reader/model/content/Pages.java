/*
 * Holds the left and right page numbers of a spread in public mutable fields.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * The pages of a spread. A page of 0 or less means no page.
 */
public class Pages implements Serializable {
    private static final long serialVersionUID = 1L;

    public int leftPage;
    public int rightPage;

    public Pages(int leftPage, int rightPage) {
        this.leftPage = leftPage;
        this.rightPage = rightPage;
    }
}
