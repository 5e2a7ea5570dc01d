/*
 * Exercises the EPUB path end to end. openBook downloads through the loader screen, starts the
 * reader with the intent the loader launched, and stands in for the page's load and its first
 * pagination report. The tests then read the reader's replies through the shared fields: the last
 * loaded javascript URL, the page label, the thumbnail strip, the tracked reading events and the
 * book server over HTTP. Every helper that touches reader or web needs openBook to have run first,
 * and closeReader ends the controller that openBook built.
 */
package org.readium.sdk.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.database.entity.EventEntity;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.EPubViewer;
import com.valrelia.community.views.ImageViewer;

import platform.PlatformServer;

/**
 * The EPUB jobs from the home screen: the loader downloads the book, the reader shows it through
 * the book server. Robolectric's WebView runs no script, so the test plays the reader page's part:
 * the skeleton page loading, its LauncherUI pagination callbacks and the navigations of its links.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private EPubViewer loader;
	/**
	 * Null until openBook runs, so a test that fails before building the reader leaves nothing to
	 * tear down.
	 */
	private ActivityController<WebViewActivity> controller;
	private WebViewActivity reader;
	private WebView web;
	/**
	 * Captured right after the faked page load, before later navigations replace the last loaded
	 * URL.
	 */
	private String openBookScript;

	/** A new reader opens "Tides and Lanterns" (three fixed-layout pages) from the library. */
	private void openBook() throws Exception {
		// "103" is the document id; the search test's reply treats docid 103 as this book.
		loader = (EPubViewer) Screens.open(Screens.home(), "103");
		// The loader finishes itself once the download is done, so by then the reader's intent has
		// been started and can be taken.
		Screens.idleUntil("the download", () -> loader.isFinishing());
		Intent intent = shadowOf(loader).getNextStartedActivity();
		// setup() takes the reader through create, start and resume with the loader's intent, so
		// it opens the book that was downloaded.
		controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		reader = controller.get();
		web = (WebView) reader.findViewById(R.id.webview);
		// Runs the work the reader posted while starting, before the page load is faked.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric never calls onPageFinished, so the test calls the reader's client itself;
		// that is what sends the openBook script.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		openBookScript = lastScript();
		// The first report: page1, index 0 of 1 page, which the label shows as "Page 1 of 1".
		paginated("page1", 0, 1);
	}

	/** Frees the book server's port for the next test. */
	@After
	public void closeReader() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** The reader page reports the page it shows, as it does after every change. */
	private void paginated(String idref, int pageIndex, int pageCount) {
		((WebViewActivity.EpubInterface) shadowOf(web).getJavascriptInterface("LauncherUI")).onPaginationChanged(
				"{\"openPages\":[{\"idref\":\"" + idref + "\",\"spineItemPageIndex\":" + pageIndex
						+ ",\"spineItemPageCount\":" + pageCount + "}]}");
		// Lets the callback's main-thread work, such as the label update and the reading event,
		// run before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The reader sends each script through loadUrl("javascript:..."), so the last loaded URL is
	 * the last script it sent.
	 */
	private String lastScript() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private String pageLabel() {
		return ((TextView) reader.findViewById(R.id.page_info)).getText().toString();
	}

	/** The pages whose reading was tracked, in order: those sent to the platform, then those still in the app. */
	private static List<String> pagesRead() {
		// Platform events come first, then local ones, so an expected list relies on this order.
		List<String> pages = new ArrayList<String>();
		for (Map<String, String> event : PlatformServer.platform().events())
			if (event.get("eventtype").equals("3") && event.get("contenttype").equals("EPUB"))
				pages.add(event.get("object1"));
		for (EventEntity event : Model.getInstance().facade.getAllEvents())
			if (event.eventType.equals("3") && event.contentType.equals("EPUB"))
				pages.add(event.object1);
		return pages;
	}

	/** A quick horizontal fling across the middle of the page. */
	private void swipe(float fromX, float toX) {
		// All three events share the down time t; 20 ms steps at a fixed y of 200 make the move
		// short and fast.
		long t = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The strip's cell at position, as the next frame draws it. */
	private ViewGroup thumbnail(int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// The strip is the first child of the holder view, and its children are the cells in page
		// order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.PreviewBarHolderWebViewActivity)).getChildAt(0);
		return (ViewGroup) strip.getChildAt(position);
	}

	private boolean isCurrent(int position) {
		// Casts the cell's background to ColorDrawable and compares it with the colour the reader
		// gives the current cell.
		return ((ColorDrawable) thumbnail(position).getBackground()).getColor() == 0xFFFF9800;
	}

	private boolean isSearchHit(int position) {
		// Child 1 of a cell carries the search-hit marker.
		return ((ColorDrawable) thumbnail(position).getChildAt(1).getBackground()).getColor() == 0xFFFFEB3B;
	}

	private static String get(String path) throws IOException {
		try {
			// The book server's root, the same one the openBook script gives as rootUrl.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
			try (InputStream in = connection.getInputStream()) {
				// Result is the content type, a newline, then the body decoded as UTF-8.
				return connection.getContentType() + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (ConnectException e) {
			// Null means the server is not listening yet, so the caller can poll again.
			return null;
		}
	}

	@Test
	public void opensABookNotYetCached() throws Exception {
		openBook();

		ProgressBar progress = (ProgressBar) loader.findViewById(R.id.ePubDownloadProgress);
		// The bar is full once the download has finished.
		assertEquals(100, progress.getProgress());
		assertTrue(((TextView) loader.findViewById(R.id.estTimeEPub)).getText().toString().startsWith("Downloading at "));

		// The JSON in the script escapes each slash as \/, hence the doubled backslashes.
		assertTrue(openBookScript, openBookScript.startsWith("javascript:ReadiumSDK.reader.openBook({\"package\":{\"rootUrl\":\"http:\\/\\/127.0.0.1:8080\\/OEBPS\\/\""));
		assertTrue(openBookScript, openBookScript.contains("\"openPageRequest\":{\"idref\":\"page1\"}"));
		assertEquals("Page 1 of 1", pageLabel());

		final String[] page = new String[1];
		// The server may start after the reader opens, so this polls until a connection succeeds;
		// the array carries the body out of the lambda.
		Screens.idleUntil("the book server", () -> {
			try {
				return (page[0] = get("/OEBPS/page2.xhtml")) != null;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(page[0], page[0].startsWith("application/xhtml+xml\n"));
		assertTrue(page[0], page[0].contains("<head><script id=\"readium_epubReadingSystem_inject1\""));
		assertTrue(page[0], page[0].contains("The Ship in the Window"));
		// The third page is served at the root path as well as under OEBPS.
		assertTrue(get("/page3.xhtml").contains("High Water"));
	}

	@Test
	public void turnsPagesWithTheSidesAndSwipes() throws Exception {
		openBook();

		Screens.click(reader, R.id.right);
		assertEquals("javascript:ReadiumSDK.reader.openPageRight()", lastScript());
		paginated("page2", 0, 1);
		swipe(250, 50);
		paginated("page3", 0, 1);
		// The last page: neither turns further to the right.
		Screens.click(reader, R.id.right);
		swipe(250, 50);

		swipe(50, 250);
		assertEquals("javascript:ReadiumSDK.reader.openPageLeft()", lastScript());
		// Index 1 of 3 pages: the label counts from one, giving "Page 2 of 3".
		paginated("page2", 1, 3);
		assertEquals("Page 2 of 3", pageLabel());
		Screens.click(reader, R.id.left);
		assertEquals("javascript:ReadiumSDK.reader.openPageLeft()", lastScript());

		// Each pagination report above adds one tracked page; the last left click is followed by
		// no report, so it adds none.
		assertEquals(Arrays.asList("1", "2", "3", "2"), pagesRead());
	}

	@Test
	public void jumpsToAPageByItsThumbnail() throws Exception {
		openBook();
		Screens.click(reader, R.id.right);
		View strip = reader.findViewById(R.id.PreviewBarHolderWebViewActivity);
		// The strip stays hidden until its toggle is pressed.
		assertEquals(View.GONE, strip.getVisibility());

		Screens.click(reader, R.id.btnToggleWebViewActivity);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// After one turn to the right, cell 1 is the current one.
		assertTrue(isCurrent(1));
		assertFalse(isCurrent(0));

		int[] at = new int[2];
		// Taps the centre of cell 2 in window coordinates, as a finger would.
		thumbnail(2).getLocationInWindow(at);
		float x = at[0] + thumbnail(2).getWidth() / 2f, y = at[1] + thumbnail(2).getHeight() / 2f;
		Screens.tap(reader.getWindow().getDecorView(), x, y);

		// Spine indexes count from zero, so cell 2 opens page 3, and choosing a cell hides the
		// strip.
		assertEquals("javascript:ReadiumSDK.reader.openSpineItemIndex(2)", lastScript());
		assertEquals(View.GONE, strip.getVisibility());
		Screens.click(reader, R.id.btnToggleWebViewActivity);
		assertTrue(isCurrent(2));
		// No pagination report follows the jump, so the tracked pages stop at 2.
		assertEquals(Arrays.asList("1", "2"), pagesRead());
	}

	@Test
	public void searchesTheBook() throws Exception {
		openBook();
		Screens.click(reader, R.id.btnSearch);
		Screens.search(reader, "ship");

		assertEquals("1 pages found. Please scroll to the \n highlighted pages", Screens.alert());
		// The only hit is page 2, which opens as spine index 1.
		assertEquals("javascript:ReadiumSDK.reader.openSpineItemIndex(1)", lastScript());
		assertTrue(isSearchHit(1));
		assertFalse(isSearchHit(0));
		paginated("page2", 0, 1);

		Screens.type(reader, R.id.textSearch, "");
		// Clearing the query removes the highlights on the page.
		assertEquals("javascript: highlight.removePaginatedHighlight();", lastScript());
		assertFalse(isSearchHit(1));

		// On the page of the hit, the reader highlights it at once.
		Screens.search(reader, "SHIP");
		// The reader already shows page 2 after the report above, so it highlights in place
		// instead of navigating.
		assertEquals("javascript: highlight.paginatedHighlight('SHIP');", lastScript());
		assertTrue(isSearchHit(1));

		// Offline nothing is searched, and the next search online answers once.
		Screens.network(false);
		Screens.type(reader, R.id.textSearch, "ship");
		((TextView) reader.findViewById(R.id.textSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.network(true);
		// Counts the dialogs first so the check below finds exactly one new alert.
		int alerts = ShadowDialog.getShownDialogs().size();
		Screens.search(reader, "ship");
		assertEquals(alerts + 1, ShadowDialog.getShownDialogs().size());

		// A reply that lists another document's pages first opens this book's hit, on page 3.
		Screens.type(reader, R.id.textSearch, "water");
		((TextView) reader.findViewById(R.id.textSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Fires the platform's reply directly: docid 101 is another document, so the reader skips
		// it and opens page 3 of docid 103 as index 2.
		Model.getInstance().fireEvent("SEARCH", new WSData("<SearchResults><Document docid=\"101\"><Page no=\"1\"/></Document>"
				+ "<Document docid=\"103\"><Page no=\"3\"/></Document></SearchResults>"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:ReadiumSDK.reader.openSpineItemIndex(2)", lastScript());
	}

	@Test
	public void followsTheLinksInTheBook() throws Exception {
		openBook();
		WebViewActivity.EpubWebViewClient links = (WebViewActivity.EpubWebViewClient) shadowOf(web).getWebViewClient();

		assertTrue(links.shouldOverrideUrlLoading(web, "http://page//3"));
		assertEquals("javascript:ReadiumSDK.reader.openSpineItemIndex(2)", lastScript());

		// An outside link opens a fragment tagged "linkTag" instead of leaving the reader.
		assertTrue(links.shouldOverrideUrlLoading(web, "http://example.org/tides"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("linkTag"));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back closes the link fragment, and the reader stays open.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(reader.getSupportFragmentManager().findFragmentByTag("linkTag"));
		assertFalse(reader.isFinishing());

		// The ship model is not in the reader's library: the platform sends it with the link.
		assertTrue(links.shouldOverrideUrlLoading(web, "http://127.0.0.1:8391/qr.php?d=204&c=2&s=1"));
		// Polls until the reader starts another screen, which happens only after the platform has
		// answered.
		Screens.idleUntil("the linked document", () -> shadowOf(reader).peekNextStartedActivity() != null);
		Intent opened = shadowOf(reader).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), opened.getComponent().getClassName());
		// The opened document's id is the d parameter of the link.
		assertEquals("204", opened.getStringExtra("docid"));
	}
}
