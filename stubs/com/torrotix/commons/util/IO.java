/*
 * Stand-in for the maker's commons class of this name, which no registry serves: only the
 * members that webext calls, written from those callers.
 */
package com.torrotix.commons.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IO {

    /**
     * Writes the text to the stream as UTF-8.
     */
    public static void writeText(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Closes the stream, ignoring any failure; does nothing for null.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException ignored) {
                // quiet close
            }
        }
    }
}
