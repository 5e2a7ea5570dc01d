/*
 * Static helpers for the app: network checks, date and Base64 conversion, XML parsing, routing a
 * DocumentEntity to the right viewer activity, building server request XML, zip extraction, and
 * device and install identity. Many methods read shared state from the Model singleton (appCtx,
 * brandedClientId, isPublisherApp, isCatalogApp, readerEnt, appState, facade), so Model must
 * already hold the application context and these values before they are called. Connectivity
 * results reach callers through Model's CONNECTIVITY_CHANGED event rather than a return value.
 * Viewer launches pass the entity under the DOCUMENT extra key.
 */
package com.valrelia.community.foundation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.bralevo.activity.MuPDFActivityEx;
import com.valrelia.community.CONSTANTS;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.model.ContentAnnotation;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.Reachability;
import com.valrelia.community.views.DocumentViewer;
import com.valrelia.community.views.EPubViewer;
import com.valrelia.community.views.HTMLViewer;
import com.valrelia.community.views.ImageViewer;
import com.valrelia.community.views.ScannedViewer;
import com.valrelia.community.views.VideoViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Helper
{
    /**
     * Intent extra key under which the whole DocumentEntity is handed to every viewer started from
     * this class.
     */
    public static final String DOCUMENT = "DOCUMENT";
    /**
     * Intent extra key telling the viewer whether it was opened from a search result; notification
     * launches always send false.
     */
    public static final String fromSearch = "fromSearch";

    /**
     * True only when an active network exists, reports connected, and is not roaming, so a roaming
     * connection counts as offline. Unlike isNetworkAvailable it uses the passed context rather
     * than Model's appCtx.
     */
    public static boolean haveInternet(Context ctx)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info==null || !info.isConnected())
            return false;
        if(info.isRoaming())
            // no internet while roaming
            return false;
        return true;
    }

    /**
     * Null gives false; otherwise the whole sequence must match Android's EMAIL_ADDRESS pattern,
     * so leading or trailing spaces make it fail.
     */
    public final static boolean isValidEmail(CharSequence target)
    {
        if (target == null) {
            return false;
        }
        else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * With a mobile or wifi link up, a new Reachability is created, the handler is subscribed to
     * CONNECTIVITY_CHANGED for it, and it is executed with one empty string argument; the answer
     * arrives later through the event. With no link, bInternetAvailable is set false and the event
     * fires at once with null data, without subscribing the handler here.
     */
    public static void checkInternetAvailability(IEventListener handler)
    {
        if(Helper.isNetworkAvailable())
        {
            Reachability internet = new Reachability();
            // Subscribing before execute puts the handler in place before the check can fire the
            // event.
            Model.getInstance().subscribe("CONNECTIVITY_CHANGED", internet, handler);
            internet.execute(new String[]{""});
        }
        else
        {
            Model.getInstance().bInternetAvailable = false;
            Model.getInstance().fireEvent("CONNECTIVITY_CHANGED", null);
        }
    }
    /**
     * Reads the connectivity service from Model's appCtx. Mobile counts when CONNECTED or
     * CONNECTING, wifi only when CONNECTED, and roaming is not checked. The boxed result is never
     * null.
     */
    public static Boolean isNetworkAvailable()
    {
        Boolean networkAvailable = false;

        ConnectivityManager conMan = (ConnectivityManager) Model.getInstance().appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);

        //mobile and wifi
        NetworkInfo mobileNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(mobileNetwork != null && (mobileNetwork.getState() == NetworkInfo.State.CONNECTED || mobileNetwork.getState() == NetworkInfo.State.CONNECTING)) {
            networkAvailable = true;
        } else if(wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED){
            networkAvailable = true;
        }
        return networkAvailable;
    }

    /**
     * Reparses "MM-dd-yyyy HH:mm:ss" into "dd, MMMMMMM yyyy" with US month names, in the default
     * time zone; an input with month 03, day 07 and year yyyy comes out as "07, March yyyy". An
     * empty string or an unparsable one returns "" (the latter after printing the stack trace),
     * and null throws at equals.
     */
    public static String convertDate(String source) {
        String formattedString = "";

        if (!source.equals("")) {
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
            Date formatted = null;
            try {
                formatted = formatter.parse(source);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            SimpleDateFormat nformatted = new SimpleDateFormat("dd, MMMMMMM yyyy", Locale.US);
            if (formatted != null)
                formattedString = nformatted.format(formatted);
		}

        return formattedString;
    }

    /**
     * Same input layout, but it is parsed as UTC and then formatted in the device's default zone
     * and locale, so the day can shift: 23:30 UTC on day 07 prints as day 08 in a zone 30 or more
     * minutes ahead of UTC. Empty or unparsable input returns "".
     */
    @SuppressLint("SimpleDateFormat")
    public static String convertDatefromUTC(String source) {
        String formattedString = "";

        if (!source.equals("")) {
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date formatted = null;
            try {
                formatted = formatter.parse(source);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            SimpleDateFormat nformatted = new SimpleDateFormat("dd, MMMMMMM yyyy", Locale.getDefault());
            if (formatted != null)
                formattedString = nformatted.format(formatted);
        }

        return formattedString;
    }

    public static String getHost(String url)
    {
        String s = "";
        if(url!=null && url.length()!=0)
        {
            int doubleslash = url.indexOf("//");
            if(doubleslash == -1)
                doubleslash = 0;
            else
                doubleslash += 2;
            int end = url.indexOf('/', doubleslash);
            if(end < 0)
                end = url.length();
            s = url.substring(0, end);
        }
        return s;
    }

    /**
     * Encodes the UTF-8 bytes with DEFAULT flags, which wraps lines at 76 characters and appends a
     * line break, so "hi" yields "aGk=" plus a newline. Null input throws.
     */
    public static String base64Encode(String input) {
        byte[] data = null;
        try {
            data = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Inverse of base64Encode; line breaks in the input are ignored by the decoder, while
     * malformed Base64 makes Base64.decode throw IllegalArgumentException. Null is returned only
     * if UTF-8 were unsupported.
     */
    public static String base64Decode(String input) {
        byte[] data = Base64.decode(input, Base64.DEFAULT);
        String decoded = null;
        try {
            decoded = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decoded;
    }

    /**
     * Drives the given SAX handler over the file's contents; the handler holds whatever was
     * parsed. Returns false after logging on parser setup, SAX, or I/O failure (a missing file
     * included), and true otherwise.
     */
    public static boolean parseFile(DefaultHandler handler, String filename) {
        boolean bSuccess = true;
        try {
            // Create a builder factory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Create the builder and parse the file
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Create a new ContentHandler and apply it to the XML-Reader
            xr.setContentHandler(handler);
            File file = new File(filename);
            // The InputStreamReader decodes bytes with the platform default charset, so an
            // encoding named in the XML declaration is not applied.
            xr.parse(new InputSource(new InputStreamReader(new FileInputStream(file))));
        } catch (ParserConfigurationException pce) {
            bSuccess = false;
            Log.d("ParserConfigurationException:", pce.getMessage());
        } catch (SAXException se) {
            bSuccess = false;
            Log.d("SAXException:", se.getMessage());
        } catch (IOException ioe) {
            bSuccess = false;
            Log.d("IOException:", ioe.getMessage());
        }
        return bSuccess;
    }

    /**
     * Takes the text after the first '?', splits it on '&' and then '=', and renames the keys d, e
     * and c (any case) to docID, sid and tenantID. For "x?d=12&e=5&c=3&z" the result is {docID=12,
     * sid=5, tenantID=3}: "z" has no value and is skipped, as is "d=". Values are not URL-decoded,
     * a second '=' truncates the value, and a repeated key keeps the last value.
     */
    public static HashMap<String, String> parseQRcode(String link) {
        HashMap<String, String>parsedQR = new HashMap<String, String>();
        String[] linkcomponents = link.split("[?]");
        if(linkcomponents.length > 1)
        {
            String[] paircomponents = linkcomponents[1].split("[&]");
            for(int i = 0; i < paircomponents.length; i++)
            {
                String[] namevaluepair = paircomponents[i].split("=");
                String key = namevaluepair[0];
                if(key.equalsIgnoreCase("d"))
                    key = "docID";
                if(key.equalsIgnoreCase("e"))
                    key = "sid";
                if(key.equalsIgnoreCase("c"))
                    key = "tenantID";
                if(namevaluepair.length > 1)
                    parsedQR.put(key, namevaluepair[1]);
            }
        }
        else
        {
            // No query part, including a link ending in a bare '?', yields null rather than an
            // empty map, so callers must null-check.
            parsedQR = null;
        }
        return parsedQR;
    }

    public static boolean isNullEmpty(String str)
    {
        return str == null || str.length() == 0;
    } //if (str == null) OR if (str.length() == 0) then str is considered as empty.

    public static boolean isNullEmptySpace(String str)
    {
        return str == null || str.trim().length() == 0;
    } //if (str == null) OR if (str.trim().length() == 0) then str is considered as empty.

    /**
     * Same flow as parseFile but reading the string; null or empty input returns false before any
     * parser is built, and errors go to System.err instead of Log.
     */
    public static boolean parseXML(DefaultHandler handler, String xml) {
        if (isNullEmpty(xml)) {
            return false;
        }
        boolean bSuccess = true;
        try {
            // Create a builder factory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Create the builder and parse the string
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Create a new ContentHandler and apply it to the XML-Reader
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource();
            // With a character stream supplied the parser reads characters directly, so this
            // encoding only matters for byte input.
            inputSource.setEncoding("UTF-8");
            inputSource.setCharacterStream(new StringReader(xml));
            xr.parse(inputSource);
        } catch (ParserConfigurationException pce) {
            bSuccess = false;
            System.err.println("ParserConfigurationException:" + pce.getMessage());
        } catch (SAXException se) {
            bSuccess = false;
            System.err.println("SAXException:" + se.getMessage());
        } catch (IOException ioe) {
            bSuccess = false;
            System.err.println("IOException:" + ioe.getMessage());
        }
        return bSuccess;
    }

    /**
     * Builds a DOM tree with a default, non-namespace-aware factory; parse and configuration
     * errors propagate to the caller instead of being caught.
     */
    public static Document loadXMLFromString(String xml) throws Exception
    {
        //Get Document Builder
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        //Build Document
        InputSource is = new InputSource(new StringReader(xml));
        return builder.parse(is);
    }

    /**
     * Concatenates year, zero-based month, day, hour and minute without padding: year Y, March
     * (month 2), day 7, 14:05 gives Y followed by "27145". Two calls within the same minute return
     * the same string.
     */
    public static String getUniqueName()
    {
        Calendar c = Calendar.getInstance();
        String cyear = String.valueOf(c.get(Calendar.YEAR));
        String cmonth = String.valueOf(c.get(Calendar.MONTH));
        String cday = String.valueOf(c.get(Calendar.DATE));
        String chour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        String cmin = String.valueOf(c.get(Calendar.MINUTE));
        return cyear+cmonth+cday+chour+cmin;
    }

    /**
     * Routes on the exact, case-sensitive contenttype. DOCUMENT opens in MuPDFActivityEx only when
     * the local PDF is usable, otherwise in DocumentViewer, and both use startActivityForResult
     * with SCREEN_CONTENT; the other types use plain startActivity. The context must be an
     * Activity or the cast throws ClassCastException. isLocal is consulted only when no type
     * matches, and an unknown type with isLocal other than 1 starts nothing.
     */
    public static void launchContentViewer(Context context, DocumentEntity de, boolean isSearched) {
        Intent intent;
        if (de.contenttype.equals("DOCUMENT")) {
            // For clientid 5 and docId 42 this is "5/42/42.pdf", a path relative to the FileUtils
            // storage root.
            String filePath = de.clientid +"/"+de.docId + "/"+de.docId + ".pdf";
            // The && chain queries page sizes only once the file is cached and valid; the facade
            // must hold one size per page, matching pagecount, or the document goes to
            // DocumentViewer instead.
            if (FileUtils.isFileCached(filePath) && FileUtils.isFileValid(filePath) && Model.getInstance().facade.getPageSizes(de.docId).size() == de.pagecount) {
                Uri uri = Uri.parse(FileUtils.getCompletePath(filePath));
                intent = new Intent(context, MuPDFActivityEx.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);

                intent.putExtra("title", de.name);
                intent.putExtra("docid", de.docId);
                intent.putExtra(Helper.fromSearch, isSearched);
                intent.putExtra(Helper.DOCUMENT, de);
                intent.putExtra("show_thumbnails", true);
                ((Activity) context).startActivityForResult(intent, CONSTANTS.SCREEN_CONTENT);
            }
            else {
                intent = new Intent(context, DocumentViewer.class);
                intent.putExtra("docid", de.docId);
                intent.putExtra(Helper.fromSearch, isSearched);
                intent.putExtra(Helper.DOCUMENT, de);
                ((Activity) context).startActivityForResult(intent, CONSTANTS.SCREEN_CONTENT);
            }
        }
        else if (de.contenttype.equals("EPUB"))
        {
            intent = new Intent(context, EPubViewer.class);
            intent.putExtra("docid", de.docId);
            intent.putExtra(Helper.fromSearch, isSearched);
            intent.putExtra(Helper.DOCUMENT, de);
            ((Activity) context).startActivity(intent);
        }
        else if (de.contenttype.equals("PHOTO"))
        {
            intent = new Intent(context, ImageViewer.class);
            intent.putExtra("docid", de.docId);
            intent.putExtra(Helper.fromSearch, isSearched);
            intent.putExtra(Helper.DOCUMENT, de);
            ((Activity) context).startActivity(intent);
        }
        else if (de.contenttype.equals("VIDEO"))
        {
            intent = new Intent(context, VideoViewer.class);
            intent.putExtra("docid", de.docId);
            intent.putExtra(Helper.fromSearch, isSearched);
            intent.putExtra(Helper.DOCUMENT, de);
            ((Activity) context).startActivity(intent);
        }
        else if (de.contenttype.equals("HTML5"))
        {
            intent = new Intent(context, HTMLViewer.class);
            intent.putExtra("docid", de.docId);
            intent.putExtra(Helper.fromSearch, isSearched);
            intent.putExtra(Helper.DOCUMENT, de);
            ((Activity) context).startActivity(intent);
        }
        else if (de.contenttype.equals("WEBPAGE"))
        {
            // WEBPAGE reuses HTMLViewer; the extra "URL" carrying weburl is what sets it apart
            // from HTML5.
            Log.d("CONTENT_WEBPAGE:", de.contenttype + "de.docId:" + de.docId + "URL:" + de.weburl);
            intent = new Intent(context, HTMLViewer.class);
            intent.putExtra("docid", de.docId);
            intent.putExtra("URL", de.weburl);
            intent.putExtra(Helper.fromSearch, isSearched);
            intent.putExtra(Helper.DOCUMENT, de);
            ((Activity) context).startActivity(intent);
        }
        else if (de.isLocal == 1)
        {
            // The scanned viewer gets no fromSearch extra, so it sees only the default for that
            // key.
            intent = new Intent(context, ScannedViewer.class);
            intent.putExtra("docid", de.docId);
            intent.putExtra(Helper.DOCUMENT, de);
            ((Activity) context).startActivity(intent);
        }
    }

    /**
     * Same routing as launchContentViewer, but built as a back stack: addParentStack adds the
     * parent chain declared for the chosen viewer, the viewer intent is pushed last, and
     * startActivities opens them together so Back leads to the parents. No result is requested,
     * and docid, fromSearch=false and the entity are added after the branch so every route gets
     * them.
     */
    public static void launchContentFromNotification(Context context, DocumentEntity de) {
        Intent docRedirect = null;
        TaskStackBuilder task = TaskStackBuilder.create(context);
        if (de.contenttype.equals("DOCUMENT")) {
            String filePath = de.clientid +"/"+de.docId + "/"+de.docId + ".pdf";
            if (FileUtils.isFileCached(filePath) && FileUtils.isFileValid(filePath) && Model.getInstance().facade.getPageSizes(de.docId).size() == de.pagecount) {
                Uri uri = Uri.parse(FileUtils.getCompletePath(filePath));
                docRedirect = new Intent(context, MuPDFActivityEx.class);

                docRedirect.setAction(Intent.ACTION_VIEW);
                docRedirect.setData(uri);

                docRedirect.putExtra("title", de.name);
                docRedirect.putExtra("show_thumbnails", true);
                task.addParentStack(MuPDFActivityEx.class);
            } else {
                docRedirect = new Intent(context, DocumentViewer.class);
                task.addParentStack(DocumentViewer.class);
            }
        }
        else if (de.contenttype.equals("EPUB")) {
            docRedirect = new Intent(context, EPubViewer.class);
            task.addParentStack(EPubViewer.class);
        }
        else if (de.contenttype.equals("PHOTO")) {
            docRedirect = new Intent(context, ImageViewer.class);
            task.addParentStack(ImageViewer.class);
        }
        else if (de.contenttype.equals("VIDEO")) {
            docRedirect = new Intent(context, VideoViewer.class);
            task.addParentStack(VideoViewer.class);
        }
        else if (de.contenttype.equals("HTML5")) {
            docRedirect = new Intent(context, HTMLViewer.class);
            task.addParentStack(HTMLViewer.class);
        }
        else if (de.contenttype.equals("WEBPAGE")) {
            docRedirect = new Intent(context, HTMLViewer.class);
            task.addParentStack(HTMLViewer.class);
            docRedirect.putExtra("URL", de.weburl);
        }
        else if (de.isLocal == 1) {
            docRedirect = new Intent(context, ScannedViewer.class);
            task.addParentStack(ScannedViewer.class);
        }
        else {
            // Returning here keeps docRedirect non-null for the shared extras below.
            return;
        }

        docRedirect.putExtra("docid", de.docId);
        docRedirect.putExtra(Helper.fromSearch, false);
        docRedirect.putExtra(Helper.DOCUMENT, de);
        task.addNextIntent(docRedirect);
        task.startActivities();
    }

    /**
     * Gives the last searched term from appState when isResult is true and "" otherwise.
     */
    public static String getSearchTags(boolean isResult) {
        String searchTerm = "";
        if (isResult)
            searchTerm = Model.getInstance().appState.lastSearched;

        return searchTerm;
    }

    /**
     * Builds the document-list request by string concatenation from Model flags. A reader app asks
     * for its reader's documents, limited to the branded client unless brandedClientId is "0"; a
     * publisher app asks for branded-client documents, or catalog-client documents when
     * isCatalogApp is set. For readerid 7 with brandedClientId "0" the params element is
     * readerid="7" currentedonly="true". The reader branches require readerEnt to be set, and
     * brandedClientId must be non-null there.
     */
    public static String getRequestForAllDocuments() {
        String reqXml;
        if (Model.getInstance().isPublisherApp == false)
        {
            if (!Model.getInstance().brandedClientId.equals("0") )
            {
                reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request>" + "<operation opcode=\""+ "GET_READER_DOCUMENTS_EX"+"\"><params readerid=\""+ Model.getInstance().readerEnt.readerid+"\" currentedonly=\"true\" clientid=\"" + Model.getInstance().brandedClientId + "\" /></operation></request>";
            }
            else
            {
                reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request>" + "<operation opcode=\""+ "GET_ALL_READER_DOCUMENTS"+"\"><params readerid=\""+ Model.getInstance().readerEnt.readerid+"\" currentedonly=\"true\" /></operation></request>";
            }
        }
        else if (Model.getInstance().isCatalogApp == false)
        {
            reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request>" + "<operation opcode=\""+"GET_DOCUMENTS_FOR_BRANDED_CLIENT"+"\"><params clientid=\""+ Model.getInstance().brandedClientId+"\" /></operation></request>";
        }
        else
        {
            reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request>" + "<operation opcode=\""+"GET_DOCUMENTS_FOR_CATALOG_CLIENT"+"\"><params clientid=\""+ Model.getInstance().brandedClientId+"\" /></operation></request>";
        }
        return reqXml;
    }
	
	/**
	 * Pull-parses the metadata file at the app-relative path into a map from each page's pageno
	 * attribute to its annotations, in file order. For page pageno="3" holding one annotation with
	 * left="0.1", the result is {"3": [that annotation]}. A repeated pageno replaces the earlier
	 * list.
	 */
	public static HashMap<String, ArrayList<ContentAnnotation>> parseMetadata(String pathname)
    {
        HashMap<String, ArrayList<ContentAnnotation>> metadata = new HashMap<String, ArrayList<ContentAnnotation>>();
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new FileReader(new File(FileUtils.getCompletePath(pathname))));
            int eventType = xpp.getEventType();
            ArrayList<ContentAnnotation>annotations = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_DOCUMENT) {
                    // checks the start of document
                } else if(eventType == XmlPullParser.START_TAG) {
                    // Tags other than page and annotation fall through untouched, so unknown
                    // elements are ignored rather than rejected.
                    if(!xpp.getName().equals("metadata")) //reject unique tags
                    {
                        if(xpp.getName().equals("page"))
                        {
                            String pageno = xpp.getAttributeValue(null, "pageno");
                            annotations = new ArrayList<ContentAnnotation>();
                            metadata.put(pageno, annotations);
                        }
                        else if(xpp.getName().equals("annotation"))
                        {
                            ContentAnnotation ann = new ContentAnnotation();
                            ann.type = xpp.getAttributeValue(null, "type");
                            ann.left = Float.parseFloat(xpp.getAttributeValue(null, "left"));
                            ann.top = Float.parseFloat(xpp.getAttributeValue(null, "top"));
                            ann.width = Float.parseFloat(xpp.getAttributeValue(null, "width"));
                            ann.height = Float.parseFloat(xpp.getAttributeValue(null, "height"));
                            ann.link = xpp.getAttributeValue(null, "link");
                            annotations.add(ann);
                        }
                    }
                }
                eventType = xpp.next();
            }
        }
        catch(Exception e){}

        return metadata;
    }
	
	/**
	 * Bytes the VM can still allocate: unused space in the current heap plus the room the heap may
	 * still grow. With max 256 MB, total 64 MB and free 10 MB the result is 10 + 192 = 202 MB.
	 */
	public static long getAvailableMemory()
    {
        Runtime info = Runtime.getRuntime();
        long freeSize = info.freeMemory();
        long totalSize = info.totalMemory();
        long maxSize = info.maxMemory();
        return freeSize+(maxSize-totalSize);
    }
	
	/**
	 * Extracts each file entry under rootDirloc, copying in 4 KB chunks and overwriting existing
	 * files. Directory entries are not created on their own, so empty directories in the archive
	 * are not reproduced. An IOException on any entry aborts the rest, leaving earlier files in
	 * place.
	 */
	public static final void unpack(String ziplocation,String rootDirloc) throws IOException {
        File zipFile=new File(ziplocation);
        File rootDir=new File(rootDirloc);
            ZipFile zip = new ZipFile(zipFile);
        // The trailing separator makes the prefix check exact: with root "/a/out", a path
        // "/a/outx/f" does not start with "/a/out/" and is skipped.
        String rootPath = rootDir.getCanonicalPath() + File.separator;
        Enumeration<?> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            File f = new File(rootDir, entry.getName());
            // skip entries that would be written outside the target directory
            if (!f.getCanonicalPath().startsWith(rootPath)) {
                continue;
            }

            if (!entry.isDirectory()) {
                // Parents are created only for files that do not yet exist; an existing file is
                // truncated by FileOutputStream instead.
                if (!f.exists()) {
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                }

                InputStream is = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(f);

                byte[] buf = new byte[4096];
                int r;
                while((r=is.read(buf)) != -1) {
                    os.write(buf, 0, r);
                }
                os.close();
                is.close();
            }
        }
    }

    /**
     * The app's package name with "-android" appended.
     */
    public static String getAppKey() {
        return Model.getInstance().appCtx.getPackageName() + "-android";
    }

    /**
     * Publisher apps report PUBLISHER-Android, or CATALOG-Android when also a catalog app; other
     * apps report COMMUNITY-Android when brandedClientId is not "0", and the generic type
     * otherwise. isCatalogApp matters only for publisher apps, as in getRequestForAllDocuments.
     */
    public static String getAppType() {
        String appType = "GENERIC-COMMUNITY-Android";
        if (Model.getInstance().isPublisherApp)
        {
            appType = "PUBLISHER-Android";

            if (Model.getInstance().isCatalogApp)
                appType = "CATALOG-Android";
        }
        else if (!Model.getInstance().brandedClientId.equals("0"))
        {
            appType = "COMMUNITY-Android";
        }

        return appType;
    }

    /**
     * The Settings.Secure ANDROID_ID read through Model's appCtx content resolver.
     */
    public static String getDeviceID()
    {
        return Settings.Secure.getString(Model.getInstance().appCtx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The kernel version from the os.version property, with the build's incremental value in
     * parentheses.
     */
    public static String getOSVersion() {
        return System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
    }

    public static String getDeviceType()
    {
        return getDeviceName();
    }

    /**
     * When the model already begins with the manufacturer (case-sensitive), only the capitalized
     * model is returned, so "Foo" with "Foo X1" gives "Foo X1"; otherwise "acme" with "Z2" gives
     * "Acme Z2". The one manufacturer matched below is always printed in upper case, before its
     * model.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            // make sure "HTC" is fully capitalized.
            return "HTC " + model;
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Upper-cases the first letter at the start and after each whitespace and leaves other
     * characters unchanged; non-letters do not consume the pending capital, so "2go x" becomes
     * "2Go X". Null or empty input is returned as is.
     */
    private static String capitalize(String str) {
        if (!TextUtils.isEmpty(str)) {
            char[] arr = str.toCharArray();
            boolean capitalizeNext = true;
            String phrase = "";
            for (char c : arr) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase += Character.toUpperCase(c);
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase += c;
            }
            return phrase;
        }
        return str;
    }

    /**
     * Reads the "appinstalled" int from preferences named after the package; a missing key
     * defaults to 0 and gives false.
     */
    public static boolean isAppInstallationRegistered()
    {
        SharedPreferences settings = Model.getInstance().appCtx.getSharedPreferences(Model.getInstance().appCtx.getPackageName(), Context.MODE_PRIVATE);
        int val = settings.getInt("appinstalled", 0);
        return val != 0;
    }

    /**
     * Stores the flag with commit, which writes synchronously and whose result is ignored, then
     * tracks an install event tagged with brandedClientId. Nothing here checks the flag first, so
     * every call reports another install; pair it with isAppInstallationRegistered.
     */
    public static void registerAppInstallation()
    {
        SharedPreferences settings = Model.getInstance().appCtx.getSharedPreferences(Model.getInstance().appCtx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("appinstalled", 1);
        editor.commit(); // apply changes

        //track app install event
        Model.getInstance().eventTracker.track(CONSTANTS.EVENT_INSTALL, "", "0", "0",
                "0", "0", "", "", "", "0", Model.getInstance().brandedClientId);
    }
}
