/*
 * Binds to the advertising-id service, waits up to ten seconds for its binder, then makes two
 * transactions on it: the first reply holds the id string, the second an int read as the
 * limit-ad-tracking flag. Both transactions go through call, which writes the interface token and
 * rethrows any exception the service wrote back. The binding is undone in a finally block whether
 * the reads succeed or throw.
 */
package com.valrelia.community.foundation;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

/**
 * Reads the advertising id from the advertising-id service of Google Play services through its binder.
 * It blocks, so it is called off the main thread, and it throws when the service is not there.
 */
public class AdvertisingIdClient {

	private static final String SERVICE_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private static final int GET_ID = 1;
	private static final int IS_LIMIT_AD_TRACKING_ENABLED = 2;

	public static class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// Connection callbacks arrive on the main thread, so blocking it in poll below would keep
		// the binder from ever arriving.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		// Throws NameNotFoundException when the package is not installed, so the method fails
		// before trying to bind.
		context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);

		// Capacity one: the callback hands over a single binder without blocking, and a later
		// connection is dropped by offer while one is waiting.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Advertising id service not available");
		}
		try {
			// Returns null after ten seconds without a connection.
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IOException("Advertising id service not connected");
			}
			Parcel reply = call(binder, GET_ID);
			String id = reply.readString();
			reply.recycle();
			reply = call(binder, IS_LIMIT_AD_TRACKING_ENABLED);
			boolean limited = reply.readInt() != 0;
			reply.recycle();
			return new AdInfo(id, limited);
		} finally {
			// Runs on timeout and on a failed transaction too, so the binding never outlives the
			// call.
			context.unbindService(connection);
		}
	}

	private static Parcel call(IBinder binder, int code) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(SERVICE_INTERFACE);
		// Only this transaction gets an extra int after the token.
		if (code == IS_LIMIT_AD_TRACKING_ENABLED) {
			data.writeInt(1);
		}
		binder.transact(code, data, reply, 0);
		data.recycle();
		// Rethrows an exception the service wrote, and otherwise leaves the reply positioned at
		// the result.
		reply.readException();
		return reply;
	}
}
