/*
 * Drives the home screen of a new reader in Robolectric against a local platform server, covering
 * the library list, My Likes, the folder grids, edit-mode deletes online and offline, search, and
 * scanning from the splash. Each test starts from home(), which waits until the static refresh
 * task HomeScreen.dws has finished. Changes made elsewhere are sent with platformRequest, and a
 * restart of the activity makes it fetch the library again. Rows are found in ListViews by their
 * visible text, and GridFrames by walking the window's view tree. Each delete helper long-presses
 * and taps the delete control, and confirm then accepts the dialog that follows.
 */
package com.valrelia.community.views;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.homescreen.GridFrame;
import com.valrelia.community.views.homescreen.LibraryCell;
import com.valrelia.community.views.homescreen.LibraryCellAdapter;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * The account whose library and favourites on the platform the assertions read back.
	 */
	private static final String EMAIL = "ann@reader.example";
	/** The width of the platform's document thumbnails (Thumbnail.jpg). */
	static final int THUMBNAIL_WIDTH = 120;

	@Test
	public void libraryListsTheDocumentsNewestShareFirstWithTheirThumbnails() throws Exception {
		HomeScreen home = home();
		final ListView list = list(home, "list");
		// Polling the thumbnail view's width lets the test go on only once the decoded picture is
		// in the row, not just once the file exists.
		Screens.idleUntil("the thumbnail", () -> Screens.width(row(list, "Harbour Weekly, April").findViewById(R.id.docThb)) == THUMBNAIL_WIDTH);

		assertEquals(asList("Harbour Weekly, April", "Tides and Lanterns", "Harbour Walk", "Museum Map", "Breaking Waves", "Lighthouse at Dusk"), names(list));
		// A row's visible texts come in layout order: document name, client name, then the date.
		assertEquals(asList("Harbour Weekly, April", "Harbour Press", "01, April 2026"), Screens.visibleTexts(row(list, "Harbour Weekly, April")));
		// assertNotEquals accepts GONE and INVISIBLE alike, so either way of hiding the indicators
		// passes.
		assertNotEquals(View.VISIBLE, home.findViewById(R.id.activityindicatorHome).getVisibility());
		assertNotEquals(View.VISIBLE, home.findViewById(R.id.activityindicatorLibrary).getVisibility());

		// A row scrolled on while its thumbnail still loads shows what it is reused for: here a blank row.
		final LibraryCellAdapter cells = (LibraryCellAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// A fresh row bound to position 0 starts its thumbnail load. The same view is then rebound
		// to position 6, which comes after the six documents.
		final View reused = cells.getView(0, null, list);
		// loadImages waits until the load started for position 0 has completed and its result has
		// been posted, so a late bitmap would land on the reused view here.
		loadImages(() -> cells.getView(6, reused, list));
		// A null bitmap shows that the blank cell's drawable won over the earlier document's
		// thumbnail.
		assertNull(((BitmapDrawable) ((ImageView) reused.findViewById(R.id.docThb)).getDrawable()).getBitmap());
		// A document with no description or name is stored all the same.
		DocumentEntity untitled = Model.getInstance().facade.getDocument("201");
		untitled.desc = null;
		untitled.name = null;
		Model.getInstance().facade.saveDocument(untitled);
		// The null name comes back as the text "null", so the row was written instead of being
		// rejected.
		assertEquals("null", Model.getInstance().facade.getDocument("201").name);
	}

	@Test
	public void myLikesListsTheFavouritesAndRemovesOneAfterAsking() throws Exception {
		HomeScreen home = home();
		// Two documents are liked through the platform, and the restart starts a new library
		// refresh.
		likeOnAnotherDevice(home, "103", "201");
		// My Likes is tapped just as the library comes in.
		HomeScreen.dws.get();
		// show idles the looper for a second, so the view flip has run before the likes fragment
		// is looked up.
		show(home, R.id.btnLikesHome);
		final ListView likes = list(home, "likes");

		assertEquals("My Likes", ((TextView) home.findViewById(R.id.titleHome)).getText().toString());
		assertEquals(asList("Tides and Lanterns", "Lighthouse at Dusk"), names(likes));

		delete(likes, "Lighthouse at Dusk");
		assertEquals("Do you really want to remove this content from Favourites?", Screens.alert());
		confirm();
		// The unlike reaches the platform in the background, so the test polls until only one
		// favourite is left there.
		Screens.idleUntil("the unlike", () -> PlatformServer.platform().favourites(EMAIL).size() == 1);
		assertEquals(asList("Tides and Lanterns"), names(likes));
		// The stored document's favourite flag is cleared to 0 as well.
		assertEquals(0, Model.getInstance().facade.getDocument("201").isFavourite);
	}

	@Test
	public void foldersShowTheClientsAndTheLikesFolderPagesAndRemovesALike() throws Exception {
		HomeScreen home = home();
		likeOnAnotherDevice(home, "101", "103", "104", "201", "202");
		// Waits for the refresh that the restart in likeOnAnotherDevice started.
		Screens.idleUntil("the library", () -> HomeScreen.dws.getStatus() == AsyncTask.Status.FINISHED);
		// Background caching fetches the thumbnails too; once it is done no download races the pages'.
		Screens.cachingDone();
		show(home, R.id.btnFoldersHome);
		// Both client logos must be decoded at 200 pixels before the names are checked.
		Screens.idleUntil("the logos", () -> Screens.width(frame(home, "1").getImage()) == 200 && Screens.width(frame(home, "2").getImage()) == 200);
		// The likes folder comes first, followed by the clients.
		assertEquals(asList("My Likes", "Harbour Press", "Northwind Museum"), frameNames(home));

		// The likes folder's frame carries the tag "likes", which frame() matches.
		frame(home, "likes").performClick();
		final Activity grid = Screens.follow(home);
		ProgressBar dots = (ProgressBar) grid.findViewById(R.id.paginationBarDocGrid);
		assertEquals("My Likes", ((TextView) grid.findViewById(R.id.titleDocumentGrid)).getText().toString());
		// The bar runs from 0 to its max, so a max of 1 means two pages, and progress 0 means the
		// first page is shown.
		assertEquals(1, dots.getMax());
		assertEquals(0, dots.getProgress());
		((ViewPager) grid.findViewById(R.id.dpager)).setCurrentItem(1);
		// All five liked documents have frames once the second page is built. The wait also covers
		// the thumbnail on that page.
		Screens.idleUntil("the second page", () -> frameNames(grid).size() == 5 && Screens.width(frame(grid, "Tides and Lanterns").getImage()) == THUMBNAIL_WIDTH);
		assertEquals(1, dots.getProgress());

		// A delete from the grid asks first, then reports success. The frame leaves the grid at
		// once (four remain), while the platform call is polled afterwards.
		delete(grid, "Tides and Lanterns");
		assertEquals("Do you really want to remove this content from Favourites?", Screens.alert());
		confirm();
		assertEquals("Document removed from Favourites Successfully", Screens.alert());
		assertEquals(4, frameNames(grid).size());
		Screens.idleUntil("the unlike", () -> !PlatformServer.platform().favourites(EMAIL).contains("103"));
	}

	@Test
	public void libraryEditModeDeletesAfterAskingAndKeepsADraftOffline() throws Exception {
		HomeScreen home = home();
		final ListView list = list(home, "list");
		// The thumbnail must be cached first; otherwise the later check that the delete removed it
		// would prove nothing.
		Screens.idleUntil("the thumbnail", () -> FileUtils.isFileCached("1/101/ipad/Thumbnail.jpg"));

		delete(list, "Harbour Weekly, April");
		assertEquals("Do you really want to delete this content ?", Screens.alert());
		confirm();
		// The row disappears only after the platform answers, so the checks below run after every
		// part of the delete.
		Screens.idleUntil("the delete", () -> !names(list).contains("Harbour Weekly, April"));
		assertFalse(PlatformServer.platform().library(EMAIL).contains("101"));
		assertNull(Model.getInstance().facade.getDocument("101"));
		assertFalse(FileUtils.isFileCached("1/101/ipad/Thumbnail.jpg"));
		assertEquals("Document deleted Successfully", Screens.alert());

		// Offline, the confirmed delete cannot reach the platform, so document 103 stays in the
		// library there.
		Screens.network(false);
		delete(list, "Tides and Lanterns");
		confirm();
		assertEquals("Network not available", Screens.alert());
		assertTrue(PlatformServer.platform().library(EMAIL).contains("103"));
		// The request is kept as a draft whose XML carries the reader id, client 1 and document
		// 103. get(0) reads the first stored draft.
		assertTrue(Model.getInstance().facade.getAllDraft().get(0).requestxml.contains("opcode=\"DELETE_READER_DOCUMENT\"><params readerid=\""
				+ Model.getInstance().readerId + "\" clientid=\"1\" docid=\"103\"/>"));
	}

	@Test
	public void aFolderOpensItsDocumentsWhereEditModeDeletesThemAndThenTheFolder() throws Exception {
		HomeScreen home = home();
		show(home, R.id.btnFoldersHome);
		// Client folders are tagged with their client id, so "2" opens the second client's grid.
		frame(home, "2").performClick();
		Activity northwind = Screens.follow(home);
		assertEquals("Northwind Museum", ((TextView) northwind.findViewById(R.id.titleDocumentGrid)).getText().toString());
		assertEquals(asList("Breaking Waves", "Lighthouse at Dusk", "Museum Map"), frameNames(northwind));

		// Each document is deleted in turn, and the loop waits for its frame to go before the
		// next; the lambda needs the loop variable to be final.
		for (final String name : asList("Breaking Waves", "Lighthouse at Dusk", "Museum Map")) {
			delete(northwind, name);
			assertEquals("Do you really want to delete this content ?", Screens.alert());
			confirm();
			Screens.idleUntil("the delete", () -> !frameNames(northwind).contains(name));
		}
		// The platform answers the last one with the client gone.
		assertEquals(asList("101", "103", "104"), PlatformServer.platform().library(EMAIL));
		// Deleting a client's last document also removes that client from the store.
		assertNull(Model.getInstance().facade.getClient("2"));

		Screens.click(northwind, R.id.btnBackGrid);
		// Restarting the home screen makes it reload its folders, which no longer include the
		// emptied client.
		new Instrumentation().callActivityOnRestart(home);
		Screens.idleUntil("the folders", () -> frameNames(home).equals(asList("My Likes", "Harbour Press")));
		delete(home, "1");
		// The likes folder gets no delete badge, even while the client folders are in edit mode.
		assertEquals(View.GONE, frame(home, "likes").delete.getVisibility());
		assertEquals("Do you really want to delete this vendor ?", Screens.alert());
		confirm();
		Screens.idleUntil("the folder delete", () -> frameNames(home).equals(asList("My Likes")));
		assertEquals("Vendor deleted Successfully", Screens.alert());
		// Deleting a vendor removes all of its documents from the reader's library on the
		// platform, leaving it empty here.
		assertTrue(PlatformServer.platform().library(EMAIL).isEmpty());
		assertNull(Model.getInstance().facade.getClient("1"));
	}

	@Test
	public void searchOpensTheResultsAndAResultOpensItsViewerFromTheSearch() throws Exception {
		HomeScreen home = home();
		Screens.click(home, R.id.btnSearch);
		Screens.type(home, R.id.textSearch, "harbour");
		((EditText) home.findViewById(R.id.textSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final Activity search = Screens.follow(home);
		Screens.idleUntil("the results", () -> frameNames(search).size() > 1);

		assertEquals("Search results for \"harbour\"", ((TextView) search.findViewById(R.id.titleSearchResults)).getText().toString());
		assertEquals(asList("Harbour Weekly, April", "Tides and Lanterns"), frameNames(search));
		frame(search, "Harbour Weekly, April").performClick();
		// Tapping a result starts the document viewer with the document's id and the fromSearch
		// flag. The search term is also kept in the app state.
		Intent viewer = shadowOf(search).getNextStartedActivity();
		assertEquals(DocumentViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("101", viewer.getStringExtra("docid"));
		assertTrue(viewer.getBooleanExtra(Helper.fromSearch, false));
		assertEquals("harbour", Model.getInstance().appState.lastSearched);

		// Left on its second page, the search is made again on a small landscape screen, which
		// has room for one row of results and starts on the first page when it turns.
		((ViewPager) search.findViewById(R.id.spager)).setCurrentItem(1);
		// setQualifiers with a leading plus adds landscape and ldpi on top of the current
		// qualifiers.
		RuntimeEnvironment.setQualifiers("+land-ldpi");
		((EditText) home.findViewById(R.id.textSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final Activity again = Screens.follow(home);
		Screens.idleUntil("the results", () -> frameNames(again).size() > 1);
		// The configuration change is called directly, since a qualifier change alone does not
		// deliver it to a running activity.
		again.onConfigurationChanged(again.getResources().getConfiguration());
		assertEquals(0, ((ViewPager) again.findViewById(R.id.spager)).getCurrentItem());
	}

	@Test
	public void splashScanOpensBarcodesLinksAndScannedText() throws Exception {
		// home() sets up the reader and the library before newProcess starts the app again cold,
		// from the launcher's splash.
		home();
		Screens.newProcess();
		Stage stage = Screens.launch();
		Screens.click(stage, R.id.btnScanSplash);
		HomeScreen home = (HomeScreen) Screens.follow(stage);

		// The barcode scan is expected to open document 204 in the image viewer.
		Screens.scan(home, "2000000002041", "Barcode");
		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("204", viewer.getStringExtra("docid"));

		Screens.click(home, R.id.btnScanHome);
		// A platform QR link names the document, client and type in its d, c and s parameters.
		// Opening it also adds document 102 to the reader's library on the platform.
		Screens.scan(home, PlatformServer.start() + "/qr.php?d=102&c=1&s=1", "QR");
		viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(DocumentViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("102", viewer.getStringExtra("docid"));
		assertTrue(PlatformServer.platform().library(EMAIL).contains("102"));

		// A link may carry a parameter with no value.
		Screens.click(home, R.id.btnScanHome);
		Screens.scan(home, PlatformServer.start() + "/qr.php?d=301&c=3&s=1&email=", "QR");
		assertEquals("301", shadowOf(home).getNextStartedActivity().getStringExtra("docid"));

		Screens.click(home, R.id.btnScanHome);
		// A link that is not the platform's opens the scanned viewer with the URL itself as the
		// document id. It is stored under a "Scanned" client, which is created for it.
		Screens.scan(home, "https://menu.example/lunch", "QR");
		viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(ScannedViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("https://menu.example/lunch", viewer.getStringExtra("docid"));
		assertEquals("Scanned", Model.getInstance().facade.getDocument("https://menu.example/lunch").clientid);
		assertNotNull(Model.getInstance().facade.getClient("Scanned"));

		// A link that does not give its type opens its document as well.
		Screens.click(home, R.id.btnScanHome);
		Screens.scan(home, PlatformServer.start() + "/qr.php?d=301&c=3", "QR");
		assertEquals("301", shadowOf(home).getNextStartedActivity().getStringExtra("docid"));

		// The home screen comes back in a new process, which has sent no contents request, and scans.
		Bundle saved = new Bundle();
		// The saved state is taken before the new process starts, so it can be handed to the
		// restored activity.
		new Instrumentation().callActivityOnSaveInstanceState(home, saved);
		Screens.newProcess();
		// Clearing the static refresh task matches a new process, where no contents request has
		// been made.
		HomeScreen.dws = null;
		HomeScreen restored = Robolectric.buildActivity(HomeScreen.class, home.getIntent()).setup(saved).get();
		Screens.click(restored, R.id.btnScanHome);
		// The scan button still starts the scanner, without depending on a refresh task.
		assertEquals(ZBarScannerActivity.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
	}

	/** A new reader on the home screen, once the library's refresh is over. */
	private static HomeScreen home() throws Exception {
		HomeScreen home = Screens.home();
		// The refresh task is static, so this waits for the one the new home screen started.
		Screens.idleUntil("the refresh", () -> HomeScreen.dws.getStatus() == AsyncTask.Status.FINISHED);
		return home;
	}

	/** Runs what starts image loads, then waits until they are over and their pictures are handed to the views. */
	static void loadImages(Runnable start) {
		// The cast relies on AsyncTask's shared pool being a ThreadPoolExecutor, whose counters
		// show when loads are over.
		final ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The completed count is taken before start runs, so the wait needs at least one new
		// completion. If start begins no task on the pool, the condition never holds.
		final long done = loads.getCompletedTaskCount();
		start.run();
		Screens.idleUntil("the image loads", () -> loads.getCompletedTaskCount() > done && loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
		// Idling the main looper runs the posted results that put the pictures into the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The reader likes documents on another device, then comes back to the home screen, which asks for the library again. */
	private static void likeOnAnotherDevice(HomeScreen home, String... docIds) throws Exception {
		for (String id : docIds)
			platformRequest("ADD_READER_FAVORITE", "readerid=\"" + Model.getInstance().readerId + "\" contentid=\"" + id + "\"");
		// Restarting the home screen makes it ask for the library again, which brings in the new
		// favourites.
		new Instrumentation().callActivityOnRestart(home);
	}

	/** Taps a button of the home screen's bars and lets the views flip. */
	private static void show(HomeScreen home, int button) {
		Screens.click(home, button);
		// One second of looper time lets the delayed view flip finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Sends a request to the platform's web services as another client of the platform would. */
	static void platformRequest(String opcode, String params) throws Exception {
		// The request goes to the platform over HTTP as raw XML, just as the app's own web service
		// calls would.
		HttpURLConnection http = Screens.post("<request><operation opcode=\"" + opcode + "\"><params " + params + "/></operation></request>");
		// The whole response is read as UTF-8, and a successful result is required.
		assertTrue(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("result=\"success\""));
	}

	/** Long-presses the row of a document, which shows the delete buttons, then taps its delete button. */
	private static void delete(final ListView list, final String name) {
		View row = row(list, name);
		// The long-click listener is called directly with the row's adapter position; the id
		// argument is 0.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		// The row is looked up again on each poll because the list may rebind its child views.
		Screens.idleUntil("the delete button", () -> row(list, name).findViewById(R.id.delete_Library).getVisibility() == View.VISIBLE);
		row(list, name).findViewById(R.id.delete_Library).performClick();
		// Idling lets the confirmation dialog open before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a grid frame, which shows the delete badges, then taps its badge. */
	private static void delete(final Activity activity, final String idOrName) {
		// Long-clicking the frame turns on the delete badges; the frame is looked up again
		// afterwards, in case the grid rebuilt it.
		frame(activity, idOrName).performLongClick();
		Screens.idleUntil("the delete badge", () -> frame(activity, idOrName).delete.getVisibility() == View.VISIBLE);
		frame(activity, idOrName).delete.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		// The positive button of the most recent dialog confirms the pending action. The idle then
		// runs whatever the confirmation posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(HomeScreen home, String tag) {
		// The tag picks the fragment, either "list" or "likes", whose view holds the list.
		return (ListView) home.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listView);
	}

	/** The names of the documents the list holds, blank rows left out. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// The wrapped adapter includes header views, so the instanceof test skips them. Cells with
		// an empty docid are blank fillers.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object cell = list.getAdapter().getItem(i);
			if (cell instanceof LibraryCell && !((LibraryCell) cell).docid.isEmpty())
				names.add(((LibraryCell) cell).name);
		}
		return names;
	}

	private static View row(ListView list, String name) {
		// Only children that are laid out are searched, so a row scrolled off the screen is not
		// found and the lookup fails.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Screens.visibleTexts(list.getChildAt(i)).contains(name))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/** The grid frames of the screen in page order. */
	static List<GridFrame> frames(Activity activity) {
		List<GridFrame> frames = new ArrayList<GridFrame>();
		// The decor view is walked depth first, so frames come in view-tree order. Children of a
		// GridFrame are not searched.
		collect(activity.getWindow().getDecorView(), frames);
		return frames;
	}

	private static void collect(View view, List<GridFrame> frames) {
		if (view instanceof GridFrame)
			frames.add((GridFrame) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), frames);
	}

	static List<String> frameNames(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (GridFrame frame : frames(activity))
			names.add(((TextView) frame.findViewById(R.id.gridText)).getText().toString());
		return names;
	}

	/** The frame of a client id, of a document id, or of a document name. */
	static GridFrame frame(Activity activity, String idOrName) {
		for (GridFrame frame : frames(activity))
			if (idOrName.equals(frame.getTag()) || frame.getTag() instanceof DocumentEntity && idOrName.equals(((DocumentEntity) frame.getTag()).docId)
					|| ((TextView) frame.findViewById(R.id.gridText)).getText().toString().equals(idOrName))
				return frame;
		throw new AssertionError("no frame " + idOrName);
	}
}
