/*
 * Keeps one shared instance holding a list of response listeners and fans each server response out
 * to them. registerForServerResponse adds a listener and, if it is a Context, remembers it as the
 * current context. handleResponse sorts the response into empty, error or normal, notifies
 * listeners accordingly and then removes that context from the list. The error branch reads the
 * current context's class name, so a Context listener must be registered first.
 */
package com.drarerix.vmtracker.webservices;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Enumeration;
import java.util.Vector;

public class WebServiceCommunicator implements WebServiceDetails {
	/**
	 * Created lazily by getInstance, with no locking.
	 */
	private static WebServiceCommunicator ref = null;
	private Context _context;

	private Vector<IServerResponse> _iCallBack = new Vector<IServerResponse>();
	public Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int val = msg.arg1;
			switch (val) {
			case 0:
				break;
			}
		}
	};

	private String _emptyText = "";
	public int CONNECTION_LOCAL_TIMEOUT = CONNECTION_TIMEOUT;

	private boolean _isFinishForFailResponse;

	public static WebServiceCommunicator getInstance() {
		if (ref == null)
			ref = new WebServiceCommunicator();

		return ref;
	}

	public void deRegisterForServerResponse(IServerResponse callback) {
		_iCallBack.removeElement(callback);
	}

	protected void handleResponse(String response, int processid)
	{
		Message msg = new Message();
		String errorMessage = "ErrorMessage";
		if (response.length() == 0) {
			// Empty responses reach no listener; only the handler gets a message with arg1 0.
			msg.arg1 = 0;
			_handler.sendMessage(msg);
		} else if (response.contains(errorMessage))
		{
			String activityStr = _context.getClass().getName();
			// Class names are compared ignoring case; for these dialogs listeners get the raw
			// response, error markup included.
			if (activityStr
					.equalsIgnoreCase("com.wishlu.inbox.DialogInboxGrant")
					|| activityStr
							.equalsIgnoreCase("com.wishlu.inbox.DialogInboxWelcome")
					|| activityStr
							.equalsIgnoreCase("com.wishlu.inbox.DialogInboxInvite")
					|| activityStr
							.equalsIgnoreCase("com.wishlu.inbox.DialogInboxComments"))
			{
				notifyRegisteredUser(response, processid);
				deRegisterForServerResponse((IServerResponse) _context);
			} 
			else 
			{
				// Takes text from one character past "ErrorMessage" up to the first "</" after it,
				// and passes it to the listeners. For example, "<ErrorMessage>Bad id</ErrorMessage>" gives substring(14, 20), "Bad
				// id".
				msg.arg1 = 1;
				// cut off the error message
				String errorMsg = response
						.substring(
								response.indexOf(errorMessage)
										+ errorMessage.length() + 1,
								response.indexOf("</", response.indexOf(errorMessage)));
				msg.obj = errorMsg;
				_handler.sendMessage(msg);
				notifyRegisteredUser(errorMsg, processid);
			}
		} else {
			notifyRegisteredUser(response, processid);
		}
		// Removes the current context even after a normal response, so each registration serves
		// one response.
		deRegisterForServerResponse((IServerResponse) _context);
	}

	private void notifyRegisteredUser(String response, int processid) {
		try {
			Enumeration<IServerResponse> enumeration = _iCallBack.elements();
			// An exception from a callback is logged and ends the loop, so listeners after it miss
			// this response.
			while ((enumeration.hasMoreElements()) != false) {
				IServerResponse callback = enumeration.nextElement();
				callback.serverResponse(response, processid);
			}
		} catch (Exception e) {
			Log.d("", "Exception: In notifyRegisteredUser " + e.toString());
		}
	}

	public void registerForServerResponse(IServerResponse callback) {
		_iCallBack.addElement(callback);
		// A later Context registration replaces the remembered one, so handleResponse deregisters
		// only the latest.
		if (callback instanceof Context) {
			_context = (Context) callback;
		}
	}
}
