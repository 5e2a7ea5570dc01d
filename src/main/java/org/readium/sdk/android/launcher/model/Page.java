/*
 * Immutable record of one open page: the spine item's idref, the page's index within that item and
 * the item's page count. Built in this package from the reader's JSON.
 */
package org.readium.sdk.android.launcher.model;

/**
 * A page the reader shows: a page of a spine item.
 */
public class Page {
    private final String idref;
    private final int spineItemPageIndex;
    private final int spineItemPageCount;

    Page(String idref, int spineItemPageIndex, int spineItemPageCount) {
        this.idref = idref;
        this.spineItemPageIndex = spineItemPageIndex;
        this.spineItemPageCount = spineItemPageCount;
    }

    public String getIdref() {
        return idref;
    }

    /**
     * 0-based.
     */
    public int getSpineItemPageIndex() {
        return spineItemPageIndex;
    }

    public int getSpineItemPageCount() {
        return spineItemPageCount;
    }
}
