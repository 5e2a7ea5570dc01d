// Stands in for the Readium SDK's Package: the OPF package document of a book (metadata,
// manifest and spine) and the bytes of the book's zip entries.
package org.readium.sdk.android;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Package {
    private final ZipFile mZip;
    /** The folder of the package document in the zip, "" or ending with "/". */
    private final String mFolder;
    private final List<SpineItem> mSpineItems = new ArrayList<SpineItem>();
    /** Keyed by the decoded href, relative to the package document's folder. */
    private final Map<String, ManifestItem> mManifestItems = new HashMap<String, ManifestItem>();
    private String mRootUrl;

    String version;
    /** The book's rendition:layout, "reflowable" or "pre-paginated", or null. */
    String renditionLayout;

    Package(ZipFile zip, String packagePath) throws IOException, XmlPullParserException {
        mZip = zip;
        mFolder = packagePath.substring(0, packagePath.lastIndexOf('/') + 1);
        Map<String, ManifestItem> itemsById = new HashMap<String, ManifestItem>();
        XmlPullParser parser = parser(zip, packagePath);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("package")) {
                version = parser.getAttributeValue(null, "version");
            } else if (name.equals("meta") && "rendition:layout".equals(parser.getAttributeValue(null, "property"))) {
                renditionLayout = parser.nextText().trim();
            } else if (name.equals("item")) {
                ManifestItem item = new ManifestItem(parser.getAttributeValue(null, "href"),
                        parser.getAttributeValue(null, "media-type"));
                itemsById.put(parser.getAttributeValue(null, "id"), item);
                mManifestItems.put(Uri.decode(item.href), item);
            } else if (name.equals("itemref")) {
                String idref = parser.getAttributeValue(null, "idref");
                ManifestItem item = itemsById.get(idref);
                mSpineItems.add(new SpineItem(idref, item != null ? item.href : null,
                        parser.getAttributeValue(null, "properties")));
            }
        }
    }

    static XmlPullParser parser(ZipFile zip, String path) throws IOException, XmlPullParserException {
        byte[] data = read(zip, path);
        if (data == null) {
            throw new FileNotFoundException(path);
        }
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), null);
        return parser;
    }

    private static byte[] read(ZipFile zip, String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            return null;
        }
        InputStream in = zip.getInputStream(entry);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The bytes of the zip entry at path (a path in the zip, not URL-encoded), or null when the
     * book has no such entry.
     */
    public byte[] readEntry(String path) throws IOException {
        return read(mZip, path);
    }

    public void setRootUrls(String rootUrl, String mediaOverlaysRootUrl) {
        mRootUrl = rootUrl;
    }

    public String getRootUrl() {
        return mRootUrl;
    }

    /**
     * The folder of the package document in the zip, ending with "/"; "/" when it is the zip's
     * root.
     */
    public String getBasePath() {
        return mFolder.isEmpty() ? "/" : mFolder;
    }

    public List<SpineItem> getSpineItems() {
        return mSpineItems;
    }

    public SpineItem getSpineItem(String idref) {
        for (SpineItem item : mSpineItems) {
            if (item.getIdRef().equals(idref)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The manifest item of an href relative to the package document's folder, or null.
     */
    public ManifestItem getManifestItem(String relativePath) {
        return mManifestItems.get(Uri.decode(relativePath));
    }
}
