/*
 * Follows a push message end to end. After a fixed ANDROID_ID is set and a new reader registers,
 * the test waits until the device record is marked as sent and checks the token the test platform
 * holds for that ID. It then has the platform share document 204 with the reader and delivers a
 * C2DM receive broadcast carrying a message and cid. The GcmIntentService that the receiver
 * started is run, and the test checks the posted notification and the refreshed library. The
 * notification's content intent is used twice: delivered to the running Stage through onNewIntent,
 * and used to build a fresh Stage after a new process, where the photo must download and show.
 */
package com.valrelia.community.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.valrelia.community.R;
import com.valrelia.community.Screens;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.database.entity.DeviceEntity;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.views.HomeScreen;
import com.valrelia.community.views.ImageViewer;
import com.valrelia.community.views.Stage;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void theDeviceRegistersAndAMessageRefreshesTheLibraryAndOpensItsDocument() throws Exception {
		Screens.newUser();
		// A fixed ANDROID_ID makes the expected token predictable: "YOUR_GCM_SENDER_ID:" followed
		// by "a1b2c3".
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		Stage stage = Screens.launch();
		HomeScreen home = Screens.register(stage, "ann@reader.example", "secret", "Ann", "Reader");

		// getDeviceInfo returns null until the record exists, so null is checked first;
		// senttoserver equal to 1 marks the token as delivered.
		Screens.idleUntil("the token sent", () -> Model.getInstance().facade.getDeviceInfo() != null
				&& Model.getInstance().facade.getDeviceInfo().senttoserver == 1);
		DeviceEntity device = Model.getInstance().facade.getDeviceInfo();
		assertEquals("YOUR_GCM_SENDER_ID:a1b2c3", device.deviceid);
		// The platform holds the token under the same ANDROID_ID.
		assertEquals(device.deviceid, PlatformServer.platform().deviceToken("a1b2c3"));

		// The platform adds the ship model to Ann's library, then pushes a message about it.
		assertEquals(200, Screens.post("<request><operation opcode=\"MULTIPLE_SHARE_DOCUMENT\"><params clientid=\"2\" readerid=\"1001\"/><recipients>"
				+ "<email value=\"ann@reader.example\"/></recipients><contents><content id=\"204\"/></contents></operation></request>").getResponseCode());
		// The category is the app's package, and the extras give the message text and the document
		// id 204.
		home.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(home.getPackageName())
				.putExtra("message", "A ship model for you").putExtra("cid", "204"));
		Screens.idleUntil("the receiver", () -> true);
		// As with any service under Robolectric, the one the receiver started is only recorded, so
		// it is built from that intent and started once here.
		Robolectric.buildService(GcmIntentService.class, shadowOf(home.getApplication()).getNextStartedService()).create().startCommand(0, 1);

		final NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		Screens.idleUntil("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
		// The library refresh is complete once document 204 is stored locally.
		Screens.idleUntil("the library refreshed", () -> Model.getInstance().facade.getDocument("204") != null);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// Title and text are joined with ": " so one assertion covers both.
		assertEquals("Valrelia Community: A ship model for you", shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());

		// A tap brings the running Stage forward with the notification's intent.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		// onNewIntent is protected on Activity, so it is called through reflection, the way the
		// system would deliver the intent to the Stage already running.
		ReflectionHelpers.callInstanceMethod(stage, "onNewIntent", ClassParameter.from(Intent.class, tapped));
		// Stage passes the tapped document on as the docid extra of the activity it starts.
		assertEquals("204", Screens.follow(stage).getIntent().getStringExtra("docid"));

		// Tapped after the process has ended, it starts Stage anew, which opens the photo; the image downloads and shows.
		Screens.newProcess();
		// Deleting the cached photo means the viewer has to download it before it can show
		// anything.
		new File(FileUtils.getCompletePath("2/204/ipad/204-1x.jpg")).delete();
		// setup() runs create, start, resume and visible, as a fresh launch from the notification
		// would.
		final Stage started = Robolectric.buildActivity(Stage.class, tapped).setup().get();
		Screens.idleUntil("the viewer", () -> shadowOf(started).peekNextStartedActivity() != null);
		// The viewer's first frame draws before its image has come, as on a device.
		ActivityController<ImageViewer> viewer = Robolectric.buildActivity(ImageViewer.class, shadowOf(started).getNextStartedActivity()).create();
		((ViewGroup) viewer.get().findViewById(android.R.id.content)).getChildAt(0).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		// The rest of the lifecycle runs only after that first draw.
		final ImageView image = (ImageView) viewer.start().resume().visible().get().findViewById(R.id.theImage);
		// Waits until Screens.width reports 300 for the image view, which this test treats as the
		// downloaded photo being shown.
		Screens.idleUntil("the photo", () -> Screens.width(image) == 300);
	}
}
