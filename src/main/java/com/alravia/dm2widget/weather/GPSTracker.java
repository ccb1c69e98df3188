/*
 * Finds the device position once on construction and keeps it current by listening for updates
 * until stopUsingGPS is called. getLocation tries the GPS provider first, then the network
 * provider. For each enabled provider it tries, it registers this tracker for updates and takes
 * that provider's last known fix; the network provider is tried only while no fix has been found.
 * The callbacks overwrite location and canGetLocation, which the getters read, so coordinates may
 * change between calls.
 */
package com.alravia.dm2widget.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

/**
 * Location from Android's LocationManager, GPS first, then the network provider. A fix counts
 * only when one of the enabled providers has one; updates are delivered on the main looper, so it
 * can be used from any thread.
 */
public class GPSTracker implements LocationListener {

	/**
	 * At most one update per 60,000 ms (one minute), and only after the device has moved 100
	 * metres.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 100;

	private final Context mContext;
	protected LocationManager locationManager;
	Location location;
	boolean canGetLocation = false;

	public GPSTracker(Context context) {
		this.mContext = context;
		getLocation();
	}

	public Location getLocation() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Cleared first, so a call in which no provider yields a fix reports none instead of
		// keeping an earlier fix.
		location = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				// If GPS is enabled but has no last known fix, the listener stays registered on
				// GPS and the network provider is still tried, so both providers may then deliver
				// updates.
				if (location == null && locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
					location = locationManager.getLastKnownLocation(provider);
				}
			} catch (SecurityException e) {
				// no location permission: this provider gives nothing
			}
		}
		// Reports false when no enabled provider had a last known fix, even though updates may
		// still arrive later through onLocationChanged.
		canGetLocation = location != null;
		return location;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	/**
	 * Returns 0 when no fix is held, so check canGetLocation to tell this apart from a real
	 * position at latitude or longitude 0.
	 */
	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			// removeUpdates drops this listener from every provider it was registered with, in one
			// call.
			locationManager.removeUpdates(this);
		}
	}

	/** Offers the system location settings; needs an Activity context. */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Location settings");
		alertDialog.setMessage("Location is not enabled. Do you want to go to the settings menu?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix from either provider replaces the held one and marks a fix as available.
		this.location = location;
		canGetLocation = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
