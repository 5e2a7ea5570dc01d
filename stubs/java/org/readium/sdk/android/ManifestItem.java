// Stands in for the Readium SDK's ManifestItem: an item of the package's manifest.
package org.readium.sdk.android;

public class ManifestItem {
    final String href;
    private final String mMediaType;

    ManifestItem(String href, String mediaType) {
        this.href = href;
        mMediaType = mediaType;
    }

    public String getMediaType() {
        return mMediaType;
    }
}
