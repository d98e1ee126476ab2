package com.solnodor.chengxinchat.apputils;

import java.io.File;

public class FileSizeUtils {

    /**
     * Size of a file, or of everything under a folder, in the unit given by type: 1 B, 2 KB, 3 MB,
     * 4 GB. A missing path has size 0.
     */
    public static double getFileOrFilesSize(String filePath, int type) {
        return getSize(new File(filePath)) / Math.pow(1024, type - 1);
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
