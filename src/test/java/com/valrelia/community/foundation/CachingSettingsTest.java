/*
 * Drives the caching switches of the home screen's settings dialog for a newly registered reader.
 * Each test checks three things together: the two flags stored on the reader, the model's
 * bgDownloadEnabled flag, and the status text the dialog shows. The Wi-Fi test also waits for
 * background caching to run through the whole library.
 */
package com.valrelia.community.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.database.entity.ReaderEntity;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.HomeScreen;

/** The caching part of the settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class CachingSettingsTest {

	/** On mobile data, the test device's network unless a test picks another. */
	@Test
	public void onMobileDataCachingTurnedOnWaitsForWifi() throws Exception {
		HomeScreen home = Screens.home();
		Screens.click(home, R.id.btnSettingsHome);
		Dialog settings = Reading.dialog();
		Switch caching = (Switch) settings.findViewById(R.id.enableCaching);
		// Two clicks turn caching off and on again, so the stored flags end as they started, "1
		// 1". Yet off Wi-Fi, with Wi-Fi only still set, background downloading stays off.
		caching.performClick();
		caching.performClick();
		assertEquals("1 1", stored(Model.getInstance().facade.getReader()));
		assertFalse(Model.getInstance().bgDownloadEnabled);
		assertTrue(Reading.texts(settings).contains("Caching Stopped"));
	}

	/** On a device on Wi-Fi. */
	@Test
	public void theSwitchesAreStoredOnTheReaderAndStopOrStartTheCaching() throws Exception {
		HomeScreen home = Screens.home();
		Screens.network(true);
		// A current download means caching has already started on Wi-Fi before the switches are
		// touched.
		Screens.idleUntil("the caching", () -> Model.getInstance().downloadMgr.getCurrentDownloadStats() != null);
		Screens.click(home, R.id.btnSettingsHome);
		final Dialog settings = Reading.dialog();
		Switch caching = (Switch) settings.findViewById(R.id.enableCaching);
		Switch wifiOnly = (Switch) settings.findViewById(R.id.wifiSwitch);
		assertTrue(caching.isChecked() && wifiOnly.isChecked());

		caching.performClick();
		assertTrue(Reading.texts(settings).contains("Caching Stopped"));
		// With caching off, the Wi-Fi-only switch keeps its state but is disabled, and the reader
		// stores "0 1".
		assertTrue(wifiOnly.isChecked() && !wifiOnly.isEnabled());
		assertFalse(Model.getInstance().bgDownloadEnabled);
		assertEquals("0 1", stored(Model.getInstance().facade.getReader()));

		caching.performClick();
		wifiOnly.performClick();
		assertEquals("1 0", stored(Model.getInstance().facade.getReader()));
		// Caching is back on and allowed off Wi-Fi, stored as "1 0", so it is expected to run to
		// the end: six of six documents.
		Screens.idleUntil("the caching complete", () -> Reading.texts(settings).contains("Caching Complete"));
		assertTrue(Reading.texts(settings).contains("Cached 6 out of 6"));
		// The library's oldest document is the last one cached.
		assertEquals("Lighthouse at Dusk (1)", label((TextProgressBar) settings.findViewById(R.id.docProgress)));
	}

	/** Enable caching, then Wi-Fi only, as stored. */
	private static String stored(ReaderEntity reader) {
		return reader.enable + " " + reader.syncon3g;
	}

	/** The text the bar draws over itself. */
	private static String label(TextProgressBar bar) {
		// TextProgressBar keeps its label in a private field named text, read here by reflection.
		return ReflectionHelpers.getField(bar, "text");
	}
}
