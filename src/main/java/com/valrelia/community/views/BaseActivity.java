package com.valrelia.community.views;

import android.app.Activity;
import android.os.AsyncTask;

import com.facebook.appevents.AppEventsLogger;
import com.valrelia.community.foundation.ApplicationEx;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ConfigParser;

/**
 * Base Activity with required override methods
 */
public class BaseActivity extends Activity {
	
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
			// Run on the parallel pool so the config refresh does not queue behind tasks on
			// AsyncTask's default serial executor.
			config.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});

        	System.err.println("****************************");
        	System.err.println("NOW IN FOREGROUND SYNCING...");
        	System.err.println("****************************");
        }
        // The background flag is read above, before the timer started in onPause is stopped here.
        myApp.stopActivityTransitionTimer();
        
        // Facebook events are logged only when an app id is set, meaning neither empty nor "0".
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
		
        // Same check as in onResume, so activate and deactivate calls stay paired.
        if(!Model.getInstance().facebookAppId.equals("") && !Model.getInstance().facebookAppId.equals("0")){
        	AppEventsLogger.deactivateApp(this);
        }
	}
	
}
