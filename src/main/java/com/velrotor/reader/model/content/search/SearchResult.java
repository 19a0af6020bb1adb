/*
 * Gives the catalog number, customer, folder id and published value that locate a hit's edition.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * A search hit in an edition.
 */
public interface SearchResult extends Serializable {

    int getCatalogNumber();

    String getCustomer();

    String getFolderID();

    String getPublished();
}
