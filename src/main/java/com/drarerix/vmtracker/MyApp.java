/*
 * Configures the shared LocationProvider once at application start, before any screen asks it for
 * a fix.
 */
package com.drarerix.vmtracker;

import android.app.Application;

public class MyApp extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		LocationProvider locationProvider = LocationProvider.getInstance(this);
		locationProvider.configureIfNeeded(this);
	}
}
