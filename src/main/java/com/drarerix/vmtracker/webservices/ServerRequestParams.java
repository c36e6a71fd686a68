/*
 * Bundles what one SOAP call needs: a context, named properties, the method name, the endpoint URL
 * and a progress message. getSoapAction and getSoapObject both put the method name under the
 * shared service namespace, so the action and the request element name always agree.
 */
package com.drarerix.vmtracker.webservices;

import android.content.Context;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class ServerRequestParams {
	private Context _context = null;
	private HashMap<String, Object> _properties = null;
	private String _methodName = null;
	private String _url = null;
	/**
	 * Default kept by the four-argument constructor; only the five-argument one replaces it.
	 */
	private String _progressMsg = "Please wait...";

	public ServerRequestParams(Context context,
			HashMap<String, Object> properties, String methodName,
			String url) {
		this._context = context;
		this._properties = properties;
		this._methodName = methodName;
		this._url = url;
	}
	
	public ServerRequestParams(Context context,
			HashMap<String, Object> properties, String methodName, String url,
			String progressMsg)
	{
		this._context = context; 
		this._properties = properties;
		this._methodName = methodName;
		this._url = url;
		_progressMsg = progressMsg;
	}
	
	public Context getContext() 
	{
		return _context;
	}

	public String getProgressMsg()
	{
		return _progressMsg;
	}
	
	public String getSoapAction()
	{
		String soapAction = WebServiceDetails.SERVICENAMESPACE + _methodName;
		return soapAction;
	}

	public SoapObject getSoapObject()
	{
		SoapObject request = new SoapObject(WebServiceDetails.SERVICENAMESPACE, _methodName);  
		// _properties must be non-null here, and arguments are added in HashMap iteration order,
		// not insertion order.
		Object[] keys = _properties.keySet().toArray();
		int length = keys.length;
		for(int i = 0; i < length; i++){
			request.addProperty((String)keys[i], _properties.get(keys[i]));
		}
		return request;
	}
	
	public String getUrl() 
	{
		return _url;
	}
	
}
