package org.readium.sdk.android.launcher.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.Package;
import org.readium.sdk.android.SpineItem;

/**
 * The calls into the reader page (readium-shared-js/reader.html), each made as a "javascript:" URL
 * on ReadiumSDK.reader.
 */
public class ReadiumJSApi {
    private static final String TAG = "ReadiumJSApi";

    public interface JSLoader {
        void loadJS(String javascript);
    }

    private final JSLoader mJSLoader;

    public ReadiumJSApi(JSLoader jsLoader) {
        mJSLoader = jsLoader;
    }

    /**
     * Hands the reader {"package":{"rootUrl":"http://…/<base path>","spine":[{"idref","href",
     * "fixedLayout"}, …]},"settings":{…},"openPageRequest":{"idref":"…"} or null}.
     */
    public void openBook(Package pkg, ViewerSettings viewerSettings, OpenPageRequest openPageRequest) {
        try {
            JSONArray spine = new JSONArray();
            for (SpineItem item : pkg.getSpineItems()) {
                spine.put(new JSONObject()
                        .put("idref", item.getIdRef())
                        .put("href", item.getHref())
                        .put("fixedLayout", item.isFixedLayout(pkg)));
            }
            String basePath = pkg.getBasePath().equals("/") ? "" : pkg.getBasePath();
            JSONObject book = new JSONObject()
                    .put("package", new JSONObject()
                            .put("rootUrl", pkg.getRootUrl() + basePath)
                            .put("spine", spine))
                    .put("settings", viewerSettings.toJSON())
                    .put("openPageRequest", openPageRequest != null ? openPageRequest.toJSON() : JSONObject.NULL);
            call("openBook(" + book + ")");
        } catch (JSONException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Opens the first page of the spine item at spineIndex (0-based).
     */
    public void openPage(int spineIndex) {
        call("openSpineItemIndex(" + spineIndex + ")");
    }

    public void openPageLeft() {
        call("openPageLeft()");
    }

    public void openPageRight() {
        call("openPageRight()");
    }

    public void updateSettings(ViewerSettings viewerSettings) {
        try {
            call("updateSettings(" + viewerSettings.toJSON() + ")");
        } catch (JSONException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    // A "javascript:" URL is percent-decoded before it runs, so a "%" in the JSON is sent as "%25".
    private void call(String readerCall) {
        mJSLoader.loadJS("javascript:ReadiumSDK.reader." + readerCall.replace("%", "%25"));
    }
}
