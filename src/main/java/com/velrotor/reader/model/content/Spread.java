/*
 * Wraps one Pages pair in a public mutable field.
 */
package com.velrotor.reader.model.content;

/**
 * One or two pages shown side by side.
 */
public class Spread {

    public Pages pages;

    public Spread(Pages pages) {
        this.pages = pages;
    }
}
