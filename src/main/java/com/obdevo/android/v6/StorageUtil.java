/*
 * Creates, finds and clears "photo-" ".jpg" files in the app's external pictures directory, and
 * reports whether external storage is mounted. createEmptyPhotoFile and findFiles share the same
 * prefix and suffix, so the files it creates are the ones the cleanup scans.
 */
package com.obdevo.android.v6;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

final class StorageUtil {

    static final String PHOTO_PREFIX = "photo-";
    static final String PHOTO_SUFFIX = ".jpg";

    private StorageUtil() {
    }

    static File createEmptyPhotoFile(Context context) throws IOException {

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique middle part, e.g. "photo-123.jpg", and leaves the file
        // zero-length until something writes to it. A null directory sends it to the system temp
        // directory.
        return File.createTempFile(PHOTO_PREFIX, PHOTO_SUFFIX, dir);
    }

    static void deleteEmptyPhotoFiles(Context context) {

        File[] files = findFiles(context, PHOTO_PREFIX, PHOTO_SUFFIX);
        // Only zero-length regular files are deleted, so photos that received data survive. The
        // null check covers an unavailable directory or a failed listing.
        for (int i = 0; files != null && i < files.length; ++i)
            if (files[i].isFile() && (files[i].length() == 0))
                files[i].delete();
    }

    static File[] findFiles(Context context, final String prefix, final String suffix) {

        // getExternalFilesDir returns null when external storage is unavailable: no files then.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            return null;
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                return filename.startsWith(prefix) && filename.endsWith(suffix);
            }
        });
    }

    static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        if (!result)
            Log.i("ObdeVo", "isExternalStorageMounted: " + state);

        return result;
    }
}
