package com.valrelia.community.views;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.valrelia.community.foundation.ApplicationEx;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ConfigParser;

/**
 * Same lifecycle hooks as BaseActivity for FragmentActivity screens. Keep both in step so timer
 * and Facebook calls pair up whichever kind is shown.
 */
public class BaseFragmentActivity extends FragmentActivity{

	/**
	 * @see android.app.Activity#onResume()
	 * If the app was in background before onResume is called we will be sure to make a call to update our config data
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//check if app was in background last
		ApplicationEx myApp = ((ApplicationEx)this.getApplication());
        if(myApp.wasInBackground){
        	ConfigParser config = new ConfigParser();
			// Parallel pool keeps the config refresh from waiting on the serial default executor.
			config.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});

        	System.err.println("****************************");
        	System.err.println("NOW IN FOREGROUND SYNCING...");
        	System.err.println("****************************");
        }
        // The flag is read above, before the timer from onPause is stopped.
        myApp.stopActivityTransitionTimer();
        
        if(!Model.getInstance().facebookAppId.equals("") && !Model.getInstance().facebookAppId.equals("0")){
        	AppEventsLogger.activateApp(this);
        }
	}
	
	/**
	 * @see android.app.Activity#onPause()
	 * Starts the application's activity transition timer
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((ApplicationEx) this.getApplication()).startActivityTransitionTimer();
		
        // Mirrors the onResume check so deactivateApp follows activateApp.
        if(!Model.getInstance().facebookAppId.equals("") && !Model.getInstance().facebookAppId.equals("0")){
        	AppEventsLogger.deactivateApp(this);
        }
	}
	
}
