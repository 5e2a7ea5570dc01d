package com.valrelia.community.foundation;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import com.valrelia.community.R;
import com.valrelia.community.Screens;

/** What a reader does around the document actions: reads the dialog on top and shares. */
public final class Reading {

	private Reading() {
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

	/** The texts the reader sees in a dialog. */
	public static String texts(Dialog dialog) {
		return Screens.visibleTexts(dialog.getWindow().getDecorView()).toString();
	}
}
