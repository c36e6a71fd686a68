package com.drarerix.vmtracker.webservices;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Enumeration;
import java.util.Vector;

public class WebServiceCommunicatorBackground implements WebServiceDetails {
	private static WebServiceCommunicatorBackground ref = null;
	private Context _context;

	/**
	 * Delivery follows registration order, and a duplicate registration means a duplicate
	 * callback.
	 */
	private Vector<IServerResponse> _iCallBack = new Vector<IServerResponse>();
	/**
	 * Empty responses post arg1 0, which this handler ignores; error text arrives with arg1 1 in
	 * obj.
	 */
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

	/**
	 * Single shared instance, created on the first call.
	 */
	public static WebServiceCommunicatorBackground getInstance() {
		if (ref == null)
			ref = new WebServiceCommunicatorBackground();

		return ref;
	}

	public void deRegisterForServerResponse(IServerResponse callback) {
		_iCallBack.removeElement(callback);
	}

	/**
	 * Three outcomes: an empty response, an "ErrorMessage" response (passed on for the four inbox
	 * dialogs, otherwise reduced to its text and passed on) or a normal response sent to all
	 * listeners. The context is deregistered afterwards in every case.
	 */
	protected void handleResponse(String response, int processid)
	{
		Message msg = new Message();
		String errorMessage = "ErrorMessage";
		if (response.length() == 0) {
			msg.arg1 = 0;
			_handler.sendMessage(msg);
		} else if (response.contains(errorMessage))
		{
			String activityStr = _context.getClass().getName();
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
				// The text runs from past "ErrorMessage" and its following character to the next
				// "</", so "<ErrorMessage>Bad id</ErrorMessage>" yields "Bad id".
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
		deRegisterForServerResponse((IServerResponse) _context);
	}

	/**
	 * One throwing listener ends delivery; the exception is only logged.
	 */
	private void notifyRegisteredUser(String response, int processid) {
		try {
			Enumeration<IServerResponse> enumeration = _iCallBack.elements();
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
		if (callback instanceof Context) {
			_context = (Context) callback;
		}
	}
}
