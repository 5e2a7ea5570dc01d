/*
 * Runs a minimal HTTP/1.1 server that answers each connection with one entry of an EPUB Package.
 * startServer binds on a background accept thread, which starts one thread per client. serve reads
 * the request line and any Range header. respond finds the entry, picks a MIME type, passes HTML
 * and XHTML through the DataPreProcessor and writes a 200, 206 or 404 reply with Connection:
 * close. stop closes the listening socket, which ends the accept loop.
 */
package org.readium.sdk.android.launcher.util;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.Package;

/**
 * Serves the entries of a book over HTTP, e.g. http://127.0.0.1:8080/OEBPS/Text/ch1.xhtml. A path
 * is looked up in the zip as it is, then under the package document's folder. HTML and XHTML
 * documents go through the DataPreProcessor first.
 */
public class EpubServer {
    private static final String TAG = "EpubServer";

    public interface DataPreProcessor {
        /**
         * The bytes to send instead of data, or null to send data as it is.
         */
        byte[] handle(byte[] data, String mime, String uriPath, ManifestItem item);
    }

    /**
     * MIME types by lower-case file extension. The values are the literals that callers compare
     * with ==.
     */
    public static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("xhtml", "application/xhtml+xml");
        MIME_TYPES.put("xml", "application/xml");
        MIME_TYPES.put("opf", "application/oebps-package+xml");
        MIME_TYPES.put("ncx", "application/x-dtbncx+xml");
        MIME_TYPES.put("smil", "application/smil+xml");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("js", "text/javascript");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("otf", "font/otf");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("webm", "video/webm");
    }

    /**
     * Only a single range matches, "bytes=200-" or "bytes=200-499". Suffix ranges such as
     * "bytes=-500" and lists of ranges fall through to a full 200 reply.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final String mHost;
    private final int mPort;
    private final Package mPackage;
    private final boolean mQuiet;
    private final DataPreProcessor mDataPreProcessor;

    /**
     * Set by startServer; stop must come after it.
     */
    private ServerSocket mServerSocket;

    public EpubServer(String host, int port, Package pkg, boolean quiet, DataPreProcessor dataPreProcessor) {
        mHost = host;
        mPort = port;
        mPackage = pkg;
        mQuiet = quiet;
        mDataPreProcessor = dataPreProcessor;
    }

    /**
     * Binds the port and answers requests on background threads until stop().
     */
    public void startServer() {
        try {
            // Created on the caller's thread so that stop() has a socket to close even before the
            // bind on the worker thread finishes; a bind error is only logged there and never
            // reaches the caller.
            final ServerSocket serverSocket = new ServerSocket();
            mServerSocket = serverSocket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Set before bind, so a restarted server can bind the port again while old
                        // connections are still in TIME_WAIT.
                        serverSocket.setReuseAddress(true);
                        serverSocket.bind(new InetSocketAddress(mHost, mPort));
                        // The only way out is an IOException from accept, which includes the one
                        // stop() causes by closing the socket.
                        while (true) {
                            final Socket client = serverSocket.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            }).start();
                        }
                    } catch (IOException e) {
                        // After stop() the socket is closed and the exception is expected, so only
                        // a failure on an open socket is logged.
                        if (!serverSocket.isClosed()) {
                            Log.e(TAG, "Server on " + mHost + ":" + mPort + " failed", e);
                        }
                    }
                }
            }, TAG).start();
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Frees the port at once; requests already being answered finish.
     */
    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    private void serve(Socket client) {
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes never fail to decode.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String range = null;
            // Reads headers up to the blank line and keeps only Range; the name is matched without
            // regard to case, and "Range: bytes=0-99" leaves "bytes=0-99". A request body is never
            // read.
            for (String line; (line = reader.readLine()) != null && line.length() > 0; ) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    range = line.substring("range:".length()).trim();
                }
            }
            // "GET /OEBPS/ch1.xhtml HTTP/1.1" gives method "GET" and target "/OEBPS/ch1.xhtml".
            String[] request = requestLine.split(" ");
            respond(client.getOutputStream(), request[0], request[1], range);
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        } finally {
            // The socket is closed after every request, including failed ones, which matches the
            // Connection: close header sent in every reply.
            try {
                client.close();
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
    }

    private void respond(OutputStream out, String method, String target, String range) throws IOException {
        // The query and fragment are dropped: "/a.xhtml?x=1#p" becomes "/a.xhtml".
        String uriPath = target.split("[?#]", 2)[0];
        if (!mQuiet) Log.d(TAG, method + " " + uriPath);
        // Percent-decoded, then the leading "/" is removed, e.g. "/Text/My%20ch.xhtml" becomes
        // "Text/My ch.xhtml".
        String path = Uri.decode(uriPath).substring(1);
        // A base path of "/" means the package document sits at the zip root, so nothing is
        // prefixed; any other base path is prefixed as it is.
        String folder = mPackage.getBasePath().equals("/") ? "" : mPackage.getBasePath();
        byte[] data = mPackage.readEntry(path);
        // Not found at the zip root, so it is tried again under the package folder, e.g.
        // "Text/ch1.xhtml" becomes folder + "Text/ch1.xhtml".
        if (data == null) {
            path = folder + path;
            data = mPackage.readEntry(path);
        }
        if (data == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            return;
        }

        // Manifest hrefs are relative to the package folder, so the folder prefix is removed
        // first; with an empty folder the path is used unchanged.
        ManifestItem item = mPackage.getManifestItem(path.startsWith(folder) ? path.substring(folder.length()) : path);
        // The text after the last dot, lower-cased: "IMG.JPG" gives "jpg" and so "image/jpeg". A
        // path with no dot is looked up whole, which usually misses and falls to the manifest
        // type.
        String mime = MIME_TYPES.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mime == null) {
            // A manifest media type is interned so that it is the same String object as an equal
            // literal; without one, the reply uses application/octet-stream.
            mime = item != null && item.getMediaType() != null ? item.getMediaType().intern() : "application/octet-stream";
        }
        // Only these two types go to the preprocessor, and a null result sends the original bytes.
        if (mime.equals("text/html") || mime.equals("application/xhtml+xml")) {
            byte[] processed = mDataPreProcessor.handle(data, mime, uriPath, item);
            if (processed != null) {
                data = processed;
            }
        }

        int start = 0;
        int end = data.length - 1;
        String status = "200 OK";
        String contentRange = "";
        Matcher rangeMatcher = range != null ? RANGE.matcher(range) : null;
        // Traced with 1000 bytes: "bytes=200-" gives 200-999 and a Content-Length of 800;
        // "bytes=200-5000" is cut to 999; "bytes=1000-" fails the check and the whole body goes
        // out with 200. The start is compared as a long, so a huge number is caught before
        // parseInt.
        if (rangeMatcher != null && rangeMatcher.matches() && Long.parseLong(rangeMatcher.group(1)) < data.length) {
            start = Integer.parseInt(rangeMatcher.group(1));
            if (rangeMatcher.group(2).length() > 0) {
                end = (int) Math.min(end, Long.parseLong(rangeMatcher.group(2)));
            }
            status = "206 Partial Content";
            contentRange = "Content-Range: bytes " + start + "-" + end + "/" + data.length + "\r\n";
        }
        out.write(("HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + mime + "\r\n"
                + "Content-Length: " + (end - start + 1) + "\r\n"
                + "Accept-Ranges: bytes\r\n"
                + contentRange
                + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
        // HEAD gets the same headers and Content-Length, but no body.
        if (!method.equals("HEAD")) {
            out.write(data, start, end - start + 1);
        }
        out.flush();
    }
}
