/*
 * Copies a stream to a file in 8 KB chunks; the nested try/finally blocks close both streams
 * whether the copy ends normally or throws.
 */
package com.base.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the stream into the file, replacing its content, and closes both streams.
     */
    public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        try {
            // The file is opened inside the outer try, so the input stream is still closed if
            // opening the file throws.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 only at end of stream, and only the bytes read are written, so a
                // short last chunk (for example 100 of 8192 bytes) adds no stale bytes.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
