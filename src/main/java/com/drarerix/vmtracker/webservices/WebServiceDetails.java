/*
 * Shared constants: a connection timeout of 30000, the SOAP namespace that prefixes every action
 * and request element, and the names of the service's methods.
 */
package com.drarerix.vmtracker.webservices;

public interface WebServiceDetails {
	public static final int CONNECTION_TIMEOUT = 30000;
	public static final String SERVICENAMESPACE = "http://tempuri.org/";
	
	public static final String METHOD_REGISTER_PHONE ="RegisterPhone";
	public static final String METHOD_IS_PHONE_REGISTERED ="IsPhoneRegistered";
	public static final String METHOD_UNREGISTER_PHONE ="UnRegisterPhone";
	public static final String METHOD_PROCESS_LOCATION = "ProcessLocation";
	public static final String METHOD_PROCESS_CHECK_IN_SEC = "ProcessCheckInSec";
}
