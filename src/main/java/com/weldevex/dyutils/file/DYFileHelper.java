/*
 * Small helpers over java.io.File. getFolderContent returns bare file names, not paths, in the
 * order listFiles gives them, which File does not specify.
 */
package com.weldevex.dyutils.file;

import java.io.File;
import java.util.ArrayList;

public class DYFileHelper {

    /**
     * The names of the plain files in the folder; empty when it holds none or can't be read.
     */
    public static ArrayList<String> getFolderContent(File folder) {
        ArrayList<String> names = new ArrayList<>();
        // listFiles returns null when the folder does not exist, is not a directory, or cannot be
        // read, and that case yields the empty list.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    public static String appendPath(String folder, String fileName) {
        // For example, ("/data/x", "a.js") gives "/data/x/a.js". The file does not need to exist.
        return new File(folder, fileName).getPath();
    }
}
