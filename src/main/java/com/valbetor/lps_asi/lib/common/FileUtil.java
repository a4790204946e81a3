/*
 * Reads and writes whole text files as UTF-8. readFile, readTextFromUri and AsyncHttpClient all
 * pass their streams to readAll, which gathers every byte before decoding, so a multibyte
 * character split across two 4096-byte chunks still decodes correctly.
 */
package com.valbetor.lps_asi.lib.common;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    /**
     * Throws an IOException when the file is absent.
     */
    public static String readFile(String name, String folder) throws IOException {
        try (InputStream in = new FileInputStream(new File(folder, name))) {
            return readAll(in);
        }
    }

    public static void writeFile(String name, String folder, String text) throws IOException {
        // Without append mode, any existing contents are replaced; a missing folder makes the open
        // throw.
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readTextFromUri(Uri uri, ContentResolver contentResolver) throws IOException {
        try (InputStream in = contentResolver.openInputStream(uri)) {
            return readAll(in);
        }
    }

    /**
     * Does not close the stream; each caller closes its own.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // read returns -1 only at end of stream, and only the n bytes actually read are copied, so
        // short reads add just what arrived.
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
