/*
 * Reacts to connectivity-change broadcasts that carry extras. When the active network is connected
 * or connecting it starts the DraftTracker service; otherwise it stops that service. While
 * connected, and only if the model holds a reader entity, it also decides on background downloads.
 * An `enable` value of 1 turns them on and resets the download manager, but only when `syncon3g`
 * is 0 or the network is Wi-Fi. Any other `enable` value turns them off and clears the cache
 * manager's background queue.
 */
package com.valrelia.community.foundation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valrelia.community.foundation.eventtracker.DraftTracker;
import com.valrelia.community.foundation.model.Model;

public class NetworkStateReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkStateReceiver";
	
	@Override
    public void onReceive(final Context context, final Intent intent) {

		Log.d(TAG, "Network connectivity change");
		if(intent.getExtras()!=null) {
			
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // `getActiveNetworkInfo` returns null when there is no active network, so the check
            // below treats that case the same as a disconnected network.
            final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            // The same explicit intent is used to start and to stop the service, so both calls
            // target the same component.
            Intent i = new Intent(context,DraftTracker.class);
            
			if(ni!=null && ni.isConnectedOrConnecting()) {
                Log.i(TAG, "Network " + ni.getTypeName() + " connected");
                context.startService(i);
                if(Model.getInstance().readerEnt != null)
                {
                    // `enable` must be exactly 1 to allow background downloads. A `syncon3g` of 0
                    // resumes them on any network type, and any other value resumes them only on
                    // Wi-Fi. On a non-Wi-Fi network with a nonzero `syncon3g`, nothing is changed.
                    if(Model.getInstance().readerEnt.enable == 1)
                    {
                        // background content sync will start only if it is enabled
                        if(Model.getInstance().readerEnt.syncon3g == 0)
                        {
                            /** Here we will also resume the background downloads **/
                            Model.getInstance().bgDownloadEnabled = true;
                            Model.getInstance().downloadMgr.reset();
                        }
                        else if(ni.getType() == ConnectivityManager.TYPE_WIFI)
                        {
                            /** Here we will also resume the background downloads **/
                            Model.getInstance().bgDownloadEnabled = true;
                            Model.getInstance().downloadMgr.reset();
                        }
                    }
                    else
                    {
                        Model.getInstance().bgDownloadEnabled = false;
                        Model.getInstance().cacheMgr.clearBackgroundQueue();
                    }
                }
			} 
			else  {
				context.stopService(i);
			}
		}
    }
	
}
