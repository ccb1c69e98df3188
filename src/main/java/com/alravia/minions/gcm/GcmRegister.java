/*
 * Sends the registration intent straight to the push service's package, with a broadcast
 * PendingIntent attached that names this app. A failed delivery is logged, not thrown.
 */
package com.alravia.minions.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Asks the device's push service for a registration of this app. Where the device has no push
 * service, nothing is registered.
 */
public class GcmRegister {
	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	private final Context context;

	public GcmRegister(Context context) {
		// Holds the application context, so the object can outlive the caller without keeping an
		// Activity alive.
		this.context = context.getApplicationContext();
	}

	public void initialize() {
		Intent registration = new Intent(ACTION_REGISTER);
		registration.setPackage(PUSH_SERVICE_PACKAGE);
		// identifies this app to the push service
		registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		try {
			// startService returns null when no service matches the intent, which is how a device
			// without the push service shows up.
			if (context.startService(registration) == null) {
				Log.i("GcmRegister", "no push service on this device");
			}
		} catch (RuntimeException e) {
			Log.w("GcmRegister", "push registration refused", e);
		}
	}
}
