/*
 * Contract for items that have a title and, per file type, an image at a server location and at a
 * local location.
 */
package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.model.FileType;

/**
 * Something with an image that can be fetched from the server and kept on the device.
 */
public interface ImageContainer {

    String getOnlineLocation(FileType filename);

    String getLocalLocation(FileType filename);

    String getTitle();
}
