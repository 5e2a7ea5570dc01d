// Stand-in for the Facebook SDK's app events (analytics): nothing is sent from here.
package com.facebook.appevents;

import android.app.Activity;

public class AppEventsLogger {

	public static void activateApp(Activity activity) {
	}

	public static void deactivateApp(Activity activity) {
	}
}
