/*
 * Exercises the info, share and like actions of a viewer opened from a new reader's home screen,
 * against the local platform server. Each test checks what the dialogs and alerts show and what
 * the platform holds afterwards. The info test follows a tap on an edition to the viewer it
 * starts. The share test covers several address separators and a refused list. The like test reads
 * the home screen's Likes list after a like and an unlike.
 */
package com.valrelia.community.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.HomeScreen;

import platform.PlatformServer;

/** The info, share and like buttons of a viewer. */
@RunWith(RobolectricTestRunner.class)
public class DocumentActionsTest {

	@Test
	public void infoShowsTheDocumentAndItsEditionsAndTheOtherEditionOpens() throws Exception {
		Activity viewer = Screens.open(Screens.home(), "101");
		Screens.click(viewer, R.id.btnInfoDocument);
		Dialog info = Reading.dialog();
		final AdapterView<?> editions = (AdapterView<?>) info.findViewById(R.id.editionList);
		// The texts are compared only once both cells exist and show the platform's thumbnails,
		// which idleUntil keeps looping the main looper for.
		Screens.idleUntil("both editions with their thumbnails",
				() -> editions.getChildCount() == 2 && showsThumbnail(editions.getChildAt(0)) && showsThumbnail(editions.getChildAt(1)));
		assertEquals("[Harbour Weekly, April, News from the harbour: the lighthouse keepers, new moorings and the spring tides., "
				+ "Shared by Harbour Press Desk on 01, April 2026, Date: 01, April 2026, Date: 01, March 2026]", Reading.texts(info));

		View other = editions.getChildAt(1);
		// The touch lands at the centre of the second cell, its left and top within the list plus
		// half its width and height, so it goes through the list's own item-click handling.
		Screens.tap(editions, other.getLeft() + other.getWidth() / 2f, other.getTop() + other.getHeight() / 2f);

		assertFalse(info.isShowing());
		assertTrue(viewer.isFinishing());
		// Choosing the other edition closes the dialog, finishes this viewer and starts a new one
		// for document 102.
		assertEquals("102", Screens.follow(viewer).getIntent().getStringExtra("docid"));
	}

	/** The cell shows the 120x160 thumbnail of the platform, not the placeholder. */
	private static boolean showsThumbnail(View cell) {
		Drawable image = ((ImageView) cell.findViewById(R.id.editionThumb)).getDrawable();
		return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 120
				&& ((BitmapDrawable) image).getBitmap().getHeight() == 160;
	}

	@Test
	public void shareSendsToEveryValidAddressAndRefusesAnInvalidOne() throws Exception {
		Activity viewer = Screens.open(Screens.home(), "201");
		// A comma, a comma with a space, and a semicolon all separate addresses here, so three
		// recipients are reported.
		Dialog share = Reading.share(viewer, "bob@x.example, carol@y.example;dan@z.example");

		assertEquals("Document shared succesfully to \nbob@x.example\ncarol@y.example\ndan@z.example", Screens.alert());
		assertFalse(share.isShowing());
		// Only the last recipient is waited for; bob and carol are then read without waiting.
		Screens.idleUntil("the share", () -> PlatformServer.platform().library("dan@z.example").contains("201"));
		assertEquals(Arrays.asList("201"), PlatformServer.platform().library("bob@x.example"));
		assertEquals(Arrays.asList("201"), PlatformServer.platform().library("carol@y.example"));

		share = Reading.share(viewer, "erin@x.example carol");

		// A space-separated list holding a bare name is refused as a whole: the dialog stays open
		// and even the valid erin address receives nothing.
		assertEquals("Please enter valid email address", Screens.alert());
		assertTrue(share.isShowing());
		assertEquals(Collections.emptyList(), PlatformServer.platform().library("erin@x.example"));
	}

	@Test
	public void likeAndUnlikeShowInTheLikesList() throws Exception {
		HomeScreen home = Screens.home();
		Activity viewer = Screens.open(home, "201");
		// The background caching takes up the document just opened, while the reader likes it.
		Screens.idleUntil("the caching of the photo", () -> caching("201"));
		Screens.click(viewer, R.id.btnLikes);
		Screens.idleUntil("the like", () -> PlatformServer.platform().favourites("ann@reader.example").contains("201"));
		// The back press waits until document 201 is no longer the current download, so it comes
		// after that download has ended.
		Screens.idleUntil("the photo cached", () -> !caching("201"));
		Screens.click(viewer, R.id.btnBack);
		Screens.click(home, R.id.btnLikesHome);
		assertTrue(Screens.visibleTexts(home.getWindow().getDecorView()).contains("Lighthouse at Dusk"));

		viewer = Screens.open(home, "201");
		Screens.click(viewer, R.id.btnLikes);
		Screens.idleUntil("the unlike", () -> PlatformServer.platform().favourites("ann@reader.example").isEmpty());
		Screens.click(viewer, R.id.btnBack);
		Screens.click(home, R.id.btnLibraryHome);
		Screens.click(home, R.id.btnLikesHome);
		assertFalse(Screens.visibleTexts(home.getWindow().getDecorView()).contains("Lighthouse at Dusk"));
	}

	private static boolean caching(String docId) {
		String[] current = Model.getInstance().downloadMgr.getCurrentDownloadStats();
		// A null result counts as not caching; otherwise the first element is taken as the id of
		// the document in progress.
		return current != null && current[0].equals(docId);
	}
}
