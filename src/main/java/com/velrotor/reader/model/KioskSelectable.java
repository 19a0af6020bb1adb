/*
 * Region picker entries expose a name, prefix and folder id, and compare as raw Comparable.
 */
package com.velrotor.reader.model;

/**
 * An entry the user can pick in the kiosk's region picker.
 */
public interface KioskSelectable extends Comparable {

    String getName();

    String getPrefix();

    String getFolderId();
}
