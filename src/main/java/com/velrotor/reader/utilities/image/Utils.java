/*
 * Closes streams and OkHttp responses in cleanup code. Does nothing for null and discards any
 * IOException thrown by a stream's close, so callers never need their own try block.
 */
package com.velrotor.reader.utilities.image;

import java.io.Closeable;
import java.io.IOException;

import okhttp3.Response;

/**
 * Null-safe closing of streams and HTTP responses.
 */
public final class Utils {

    private Utils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public static void closeResponse(Response response) {
        if (response != null) {
            response.close();
        }
    }
}
