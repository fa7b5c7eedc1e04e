/*
 * Formats a byte count as a short size label with one decimal digit and no space before the unit.
 */
package com.elvotra.siju;

import android.content.Context;

public class FileSizes {

    public static String formatFileSize(Context context, long sizeInBytes) {

        if (sizeInBytes > 1024 * 1000 * 1000) {
            return sizeInBytes / (100 * 1024 * 1000) / 10f + "GB";
        }

        if (sizeInBytes > 1024 * 1000) {
            // Integer division truncates before the float divide: 5,000,000 / 102,400 = 48, then
            // 4.8MB.
            return sizeInBytes / (100 * 1024) / 10f + "MB";
        }

        if (sizeInBytes > 1024) {
            return sizeInBytes / (102) / 10f + "KB";
        }

        return sizeInBytes + "bytes";
    }
}
