package com.valrelia.community.foundation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.views.HomeScreen;
import com.valrelia.community.views.homescreen.LibraryCell;

/**
 * What a reader does around the document actions: opens a document from the home screen's list,
 * taps where a finger would, reads the dialog on top, and moves between Wi-Fi and no network.
 */
public final class Reading {

	private Reading() {
	}

	/** Taps the row of the document in the home screen's list and returns the viewer it opens. */
	public static Activity open(HomeScreen home, final String docId) throws ClassNotFoundException {
		final ListView list = (ListView) home.findViewById(R.id.listView);
		Screens.idleUntil("document " + docId + " in the list", () -> row(list, docId) >= 0);
		list.performItemClick(null, row(list, docId), 0);
		return Screens.follow(home);
	}

	private static int row(ListView list, String docId) {
		ListAdapter rows = list.getAdapter();
		for (int position = 0; rows != null && position < rows.getCount(); position++) {
			Object row = rows.getItem(position);
			if (row instanceof LibraryCell && docId.equals(((LibraryCell) row).docid)) {
				return position;
			}
		}
		return -1;
	}

	/** The dialog shown last, once the main looper has laid it out. */
	public static Dialog dialog() {
		Screens.idleUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Shares the photo viewer's document to the addresses typed, and returns the share dialog. */
	public static Dialog share(Activity viewer, String addresses) {
		Screens.click(viewer, R.id.btnShare);
		Dialog share = dialog();
		((EditText) share.findViewById(R.id.fieldEmailShare)).setText(addresses);
		share.findViewById(R.id.buttonShare).performClick();
		return share;
	}

	/** A finger down and up in the middle of the view, sent through its parent. */
	public static void tap(View view) {
		View parent = (View) view.getParent();
		float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
		touch(parent, x, y);
	}

	/** A finger down and up at x, y of the view. */
	public static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Screens.idleUntil("the tap", () -> true);
	}

	/** The device on Wi-Fi, or with no network at all. */
	public static void wifi(Context context, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, connected,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
	}

	/** The texts the reader sees in a dialog. */
	public static String texts(Dialog dialog) {
		return Screens.visibleTexts(dialog.getWindow().getDecorView()).toString();
	}
}
