// Stands in for the Readium SDK's EPub3 entry point: opens an .epub file through Container.
package org.readium.sdk.android;

import android.util.Log;

public class EPub3 {
    private static final String TAG = "EPub3";

    /**
     * The books are read straight from their zip, so nothing is cached.
     */
    public static void setCachePath(String cachePath) {
    }

    /**
     * The file is a readable EPUB whose package document is of version 3.
     */
    public static boolean isEpub3Book(String path) {
        try {
            Container container = new Container(path);
            container.close();
            return container.getDefaultPackage().version.startsWith("3");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The opened book, or null when it can't be read.
     */
    public static Container openBook(String path) {
        try {
            return new Container(path);
        } catch (Exception e) {
            Log.e(TAG, "Can't open " + path, e);
            return null;
        }
    }
}
