/*
 * Holds one position fix whose boxed coordinates, speed and course may be null.
 */
package com.drarerix.vmtracker.model;

import java.util.Date;

public class TrackingPosition {
	public boolean Emergency;
	public Double Latitude;
	public Double Longitude;
	public Double Speed;
	public Double Course;
	public int BatteryLevel;
	public Date TimeStamp;
}
