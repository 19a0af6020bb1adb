/*
 * Callback with one method that receives the sync's outcome flag.
 */
package com.velrotor.reader.fragments.content;

/**
 * Called when a sync has ended, whether it worked or not.
 */
public interface DataSynced {

    void syncDone(boolean success);
}
