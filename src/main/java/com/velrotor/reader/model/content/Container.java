/*
 * Each implementation names its table and supplies the column values of one row to insert.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * Content that is stored as one row of a database table through DatabaseHelper.insertContainer.
 */
public interface Container {

    String getTableName();

    ContentValues getInsertValues();
}
