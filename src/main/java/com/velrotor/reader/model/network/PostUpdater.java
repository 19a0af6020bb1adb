/*
 * Single-method callback that gets no data, only the signal that the update has happened.
 */
package com.velrotor.reader.model.network;

/**
 * Told when the gallery it is set on has updated its views.
 */
public interface PostUpdater {
    void postUpdate();
}
