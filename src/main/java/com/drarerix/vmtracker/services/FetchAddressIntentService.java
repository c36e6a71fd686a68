/*
 * Runs each request on the IntentService worker thread. The caller supplies a Location and a
 * ResultReceiver as extras named after PACKAGE. The reply carries the text under the
 * RESULT_DATA_KEY extra with result code 0, whether an address was found, none was found or the
 * lookup failed.
 */
package com.drarerix.vmtracker.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a fix and sends back "address|city|state|country", or a message when
 * there is none.
 */
public class FetchAddressIntentService extends IntentService {
	private static final String PACKAGE = "com.google.android.gms.location.sample.locationaddress";
	private Geocoder geocoder;

	public FetchAddressIntentService() {
		super("FetchAddressIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built once per service instance and reused for every intent, in the device's default
		// locale.
		geocoder = new Geocoder(this, Locale.getDefault());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Location location = intent.getParcelableExtra(PACKAGE + ".LOCATION_DATA_EXTRA");
		ResultReceiver receiver = intent.getParcelableExtra(PACKAGE + ".RECEIVER");
		String message;
		try {
			// Asks for at most one result, and only the first address is used.
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				message = address.getAddressLine(0) + "|" + address.getLocality() + "|"
						+ address.getAdminArea() + "|" + address.getCountryName();
			} else {
				message = "No address found";
			}
		} catch (Exception e) {
			message = "Service not available";
		}
		Bundle bundle = new Bundle();
		bundle.putString(PACKAGE + ".RESULT_DATA_KEY", message);
		receiver.send(0, bundle);
	}
}
