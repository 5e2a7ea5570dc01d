package com.valrelia.community.foundation.eventtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.Reading;
import com.valrelia.community.foundation.database.entity.EventEntity;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.HomeScreen;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void eventsReachThePlatformOnceAndAreDeletedAfterItsSuccess() throws Exception {
		HomeScreen home = Screens.home();
		Activity viewer = Screens.open(home, "201");
		Screens.click(viewer, R.id.btnLikes);
		Screens.click(viewer, R.id.btnLikes);
		Reading.share(viewer, "bob@x.example");
		Screens.click(viewer, R.id.btnBack);
		Screens.type(home, R.id.textSearch, "tides & \"lanterns\"");
		((EditText) home.findViewById(R.id.textSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.follow(home);
		// The device has no ANDROID_ID here, so the stored events hold NULL for it, not the text "null".
		assertNull(Model.getInstance().facade.getAllEvents().get(0).info1);

		// The tracker sends what is stored every 30 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Screens.idleUntil("the events sent", () -> Model.getInstance().facade.getAllEvents().isEmpty());

		List<String> types = new ArrayList<String>();
		String searched = null;
		for (Map<String, String> event : PlatformServer.platform().events()) {
			types.add(event.get("eventtype"));
			if (event.get("eventtype").equals("9"))
				searched = event.get("searchtags");
		}
		Collections.sort(types);
		// Install, sign-up, the photo opened and closed, like, unlike, share and search.
		assertEquals(Arrays.asList("1", "1", "12", "17", "6", "7", "8", "9"), types);
		assertEquals("tides & \"lanterns\"", searched);
	}

	@Test
	public void aReplyDeletesOnlyTheEventsItsRequestSent() throws Exception {
		Screens.home();
		int sent = PlatformServer.platform().events().size() + Model.getInstance().facade.getAllEvents().size();
		// A round sends the stored events; their reply waits for the main thread.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		for (int i = 0; i < 500 && PlatformServer.platform().events().size() < sent; i++)
			Thread.sleep(20);
		Thread.sleep(300);
		// An event stored meanwhile goes with the next round, which the platform fails.
		Model.getInstance().eventTracker.track("9", "", "", "", "", "", "", "", "harbour", "0", "");
		Model.getInstance().ANALYTICSWS = PlatformServer.start() + "/ws";
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		Thread.sleep(1000);

		Screens.idleUntil("the first reply", () -> Model.getInstance().facade.getAllEvents().size() <= 1);
		List<EventEntity> left = Model.getInstance().facade.getAllEvents();
		assertEquals(1, left.size());
		assertEquals("harbour", left.get(0).searchTags);
	}
}
