package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the reader opens the book: the first page of a spine item. As JSON: {"idref":"…"}.
 */
public class OpenPageRequest {
    private final String idref;

    private OpenPageRequest(String idref) {
        this.idref = idref;
    }

    public static OpenPageRequest fromIdref(String idref) {
        return new OpenPageRequest(idref);
    }

    public static OpenPageRequest fromJSON(String json) throws JSONException {
        return new OpenPageRequest(new JSONObject(json).getString("idref"));
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("idref", idref);
    }
}
