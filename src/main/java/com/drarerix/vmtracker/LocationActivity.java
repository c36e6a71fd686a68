/*
 * Shows a map fragment and centres it on the device position. On view creation it makes sure the
 * shared LocationProvider is configured and lets it refresh the stored coordinates. It then
 * centres the map on the stored latitude and longitude. Only when either of them reads as -1 does
 * it fall back to the platform LocationManager, using the best enabled provider's last fix and
 * requesting further updates. Each platform fix moves the camera and writes latitude, longitude
 * and speed back to the same preferences, and those updates are removed when the view is
 * destroyed.
 */
package com.drarerix.vmtracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.drarerix.vmtracker.constants.Constants;
import com.drarerix.vmtracker.constants.LoggerFile;
import com.drarerix.vmtracker.constants.PermissionManager;
import com.drarerix.vmtracker.sharedpreferences.SharedPrefs;

public class LocationActivity extends Fragment implements LocationListener {

	/**
	 * Set from the child map fragment in onCreateView; onLocationChanged moves this map's camera,
	 * so it relies on onCreateView having found the map first.
	 */
	private GoogleMap googleMap;
	public static Activity locationactivity = null;
	Location currentLocation = null;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
	        super.onCreate(savedInstanceState);
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) 
	 {
		 View rootView = inflater.inflate(R.layout.fragment_location, container, false);
	     // The map is looked up among child fragments by the tag "Map"; when no child has that
	     // tag, the method returns the inflated view and does no map or location work.
	     SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("Map");
			
		 LoggerFile.getInstance(getActivity());
	     LoggerFile.appendString("Inside LocationActivity   "+System.getProperty("line.separator"));
		 
		 if (supportMapFragment != null)
	     {
			googleMap = supportMapFragment.getMap();
			// The my-location layer is turned on only when both the coarse and the fine location
			// permissions are granted.
			if ((PermissionManager.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) && (PermissionManager.checkPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION))) 
			{
				googleMap.setMyLocationEnabled(true);
			}
	
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			
			// configureIfNeeded does nothing once an earlier call has set the provider's context,
			// as MyApp does at start-up; getCurrentLocation is called here because it copies any
			// fused fix into the preferences read just below.
			LocationProvider locationProvider = LocationProvider.getInstance(getActivity());
	        locationProvider.configureIfNeeded(getActivity());
	        currentLocation = LocationProvider.getInstance(getActivity()).getCurrentLocation();
			
				
	        String Latitude = SharedPrefs.getDefaultSharedPrefs(getActivity(), "key_latitude");
			double latitudeOld = Constants.ConvertDoubleFromString(Latitude);
	     	
			String Longitude = SharedPrefs.getDefaultSharedPrefs(getActivity(), "key_longitude");
			double longitudeOld = Constants.ConvertDoubleFromString(Longitude);
	    	
			// A value of -1 from either stored coordinate sends the code to the platform-provider
			// branch instead of the stored position.
			if (latitudeOld != -1 && longitudeOld != -1) 
			{
				LoggerFile.getInstance(getActivity());
				LoggerFile.appendString("Inside LocationActivity getCurrentLocation is latitudeold != -1 && longitudeold != -1.... "+System.getProperty("line.separator"));
				
			    LoggerFile.getInstance(getActivity());
			    LoggerFile.appendString("fetching LocationActivity location from new method.... "+System.getProperty("line.separator"));
				
			    String longi1 = String.valueOf(Longitude);
				String lat1 = String.valueOf(Latitude);
				if (lat1.length() > 7) {
					lat1.substring(0, 7);
				}

				if (longi1.length() > 7) {
					longi1.substring(0, 7);
				}
				
				// Centres on the stored position first, then animates the zoom to level 15.
				LatLng latLng = new LatLng(latitudeOld, longitudeOld);
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
				
			   	String speed = SharedPrefs.getDefaultSharedPrefs(getActivity(), "key_speed");
			   	SharedPrefs.setDefaultSharedPrefs(getActivity(),"key_speed", speed);
					 
			} 
			else if ((PermissionManager.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) && (PermissionManager.checkPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION))) 
			{
				// An empty Criteria with enabledOnly true accepts any enabled provider; when none
				// is enabled, the result is null and neither a last fix nor updates are used.
				Criteria criteria = new Criteria();
				String BestProvider = locationManager.getBestProvider(criteria, true);
				Location location = BestProvider == null ? null : locationManager.getLastKnownLocation(BestProvider);

				if (location != null) {
					// A cached last fix is shown at once through the same handler that live
					// updates use.
					onLocationChanged(location);
				}
				if (BestProvider != null) {
					// Asks for fixes no more often than about every 20000 ms, with no minimum
					// distance, delivered to onLocationChanged.
					locationManager.requestLocationUpdates(BestProvider, 20000, 0,this);
				}
			}
			else 
			{
				Toast.makeText(getActivity(),"You Don't Have permission for location access please go to app settings and provide permission for location access",Toast.LENGTH_LONG).show();
			}
		}
	return rootView;
	 }

	/**
	 * Removes the platform updates registered in onCreateView so that fixes stop arriving after
	 * the view is gone.
	 */
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	/**
	 * Centres the map on each fix at zoom 15 and stores latitude, longitude and speed as strings
	 * under the keys that onCreateView reads, so the next view opens at the last shown position.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{	
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		String longi1 = String.valueOf(longitude);
		String lat1 = String.valueOf(latitude);
		if (lat1.length() > 7)
		{
			lat1.substring(0, 7);
		}

		if (longi1.length() > 7) 
		{
			longi1.substring(0, 7);
		}
		
		LatLng latLng = new LatLng(latitude, longitude);
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
		double currentSpeed = location.getSpeed();
		
		
		String strLatitude = Constants.ConvertDouble(latitude);
		SharedPrefs.setDefaultSharedPrefs(getActivity(),"key_latitude", strLatitude);
				
		String strLongitude = Constants.ConvertDouble(longitude);
		SharedPrefs.setDefaultSharedPrefs(getActivity(),"key_longitude", strLongitude);
			
		String strSpeed = Constants.ConvertDouble(currentSpeed);
		SharedPrefs.setDefaultSharedPrefs(getActivity(),"key_speed", strSpeed);
				
		System.out.println("location co- ordinates----------- "+location.getAccuracy()+ "  "+ strLatitude+ "  "+ strLongitude+" "+strSpeed);
}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
	@SuppressWarnings("unused")
	private boolean isGooglePlayServicesAvailable() 
	{
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (status == ConnectionResult.SUCCESS) {
			return true;
		} else {
			GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 0).show();
			return false;
		}
	}
}
