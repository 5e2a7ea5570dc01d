package com.valrelia.community.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.bralevo.activity.MuPDFActivityEx;
import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.model.Model;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewerTest {

	@Test
	public void downloadsANewPdfThenOpensItInTheReader() throws Exception {
		HomeScreen home = Screens.home();
		Screens.tapRow(home, "101");
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DocumentViewer.class.getName(), intent.getComponent().getClassName());

		// The status line is watched from the start, as the user reads it.
		ActivityController<DocumentViewer> controller = Robolectric.buildActivity(DocumentViewer.class, intent).create();
		final DocumentViewer viewer = controller.get();
		final List<String> status = new ArrayList<String>();
		((TextView) viewer.findViewById(R.id.estTimeDocument)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				status.add(s.toString());
			}
		});
		controller.start().resume().visible();
		Screens.idleUntil("the reader", () -> viewer.isFinishing());

		// (The JVM's DecimalFormat has no "@" digits, which Android's has, so the figures are not checked.)
		assertTrue(status.toString(), status.get(0).matches("Downloading at .+/s \\(.+ of .+ KB\\) Estimated time remaining is \\d+ Seconds"));
		assertEquals("Creating thumbnails...", status.get(status.size() - 1));
		for (String text : status)
			assertFalse(text, text.contains("null"));
		assertEquals(3, Model.getInstance().facade.getPageSizes("101").size());
		for (int page = 0; page < 3; page++)
			assertTrue(new File(FileUtils.getCompletePath("1/101/previewcache/" + page + ".jpg")).length() > 0);

		MuPDFActivityEx reader = (MuPDFActivityEx) Screens.follow(viewer);
		assertEquals(3, reader.docView.getAdapter().getCount());
		Screens.click(reader, R.id.btnBackDocument);
		Screens.returnResult(reader, home);

		// Every page size is stored now: the reader opens straight away.
		assertEquals(MuPDFActivityEx.class, Screens.open(home, "101").getClass());
	}
}
