package org.readium.sdk.android.launcher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bralevo.view.TwoWayView;
import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.ReviewUtils;
import com.valrelia.community.foundation.SettingsUtils;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ValreliaWS;
import com.valrelia.community.views.documentview.EPUBThumbnailAdapter;
import com.valrelia.community.views.documentview.LinkedHttpViewFragment;
import com.valrelia.community.views.documentview.SwipeGestureListener;
import com.valrelia.community.views.documentview.SwipeGestureManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.SpineItem;
import org.readium.sdk.android.launcher.model.BookmarkDatabase;
import org.readium.sdk.android.launcher.model.OpenPageRequest;
import org.readium.sdk.android.launcher.model.Page;
import org.readium.sdk.android.launcher.model.PaginationInfo;
import org.readium.sdk.android.launcher.model.ReadiumJSApi;
import org.readium.sdk.android.launcher.model.ViewerSettings;
import org.readium.sdk.android.launcher.util.EpubServer;
import org.readium.sdk.android.launcher.util.HTMLUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("NewApi")
public class WebViewActivity extends FragmentActivity implements SwipeGestureListener,
        ViewerSettingsDialog.OnViewerSettingsChange, LinkedHttpViewFragment.LinkedDialogListener {
    private static final String TAG = "WebViewActivity";

    /**
     * Base of the bundled reader assets. It forms READER_SKELETON, and cleanResourceUrl strips it
     * from intercepted URLs.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/readium-shared-js/";

    /**
     * Defines a one-shot setter inside each content document. When called with an object, it
     * installs that object as navigator.epubReadingSystem, deletes itself, and removes both
     * injected script elements by id so they do not stay in the content DOM.
     */
    private static final String INJECT_EPUB_RSO_SCRIPT_1 =
            "window.readium_set_epubReadingSystem = function (obj) {\n" +
                    "window.navigator.epubReadingSystem = obj;\n" +
                    "window.readium_set_epubReadingSystem = undefined;\n" +
                    "var el1 = document.getElementById(\"readium_epubReadingSystem_inject1\");\n" +
                    "if (el1 && el1.parentNode) { el1.parentNode.removeChild(el1); }\n" +
                    "var el2 = document.getElementById(\"readium_epubReadingSystem_inject2\");\n" +
                    "if (el2 && el2.parentNode) { el2.parentNode.removeChild(el2); }\n" +
                    "};";

    /**
     * Runs in the top-level reader page and walks every frame recursively. For each frame that
     * still has the setter, it passes on the top window's navigator.epubReadingSystem. The
     * returned trace string of hrefs and markers is only logged.
     */
    private static final String INJECT_EPUB_RSO_SCRIPT_2 =
            "var epubRSInject =\n" +
                    "function(win) {\n" +
                    "var ret = '';\n" +
                    "ret += win.location.href;\n" +
                    "ret += ' ---- ';\n" +
                    "if (win.frames)\n" +
                    "{\n" +
                    "for (var i = 0; i < win.frames.length; i++)\n" +
                    "{\n" +
                    "var iframe = win.frames[i];\n" +
                    "ret += ' IFRAME ';\n" +
                    "if (iframe.readium_set_epubReadingSystem)\n" +
                    "{\n" +
                    "ret += ' EPBRS ';\n" +
                    "iframe.readium_set_epubReadingSystem(window.navigator.epubReadingSystem);\n" +
                    "}\n" +
                    "ret += epubRSInject(iframe);\n" +
                    "}\n" +
                    "}\n" +
                    "return ret;\n" +
                    "};\n" +
                    "epubRSInject(window);";

    /**
     * Inline form of the setter script, placed in the document head. The CDATA markers let XHTML
     * parsers accept the script body, and its id matches the one the script removes.
     */
    private static final String INJECT_HEAD_EPUB_RSO_1 =
            "<script id=\"readium_epubReadingSystem_inject1\" type=\"text/javascript\">\n" +
                    "//<![CDATA[\n" +
                    INJECT_EPUB_RSO_SCRIPT_1 +
                    "\n//]]>\n</script>";
    /**
     * The %d receives a per-document counter, so each injected document requests its own URL, e.g.
     * "/3/readium_epubReadingSystem_inject.js". That request is what makes shouldInterceptRequest
     * evaluate INJECT_EPUB_RSO_SCRIPT_2 after the inline setter is defined.
     */
    private static final String INJECT_HEAD_EPUB_RSO_2 =
            "<script id=\"readium_epubReadingSystem_inject2\" type=\"text/javascript\" src=\"/%d/readium_epubReadingSystem_inject.js\"> </script>";
    /**
     * Added only to documents that contain math markup. shouldInterceptRequest answers its path
     * with the bundled MathJax asset.
     */
    private static final String INJECT_HEAD_MATHJAX = "<script type=\"text/javascript\" src=\"/readium_MathJax.js\"> </script>";

    /**
     * Asset paths returned by shouldInterceptRequest for the readium_MathJax.js and
     * readium_Annotations.css requests.
     */
    private static final String PAYLOAD_MATHJAX_ASSET = "reader-payloads/MathJax.js";
    private static final String PAYLOAD_ANNOTATIONS_CSS_ASSET = "reader-payloads/annotations.css";

    /**
     * Both are set only when the intent extras are read in onCreate. The package gets the local
     * server as its root URL, and cleanResourceUrl, the server and page lookups all use it.
     */
    private Container mContainer;
    private org.readium.sdk.android.Package mPackage;

    /**
     * Parsed from the "openPageRequestData" extra. It stays null if that JSON is invalid and is
     * still passed to openBook then.
     */
    private OpenPageRequest mOpenPageRequestData;

    /**
     * Sends reader commands through the JSLoader built in onCreate, so every command becomes a
     * WebView loadUrl call.
     */
    private ReadiumJSApi mReadiumJSApi;
    /**
     * Bound to the same host and port that the package root URL and the URL checks in
     * EpubWebViewClient use.
     */
    private EpubServer mServer;

    private WebView mWebview;

    private TextView mPageInfo;
    /**
     * Written from the JavaScript bridge and read by onCreateOptionsMenu after
     * invalidateOptionsMenu rebuilds the menu.
     */
    private boolean mIsMoAvailable;
    private boolean mIsMoPlaying;

    private ViewerSettings mViewerSettings;

    /**
     * onPageFinished compares loaded URLs against this string to know when the reader page is
     * ready for openBook.
     */
    private static final String READER_SKELETON = ASSET_PREFIX + "reader.html";

    /**
     * Constant false, so every debug log guarded by it is written.
     */
    final private boolean quiet = false;

    /**
     * Called by EpubServer for each resource it serves. Only HTML and XHTML get a rewritten byte
     * array; every other type gets null.
     */
    private final EpubServer.DataPreProcessor dataPreProcessor = new EpubServer.DataPreProcessor() {

        @Override
        public byte[] handle(final byte[] data, final String mime, final String uriPath, final ManifestItem manifestItem) {
            byte[] resData = null;
            if (mime != null && (mime == "text/html" || mime == "application/xhtml+xml")) {
                if (!quiet) Log.d(TAG, "PRE-PROCESSED HTML: " + uriPath);
                // Decodes the bytes as UTF-8. The counter is pre-incremented, so the first
                // processed document gets 1 in its inject URL.
                String htmlString = new String(data, Charset.forName("UTF-8"));
                String tagsToInjectToHead = INJECT_HEAD_EPUB_RSO_1
                        + String.format(INJECT_HEAD_EPUB_RSO_2, ++mEpubRsoInjectCounter);
                // Checks both the plain and the prefixed element name, e.g. "<math" or "<m:math",
                // before adding the MathJax tag.
                if (htmlString.contains("<math") || htmlString.contains("<m:math"))
                    tagsToInjectToHead += INJECT_HEAD_MATHJAX;
                // HTMLUtil inserts the tags into the document head; the result is re-encoded and
                // returned in place of the original bytes.
                htmlString = HTMLUtil.htmlByInjectingIntoHead(htmlString, tagsToInjectToHead);
                resData = htmlString.getBytes();
            }
            return resData;
        }
    };

    /**
     * Supplies page thumbnails to mPreview. Its mSearchPages field is set from search results and
     * cleared with them.
     */
    private EPUBThumbnailAdapter ePubThbAdapter;

    private RelativeLayout navBar, mSearchLoader;

    private FrameLayout mPreviewBarHolder;

    private TwoWayView mPreview;

    /**
     * Incremented once per HTML document the preprocessor rewrites; only used to make inject URLs
     * distinct.
     */
    private int mEpubRsoInjectCounter = 0;
    /**
     * Read from the "DOCUMENT" parcelable extra. Supplies the document id, page count, client id
     * and favourite state used throughout.
     */
    private DocumentEntity document = null;

    private SwipeGestureManager swipeGestureManager;

    /**
     * startTime is the System.nanoTime of when the current page began. totalTime is the whole
     * seconds accumulated since onResume, which onPause reports.
     */
    long startTime, totalTime;

    EditText searchDocument;

    Button btnLikes, btnBack, btnShare, btnInfo, btnReview, btnToggle, btnSettings;

    Button btnSearch, btnClose;

    LinearLayout iconContainer;

    ImageView mIndicatorSearch;

    /**
     * Starts from the "fromSearch" extra and becomes true once an in-document search finds a hit.
     * Helper.getSearchTags turns it into tracking tags.
     */
    boolean isSearchResult;

    /**
     * Zero-based page index, matching thumbnail positions. Page links and search results carry
     * one-based numbers and are converted with minus one.
     */
    int currentPageNo = 0;

    /**
     * One-based page numbers of the last search's hits, or null when no search is active.
     */
    ArrayList<Integer> searchPages = null;

    /**
     * Binds views and listeners, configures the WebView, reads the intent, then builds the server,
     * reader page, settings, JS bridge and thumbnail strip. The reader page is loaded before
     * mViewerSettings and mReadiumJSApi exist. That works because onPageFinished, which uses them
     * for openBook, is delivered later on the main thread, after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        mWebview = (WebView) findViewById(R.id.webview);
        mPageInfo = (TextView) findViewById(R.id.page_info);

        mSearchLoader = (RelativeLayout) findViewById(R.id.searchloaderEPub);
        mIndicatorSearch = (ImageView) findViewById(R.id.activityindicatorEPub);

        navBar = (RelativeLayout) findViewById(R.id.navBarWebViewActivity);

        mPreviewBarHolder = (FrameLayout) findViewById(R.id.PreviewBarHolderWebViewActivity);

        iconContainer = (LinearLayout) findViewById(R.id.iconContainerDoc);

        btnBack = (Button) findViewById(R.id.btnBackDocument);

        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnClose = (Button) findViewById(R.id.btnCloseSearch);

        btnLikes = (Button) findViewById(R.id.btnLikesDocument);
        btnShare = (Button) findViewById(R.id.btnShareDocument);
        btnInfo = (Button) findViewById(R.id.btnInfoDocument);
        btnReview = (Button) findViewById(R.id.btnRatingsDocument);
        btnToggle = (Button) findViewById(R.id.btnToggleWebViewActivity);
        btnSettings = (Button) findViewById(R.id.btnSettingsDocument);

        searchDocument = (EditText) findViewById(R.id.textSearch);
        searchDocument.addTextChangedListener(queryEditListener);
        searchDocument.setOnEditorActionListener(keyBoardListener);

        btnBack.setOnClickListener(btnHandler);
        btnSearch.setOnClickListener(btnHandler);
        btnClose.setOnClickListener(btnHandler);
        btnInfo.setOnClickListener(btnHandler);
        btnLikes.setOnClickListener(btnHandler);
        btnShare.setOnClickListener(btnHandler);
        btnReview.setOnClickListener(btnHandler);
        btnToggle.setOnClickListener(btnHandler);
        btnSettings.setOnClickListener(btnHandler);

        // For debuggable builds from KitKat on, the WebView's contents can be inspected with
        // remote debugging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        mPageInfo = (TextView) findViewById(R.id.page_info);
        initWebView();

        // Publisher apps never show the like button. With exactly one document, the back button is
        // replaced by the settings button.
        if (Model.getInstance().isPublisherApp) {
            btnLikes.setVisibility(View.GONE);
            if (Model.getInstance().facade.getAllDocuments().size() == 1) {
                btnBack.setVisibility(View.GONE);
                btnSettings.setVisibility(View.VISIBLE);
            }
        }

        Intent intent = getIntent();

        // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly. With any other value, the document,
        // container, package and page request are not read here.
        if (intent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) {
            Bundle extras = intent.getExtras();
            if (extras != null) {

                document = intent.getExtras().getParcelable("DOCUMENT");

                isSearchResult = intent.getBooleanExtra("fromSearch", false);

                // The container id refers to an entry held by ContainerHolder. If none is found,
                // the activity finishes and returns before anything that needs the package runs.
                mContainer = ContainerHolder.getInstance().get(extras.getLong("container_id"));

                if (mContainer == null) {
                    finish();
                    return;
                }

                mPackage = mContainer.getDefaultPackage();
                String rootUrl = "http://127.0.0.1:8080/";
                mPackage.setRootUrls(rootUrl, null);

                try {
                    mOpenPageRequestData = OpenPageRequest.fromJSON(extras.getString("openPageRequestData"));
                } catch (JSONException e) {
                    Log.e(TAG, "Constants.OPEN_PAGE_REQUEST_DATA must be a valid JSON object: " + e.getMessage(), e);
                }
            }
        }

        // A favourite document starts with the button background that removes the like.
        if (document.isFavourite == 1) {
            btnLikes.setBackgroundResource(R.drawable.btn_like_delete);
        }

        // Documents unknown to the local facade get neither review nor like buttons.
        if (Model.getInstance().facade.getDocument(document.docId) == null) {
            btnReview.setVisibility(View.GONE);
            btnLikes.setVisibility(View.GONE);
        }

        // Only constructed here; onResume starts it, so no content is served before the activity
        // resumes.
        mServer = new EpubServer(
                "127.0.0.1",
                8080,
                mPackage,
                false,
                dataPreProcessor);

        mWebview.loadUrl(READER_SKELETON);


        // Default viewer settings. updateSettings replaces them when the settings dialog reports a
        // change.
        mViewerSettings = new ViewerSettings(
                ViewerSettings.SyntheticSpreadMode.SINGLE,
                ViewerSettings.ScrollMode.AUTO,
                100, 20);

        // Every command ReadiumJSApi produces is loaded as a URL into mWebview, so commands run in
        // the reader page.
        mReadiumJSApi = new ReadiumJSApi(new ReadiumJSApi.JSLoader() {

            @Override
            public void loadJS(final String javascript) {
                mWebview.loadUrl(javascript);
            }
        });

        // The thumbnail strip is built in code as a horizontal list filling mPreviewBarHolder, and
        // the adapter reads page images from the container.
        mPreview = new TwoWayView(this);
        mPreview.setOrientation(TwoWayView.Orientation.HORIZONTAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        mPreview.setLayoutParams(lp);

        ePubThbAdapter = new EPUBThumbnailAdapter(this, mContainer);
        mPreview.setAdapter(ePubThbAdapter);

        // Tapping the thumbnail of the current page does nothing. Otherwise the time on the page
        // being left is logged first, then the tapped zero-based position is opened and the bars
        // are hidden.
        mPreview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (currentPageNo != position) {
                    singlePageRead(currentPageNo);
                    currentPageNo = position;
                    mReadiumJSApi.openPage(position);
                    hideButtons();
                }
            }
        });
        mPreviewBarHolder.addView(mPreview);

    }

    /**
     * Loads the reader page again, then detaches the WebView from its parent before destroy, as
     * WebView.destroy expects, and drops its cache and history.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebview.loadUrl(ASSET_PREFIX + "reader.html");
        ((ViewGroup) mWebview.getParent()).removeView(mWebview);
        mWebview.removeAllViews();
        mWebview.clearCache(true);
        mWebview.clearHistory();
        mWebview.destroy();
    }

    /**
     * singlePageRead runs before the viewed event, so totalTime includes the page open at pause
     * time. Stopping the server here pairs with startServer in onResume.
     */
    @Override
    protected void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebview.onPause();
        }

        singlePageRead(currentPageNo);
        Model.getInstance().eventTracker.track(CONSTANTS.EVENT_EPUB_VIEWED, "EPUB", document.docId, Model.getInstance().readerId, document.docId, "0", "", "", Helper.getSearchTags(isSearchResult), String.valueOf(totalTime), document.clientid);
        Model.getInstance().cacheMgr.clearForegroundQueue();
        Model.getInstance().blankBgDownload = false;

        mServer.stop();
        super.onPause();
    }

    /**
     * Starts the server before resuming the WebView so reader requests can reach it. Timing
     * restarts, and a viewed event with zero duration is sent.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mServer.startServer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebview.onResume();
        }

        startTime = System.nanoTime();
        totalTime = 0;

        Model.getInstance().eventTracker.track(CONSTANTS.EVENT_EPUB_VIEWED, "EPUB", document.docId, Model.getInstance().readerId, document.docId, "0", "", "", Helper.getSearchTags(isSearchResult), "0", document.clientid);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initWebView() {
        swipeGestureManager = new SwipeGestureManager(this, this);
        mWebview.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
            mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        }
        mWebview.getSettings().setAllowFileAccess(true);
        // NOTE: PUT ALL EPUB-RELATED CONFIG HERE
        mWebview.setWebViewClient(new EpubWebViewClient());
        mWebview.setWebChromeClient(new EpubWebChromeClient());
        mWebview.addJavascriptInterface(new EpubInterface(), "LauncherUI");
    }

    /**
     * When a linked page fragment is showing, Back closes it and returns without calling the
     * superclass, so the default back handling does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().findFragmentByTag("linkTag") != null) {
                onFinishLinkedDialog();
                return false;
            }
            // In a single-document publisher app showing a known document, Back is ignored.
            // Otherwise it triggers the back button, which finishes the activity, and still falls
            // through to the superclass.
            if (Model.getInstance().isPublisherApp && Model.getInstance().facade.getAllDocuments().size() == 1 && Model.getInstance().facade.getDocument(document.docId) != null) {
                return false;
            } else {
                btnBack.performClick();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false for every item, so menu selections are not handled here.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return false;
    }

    /**
     * Methods called from the reader's JavaScript as window.LauncherUI.*. WebView calls them on a
     * background thread, which is why view updates are posted with runOnUiThread.
     */
    public class EpubInterface {
        /**
         * Uses only the first open page. An empty list changes nothing, and malformed JSON is only
         * logged.
         */
        @JavascriptInterface
        public void onPaginationChanged(String currentPagesInfo) {
            if (!quiet) Log.d(TAG, "onPaginationChanged: " + currentPagesInfo);
            try {
                PaginationInfo paginationInfo = PaginationInfo.fromJson(currentPagesInfo);
                final List<Page> openPages = paginationInfo.getOpenPages();

                if (!openPages.isEmpty()) {
                    final Page page = openPages.get(0);
                    WebViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows a one-based position within the current spine item, e.g. index
                            // 0 of 12 as "1" of "12".
                            mPageInfo.setText(getString(R.string.page_x_of_y, page.getSpineItemPageIndex() + 1, page.getSpineItemPageCount()));
                            SpineItem spineItem = mPackage.getSpineItem(page.getIdref());
                            boolean isFixedLayout = spineItem.isFixedLayout(mPackage);
                            // Built-in zoom is enabled only for fixed-layout spine items, and the
                            // on-screen zoom buttons stay hidden either way.
                            mWebview.getSettings().setBuiltInZoomControls(isFixedLayout);
                            mWebview.getSettings().setDisplayZoomControls(false);

                            // searchPages is one-based, so page index 4 is re-highlighted when it
                            // contains 5. The search text is escaped before going inside the
                            // single-quoted JS string.
                            if (searchPages != null && searchPages.contains(currentPageNo + 1)) {
                                mWebview.loadUrl("javascript: highlight.paginatedHighlight('" + escapeJsString(Model.getInstance().appState.lastSearched) + "');");
                            }
                            // Runs the page's highlight.myfunc after a 300 ms delay on every
                            // pagination change.
                            mWebview.loadUrl("javascript: setTimeout(highlight.myfunc,300);");

                        }
                    });
                }
            } catch (JSONException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        @JavascriptInterface
        public void onSettingsApplied() {
            if (!quiet) Log.d(TAG, "onSettingsApplied");
        }

        @JavascriptInterface
        public void onReaderInitialized() {
            if (!quiet) Log.d(TAG, "onReaderInitialized");
        }

        @JavascriptInterface
        public void onContentLoaded() {
            if (!quiet) Log.d(TAG, "onContentLoaded");
        }

        @JavascriptInterface
        public void onPageLoaded() {
            if (!quiet) Log.d(TAG, "onPageLoaded");
        }

        /**
         * Only the exact string "true" marks overlays as available. invalidateOptionsMenu must run
         * on the UI thread and makes onCreateOptionsMenu rebuild the items.
         */
        @JavascriptInterface
        public void onIsMediaOverlayAvailable(String available) {
            if (!quiet) Log.d(TAG, "onIsMediaOverlayAvailable:" + String.valueOf(available));
            mIsMoAvailable = available.equals("true");

            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }

        @JavascriptInterface
        public void onMediaOverlayStatusChanged(String status) {
            if (!quiet) Log.d(TAG, "onMediaOverlayStatusChanged:" + status);
            // The playing flag changes only when the status mentions isPlaying. It is true only
            // for the exact text "\"isPlaying\":true", e.g. {"isPlaying":true} gives true and
            // {"isPlaying":false} gives false.
            if (status.indexOf("isPlaying") > -1) {
                mIsMoPlaying = status.indexOf("\"isPlaying\":true") > -1;
            }

            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }

        /**
         * Asks for a title, then stores the bookmark under the container's name with the idref and
         * contentCFI from the JSON. Cancel stores nothing, and a missing key is only logged.
         */
        @JavascriptInterface
        public void getBookmarkData(final String bookmarkData) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this)
                    .setTitle(R.string.add_bookmark);

            final EditText editText = new EditText(WebViewActivity.this);
            editText.setId(android.R.id.edit);
            editText.setHint(R.string.title);
            builder.setView(editText);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        String title = editText.getText().toString();

                        try {
                            JSONObject bookmarkJson = new JSONObject(bookmarkData);
                            BookmarkDatabase.getInstance().addBookmark(mContainer.getName(),
                                    title,
                                    bookmarkJson.getString("idref"),
                                    bookmarkJson.getString("contentCFI"));
                        } catch (JSONException e) {
                            Log.e(TAG, "" + e.getMessage(), e);
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * When a video goes fullscreen and the focused child of the custom view is a VideoView, this
     * client becomes its completion and error listener and starts playback.
     */
    public class EpubWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (!quiet) Log.d(TAG, "here in on ShowCustomView: " + view);
            super.onShowCustomView(view, callback);
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                if (!quiet)
                    Log.d(TAG, "frame.getFocusedChild(): " + frame.getFocusedChild());
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    video.setOnCompletionListener(this);
                    video.setOnErrorListener(this);
                    video.start();
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (!quiet)
                Log.d(TAG, "Video completed");
        }

        /**
         * onError mediaplayer error listener.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (!quiet)
                Log.e(TAG, "MediaPlayer onError: " + what + ", " + extra);
            // Returning false marks the error as unhandled, and MediaPlayer then calls the
            // completion listener.
            return false;
        }
    }

    /**
     * The dialog starts from the current settings. Its result comes back through
     * onViewerSettingsChange.
     */
    private void showSettings() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        ViewerSettingsDialog dlg = new ViewerSettingsDialog(this, mViewerSettings);
        dlg.show(fm, "dialog");
        fragmentTransaction.commit();
    }

    @Override
    public void onViewerSettingsChange(ViewerSettings viewerSettings) {
        updateSettings(viewerSettings);
    }

    /**
     * Keeps the local copy so later dialogs start from the new values, and pushes the settings to
     * the reader.
     */
    private void updateSettings(ViewerSettings viewerSettings) {
        mViewerSettings = viewerSettings;
        mReadiumJSApi.updateSettings(viewerSettings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_view, menu);

        //get MO items
        MenuItem mo_previous = menu.findItem(R.id.mo_previous);
        // Previous and next follow availability. Play and pause are toggled from the playing flag
        // only when overlays are available; otherwise they keep the visibility set in the menu
        // resource.
        MenuItem mo_next = menu.findItem(R.id.mo_next);
        MenuItem mo_play = menu.findItem(R.id.mo_play);
        MenuItem mo_pause = menu.findItem(R.id.mo_pause);

        //hide MO items if MO not available
        mo_previous.setVisible(mIsMoAvailable);
        mo_next.setVisible(mIsMoAvailable);
        if (mIsMoAvailable) {
            mo_play.setVisible(!mIsMoPlaying);
            mo_pause.setVisible(mIsMoPlaying);
        }

        return true;
    }

    /**
     * Routes link clicks, opens the book once the reader page finishes loading, and answers
     * resource requests for injected scripts, bundled assets and file: URLs.
     */
    public final class EpubWebViewClient extends WebViewClient {

        /**
         * Makes openBook run only on the first finished load of the reader page, so later loads of
         * that page do not reopen the book.
         */
        private boolean skeletonPageLoaded = false;

        private static final String HTTP = "http";
        private static final String UTF_8 = "utf-8";


        /**
         * Wait/notify helper used to block until injected JavaScript has been evaluated.
         */
        public class SyncronizeObj {
            /**
             * A timeout of 0 makes Object.wait block until notified.
             */
            public void doWait() {
                doWait(0);
            }

            public void doWait(final long millis) {
                synchronized (this) {
                    try {
                        wait(millis);
                    } catch (final InterruptedException e) {
                    }
                }
            }

            /**
             * Wakes a thread blocked in doWait on the same object.
             */
            public void doNotify() {
                synchronized (this) {
                    notify();
                }
            }
        }

        /**
         * Shared between evaluateJavascript, which notifies from the UI thread, and
         * shouldInterceptRequest, which waits on a WebView background thread.
         */
        private final SyncronizeObj syncObj = new SyncronizeObj();

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            if (!quiet) Log.d(TAG, "onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            if (!quiet) Log.d(TAG, "onPageFinished: " + url);

            // Pages loaded inside the reader do not match READER_SKELETON, so only the reader page
            // itself triggers openBook.
            if (!skeletonPageLoaded && url.equals(READER_SKELETON)) {
                skeletonPageLoaded = true;

                if (!quiet) Log.d(TAG, "openPageRequestData: " + String.valueOf(mOpenPageRequestData));
                mReadiumJSApi.openBook(mPackage, mViewerSettings, mOpenPageRequestData);
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            if (!quiet) Log.d(TAG, "onLoadResource: " + url);
        }

        private IEventListener onGetLinkHandler = new IEventListener() {

            @Override
            public void onEventHandler(Object sender, EventData obj) {
            }

            // Handles one "GETDOCUMENT" response and unsubscribes itself first, so one request
            // launches at most one viewer or alert.
            @Override
            public void onEventHandler(EventData obj) {
                Model.getInstance().unsubscribe("GETDOCUMENT", onGetLinkHandler);
                final WSData data = (WSData) obj;


                // An empty response body is treated as a connection failure.
                if (!data.responseXml.isEmpty()) {
                    Utils.parseAndLaunchContent(data, WebViewActivity.this);
                } else {
                    Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", WebViewActivity.this);
                }


            }

        };

        private String cleanResourceUrl(final String urlStr, final boolean keepQueryAndFragment) {
            String res = null;
            boolean startsWith = false;
            String serverUrl = "http://127.0.0.1:8080";
            String prefix = null;
            if (!(startsWith = urlStr.startsWith(serverUrl))) {
                if (!(startsWith = urlStr.startsWith(prefix = ASSET_PREFIX))) {
                    prefix = "file://";
                }
                res = urlStr.replaceFirst(prefix, "");
            } else {
                prefix = serverUrl;
                res = urlStr.replaceFirst(serverUrl, "");
            }
            String toAppend = res;
            String basePath = mPackage.getBasePath();

            // Both paths are given a leading slash so the base-path prefix test compares like with
            // like.
            if (basePath.charAt(0) != '/') {
                basePath = '/' + basePath;
            }
            if (toAppend.charAt(0) != '/') {
                toAppend = '/' + toAppend;
            }
            if (toAppend.startsWith(basePath)) {
                toAppend = toAppend.replaceFirst(basePath, "");
            }
            if (toAppend.charAt(0) == '/') {
                toAppend = toAppend.substring(1);
            }
            // The query is cut before the fragment. For "a.html?q#f", "?" is found first and
            // leaves "a.html".
            if (!keepQueryAndFragment) {
                int i = toAppend.indexOf('?');
                if (i >= 0) {
                    toAppend = toAppend.substring(0, i);
                }
                i = toAppend.indexOf('#');
                if (i >= 0) {
                    toAppend = toAppend.substring(0, i);
                }
            }
            return toAppend;
        }

        /**
         * Returning true stops the WebView from loading the URL itself. URLs that match none of
         * the cases, such as https links, return false and load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String urlStr) {
            if (!quiet) Log.d(TAG, "shouldOverrideUrlLoading: " + urlStr);
            // Document-share links open the local copy when the facade knows the docID. Otherwise
            // the linked document is requested from the web service, and onGetLinkHandler handles
            // the reply.
            if (urlStr.contains("qr.php") || urlStr.contains("document.php")) {
                String AnnotationDocId = Helper.parseQRcode(urlStr).get("docID");

                DocumentEntity newDoc = Model.getInstance().facade.getDocument(AnnotationDocId);
                if (newDoc != null) {
                    Helper.launchContentViewer(WebViewActivity.this, newDoc, false);
                } else {
                    Model.getInstance().lastValreliaURL = urlStr;
                    Model.getInstance().subscribe("GETDOCUMENT", onGetLinkHandler);
                    ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "GETDOCUMENT");
                    // The link is Base64-encoded before going into the XML attribute. The reader
                    // email is placed in the attribute as it is.
                    String reqXml = "<request>"
                            + "<operation opcode=\"GET_LINKED_DOCUMENT\">"
                            + "<params linkvalue=\"" + Utils.base64Encode(urlStr) + "\" reader=\"" + Model.getInstance().readerEmail + "\" share=\"1\"/>"
                            + "</operation>" + "</request>";

                    zws.execute(new String[]{reqXml});
                    System.err.println(reqXml);
                }


                return true;
            } else if (urlStr.toLowerCase().startsWith("http://page//")) {
                String position = urlStr.toLowerCase().replaceFirst("http://page//", "");
                int position2 = Integer.valueOf(position);
                if (currentPageNo != position2 - 1) {
                    singlePageRead(currentPageNo);
                    currentPageNo = position2 - 1;
                    mReadiumJSApi.openPage(position2 - 1);
                    hideButtons();
                }
                return true;
            } else if (urlStr.startsWith("http://")) {
                // Other http links open in a fragment tagged "linkTag", which onKeyDown and
                // onFinishLinkedDialog look up by that tag.
                LinkedHttpViewFragment dialog = LinkedHttpViewFragment.newInstance(urlStr);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction trans = fm.beginTransaction();

                trans.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_right_out);
                trans.add(R.id.fragmentWebViewActivity, dialog, "linkTag");
                trans.show(dialog);
                trans.commit();

                return true;
            }
            return false;
        }

        /**
         * May be called from a background thread, so the script runs on the UI thread. From KitKat
         * on, syncObj is notified when the script's result returns; on older versions loadUrl
         * gives no result, so notification follows right away.
         */
        private void evaluateJavascript(final String script) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!quiet) Log.d(TAG, "WebView evaluateJavascript: " + script);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebview.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(final String value) {
                                if (!quiet)
                                    Log.d(TAG, "WebView evaluateJavascript RETURN: " + value);
                                syncObj.doNotify();
                            }
                        });
                    } else {
                        mWebview.loadUrl("javascript:" + script);
                        syncObj.doNotify();
                    }
                }
            });
        }

        /**
         * WebView calls this on a background thread. Blocking here holds back only this one
         * resource request.
         */
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String urlStr) {
            if (!quiet) Log.d(TAG, "shouldInterceptRequest: " + urlStr);

            if (urlStr != null && urlStr != "undefined") {
                boolean isLocalHttp = urlStr.startsWith("http://127.0.0.1:8080");
                // Remote http requests are only logged and fall through to default loading;
                // local-server, asset and file URLs are examined.
                if (urlStr.startsWith(HTTP) && !isLocalHttp) {
                    if (!quiet) Log.d(TAG, "HTTP (NOT LOCAL): " + urlStr);
                } else {
                    String cleanedUrl = cleanResourceUrl(urlStr, false);
                    if (!quiet)
                        Log.d(TAG, urlStr + " => " + cleanedUrl);
                    // Matches an optional slash, digits and the inject file name, e.g.
                    // "3/readium_epubReadingSystem_inject.js", which comes from the tag that
                    // dataPreProcessor added.
                    if (cleanedUrl.matches("\\/?\\d*\\/readium_epubReadingSystem_inject.js")) {
                        if (!quiet)
                            Log.d(TAG, "navigator.epubReadingSystem inject ...");

                        evaluateJavascript(INJECT_EPUB_RSO_SCRIPT_2); // navigator.epubReadingSystem inject
                        // Blocks for at most 1000 ms waiting for the frame walk to finish, so
                        // content frames normally receive navigator.epubReadingSystem before this
                        // script request completes.
                        syncObj.doWait(1000);

                        // Answers with an empty, immediately invoked function, so the injected
                        // script tag loads without error and does nothing more.
                        InputStream injectRsoFake = new ByteArrayInputStream("(function(){})()".getBytes());
                        return new WebResourceResponse("text/javascript", UTF_8, injectRsoFake);


                    } else if (cleanedUrl.matches("\\/?readium_MathJax.js")) {
                        if (!quiet)
                            Log.d(TAG, "MathJax.js inject ...");
                        InputStream mathJaxReal;
                        try {
                            mathJaxReal = getAssets().open(PAYLOAD_MATHJAX_ASSET);
                        } catch (IOException e) {
                            Log.e(TAG, "MathJax.js asset fail!");
                            // If the asset cannot be opened, the response is an empty body with no
                            // MIME type.
                            return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
                        }
                        return new WebResourceResponse("text/javascript", UTF_8, mathJaxReal);
                    } else if (cleanedUrl.matches("\\/?readium_Annotations.css")) {
                        if (!quiet) Log.d(TAG, "annotations.css inject ...");
                        InputStream stylesReal;
                        try {
                            stylesReal = getAssets().open(PAYLOAD_ANNOTATIONS_CSS_ASSET);
                        } catch (IOException e) {
                            Log.e(TAG, "annotations.css asset fail!");
                            return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
                        }
                        return new WebResourceResponse("text/css", UTF_8, stylesReal);
                    } else {
                        // The MIME type comes from the lowercased extension, e.g. "img/A.JPG"
                        // looks up "jpg". It falls back to application/octet-stream when there is
                        // no extension or no mapping.
                        String mime = null;
                        int dot = cleanedUrl.lastIndexOf('.');
                        if (dot >= 0) {
                            mime = EpubServer.MIME_TYPES.get(cleanedUrl.substring(dot + 1).toLowerCase());
                        }
                        if (mime == null) {
                            mime = "application/octet-stream";
                        }
                        // The manifest's media type, when present and non-empty, replaces the
                        // extension-based type, except for XHTML and XML types.
                        ManifestItem item = mPackage.getManifestItem(cleanedUrl);
                        String mediaType = null;
                        if (item != null) {
                            mediaType = item.getMediaType();
                        }
                        if (mime != "application/xhtml+xml" && mime != "application/xml") {
                            if (mediaType != null && mediaType.length() > 0) {
                                mime = mediaType;
                            }
                        }

                        // file: URLs for manifest items are fetched again from the local server
                        // with query and fragment kept and caching off, so their bytes pass
                        // through the server and its preprocessor. Without a manifest item they
                        // get default loading.
                        if (urlStr.startsWith("file:")) {
                            if (item == null) {
                                Log.e(TAG, "NO MANIFEST ITEM ... " + urlStr);
                                return super.shouldInterceptRequest(view, urlStr);
                            }
                            String cleanedUrlWithQueries = cleanResourceUrl(urlStr, true);
                            String httpUrlWithQueries = "http://127.0.0.1:8080/" + cleanedUrlWithQueries;
                            Log.e(TAG, "FILE to HTTP REDIRECT: " + httpUrlWithQueries);
                            try {
                                URL httpUrl = new URL(httpUrlWithQueries);

                                URLConnection c = httpUrl.openConnection();
                                c.setUseCaches(false);
                                // HTML and XHTML requests carry an "Accept-Ranges: none" request
                                // header.
                                if (mime == "application/xhtml+xml" || mime == "text/html") {
                                    c.setRequestProperty("Accept-Ranges", "none");
                                }


                                InputStream is = c.getInputStream();
                                return new WebResourceResponse(mime, null, is);
                            }
                            catch (final Exception e) {
                                // On any failure the error is logged and the request falls through
                                // to default loading.
                                Log.e(TAG, "FAIL: " + httpUrlWithQueries + " -- " + e.getMessage(), e);
                            }
                        }

                        if (!quiet) Log.d(TAG, "RESOURCE FETCH ... " + urlStr);
                    }
                }
                return super.shouldInterceptRequest(view, urlStr);
            } else {
                // Null or "undefined" URLs get an empty response instead of default loading.
                Log.e(TAG, "NULL URL RESPONSE: " + urlStr);
                return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
            }
        }
    }


    /**
     * Turns pages only within bounds: left needs a current index above 0, and right needs one
     * below pagecount minus 1. Reading time is logged for the page being left before the index
     * moves and the reader turns.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.left) {
            if (currentPageNo > 0) {
                hideButtons();
                singlePageRead(currentPageNo);
                currentPageNo--;
                mReadiumJSApi.openPageLeft();
            }
        } else if (v.getId() == R.id.right) {
            if (currentPageNo < document.pagecount - 1) {
                hideButtons();
                singlePageRead(currentPageNo);
                currentPageNo++;
                mReadiumJSApi.openPageRight();
            }
        }
    }

    /**
     * Clearing the field to blank after a search has run removes every search highlight; typing
     * text alone starts nothing.
     */
    private TextWatcher queryEditListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().trim().equals("") && !Model.getInstance().appState.lastSearched.equals("")) {
                clearSearchHighlights();
            }
        }
    };

    /**
     * Clears the hit list in both the activity and the adapter, redraws the thumbnails, then
     * removes the highlights in the reader page.
     */
    private void clearSearchHighlights() {
        ePubThbAdapter.mSearchPages = searchPages = null;
        ePubThbAdapter.notifyDataSetChanged();
        mWebview.loadUrl("javascript: highlight.removePaginatedHighlight();");
    }


    private TextView.OnEditorActionListener keyBoardListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's search action with non-blank text starts a search. Returning
            // true consumes every editor action, including ignored ones.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !searchDocument.getText().toString().trim().isEmpty())
                doSearch();
            return true;
        }
    };

    /**
     * Hides the keyboard, starts the spinner and records the trimmed query in
     * appState.lastSearched, which later highlight calls read. It then sends the query to the
     * search service, and searchHandler handles the reply.
     */
    private void doSearch() {
        // Hide Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(searchDocument.getWindowToken(), 0);


        // Initialize loader
        AnimationDrawable frameAnimation = (AnimationDrawable) mIndicatorSearch.getBackground();
        frameAnimation.start();

        mSearchLoader.setVisibility(View.VISIBLE);
        mSearchLoader.setClickable(true);

        final String query = searchDocument.getText().toString().trim();
        Model.getInstance().appState.lastSearched = query;

        // Parses the XML reply into one-based hit pages for this document. It reports the count
        // and opens or highlights the first hit. It unsubscribes itself first, so each search is
        // handled once.
        final IEventListener searchHandler = new IEventListener() {
            @Override
            public void onEventHandler(Object sender, EventData obj) {
            }

            @SuppressLint("NewApi")
            @Override
            public void onEventHandler(EventData obj) {
                Model.getInstance().unsubscribe("SEARCH", this);

                WSData data = (WSData) obj;

                int nextPageResult;

                // Starts as the current page, so a reply with no hits leaves the page unchanged.
                int firstPage = currentPageNo;

                boolean resultFound = false;

                if (!data.responseXml.isEmpty()) {
                    try {
                        boolean currentDoc = false;

                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        xpp.setInput(new StringReader(data.responseXml));
                        int eventType = xpp.getEventType();

                        searchPages = new ArrayList<Integer>();
                        int nextPage = 0;

                        while (eventType != XmlPullParser.END_DOCUMENT) {

                            if (eventType == XmlPullParser.START_TAG) {
                                // Page elements count only after the Document element whose docid
                                // matches this document. Pages from other documents before it are
                                // skipped.
                                if (xpp.getName().equals("Document")) {
                                    if (document.docId.equals(xpp.getAttributeValue(null, "docid")))
                                        currentDoc = true;
                                } else if (xpp.getName().equals("Page")) {

                                    if (currentDoc) {
                                        nextPage = Integer.parseInt(xpp.getAttributeValue(null, "no"));
                                        searchPages.add(nextPage);

                                    }
                                }

                            } else if (eventType == XmlPullParser.END_TAG) {
                                // Parsing stops at the end of the matching Document. The first
                                // Page end tag inside it sets firstPage, e.g. Page no="4" then
                                // no="9" gives searchPages [4, 9] and firstPage 3.
                                if (xpp.getName().equals("Document")) {
                                    if (currentDoc)
                                        break;
                                } else if (xpp.getName().equals("Page") && currentDoc) {
                                    if (!resultFound) {
                                        nextPageResult = nextPage - 1;

                                        firstPage = nextPageResult;
                                        resultFound = true;
                                        isSearchResult = true;
                                    }
                                }
                            }
                            eventType = xpp.next();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Stop Indicator
                    AnimationDrawable frameAnimation = (AnimationDrawable) mIndicatorSearch.getBackground();
                    frameAnimation.stop();

                    mSearchLoader.setVisibility(View.GONE);
                    mSearchLoader.setClickable(false);

                    if (searchPages.size() > 0) {
                        Utils.displayAlert("Search", searchPages.size() + " pages found. Please scroll to the \n highlighted pages", WebViewActivity.this);
                    } else {
                        Utils.displayAlert("Search", "\"" + query + "\" not found in document", WebViewActivity.this);

                    }

                    // When the first hit is on another page, opening it triggers
                    // onPaginationChanged, which applies the highlight. On the same page no change
                    // occurs, so the highlight is applied directly.
                    if (currentPageNo != firstPage) {
                        singlePageRead(currentPageNo);
                        currentPageNo = firstPage;
                        mReadiumJSApi.openPage(firstPage);
                        setCurrentlyViewedPreview();
                    } else {
                        mWebview.loadUrl("javascript: highlight.paginatedHighlight('" + escapeJsString(Model.getInstance().appState.lastSearched) + "');");
                    }


                    // Gives the adapter the hit list so hit thumbnails can be marked, then redraws
                    // the strip.
                    ePubThbAdapter.mSearchPages = searchPages;
                    ePubThbAdapter.notifyDataSetChanged();

                } else {
                    // Stop Indicator
                    AnimationDrawable frameAnimation = (AnimationDrawable) mIndicatorSearch.getBackground();
                    frameAnimation.stop();

                    mSearchLoader.setVisibility(View.GONE);
                    mSearchLoader.setClickable(false);

                    Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", WebViewActivity.this);
                }
            }
        };

        // Runs the request on the thread-pool executor rather than the default serial executor.
        // Without a network, the spinner stops and nothing is sent.
        if (Helper.isNetworkAvailable()) {
            Model.getInstance().subscribe("SEARCH", searchHandler);
            ValreliaWS zws = new ValreliaWS(Model.getInstance().SEARCHWS, "SEARCH");
            String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<request>"
                    + "<operation opcode=\"READER_QUERY\">"
                    + "<params getrect=\"false\" text=\"" + escapeXmlAttribute(query) + "\" catid=\"\" docid=\"" + document.docId + "\" clientid=\"" + document.clientid + "\" readerid=\"" + Model.getInstance().readerId + "\"" + "/>"
                    + "</operation>"
                    + "</request>";

            zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{reqXml});
        } else {
            // Stop Indicator
            frameAnimation.stop();

            mSearchLoader.setVisibility(View.GONE);
            mSearchLoader.setClickable(false);
        }
    }

    // Escapes a value for use inside a double-quoted XML attribute
    private static String escapeXmlAttribute(String value) {
        // The ampersand is replaced first so entities added by later replacements are not escaped
        // again, e.g. a"b&c becomes a&quot;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) return null;
        // Backslashes are doubled before quotes are escaped, e.g. it's becomes it\'s and a\b
        // becomes a\\b. Null is returned as null.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private View.OnClickListener btnHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // btnRight grows a view from zero to full width over 150 ms; btnLeft shrinks it to
            // zero over 250 ms. Both are created on every click.
            ScaleAnimation btnRight = new ScaleAnimation(0, 1, 1, 1);
            ScaleAnimation btnLeft = new ScaleAnimation(1, 0, 1, 1);

            btnLeft.setDuration(250);
            btnRight.setDuration(150);

            if (v.equals(btnBack))
                finish();
            else if (v.equals(btnInfo))
                Utils.infoDialog(document, WebViewActivity.this);
            else if (v.equals(btnLikes))
                Utils.likesHandler(document, v);
            else if (v.equals(btnShare))
                Utils.shareHandler(document, WebViewActivity.this);
            else if (v.equals(btnReview))
                ReviewUtils.reviewHandler(document, WebViewActivity.this, 0);
            else if (v.equals(btnToggle)) {
                // The toggle button hides or shows the top bar and thumbnail strip together, based
                // on the top bar's visibility.
                if (navBar.getVisibility() == View.VISIBLE)
                    hideButtons();
                else
                    showButtons();
            } else if (v.equals(btnSettings)) {
                SettingsUtils.settingshandler(WebViewActivity.this);
            } else if (v.equals(btnSearch)) {
                // Opening search slides the back button and icon row away and grows the search
                // field and close button in.
                btnBack.setAnimation(AnimationUtils.loadAnimation(WebViewActivity.this, R.anim.slide_up));
                iconContainer.setAnimation(AnimationUtils.loadAnimation(WebViewActivity.this, R.anim.slide_up));
                btnSearch.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);
                iconContainer.setVisibility(View.GONE);
                btnClose.setAnimation(btnRight);
                searchDocument.setAnimation(btnRight);
                btnClose.setVisibility(View.VISIBLE);
                searchDocument.setVisibility(View.VISIBLE);
            } else if (v.equals(btnClose)) {
                clearSearchHighlights();

                searchDocument.setAnimation(btnLeft);
                btnClose.setAnimation(btnLeft);

                searchDocument.setVisibility(View.GONE);
                btnClose.setVisibility(View.GONE);

                btnSearch.setVisibility(View.VISIBLE);
                btnBack.setAnimation(AnimationUtils.loadAnimation(WebViewActivity.this, R.anim.slide_down_from_top));
                btnBack.setVisibility(View.VISIBLE);
                // Restores the same rule as onCreate: a single-document publisher app keeps the
                // back button hidden.
                if (Model.getInstance().isPublisherApp && Model.getInstance().facade.getAllDocuments().size() == 1) {
                    btnBack.setVisibility(View.GONE);
                }
                iconContainer.setAnimation(AnimationUtils.loadAnimation(WebViewActivity.this, R.anim.slide_down_from_top));
                iconContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    private void hideButtons() {
        // Acts only when the bar is visible, so repeated calls do not replay the animation.
        if (navBar.getVisibility() == View.VISIBLE) {
            navBar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            navBar.setVisibility(View.GONE);

            mPreviewBarHolder.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
            mPreviewBarHolder.setVisibility(View.GONE);
        }
    }

    private void showButtons() {
        if (navBar.getVisibility() == View.GONE) {
            navBar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top));
            navBar.setVisibility(View.VISIBLE);
            // Centers the strip on the current page as it reappears.
            setCurrentlyViewedPreview();
            mPreviewBarHolder.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_from_bottom));
            mPreviewBarHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the page being left, so every page change calls it before currentPageNo moves.
     * Duration is in whole seconds by integer division, e.g. 2.9 s counts as 2, and is added to
     * totalTime before the clock restarts.
     */
    private void singlePageRead(int position) {
        long endTime = System.nanoTime();
        long duration = (endTime - startTime) / 1000000000;
        totalTime += duration;
        startTime = System.nanoTime();

        Model.getInstance().eventTracker.track(CONSTANTS.EVENT_PAGE_READ, "EPUB", String.valueOf(position + 1), Model.getInstance().readerId, document.docId, "0", "", "", "", String.valueOf(duration), document.clientid);
    }

    /**
     * Marks the current page in the adapter, then scrolls the strip to center it, using the first
     * child's width as the thumbnail width.
     */
    private void setCurrentlyViewedPreview() {
        ePubThbAdapter.setCurrentlyViewing(currentPageNo);

        if (mPreview.getChildCount() > 0) {
            View child = mPreview.getChildAt(0);
            int childMeasuredWidth = child.getMeasuredWidth();
            if (childMeasuredWidth > 0) {
                // Offset is half the strip width minus half a thumbnail width, e.g. 1080 and 200
                // give 440, placing the thumbnail in the middle.
                mPreview.setSelectionFromOffset(currentPageNo, (mPreview.getWidth()/2) - (childMeasuredWidth/2));
            } else {
                Log.e("centerOnPosition", "childMeasuredWidth = 0");
            }
        } else {
            Log.e("centerOnPosition", "childcount = 0");
        }


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        // Normal dispatch always runs first, and then the swipe detector sees every event. Its
        // result becomes the return value.
        return swipeGestureManager.getDetector().onTouchEvent(ev);
    }

    @Override
    public boolean onBottomToTopSwipe() {
        return false;
    }

    @Override
    public boolean onLeftToRightSwipe() {
        // A horizontal swipe turns the page only when the WebView is not scrolled, e.g. not while
        // a zoomed page is panned. It returns true either way; vertical swipes return false.
        if (mWebview.getScrollX() == 0 && mWebview.getScrollY() == 0)
            findViewById(R.id.left).performClick();
        return true;
    }

    @Override
    public boolean onRightToLeftSwipe() {
        if (mWebview.getScrollX() == 0 && mWebview.getScrollY() == 0)
            findViewById(R.id.right).performClick();
        return true;
    }

    @Override
    public boolean onTopToBottomSwipe() {
        return false;
    }

    /**
     * Removes the "linkTag" fragment with the same flip animation used to add it. The linked-page
     * fragment's listener and the back key both call it.
     */
    @Override
    public void onFinishLinkedDialog() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_right_out);
        trans.remove(fm.findFragmentByTag("linkTag"));
        trans.commit();
    }


}
