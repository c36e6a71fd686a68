/*
 * Holds public fields for the app and SOS switches, a call number and customer identifiers, with
 * no logic.
 */
package com.drarerix.vmtracker.model;

public class CustomerVoyageTrackerSettings {
	public boolean AppEnabled;
	public boolean SOSEnabled;
	public boolean SOSCallEnabled;
	public String SOSCallNumber;
	public int CustomerID;
	public String CustomerGUID;
}
