/*
 * Reports whether there is an active network that is connected, and a missing active network
 * counts as not connected.
 */
package com.drarerix.vmtracker.webservices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkAvailablity {

	/**
	 * True when a network is connected.
	 */
	public static boolean chkStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
