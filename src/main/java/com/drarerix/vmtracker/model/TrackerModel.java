/*
 * Holds one position fix in typed fields and exposes them to ksoap2 serialization by index. The
 * three index methods share one order, from 0 for latitude through 6 for timeStamp, and
 * getPropertyCount bounds it at 7, so adding a field means updating all four together. The names
 * set in getPropertyInfo, such as Latitude, are the element names used on the wire.
 */
package com.drarerix.vmtracker.model;

import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class TrackerModel implements KvmSerializable
{
	public double latitude;
	public double longitude;
	public boolean emergency;
	public double speed;
	public double course;
	public int batterylevel;
	public Date timeStamp;

	public TrackerModel()
	{

	}

	public TrackerModel(double latitude, double longitude, boolean emergency,
			double speed, double course, int batterylevel, Date timeStamp) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.emergency = emergency;
		this.speed = speed;
		this.course = course;
		this.batterylevel = batterylevel;
		this.timeStamp = timeStamp;
	}

	@Override
	public Object getProperty(int index) {
		// An index outside 0 to 6 returns null.
		Object property = null;
		switch (index) {
		case 0:
			property = latitude;
			break;
		case 1:
			property = longitude;
			break;
		case 2:
			property = emergency;
			break;
		case 3:
			property = speed;
			break;
		case 4:
			property = course;
			break;
		case 5:
			property = batterylevel;
			break;
		case 6:
			property = timeStamp;
			break;

		default:
			break;
		}

		return property;
	}

	@Override
	public int getPropertyCount() {
		return 7;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo propertyInfo) {
		// An unknown index leaves propertyInfo unchanged.
		switch (index) {
		case 0:
			propertyInfo.type = Double.class;
			propertyInfo.name = "Latitude";
			break;
		case 1:
			propertyInfo.type = Double.class;
			propertyInfo.name = "Longitude";
			break;
		case 2:
			propertyInfo.type = PropertyInfo.BOOLEAN_CLASS;
			propertyInfo.name = "Emergency";
			break;	
		case 3:
			propertyInfo.type = Double.class;
			propertyInfo.name = "Speed";
			break;
		case 4:
			propertyInfo.type = Double.class;
			propertyInfo.name = "Course";
			break;
		case 5:
			propertyInfo.type = PropertyInfo.INTEGER_CLASS;
			propertyInfo.name = "BatteryLevel";
			break;
		case 6:
			propertyInfo.type = Date.class;
			propertyInfo.name = "TimeStamp";
			break;

		default:
			break;
		}

	}

	@Override
	public void setProperty(int index, Object value) {
		// Each case parses the value's text, so both string and boxed input work; for example
		// "12.5" sets latitude to 12.5.
		switch (index) {
		case 0:
			latitude = Double.parseDouble(value.toString());
			break;
		case 1:
			longitude = Double.parseDouble(value.toString());
			break;
		case 2:
			// Boolean.valueOf gives true only for "true" in any letter case; anything else becomes
			// false.
			emergency = Boolean.valueOf(value.toString());
			break;
		case 3:
			speed = Double.parseDouble(value.toString());
			break;
		case 4:
			course = Double.parseDouble(value.toString());
			break;
		case 5:
			// parseInt rejects text such as "80.0" and throws NumberFormatException.
			batterylevel = Integer.parseInt(value.toString());
			break;
		case 6:
		  // Date.parse throws IllegalArgumentException for text it cannot read.
		  timeStamp = new Date(Date.parse(value.toString()));
		default:
			break;
		}

	}
}
