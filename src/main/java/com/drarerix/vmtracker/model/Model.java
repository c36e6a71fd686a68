/*
 * Carries one tracking record as strings, matching the text columns that DatabaseHelper stores,
 * plus the integer row id. DatabaseHelper.insertStatus reads every field except key_id, and
 * GetAllTrackingValues rebuilds records with the constructor that takes the id. Fields have
 * package access and plain getters and setters with no checks.
 */
package com.drarerix.vmtracker.model;

public class Model {
	int key_id;
	String latitude, longitude, emergency, speed, course, batterylevel;
	String currentTime;
	String timeStamp;
	String RequestType;

	/**
	 * Used for records not yet stored, so key_id stays 0 until a row is read back. The argument
	 * order puts RequestType before currentTime and timeStamp, and since all of them are Strings,
	 * swapped arguments still compile and land in the wrong columns.
	 */
	public Model(String latitude, String longitude, String emergency,
			String speed, String course, String batterylevel,String RequestType,
			String currentTime, String timeStamp) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.emergency = emergency;
		this.speed = speed;
		this.course = course;
		this.batterylevel = batterylevel;
		this.RequestType = RequestType;
		this.currentTime = currentTime;
		this.timeStamp = timeStamp;
	}

	/**
	 * Used when reading rows back, where key_id is the database id that DeleteTrackingValue takes.
	 */
	public Model(int key_id, String latitude, String longitude,
			String emergency, String speed, String course, String batterylevel,String RequestType,
			String currentTime, String timeStamp) {
		this.key_id = key_id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.emergency = emergency;
		this.speed = speed;
		this.course = course;
		this.batterylevel = batterylevel;
		this.RequestType = RequestType;
		this.currentTime = currentTime;
		this.timeStamp = timeStamp;
	}

	/**
	 * Leaves every field null and key_id at 0, to be filled in by the setters.
	 */
	public Model() {
	}

	public String getRequestType() {
		return RequestType;
	}

	public void setRequestType(String requestType) {
		RequestType = requestType;
	}

	public int getKey_id() {
		return key_id;
	}

	public void setKey_id(int key_id) {
		this.key_id = key_id;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getEmergency() {
		return emergency;
	}

	public void setEmergency(String emergency) {
		this.emergency = emergency;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getCourse() {
		return course;
	}

	public void setCourse(String course) {
		this.course = course;
	}

	public String getBatterylevel() {
		return batterylevel;
	}

	public void setBatterylevel(String batterylevel) {
		this.batterylevel = batterylevel;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}


}
