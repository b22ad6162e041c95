package com.celites.androidexternalfilewriter;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the AndroidExternalFileWriter library's AppExternalFileWriter
 * (com.celites.androidexternalfilewriter), written from this app's calls.
 */
public class AppExternalFileWriter {

    /** The paths given are absolute, so the context is not needed. */
    public AppExternalFileWriter(Context context) {
    }

    /** True if path is an existing file; with readWrite, one this app can also read and write. */
    public boolean isFileExists(String path, boolean readWrite) {
        File file = new File(path);
        return file.isFile() && (!readWrite || file.canRead() && file.canWrite());
    }

    /** True if path is an existing directory; with readWrite, one this app can also read and write. */
    public boolean isDirectoryExists(String path, boolean readWrite) {
        File dir = new File(path);
        return dir.isDirectory() && (!readWrite || dir.canRead() && dir.canWrite());
    }

    /** Deletes the directory with everything in it; a missing one is left as it is. */
    public void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }
}
