/*
 * Reads whole files into memory as UTF-8 strings and writes byte arrays in one call. Every stream
 * opened here is closed, even when an IOException is thrown.
 */
package com.lanviza.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file reads (as UTF-8 text) and writes.
 */
public class FileUtil2 {

    public static String readFile(File file) throws IOException {
        // The stream opened here is closed by readStream.
        return readStream(new FileInputStream(file));
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The bytes are collected first and decoded once, so a multi-byte character split
            // across two 4096-byte chunks still decodes correctly.
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static String readFileAtPath(String path) throws IOException {
        return readFile(new File(path));
    }

    /**
     * Creates or replaces the file.
     */
    public static void writeFile(String path, byte[] data) throws IOException {
        // FileOutputStream truncates an existing file, and the parent directory must already
        // exist.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
