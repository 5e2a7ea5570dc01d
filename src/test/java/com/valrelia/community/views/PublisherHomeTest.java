package com.valrelia.community.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.homescreen.PublicationAdapter;
import com.valrelia.community.views.homescreen.PublicationLibraryView;

import platform.PlatformServer;

/** The publisher build: the app of one client, read with the device's guest account. */
@RunWith(RobolectricTestRunner.class)
public class PublisherHomeTest {

	@Before
	public void newDevice() throws Exception {
		Screens.newUser();
	}

	@Test
	public void firstStartSignsTheGuestUpAndListsUpToThreeWithTheirPageOneImages() throws Exception {
		final HomeScreen home = start("1");
		final ListView list = (ListView) home.findViewById(R.id.pubView);
		Screens.idleUntil("the page images", () -> list.getChildCount() > 2
				&& Screens.width(list.getChildAt(1).findViewById(R.id.publisher1x)) == 300
				&& Screens.width(list.getChildAt(2).findViewById(R.id.publisher1x)) == 300);

		assertEquals(Model.getInstance().readerId, PlatformServer.platform().reader(guest()).get("readerid"));
		assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());

		// A row reused as the list scrolls shows only the item it is given last, whether its
		// picture is on the device or comes later.
		final PublicationAdapter cells = (PublicationAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Screens.idleUntil("the last page image", () -> FileUtils.isFileValid("1/104/ipad/Page1-1x.jpg"));
		File page = new File(FileUtils.getCompletePath("1/104/ipad/Page1-1x.jpg")), later = new File(page.getPath() + ".later");
		assertTrue(page.renameTo(later));
		final View row = cells.getView(2, null, list);
		HomeScreenTest.loadImages(() -> cells.getView(0, row, list));
		ImageView image = (ImageView) row.findViewById(R.id.publisher1x);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertTrue(later.renameTo(page));
		HomeScreenTest.loadImages(() -> cells.refreshPath("1/104/ipad/"));
		assertSame(shown, ((BitmapDrawable) image.getDrawable()).getBitmap());
		assertTrue(page.renameTo(later));
		HomeScreenTest.loadImages(() -> cells.getView(2, cells.getView(0, row, list), list));
		assertEquals(ImageView.ScaleType.CENTER, image.getScaleType());

		// Once the platform lists none of the client's documents, the sync removes the client
		// from the store and the list is loaded again: it shows none.
		Model.getInstance().facade.deleteClient("1");
		((PublicationLibraryView) home.getSupportFragmentManager().findFragmentByTag("publication")).loadlist.run();
		assertEquals(0, cells.getCount());
	}

	@Test
	public void firstStartSignsTheGuestInAndShowsMoreInTheGrid() throws Exception {
		// An earlier install made the guest account.
		HomeScreenTest.platformRequest("SIGN_UP", "email=\"" + guest() + "\" password=\"\"");
		// Three frames to a page across, so the fourth document goes on a second page.
		RuntimeEnvironment.setQualifiers("+land");
		final HomeScreen home = start("2");
		Screens.idleUntil("the grid", () -> HomeScreenTest.frameNames(home).size() == 4);

		assertEquals(PlatformServer.platform().reader(guest()).get("readerid"), Model.getInstance().readerId);
		assertNull(home.getSupportFragmentManager().findFragmentByTag("publication"));
		ProgressBar dots = (ProgressBar) home.findViewById(R.id.pageBarClientGrid);
		assertEquals(1, dots.getMax());
		((ViewPager) home.findViewById(R.id.cpager)).setCurrentItem(1);
		Screens.idleUntil("the second page", () -> Screens.width(HomeScreenTest.frame(home, "Ship Model").getImage()) == HomeScreenTest.THUMBNAIL_WIDTH);
		assertEquals(1, dots.getProgress());
	}

	@Test
	public void theOnlyDocumentOpensStraightAway() throws Exception {
		final HomeScreen home = start("3");
		Screens.idleUntil("the viewer", () -> shadowOf(home).peekNextStartedActivity() != null);

		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("301", viewer.getStringExtra("docid"));
	}

	/** Starts the publisher build of a client as the launcher does, and returns its home screen. */
	private static HomeScreen start(String clientId) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<Stage> controller = Robolectric.buildActivity(Stage.class, launcher).create();
		// What Model.initialize reads from the resources of a publisher build.
		Model.getInstance().isPublisherApp = true;
		Model.getInstance().brandedClientId = clientId;
		final Stage stage = controller.start().postCreate(null).resume().visible().get();
		Screens.idleUntil("the home screen", () -> shadowOf(stage).peekNextStartedActivity() != null);
		return (HomeScreen) Screens.follow(stage);
	}

	/** The device's guest account. */
	private static String guest() {
		return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID) + CONSTANTS.GUEST_EMAIL;
	}
}
