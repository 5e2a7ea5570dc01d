/*
 * Robolectric tests that open document 101, three pages, from the home screen through the Screens
 * helpers and drive the MuPDFActivityEx reader. They cover paging by swipe and after rotation, the
 * top bar and thumbnail strip, search online, offline and from an injected SEARCH reply, and a web
 * link shown in a fragment. The helpers at the end turn gestures and key presses into dispatched
 * events and then idle the main looper, so posted work runs before each assertion. The first test
 * also checks the events the reader stores in the Model facade.
 */
package com.bralevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.database.entity.EventEntity;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class MuPDFActivityExTest {

	/** Frames of the thumbnail strip: the page being read, a page with search hits, none. */
	private static final int READING = 0xFF1E6FD9, FOUND = 0xFFF08C00, NONE = 0;

	@Test
	public void pagesOneAtATimeThenInPairsInLandscapeAndTracksTheReading() throws Exception {
		// In portrait each page is its own adapter item; a leftward swipe from x 250 to 20 moves
		// from item 0 to item 1.
		ActivityController<MuPDFActivityEx> controller = openReader(Screens.home());
		MuPDFActivityEx reader = controller.get();
		assertEquals(3, reader.docView.getAdapter().getCount());
		swipe(reader.docView, 250, 20);
		assertEquals(1, reader.docView.getDisplayedViewIndex());

		// Turned to landscape, the portrait pages go in pairs after page 1: pages 2 and 3 show.
		RuntimeEnvironment.setQualifiers("+land");
		// recreate() rebuilds the activity with the landscape qualifier, and the reader keeps
		// showing item 1, which is now the pair of pages 2 and 3.
		controller.recreate();
		reader = controller.get();
		assertEquals(2, reader.docView.getAdapter().getCount());
		assertEquals(1, reader.docView.getDisplayedViewIndex());
		// A rightward swipe goes back one item, to page 1 on its own.
		swipe(reader.docView, 20, 400);
		assertEquals(0, reader.docView.getDisplayedViewIndex());
		// With no link fragment open, Back finishes the reader itself.
		pressBack(reader);
		assertTrue(reader.isFinishing());

		// Page 1 at opening, page 1 left, page 2 before the turn, pages 2 and 3, page 1 at Back
		List<String> pages = new ArrayList<String>();
		List<String> opened = new ArrayList<String>();
		// Collects object1 from events of type "3" for document 101 and timeSpent from events of
		// type "1" whose object1 is "101", keeping the facade's order.
		for (EventEntity event : Model.getInstance().facade.getAllEvents()) {
			if (event.eventType.equals("3") && event.documentId.equals("101"))
				pages.add(event.object1);
			else if (event.eventType.equals("1") && event.object1.equals("101"))
				opened.add(event.timeSpent);
		}
		assertEquals(Arrays.asList("1", "1", "2", "2", "3", "1"), pages);
		assertEquals(2, opened.size());
		// Two entries of the second kind, the first with timeSpent "0".
		assertEquals("0", opened.get(0));
	}

	@Test
	public void showsTheBarsAndJumpsToAPageByItsThumbnail() throws Exception {
		// Set before opening, so the reader starts in landscape; the strip still has one thumbnail
		// per page, three in all, though there are only two items.
		RuntimeEnvironment.setQualifiers("+land");
		MuPDFActivityEx reader = openReader(Screens.home()).get();
		View topBar = reader.findViewById(R.id.navBarMuPdf);
		ViewGroup stripHolder = (ViewGroup) reader.findViewById(R.id.PreviewBarHolder);
		ViewGroup strip = (ViewGroup) stripHolder.getChildAt(0);
		assertEquals(View.VISIBLE, topBar.getVisibility());
		assertEquals(View.VISIBLE, stripHolder.getVisibility());
		assertEquals(3, strip.getChildCount());
		// Page 1 is shown alone.
		assertEquals(Arrays.asList(READING, NONE, NONE), frames(strip));

		// Thumbnail 1 is page 2, which is in item 1; the jump also hides the top bar.
		tapThumbnail(strip, 1);
		assertEquals(1, reader.docView.getDisplayedViewIndex());
		assertEquals(View.INVISIBLE, topBar.getVisibility());

		// The corner button brings the bars back, with pages 2 and 3 in sight.
		ViewGroup root = (ViewGroup) reader.findViewById(R.id.fragmentMuPdfActivityEx);
		// Relies on the corner button being the third child of the reader's root view; the idle
		// lets the bars' show animation finish.
		root.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, topBar.getVisibility());
		assertEquals(Arrays.asList(NONE, READING, NONE), frames(strip));
		// Page 3 is in the item already shown, so the index stays 1 and the bars stay up.
		tapThumbnail(strip, 2);
		assertEquals(1, reader.docView.getDisplayedViewIndex());
		assertEquals(View.VISIBLE, topBar.getVisibility());

		tapThumbnail(strip, 0);
		assertEquals(0, reader.docView.getDisplayedViewIndex());
	}

	@Test
	public void searchesOnlineAndOfflineAndClearsTheMarks() throws Exception {
		MuPDFActivityEx reader = openReader(Screens.home()).get();
		// The core is a private field of the activity, so it is read by reflection.
		MuPDFCore core = ReflectionHelpers.getField(reader, "core");
		ViewGroup strip = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.PreviewBarHolder)).getChildAt(0);
		// Moving to item 1 first makes the search's jump back to item 0 visible.
		swipe(reader.docView, 250, 20);

		// "lighthouse" is on pages 1 and 3: the reader goes back to page 1.
		search(reader, "lighthouse");
		assertEquals("2 pages found. Please scroll to the \n highlighted pages", Screens.alert());
		assertEquals(0, reader.docView.getDisplayedViewIndex());
		assertEquals(Arrays.asList(READING, NONE, FOUND), frames(strip));
		// Two entries, one for each page that has a hit.
		assertEquals(2, core.mSearchResults.size());
		// The service's rectangles land where the core finds the word.
		RectF hit = core.mSearchResults.get(0)[0];
		RectF word = core.searchPage(0, "lighthouse")[0];
		assertEquals(word.left, hit.left, 0.1);
		assertEquals(word.top, hit.top, 0.1);
		assertEquals(word.right, hit.right, 0.1);
		assertEquals(word.bottom, hit.bottom, 0.1);

		View page = reader.docView.getDisplayedView();
		// Cleared first, so that wasInvalidated afterwards shows that closing the search redrew
		// the page.
		shadowOf(page).clearWasInvalidated();
		Screens.click(reader, R.id.btnCloseSearch);
		assertEquals(0, core.mSearchResults.size());
		assertEquals(Arrays.asList(READING, NONE, NONE), frames(strip));
		assertTrue(shadowOf(page).wasInvalidated());

		// Offline the core searches: "tides" is on the page in sight, which shows its highlights.
		Screens.network(false);
		shadowOf(page).clearWasInvalidated();
		search(reader, "tides");
		assertEquals("1 pages found. Please scroll to the \n highlighted pages", Screens.alert());
		// Results are keyed by page index from 0; the offline hit on page 1 has one rectangle.
		assertEquals(1, core.mSearchResults.get(0).length);
		assertTrue(shadowOf(page).wasInvalidated());

		Screens.network(true);
		// Counts the dialogs first, so the not-found search must add exactly one.
		int alerts = ShadowDialog.getShownDialogs().size();
		search(reader, "zebra");
		assertEquals("\"zebra\" not found in document", Screens.alert());
		assertEquals(alerts + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(0, core.mSearchResults.size());

		// A reply that lists another document's pages first still gives this one's hit on page 3.
		Screens.type(reader, R.id.textSearch, "tides");
		((TextView) reader.findViewById(R.id.textSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The reply is injected as a SEARCH event after the search key sends the request; the
		// document 102 block must be skipped. The idle lets the handler run.
		Model.getInstance().fireEvent("SEARCH", new WSData("<SearchResults><Document docid=\"102\"><Page no=\"1\"><Rect x=\"5\" y=\"5\" w=\"5\" h=\"5\"/></Page></Document>"
				+ "<Document docid=\"101\"><Page no=\"3\"><Rect x=\"10\" y=\"20\" w=\"30\" h=\"5\"/></Page></Document></SearchResults>"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 pages found. Please scroll to the \n highlighted pages", Screens.alert());
		assertEquals(2, reader.docView.getDisplayedViewIndex());
		// Each value is doubled: x 10 gives left 20, y 20 gives top 40, x + w = 40 gives right 80,
		// y + h = 25 gives bottom 50. Page 3 is key 2.
		assertEquals(new RectF(20, 40, 80, 50), core.mSearchResults.get(2)[0]);
	}

	@Test
	public void opensAWebLinkOverThePageUntilBack() throws Exception {
		MuPDFActivityEx reader = openReader(Screens.home()).get();
		// Page 1 links its line "Walk the harbour trail: ..." (160 to 180 points from the top of
		// the 612 x 792 page) to the harbour walk; the page is drawn to fit and centred.
		View page = reader.docView.getDisplayedView();
		// Fit scale, e.g. a 1080 x 1584 view gives min(1.765, 2.0) = 1.765; the tap lands at the
		// vertical offset of the centred page plus 170 points, mid-way in the 160 to 180 band.
		float scale = Math.min(page.getWidth() / 612f, page.getHeight() / 792f);
		Screens.tap(reader.getWindow().getDecorView(), page.getWidth() / 2f,
				(page.getHeight() - 792 * scale) / 2 + 170 * scale);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		// The link opens as a fragment tagged "linkTag" in the reader's root container, over the
		// page.
		Fragment link = reader.getSupportFragmentManager().findFragmentByTag("linkTag");
		assertEquals(R.id.fragmentMuPdfActivityEx, link.getId());
		WebView web = (WebView) link.getView().findViewById(R.id.webViewLinkedhttpview);
		assertEquals("http://127.0.0.1:8391/site/harbour-walk.html", shadowOf(web).getLastLoadedUrl());

		// Back removes the link fragment but keeps the reader open.
		pressBack(reader);
		assertNull(reader.getSupportFragmentManager().findFragmentByTag("linkTag"));
		assertFalse(reader.isFinishing());
	}

	/**
	 * Opens document 101 (three pages) for the first time: DocumentViewer downloads it and hands
	 * over to the reader, which comes up with its bars shown.
	 */
	private static ActivityController<MuPDFActivityEx> openReader(HomeScreen home) throws ClassNotFoundException {
		final Activity viewer = Screens.open(home, "101");
		// DocumentViewer finishes itself once the download is done; the Intent it started builds
		// the reader, and setup() takes it through create, start and resume.
		Screens.idleUntil("the reader", () -> viewer.isFinishing());
		ActivityController<MuPDFActivityEx> reader = Robolectric.buildActivity(MuPDFActivityEx.class,
				shadowOf(viewer).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return reader;
	}

	/** Drags a finger sideways across the middle of the view, slowly. */
	private static void swipe(View view, float fromX, float toX) {
		// All events share one down time; each move is 100 ms after the last, a tenth of the way
		// along, and the up comes at 1100 ms at the mid-height of the view.
		long start = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 1100, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void pressBack(MuPDFActivityEx reader) {
		// Only the key-down event is sent.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the search field from the top bar, types the words and presses the keyboard's search key. */
	private static void search(MuPDFActivityEx reader, String words) {
		Screens.click(reader, R.id.btnSearch);
		Screens.search(reader, words);
	}

	private static void tapThumbnail(ViewGroup strip, int position) {
		View thumbnail = strip.getChildAt(position);
		// Taps the thumbnail's centre in strip coordinates; the y value assumes the thumbnails
		// start at the top of the strip.
		Screens.tap(strip, thumbnail.getLeft() + thumbnail.getWidth() / 2f, thumbnail.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static List<Integer> frames(ViewGroup strip) {
		// Lets pending frame updates run first; every thumbnail background must be a
		// ColorDrawable, or the cast throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<Integer> frames = new ArrayList<Integer>();
		for (int i = 0; i < strip.getChildCount(); i++)
			frames.add(((ColorDrawable) strip.getChildAt(i).getBackground()).getColor());
		return frames;
	}
}
