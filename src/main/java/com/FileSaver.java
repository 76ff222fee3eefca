/*
 * Writes a byte array to a file under dir, creating any missing parent folders first and
 * overwriting an existing file.
 */
package com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves bytes as a file, replacing what was there.
 */
public class FileSaver {

    public static void write(String dir, String fileName, byte[] content) throws IOException {
        File file = new File(dir, fileName);
        File parent = file.getParentFile();
        // Checking isDirectory first matters because mkdirs returns false when the folder already
        // exists.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }
}
