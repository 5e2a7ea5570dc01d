/*
 * Exercises the document viewer, which fetches a document's files before handing it to the PDF
 * reader activity, and the adapter behind its editions list. The tests watch the viewer's status
 * text, the stored page sizes and preview images, and the activity the viewer starts once it is
 * done. They also cover a PDF left half-fetched while the editions dialog loads, a corrupt cached
 * PDF fetched again through the Try Again button, and row reuse in EditionCellAdapter, where a
 * late image must not land on a row that now shows another edition. The cachedLibrary helper gives
 * a library with every file cached except the paths passed to it.
 */
package com.valrelia.community.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevo.activity.MuPDFActivityEx;
import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Reading;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.documentview.EditionCell;
import com.valrelia.community.views.documentview.EditionCellAdapter;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewerTest {

	@Test
	public void downloadsANewPdfThenOpensItInTheReader() throws Exception {
		HomeScreen home = Screens.home();
		Screens.tapRow(home, "101");
		// Document 101 has no stored page sizes yet, so the tap goes to DocumentViewer and not
		// straight to the reader.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DocumentViewer.class.getName(), intent.getComponent().getClassName());

		// The status line is watched from the start, as the user reads it.
		ActivityController<DocumentViewer> controller = Robolectric.buildActivity(DocumentViewer.class, intent).create();
		final DocumentViewer viewer = controller.get();
		// The watcher is added after create but before start, so the first status text is recorded
		// too.
		final List<String> status = new ArrayList<String>();
		((TextView) viewer.findViewById(R.id.estTimeDocument)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Each status text is recorded in full, in order.
			public void afterTextChanged(Editable s) {
				status.add(s.toString());
			}
		});
		controller.start().resume().visible();
		// The viewer finishes once it hands the document to the reader.
		Screens.idleUntil("the reader", () -> viewer.isFinishing());

		// (The JVM's DecimalFormat has no "@" digits, which Android's has, so the figures are not checked.)
		assertTrue(status.toString(), status.get(0).matches("Downloading at .+/s \\(.+ of .+ KB\\) Estimated time remaining is \\d+ Seconds"));
		// The last status is thumbnail creation.
		assertEquals("Creating thumbnails...", status.get(status.size() - 1));
		// No status may show a missing value as "null".
		for (String text : status)
			assertFalse(text, text.contains("null"));
		// The three-page PDF gives three stored page sizes and a non-empty preview JPEG for each
		// of pages 0, 1 and 2.
		assertEquals(3, Model.getInstance().facade.getPageSizes("101").size());
		for (int page = 0; page < 3; page++)
			assertTrue(new File(FileUtils.getCompletePath("1/101/previewcache/" + page + ".jpg")).length() > 0);

		MuPDFActivityEx reader = (MuPDFActivityEx) Screens.follow(viewer);
		// The reader's adapter shows the same three pages.
		assertEquals(3, reader.docView.getAdapter().getCount());
		Screens.click(reader, R.id.btnBackDocument);
		Screens.returnResult(reader, home);

		// Every page size is stored now: the reader opens straight away.
		assertEquals(MuPDFActivityEx.class, Screens.open(home, "101").getClass());
	}

	@Test
	public void aPdfLeftWhileItsEditionsCameIsDownloadedOnceOnReturn() throws Exception {
		// A cached library with 101's PDF and thumbnail removed, so the viewer has both to fetch.
		HomeScreen home = cachedLibrary("1/101/101.pdf", "1/101/ipad/Thumbnail.jpg");
		Screens.tapRow(home, "101");
		final ActivityController<DocumentViewer> controller = Robolectric.buildActivity(DocumentViewer.class,
				shadowOf(home).getNextStartedActivity()).setup();
		// The network goes while the thumbnail comes, so the PDF waits; back online, the reader
		// looks at the editions, then leaves and comes back.
		Screens.network(false);
		// The thumbnail comes while the network is off, so the PDF has to wait.
		Screens.idleUntil("the thumbnail", () -> FileUtils.isFileCached("1/101/ipad/Thumbnail.jpg"));
		Screens.network(true);
		// The info button opens the editions, whose thumbnails come now that the network is back.
		Screens.click(controller.get(), R.id.btnInfoDocument);
		Screens.idleUntil("the editions' thumbnails", () -> FileUtils.isFileCached("1/102/ipad/Thumbnail.jpg"));
		// Pausing and resuming acts as leaving the viewer and coming back to it.
		controller.pause().resume();
		Screens.idleUntil("the reader", () -> controller.get().isFinishing() && !Model.getInstance().cacheMgr.downloadInProgress);
		// Remaining tasks run, so a second start, if there were one, would be recorded.
		Screens.tasksDone();
		// The reader was started exactly once: the first recorded start is MuPDFActivityEx and
		// there is no second.
		assertEquals(MuPDFActivityEx.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void aPdfTheReaderCannotOpenIsDownloadedAgainOnTryAgain() throws Exception {
		HomeScreen home = cachedLibrary();
		// The cached PDF is overwritten with bytes the reader cannot open.
		Files.write(new File(FileUtils.getCompletePath("1/101/101.pdf")).toPath(), "broken".getBytes());
		Screens.tapRow(home, "101");
		final ActivityController<DocumentViewer> controller = Robolectric.buildActivity(DocumentViewer.class,
				shadowOf(home).getNextStartedActivity()).setup();
		Screens.idleUntil("the alert", () -> Screens.alert() != null);
		assertEquals("Encountered error while retrieving \nfiles. Please try again by \nclicking \"Try Again\".", Screens.alert());
		// Try Again fetches the PDF again, after which all three page sizes are stored.
		Screens.click(controller.get(), R.id.btnRetryDoc);
		Screens.idleUntil("the reader", () -> controller.get().isFinishing());
		assertEquals(3, Model.getInstance().facade.getPageSizes("101").size());

		// The closed viewer hears nothing of the thumbnails of the next, opened from the reader.
		ProgressBar closed = (ProgressBar) controller.pause().stop().destroy().get().findViewById(R.id.docDownloadProgress);
		// The closed viewer's bar is set to 0, so any progress it heard later would show.
		closed.setProgress(0);
		Activity reader = Screens.follow(controller.get());
		Screens.click(reader, R.id.btnInfoDocument);
		final AdapterView<?> editions = (AdapterView<?>) Reading.dialog().findViewById(R.id.editionList);
		// Waits for both edition rows, then taps the second (position 1, id 1) to open another
		// viewer.
		Screens.idleUntil("the editions", () -> editions.getChildCount() == 2);
		editions.performItemClick(editions.getChildAt(1), 1, 1);
		final Activity next = Screens.follow(reader);
		Screens.idleUntil("the March edition's reader", () -> next.isFinishing());
		// The destroyed viewer's bar is still at 0 after the next viewer has finished.
		assertEquals(0, closed.getProgress());
	}

	@Test
	public void editionRowsReusedForAnotherEditionShowOnlyItsImage() throws Exception {
		HomeScreen home = cachedLibrary();
		String cached = "1/101/ipad/Thumbnail.jpg", coming = "1/102/ipad/Thumbnail.jpg";
		// The first edition's thumbnail is cached and the second's is not yet on disk.
		EditionCellAdapter adapter = new EditionCellAdapter(home, R.layout.edition_layout, new ArrayList<EditionCell>(Arrays.asList(
				new EditionCell(cached, "04-01-2026 09:00:00", 1, 1, null), new EditionCell(coming, "03-01-2026 09:00:00", 0, 0, null))));
		ListView list = new ListView(home);

		// A row still loading its image is reused for the edition whose image is yet to come.
		View row = adapter.getView(0, null, list);
		// The row built for position 0 starts loading its cached image.
		final ImageView icon = (ImageView) row.findViewById(R.id.editionThumb);
		// The same row is reused for the edition whose image has not come yet, so it shows a
		// placeholder.
		adapter.getView(1, row, list);
		final Drawable placeholder = icon.getDrawable();
		Screens.tasksDone();
		// Once tasks have run, the load begun for position 0 must not replace the placeholder.
		assertSame(placeholder, icon.getDrawable());

		// Reused once more before that image comes, the row keeps its own image when it does.
		adapter.getView(0, row, list);
		// Back at position 0, the row shows the cached image once it loads.
		Screens.idleUntil("the image", () -> icon.getDrawable() != placeholder);
		Drawable image = icon.getDrawable();
		File comingFile = new File(FileUtils.getCompletePath(coming));
		comingFile.getParentFile().mkdirs();
		// The second edition's image now exists, and refreshImage reports that it has come.
		Files.copy(Paths.get("stubs/content/files", coming), comingFile.toPath());
		adapter.refreshImage(coming);
		Screens.tasksDone();
		// The row keeps the first edition's image, since it no longer shows the second edition.
		assertSame(image, icon.getDrawable());
	}

	/** A new reader's library with its files cached, less those given. */
	private static HomeScreen cachedLibrary(String... uncached) throws Exception {
		HomeScreen home = Screens.home();
		Screens.cachingDone();
		for (String path : uncached)
			assertTrue(path, new File(FileUtils.getCompletePath(path)).delete());
		return home;
	}
}
