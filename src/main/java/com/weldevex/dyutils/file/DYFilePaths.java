/*
 * Finds the SDK's scripts folder under the app's files dir, creating it when needed, and empties
 * it for a reset. Both public methods need DYEngine to hold a context. resetDYFiles goes through
 * getScriptsFolder, so a reset also creates the folder if it is missing.
 */
package com.weldevex.dyutils.file;

import android.content.Context;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYEngine;

import java.io.File;

/**
 * The SDK keeps its downloaded scripts and data in one folder under the app's files dir.
 */
public class DYFilePaths {

    private static final String SCRIPTS_FOLDER = "DYScripts";

    /**
     * The folder, made when missing; null without a context.
     */
    public static File getScriptsFolder() {
        Context context = DYEngine.getContext();
        if (context == null) {
            return null;
        }
        File folder = new File(context.getFilesDir(), SCRIPTS_FOLDER);
        // A failed mkdirs is only logged, and the folder is returned anyway, so a caller may get a
        // path that does not exist on disk.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            DYLogger.w("Failed to create folder ", folder);
        }
        return folder;
    }

    /**
     * Deletes every file the SDK keeps; true when all are gone.
     */
    public static boolean resetDYFiles() {
        File folder = getScriptsFolder();
        // The folder itself stays; only what is inside it is deleted.
        return folder != null && deleteContent(folder);
    }

    private static boolean deleteContent(File folder) {
        boolean deleted = true;
        // listFiles gives null when the path is not a directory or cannot be read, and that case
        // counts as success.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children are deleted first because File.delete fails on a directory that is not
                // empty. The &= keeps going after a failure, so as much as possible is removed,
                // but any failure makes the result false.
                if (file.isDirectory()) {
                    deleted &= deleteContent(file);
                }
                deleted &= file.delete();
            }
        }
        return deleted;
    }
}
