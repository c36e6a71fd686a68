/*
 * Callback through which listeners receive a response string and its process id.
 */
package com.drarerix.vmtracker.webservices;

public interface IServerResponse 
{			
	public void serverResponse(String response, int processId);
}
