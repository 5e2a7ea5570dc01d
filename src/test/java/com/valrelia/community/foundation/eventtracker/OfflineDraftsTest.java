/*
 * Drives the document viewer with the network off and checks that a like, a share to another
 * address and a three-star review are kept as three local drafts, with nothing reaching the
 * platform's favourites. It then turns the network back on and broadcasts the connectivity change
 * so the app starts its DraftTracker service. That service is run by hand under Robolectric, and
 * the test waits for the draft table to empty. Finally it checks the shared library, the
 * favourites and the review text on the test platform.
 */
package com.valrelia.community.foundation.eventtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.Reading;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.HomeScreen;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineDraftsTest {

	@Test
	public void aLikeShareAndReviewMadeOfflineAreSentWhenTheNetworkReturns() throws Exception {
		HomeScreen home = Screens.home();
		Activity viewer = Screens.open(home, "201");
		Screens.network(false);
		Screens.click(viewer, R.id.btnLikes);
		Reading.share(viewer, "bob@x.example");
		Screens.click(viewer, R.id.btnRatings);
		// The ratings dialog's review button opens a second dialog, the one the review is written
		// in.
		Reading.dialog().findViewById(R.id.buttonReview).performClick();
		Dialog write = Reading.dialog();
		((RatingBar) write.findViewById(R.id.rating_input)).setRating(3);
		((EditText) write.findViewById(R.id.txttitle_newreview)).setText("Offline");
		((EditText) write.findViewById(R.id.input_review)).setText("Written on a train.");
		write.findViewById(R.id.btnSubmitReview).performClick();
		Screens.click(viewer, R.id.btnBack);
		// One draft each for the like, the share and the review.
		assertEquals(3, Model.getInstance().facade.getAllDraft().size());
		assertTrue(PlatformServer.platform().favourites("ann@reader.example").isEmpty());

		Screens.network(true);
		// EXTRA_NO_CONNECTIVITY set to false marks the broadcast as a connection gained rather
		// than lost.
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		Screens.idleUntil("the receiver", () -> true);
		// Robolectric records a started service instead of running it, so the intent the receiver
		// started is taken here and its service is created and given one start command (flags 0,
		// start id 1).
		Intent tracker = shadowOf(home.getApplication()).getNextStartedService();
		Robolectric.buildService(DraftTracker.class, tracker).create().startCommand(0, 1);

		// An empty draft table means each draft was sent and removed, so the platform can now be
		// checked.
		Screens.idleUntil("the drafts sent", () -> Model.getInstance().facade.getAllDraft().isEmpty());
		assertEquals(Arrays.asList("201"), PlatformServer.platform().library("bob@x.example"));
		assertTrue(PlatformServer.platform().favourites("ann@reader.example").contains("201"));
		assertEquals("Written on a train.", PlatformServer.platform().reviews("201").get(0).get("review"));
	}
}
