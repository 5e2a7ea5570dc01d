package com.valrelia.community.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valrelia.community.R;
import com.valrelia.community.Screens;

@RunWith(RobolectricTestRunner.class)
public class StageTest {

	@Before
	public void newProcess() throws Exception {
		Screens.newProcess();
	}

	@Test
	public void launcherShowsTheSplash() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final Stage stage = Robolectric.buildActivity(Stage.class, launcher).setup().get();
		Screens.idleUntil("the splash", () -> ((TextView) stage.findViewById(R.id.lblVersion)).length() > 0);

		List<String> texts = Screens.visibleTexts(stage.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Community 1.0"));
		assertTrue(texts.toString(), texts.contains("Welcome Community User"));
		assertTrue(texts.toString(), texts.contains("Scan"));
		assertTrue(texts.toString(), texts.contains("Library"));
		assertEquals(View.GONE, stage.findViewById(R.id.lblTapAnywhere).getVisibility());
	}
}
