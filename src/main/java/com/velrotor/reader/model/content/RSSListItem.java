/*
 * Exposes a list entry's title, category, url and published value, both whole and as separate date
 * and time strings.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * An entry of an RSS list.
 */
public interface RSSListItem extends Serializable {

    String getTitle();

    String getPublished();

    String getPublishedDate();

    String getPublishedTime();

    String getCategory();

    String getUrl();
}
