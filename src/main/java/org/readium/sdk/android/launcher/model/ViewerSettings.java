/*
 * Immutable reader settings that toJSON turns into the object handed to the reader page. Each enum
 * maps to a fixed string: SyntheticSpreadMode by its lower-cased name and ScrollMode by its own
 * value.
 */
package org.readium.sdk.android.launcher.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader's layout: spread, scrolling, font size (%) and the gap between columns (px).
 */
public class ViewerSettings {

    public enum SyntheticSpreadMode {
        AUTO, DOUBLE, SINGLE
    }

    public enum ScrollMode {
        /**
         * The string in each constructor call is what the reader receives, not the constant's
         * name; e.g. DOCUMENT is sent as "scroll-doc".
         */
        AUTO("auto"), DOCUMENT("scroll-doc"), CONTINUOUS("scroll-continuous");

        private final String value;

        ScrollMode(String value) {
            this.value = value;
        }
    }

    private final SyntheticSpreadMode syntheticSpreadMode;
    private final ScrollMode scrollMode;
    private final int fontSize;
    private final int columnGap;

    public ViewerSettings(SyntheticSpreadMode syntheticSpreadMode, ScrollMode scrollMode, int fontSize, int columnGap) {
        this.syntheticSpreadMode = syntheticSpreadMode;
        this.scrollMode = scrollMode;
        this.fontSize = fontSize;
        this.columnGap = columnGap;
    }

    public SyntheticSpreadMode getSyntheticSpreadMode() {
        return syntheticSpreadMode;
    }

    public ScrollMode getScrollMode() {
        return scrollMode;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getColumnGap() {
        return columnGap;
    }

    /**
     * {"syntheticSpread":"auto|double|single","scroll":"auto|scroll-doc|scroll-continuous","fontSize":100,"columnGap":20}
     */
    public JSONObject toJSON() throws JSONException {
        // Locale.US keeps the lower-casing the same on every device: SINGLE always becomes
        // "single", even where the default locale would turn "I" into a dotless "ı".
        return new JSONObject()
                .put("syntheticSpread", syntheticSpreadMode.name().toLowerCase(Locale.US))
                .put("scroll", scrollMode.value)
                .put("fontSize", fontSize)
                .put("columnGap", columnGap);
    }
}
