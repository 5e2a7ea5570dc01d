/*
 * Parses the reader's pagination JSON into a list of Page objects, in the order the array gives
 * them.
 */
package org.readium.sdk.android.launcher.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages the reader shows after a page change, from the JSON it reports:
 * {"openPages":[{"idref":"…","spineItemPageIndex":0,"spineItemPageCount":5}, …]}.
 */
public class PaginationInfo {
    private final List<Page> openPages = new ArrayList<Page>();

    /**
     * A missing "openPages" or page field throws JSONException, so no partial result is returned;
     * an empty array gives an empty list.
     */
    public static PaginationInfo fromJson(String json) throws JSONException {
        PaginationInfo info = new PaginationInfo();
        JSONArray pages = new JSONObject(json).getJSONArray("openPages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            info.openPages.add(new Page(page.getString("idref"), page.getInt("spineItemPageIndex"),
                    page.getInt("spineItemPageCount")));
        }
        return info;
    }

    public List<Page> getOpenPages() {
        // This is the internal list itself, so changes a caller makes show in this object.
        return openPages;
    }
}
