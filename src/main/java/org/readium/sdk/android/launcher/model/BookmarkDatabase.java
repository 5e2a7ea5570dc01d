/*
 * Appends a bookmark to a per-book JSON array in the "bookmarks" shared preferences. Each call
 * reads the stored string, or "[]" when the book has none, adds one object, and writes the whole
 * array back. Adding the same bookmark twice stores it twice.
 */
package org.readium.sdk.android.launcher.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valrelia.community.foundation.model.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The readers' bookmarks, kept in shared preferences: per book name, a JSON list of
 * {"title","idref","contentCFI"}.
 */
public class BookmarkDatabase {
    private static final String TAG = "BookmarkDatabase";

    private static final BookmarkDatabase sInstance = new BookmarkDatabase();

    public static BookmarkDatabase getInstance() {
        return sInstance;
    }

    public void addBookmark(String bookName, String title, String idref, String contentCfi) {
        // Model.getInstance().appCtx must already be set, or this call fails.
        SharedPreferences prefs = Model.getInstance().appCtx.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
        try {
            JSONArray bookmarks = new JSONArray(prefs.getString(bookName, "[]"));
            bookmarks.put(new JSONObject()
                    .put("title", title)
                    .put("idref", idref)
                    .put("contentCFI", contentCfi));
            // apply() updates the in-memory preferences right away and writes them to disk in the
            // background.
            prefs.edit().putString(bookName, bookmarks.toString()).apply();
        } catch (JSONException e) {
            // A JSON error is only logged, and then nothing is saved for this call.
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }
}
