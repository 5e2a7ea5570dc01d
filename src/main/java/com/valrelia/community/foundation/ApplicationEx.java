package com.valrelia.community.foundation;

import java.util.Timer;
import java.util.TimerTask;

import android.app.Application;

/**
 * Tells a return from the background: every activity starts the timer when it pauses and stops it
 * when it resumes, so the flag is only set when no activity of the app came up in between.
 */
public class ApplicationEx extends Application {

	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	public boolean wasInBackground;

	private Timer activityTransitionTimer;
	private TimerTask activityTransitionTimerTask;

	@Override
	public void onCreate() {
		super.onCreate();
		FileUtils.rootPath = getFilesDir().getAbsolutePath() + "/";
	}

	public void startActivityTransitionTimer() {
		activityTransitionTimer = new Timer();
		activityTransitionTimerTask = new TimerTask() {
			public void run() {
				wasInBackground = true;
			}
		};
		activityTransitionTimer.schedule(activityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public void stopActivityTransitionTimer() {
		if (activityTransitionTimerTask != null) {
			activityTransitionTimerTask.cancel();
		}
		if (activityTransitionTimer != null) {
			activityTransitionTimer.cancel();
		}
		wasInBackground = false;
	}
}
