package com.valrelia.community.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valrelia.community.R;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.DocumentsWS;
import com.valrelia.community.views.Stage;

/**
 * This {@code IntentService} does the actual handling of the GCM message. {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * A fixed id means each new notification replaces the previous one instead of stacking.
	 */
	public static final int		NOTIFICATION_ID	= 1;
	private NotificationManager	mNotificationManager;

	public static final String	TAG	= "GCMNotificationIntentService";
	
	private int					numMessages	= 0;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message types are ignored.
            */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors and deleted messages still post a notification built from the
                // "message" extra.
                sendNotification(extras, "error");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(extras, "deleted");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
               
            	// bSignedIn is a Boolean, so it is checked for null before unboxing. The document
            	// list is only refreshed while signed in.
            	if(Model.getInstance().bSignedIn != null && Model.getInstance().bSignedIn){
					DocumentsWS dws = new DocumentsWS(Model.getInstance().ZOOMIFIERWS, "GETCONTENTS");
					String reqXml = Helper.getRequestForAllDocuments();
					// The thread pool executor keeps this request from queueing behind other
					// AsyncTasks on the serial executor.
					dws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);
				}
            	
            	Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
            	
                sendNotification(extras, "received");
                
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
		
	}


	// Put the message into a notification and post it.
	private void sendNotification(Bundle bundle, String msg) {
		// Either extra is null when the push payload lacks it.
		String message = bundle.getString("message");
		String cid = bundle.getString("cid");
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent contentIntent = new Intent(this, Stage.class);
		// If Stage is already in the task, the activities above it are closed rather than a new
		// copy being stacked.
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contentIntent.putExtra("cid", cid);
		

		// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
		// "cid" extra is replaced by the latest one.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.notif_icon)
			.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
			.setTicker(message)
			.setContentTitle(getResources().getString(R.string.app_name))
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);

		// The notification is removed when tapped.
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentPendingIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	

}
