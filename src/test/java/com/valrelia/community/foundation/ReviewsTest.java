/*
 * Writes a review of document 201 through the viewer's ratings dialog and checks that the platform
 * stores it with the reader's name. It then reopens the dialog to see the new count and average.
 * Submitting with no stars given brings up a further dialog that asks for the rating.
 */
package com.valrelia.community.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valrelia.community.R;
import com.valrelia.community.Screens;

import platform.PlatformServer;

/** The reviews button of a viewer. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

	@Test
	public void aReviewWrittenInTheViewerReachesThePlatformAndItsAverage() throws Exception {
		Activity viewer = Screens.open(Screens.home(), "201");
		Screens.click(viewer, R.id.btnRatings);
		final Dialog reviews = Reading.dialog();
		assertEquals("[0 Ratings, Write a Review]", Reading.texts(reviews));

		reviews.findViewById(R.id.buttonReview).performClick();
		Dialog write = Reading.dialog();
		// Submit is enabled only when both title and review are filled: off with neither, still
		// off with the title alone.
		assertFalse(write.findViewById(R.id.btnSubmitReview).isEnabled());
		((EditText) write.findViewById(R.id.txttitle_newreview)).setText("Fine light");
		assertFalse(write.findViewById(R.id.btnSubmitReview).isEnabled());
		((EditText) write.findViewById(R.id.input_review)).setText("The dusk colours are good.");
		assertTrue(write.findViewById(R.id.btnSubmitReview).isEnabled());
		write.findViewById(R.id.btnSubmitReview).performClick();

		// No stars given yet: the rating is asked first.
		Dialog rate = Reading.dialog();
		RatingBar stars = (RatingBar) rate.findViewById(R.id.dialog_ratingbar);
		// A tap at 70% of the bar's width and half its height is expected to give 4 stars, the
		// rating the platform then stores.
		Screens.tap(stars, stars.getWidth() * 0.7f, stars.getHeight() / 2f);
		rate.findViewById(R.id.rank_dialog_submit).performClick();

		Screens.idleUntil("the review", () -> PlatformServer.platform().reviews("201").size() == 1);
		Map<String, String> review = PlatformServer.platform().reviews("201").get(0);
		// The reviewer name comes from the first and last names given at registration in
		// Screens.home.
		assertEquals("4 Fine light: The dusk colours are good. (Ann Reader)",
				review.get("rating") + " " + review.get("title") + ": " + review.get("review") + " (" + review.get("reviewername") + ")");
		assertFalse(write.isShowing());

		reviews.findViewById(R.id.reviewDialogClose).performClick();
		Screens.click(viewer, R.id.btnRatings);
		final Dialog again = Reading.dialog();
		// The reopened dialog loads the platform's reviews, so the count is waited for before the
		// average is read: 4.0, from the single review.
		Screens.idleUntil("the platform's reviews", () -> Reading.texts(again).contains("1 Ratings"));
		assertEquals(4.0f, ((RatingBar) again.findViewById(R.id.indRatingbar)).getRating(), 0.01f);
		assertTrue(Reading.texts(again).contains("The dusk colours are good."));
	}
}
