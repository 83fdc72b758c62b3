/*
 * Removes a tree depth first, children before their folder, because File.delete refuses a
 * non-empty directory. listFiles returns null for plain files and missing paths, which ends the
 * recursion there.
 */
package com.jalderio.amld.util;

import java.io.File;

public class DeleteFileUtil {
    /**
     * Deletes the folder with all it holds. A missing folder is no error.
     */
    public static void delFolder(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
