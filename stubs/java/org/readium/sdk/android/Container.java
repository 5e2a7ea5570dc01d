// Stands in for the Readium SDK's Container: an opened .epub zip and the package that
// META-INF/container.xml points to.
package org.readium.sdk.android;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Container {
    private static final AtomicLong sNextNativePtr = new AtomicLong(1);

    private final long mNativePtr = sNextNativePtr.getAndIncrement();
    private final String mPath;
    private final ZipFile mZip;
    private final Package mDefaultPackage;

    Container(String path) throws IOException, XmlPullParserException {
        mPath = path;
        mZip = new ZipFile(path);
        XmlPullParser parser = Package.parser(mZip, "META-INF/container.xml");
        String packagePath = null;
        while (packagePath == null && parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("rootfile")) {
                packagePath = parser.getAttributeValue(null, "full-path");
            }
        }
        mDefaultPackage = new Package(mZip, packagePath);
    }

    void close() throws IOException {
        mZip.close();
    }

    /**
     * A number that tells this opened book from all others in the process.
     */
    public long getNativePtr() {
        return mNativePtr;
    }

    public Package getDefaultPackage() {
        return mDefaultPackage;
    }

    /**
     * The path of the .epub file.
     */
    public String getName() {
        return mPath;
    }
}
