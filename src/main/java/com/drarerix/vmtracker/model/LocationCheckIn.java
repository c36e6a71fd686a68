/*
 * Pairs a device id and a time with one TrackingPosition and a user-activated flag.
 */
package com.drarerix.vmtracker.model;

import java.util.Date;

public class LocationCheckIn {
	public Date TimeStamp;
	public String DeviceID;
	public TrackingPosition TrackingPosition;
	public boolean UserActivated;
}
