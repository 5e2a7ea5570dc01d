/*
 * Launches the splash activity Stage for a new user in Robolectric. A plain launch fetches the
 * configuration from the local platform and shows the standard splash. A launch with a branded
 * client id shows a tap-anywhere splash that leads to the welcome screen.
 */
package com.valrelia.community.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.view.View;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.model.Model;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class StageTest {

	@Before
	public void newUser() throws Exception {
		// Runs before each test, so every launch starts as a new user with nothing stored.
		Screens.newUser();
	}

	@Test
	public void launcherFetchesTheConfigAndShowsTheSplash() throws Exception {
		Stage stage = Screens.launch();

		List<String> texts = Screens.visibleTexts(stage.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Community 1.0"));
		assertTrue(texts.toString(), texts.contains("Welcome Community User"));
		assertTrue(texts.toString(), texts.contains("Scan"));
		assertTrue(texts.toString(), texts.contains("Library"));
		assertEquals(View.GONE, stage.findViewById(R.id.lblTapAnywhere).getVisibility());
		// The fetched configuration points the web services and the file server at the local
		// platform.
		assertEquals(PlatformServer.start() + "/ws", Model.getInstance().ZOOMIFIERWS);
		assertEquals(PlatformServer.start() + "/files", Model.getInstance().FILE_SERVER_PATH);
		assertTrue(Helper.isAppInstallationRegistered());
		// broadcastList is private, so it is read through reflection. No SYSTEM_CONFIGURED handler
		// is left once the configuration has been applied.
		Map<String, List<?>> handlers = ReflectionHelpers.getField(Model.getInstance(), "broadcastList");
		assertTrue(handlers.get("SYSTEM_CONFIGURED").isEmpty());
	}

	@Test
	public void brandedSplashIsTappedAnywhere() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The activity is only created here, and the branded id is set before the looper is idled,
		// so the splash sees it when the configuration arrives.
		final Stage stage = Robolectric.buildActivity(Stage.class, launcher).create().get();
		Model.getInstance().brandedClientId = "1";
		Screens.idleUntil("the splash", () -> stage.findViewById(R.id.lblTapAnywhere).getVisibility() == View.VISIBLE);

		// In branded mode, the standard splash layout is hidden and a tap anywhere is enough to go
		// on.
		assertEquals(View.GONE, stage.findViewById(R.id.layoutExSplash).getVisibility());
		Screens.click(stage, R.id.splashScreenClick);
		assertTrue(Screens.follow(stage) instanceof WelcomeScreen);
	}
}
