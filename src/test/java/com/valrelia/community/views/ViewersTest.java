package com.valrelia.community.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.database.entity.EventEntity;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.documentview.DoublePageView;
import com.valrelia.community.views.documentview.TouchContainer;

import platform.PlatformServer;

/** The photo, video, HTML5, web page and scanned-link viewers, opened from the library. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

	@Test
	public void photoShowsItsThumbnailUntilTheImageComesAndTheLargerImageWhenZoomed() throws Exception {
		HomeScreen home = library();
		uncache("2/201/ipad/201-1x.jpg", "2/201/ipad/201-2x.jpg");

		// Offline the image can't come, so the cached thumbnail stays.
		Screens.network(false);
		Activity viewer = Screens.open(home, "201");
		final ImageView image = (ImageView) viewer.findViewById(R.id.theImage);
		Screens.idleUntil("the thumbnail", () -> Screens.width(image) == 60);
		Screens.click(viewer, R.id.btnBack);

		Screens.network(true);
		viewer = Screens.open(home, "201");
		final ImageView shown = (ImageView) viewer.findViewById(R.id.theImage);
		Screens.idleUntil("the image", () -> Screens.width(shown) == 400);
		assertTrue(FileUtils.isFileValid("2/201/ipad/201-1x.jpg"));

		TouchContainer container = (TouchContainer) viewer.findViewById(R.id.imageContainer);
		pinch(container, 180, 260, 420);
		Screens.idleUntil("the larger image", () -> Screens.width(shown) == 800);
		// Zoomed in, a drag to the right stops at the image's left edge.
		drag(container, 300);
		assertTrue(!container.pagerCanScroll() && container.onLeftSide && !container.onRightSide);
		assertEquals(0, container.getChildAt(0).getX() + container.getChildAt(0).getLeft() * (container.getChildAt(0).getScaleX() - 1), 0.5);
		assertTrue(timesSpent("PHOTO", "201").contains(0L));

		// Turned once the image is in but before the screen has heard of it, the photo shows it in
		// the new screen only.
		uncache("2/201/ipad/201-1x.jpg");
		Screens.tapRow(home, "201");
		ActivityController<ImageViewer> turned = Robolectric.buildActivity(ImageViewer.class, shadowOf(home).getNextStartedActivity()).setup();
		ImageView before = (ImageView) turned.get().findViewById(R.id.theImage);
		for (int i = 0; i < 500 && !FileUtils.isFileCached("2/201/ipad/201-1x.jpg"); i++)
			Thread.sleep(20);
		final ImageView after = (ImageView) turned.recreate().get().findViewById(R.id.theImage);
		Screens.idleUntil("the image", () -> Screens.width(after) == 400);
		Screens.tasksDone();
		Bitmap old = before.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) before.getDrawable()).getBitmap() : null;
		assertTrue(old == null || old.getWidth() != 400);
	}

	@Test
	public void pageSpreadAsksOnlyForItsOwnLargerImagesWhenZoomed() throws Exception {
		HomeScreen home = library();
		// Page 0 of a spread shows page 1 alone, on the right: here, the photo's image.
		final DoublePageView spread = new DoublePageView(home);
		spread.activityIndicator = new ImageView(home);
		spread.activityIndicator.setBackground(new AnimationDrawable());
		spread.layout(0, 0, 480, 800);
		spread.drawPage("2/201/ipad/20", 0);
		Screens.idleUntil("the image", () -> Screens.width(spread.rightImage) > 0);
		final int width = Screens.width(spread.rightImage);
		pinch(spread, 180, 260, 420);
		// Both larger images are cached, and nothing is asked for the empty left side.
		assertFalse(Model.getInstance().cacheMgr.downloadInProgress);
		Screens.idleUntil("the larger image", () -> Screens.width(spread.rightImage) > width);
	}

	@Test
	public void videoPlaysTheCachedFileOrStreamsItAndTellsTheTimeSpent() throws Exception {
		HomeScreen home = library();
		Activity viewer = Screens.open(home, "202");
		VideoView video = (VideoView) viewer.findViewById(R.id.myVideo);
		assertEquals(FileUtils.getCompletePath("2/202/ipad/202.mp4"), shadowOf(video).getVideoPath());
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		assertEquals(View.GONE, viewer.findViewById(R.id.videoImage).getVisibility());
		Thread.sleep(1000);
		Screens.click(viewer, R.id.btnBack);
		assertTrue(viewer.isFinishing());
		List<Long> spent = timesSpent("VIDEO", "202");
		assertTrue(spent.toString(), spent.contains(0L) && Collections.max(spent) >= 1);

		uncache("2/202/ipad/202.mp4");
		viewer = Screens.open(home, "202");
		video = (VideoView) viewer.findViewById(R.id.myVideo);
		assertEquals(PlatformServer.start() + "/files/2/202/ipad/202.mp4", shadowOf(video).getVideoPath());
	}

	@Test
	public void html5DownloadsAndUnpacksItsPackageShowsItAndOpensAPlatformLink() throws Exception {
		HomeScreen home = library();
		uncache("2/203/203.zip");
		final Activity viewer = Screens.open(home, "203");
		final WebView page = (WebView) viewer.findViewById(R.id.html5View);
		Screens.idleUntil("the package", () -> shadowOf(page).getLastLoadedUrl() != null);

		assertEquals(100, ((ProgressBar) viewer.findViewById(R.id.progressDownloadHTML5)).getProgress());
		// 569 bytes, in the four significant digits of the device's formatter
		assertTrue(((TextView) viewer.findViewById(R.id.estTimeHTML5)).getText().toString().matches("Downloading at .*\\(\\S*569\\S* Bytes of \\S*569\\S* Bytes\\).*"));
		assertEquals(View.GONE, viewer.findViewById(R.id.progressDownloadHTML5).getVisibility());
		assertEquals("file:///" + FileUtils.getCompletePath("2/203/index.html"), shadowOf(page).getLastLoadedUrl());
		assertTrue(FileUtils.isFileValid("2/203/index.html"));

		// The map links the ship model, which isn't in the library yet.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, PlatformServer.start() + "/qr.php?d=204&c=2&s=1"));
		Screens.idleUntil("the linked document", () -> shadowOf(viewer).peekNextStartedActivity() != null);
		Activity linked = Screens.follow(viewer);
		assertTrue(linked instanceof ImageViewer);
		assertEquals("204", linked.getIntent().getStringExtra("docid"));
		assertTrue(PlatformServer.platform().library("ann@reader.example").contains("204"));
	}

	@Test
	public void webPageShowsItsAddress() throws Exception {
		HomeScreen home = library();
		Activity viewer = Screens.open(home, "104");
		WebView page = (WebView) viewer.findViewById(R.id.html5View);
		assertEquals(PlatformServer.start() + "/site/harbour-walk.html", shadowOf(page).getLastLoadedUrl());
		Screens.click(viewer, R.id.btnBack);
		List<Long> spent = timesSpent("WEBPAGE", "104");
		assertTrue(spent.toString(), spent.size() >= 2 && Collections.max(spent) < 10 && timesSpent("HTML5", "104").isEmpty());
	}

	@Test
	public void scannedLinkShowsThePageKeepsItsTitleAndThumbnailAndLikes() throws Exception {
		HomeScreen home = library();
		String url = PlatformServer.start() + "/site/harbour-walk.html";
		Screens.click(home, R.id.btnScanHome);
		Screens.scan(home, url, "QR");
		Activity viewer = Screens.follow(home);
		WebView page = (WebView) viewer.findViewById(R.id.ScannedView);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());

		// As the web view does once the page is in
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertEquals(page.getTitle(), ((TextView) viewer.findViewById(R.id.titleScannedView)).getText().toString());
		assertEquals(page.getTitle(), Model.getInstance().facade.getDocument(url).name);
		File thumbnail = new File(FileUtils.getCompletePath("Scanned/" + url + "/ipad/Thumbnail.jpg"));
		assertEquals(150, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());

		Screens.click(viewer, R.id.btnLikesScanned);
		assertEquals(1, Model.getInstance().facade.getDocument(url).isFavourite);
		Screens.click(viewer, R.id.btnLikesScanned);
		assertEquals(0, Model.getInstance().facade.getDocument(url).isFavourite);
		// The back key goes back from a page the scanned one links to, in the viewer.
		shadowOf(page).pushEntryToHistory(url);
		shadowOf(page).pushEntryToHistory(PlatformServer.start() + "/site/terms.html");
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(viewer.isFinishing());
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		Screens.click(viewer, R.id.btnBackScanned);
		assertTrue(viewer.isFinishing());

		Screens.click(home, R.id.btnFoldersHome);
		HomeScreenTest.frame(home, "Scanned").performClick();
		Activity folder = Screens.follow(home);
		assertEquals(150, Screens.width(HomeScreenTest.frame(folder, url).getImage()));
	}

	/**
	 * A new reader's home screen as a device shows it, once background caching has fetched the
	 * library's files. Drawing it records the largest bitmap the screen takes, as a device does.
	 */
	private static HomeScreen library() throws Exception {
		HomeScreen home = Screens.home();
		View root = home.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		Screens.cachingDone();
		return home;
	}

	/** Forgets cached files, as before background caching had reached them. */
	private static void uncache(String... paths) {
		for (String path : paths)
			assertTrue(path, new File(FileUtils.getCompletePath(path)).delete());
	}

	/**
	 * Two fingers on a vertical line through the middle of the view, put down this far apart, then
	 * moved apart as given.
	 */
	private static void pinch(View view, float... spans) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y - spans[0] / 2);
		for (int i = 0; i < spans.length; i++)
			touch(view, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE,
					x, y - spans[i] / 2, x, y + spans[i] / 2);
		float last = spans[spans.length - 1];
		touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y - last / 2, x, y + last / 2);
		touch(view, MotionEvent.ACTION_UP, x, y - last / 2);
	}

	/** One finger from the middle of the view, moved across by this much. */
	private static void drag(View view, float by) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + by / 2, y);
		touch(view, MotionEvent.ACTION_MOVE, x + by, y);
		touch(view, MotionEvent.ACTION_UP, x + by, y);
	}

	/** A touch event of the fingers at these x, y pairs. */
	private static void touch(View view, int action, float... xy) {
		int fingers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The seconds spent that the open and close events of a document tell: of the events still
	 * stored and those the platform has received, in case a send came in between.
	 */
	private static List<Long> timesSpent(String contentType, String docId) {
		List<Long> spent = new ArrayList<Long>();
		for (EventEntity e : Model.getInstance().facade.getAllEvents())
			if (e.eventType.equals("1") && e.contentType.equals(contentType) && e.documentId.equals(docId))
				spent.add(Long.parseLong(e.timeSpent));
		for (Map<String, String> e : PlatformServer.platform().events())
			if (e.get("eventtype").equals("1") && e.get("contenttype").equals(contentType) && e.get("documentid").equals(docId))
				spent.add(Long.parseLong(e.get("timespent")));
		return spent;
	}
}
