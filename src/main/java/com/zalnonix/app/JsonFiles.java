/*
 * Reads a whole file as bytes and decodes them once at the end, so a UTF-8 character split across
 * two buffer reads still decodes whole. Writes replace the file's contents.
 */
package com.zalnonix.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the text of the app's JSON files (cache files and playlists) in UTF-8.
 */
final class JsonFiles {

    private JsonFiles() {
    }

    static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
    }

    static void write(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, so none of the old text lingers past the
        // new.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
