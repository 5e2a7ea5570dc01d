// Stands in for the Readium SDK's SpineItem: an itemref of the package's spine.
package org.readium.sdk.android;

public class SpineItem {
    private final String mIdRef;
    private final String mHref;
    private final String mProperties;

    SpineItem(String idRef, String href, String properties) {
        mIdRef = idRef;
        mHref = href;
        mProperties = properties != null ? properties : "";
    }

    public String getIdRef() {
        return mIdRef;
    }

    /**
     * The manifest href of the item, relative to the package document's folder, as written there.
     */
    public String getHref() {
        return mHref;
    }

    /**
     * The itemref's own rendition:layout property wins over the book's.
     */
    public boolean isFixedLayout(Package pkg) {
        if (mProperties.contains("rendition:layout-pre-paginated")) {
            return true;
        }
        if (mProperties.contains("rendition:layout-reflowable")) {
            return false;
        }
        return "pre-paginated".equals(pkg.renditionLayout);
    }
}
