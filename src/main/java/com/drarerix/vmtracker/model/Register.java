/*
 * Groups login credentials with device and OS details in public fields.
 */
package com.drarerix.vmtracker.model;

public class Register {
	public String UserName;
	public String Password;
	public String OSVersion;
	public String DeviceID;
	public String Name;
	public String Manufacturer;
}
