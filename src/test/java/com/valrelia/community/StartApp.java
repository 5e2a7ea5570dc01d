package com.valrelia.community;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;

import com.valrelia.community.views.Stage;

import platform.PlatformServer;

/**
 * The start command: starts the local platform server, then launches the app as the launcher would, prints the screen that shows and its
 * texts, and writes its picture to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Platform server at " + PlatformServer.start());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final Activity stage = Robolectric.buildActivity(Stage.class, launcher).setup().get();
		Screens.idleUntil("the splash", () -> Screens.visibleTexts(stage.getWindow().getDecorView()).size() > 1);
		File picture = Screens.screenshot(stage, "start");
		System.out.println("Screen: " + stage.getClass().getSimpleName());
		for (String text : Screens.visibleTexts(stage.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		System.out.println("Picture: " + picture.getPath());
	}
}
