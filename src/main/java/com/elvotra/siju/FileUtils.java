/*
 * Static file helpers: uniqueFile picks a name that does not yet exist in a directory,
 * sanitizeFileName replaces characters outside an allowed set, and copyFile copies the bytes of
 * one file into another.
 */
package com.elvotra.siju;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * File tools
 */
public class FileUtils {

    public static File uniqueFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) {
            return file;
        }

        String extension = "";
        // The extension is split at the last dot, so for "a.tar.gz" the names tried are
        // "a.tar-2.gz", then "a.tar-3.gz", and so on; a name without a dot gets only the suffix.
        int dotPosition = fileName.lastIndexOf('.');
        if (dotPosition != -1) {
            extension = fileName.substring(dotPosition);
            fileName = fileName.substring(0, dotPosition);
        }

        for (int unique = 2; unique < Integer.MAX_VALUE; ++unique) {
            file = new File(dir, String.format(Locale.US, "%s-%d%s", fileName, unique, extension));
            if (!file.exists()) {
                return file;
            }
        }

        // Reached only if every suffix below Integer.MAX_VALUE is already taken.
        return null;
    }

    public static String sanitizeFileName(String fileName) {
        // Replace all disallowed characters with a single ASCII underscore character
        return fileName.replaceAll("[^\\w !#$%&'()\\-@\\^`{}~.,]", "_");
    }

    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos = new FileOutputStream(dst);

        try {
            byte[] buffer = new byte[1024];

            int len;
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }

            // Closing inside the try lets a failure on closing the output propagate; the quiet
            // closes below only matter when an exception is already leaving.
            fos.close();
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
    }
}
