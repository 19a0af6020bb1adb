/*
 * Each constant keeps the string it was declared with, and toString returns that string instead of
 * the constant's name, so name() and toString() differ.
 */
package com.velrotor.reader.model;

/**
 * Which side of a date the kiosk source lists: EMPTY for that date and before, plus up to a year
 * after it, FUTURE for after.
 * toString() is the value put into the kiosk source url.
 */
public enum Bias {
    EMPTY(""),
    FUTURE("future");

    private final String value;

    Bias(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
