/*
 * Static helpers that drain an InputStream: writeData copies it to an OutputStream in 8192-byte
 * chunks and returns the byte count, and getContent collects it into a String. Both close the
 * streams they are given, so callers must not reuse them.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.utilities.image.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHandling {

    private final static String TAG = StreamHandling.class.getSimpleName();

    private StreamHandling() {
    }

    public static long writeData(OutputStream writeOutput, InputStream readInput) throws IOException {
        byte[] buffer = new byte[8192];

        int readBytes = 0;
        BufferedInputStream in = new BufferedInputStream(readInput, 8192);
        try {
            while (true) {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    break;
                }

                writeOutput.write(buffer, 0, bytesRead);
                // The running count is an int, widened to long only on return.
                readBytes += bytesRead;
            }
            writeOutput.flush();
        } catch (IOException e) {
            L.e(TAG, "IOException: " + e.getMessage(), e);
            // The error is logged and then rethrown unchanged, and the finally block still closes
            // both streams.
            throw e;
        } finally {
            in.close();
            if (writeOutput != null) {
                writeOutput.close();
            }
        }
        return readBytes;
    }

    public static String getContent(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (;;) {
                int b = in.read();
                if (b == -1) {
                    break;
                } else {
                    bos.write(b);
                }
            }

            // Bytes are read one at a time and decoded with the platform default charset.
            return new String(bos.toByteArray());
        } finally {
            Utils.closeQuietly(in);
        }
    }
}
