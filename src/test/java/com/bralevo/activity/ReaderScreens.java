package com.bralevo.activity;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.HomeScreen;

/**
 * Opens a PDF document from the library as a user does, and touches the screen with a finger.
 */
public final class ReaderScreens {

	private ReaderScreens() {
	}

	/** Taps the library row of a document (the list has a header row first). */
	public static void openFromLibrary(HomeScreen home, String docId) {
		final ListView list = (ListView) home.findViewById(R.id.listView);
		final List<DocumentEntity> documents = Model.getInstance().facade.getAllDocuments();
		Screens.idleUntil("the library rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > documents.size());
		for (int i = 0; i < documents.size(); i++) {
			if (documents.get(i).docId.equals(docId)) {
				list.performItemClick(null, i + 1, i + 1);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row for " + docId);
	}

	/**
	 * Opens document 101 (three pages) for the first time: DocumentViewer downloads it and hands
	 * over to the reader, which comes up with its bars shown.
	 */
	static ActivityController<MuPDFActivityEx> openReader(HomeScreen home) throws ClassNotFoundException {
		openFromLibrary(home, "101");
		final Activity viewer = Screens.follow(home);
		Screens.idleUntil("the reader", () -> viewer.isFinishing());
		ActivityController<MuPDFActivityEx> reader = Robolectric.buildActivity(MuPDFActivityEx.class,
				shadowOf(viewer).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return reader;
	}

	/** Drags a finger sideways across the middle of the view, slowly. */
	static void swipe(View view, float fromX, float toX) {
		long start = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 1100, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Taps the view at a point of its own. */
	static void tap(View view, float x, float y) {
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
