/*
 * String helpers for human-readable sizes and for splitting a path into name and extension, using
 * the last platform separator and the last dot. Each path helper returns null for a null path.
 */
package com.calbemex.lab.util;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final boolean DEBUG = false;

    /**
     * 获取指定文件大小
     */
    public static String getReadableFileSize(int size) {
        DecimalFormat dec = new DecimalFormat("###.#");
        float fileSize = size / 1024f;
        String suffix = " KB";
        if (size > 1024) {
            if (fileSize > 1024) {
                fileSize /= 1024;
                if (fileSize > 1024) {
                    fileSize /= 1024;
                    suffix = " GB";
                } else {
                    suffix = " MB";
                }
            }
        }
        return dec.format(fileSize) + suffix;
    }

    public static String getFileNameWithoutExtension(String path) {
        if (path == null) {
            return null;
        }
        // begin is -1 when the path has no separator, so the name starts at 0.
        int begin = path.lastIndexOf(File.separator);
        // A dot before the last separator belongs to a directory, so the name runs to the end:
        // "a.b/c" gives "c".
        int end = path.lastIndexOf(".");
        if (end < 0) {
            end = path.length();
        } else if (end < begin) {
            end = path.length();
        }
        return path.substring(begin + 1, end);
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Without a separator, the whole path is the name.
        int begin = path.lastIndexOf(File.separator);
        if (begin >= 0) {
            return path.substring(begin + 1, path.length());
        }
        return path;
    }

    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        // The result keeps its leading dot, e.g. ".png". It is an empty string when the file name
        // has no dot.
        int end = path.lastIndexOf(".");
        // Uses the same directory guard: "a.b/c" returns "" because its only dot lies before the
        // separator.
        if (end > path.lastIndexOf(File.separator)) {
            return path.substring(end);
        }
        return "";
    }


}
