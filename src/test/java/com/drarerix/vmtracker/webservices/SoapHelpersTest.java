/*
 * Tests the SOAP layer without any network: how request parameters become a ksoap2 request and
 * action, how TrackerModel exposes and parses its fields by index, and how both response
 * communicators pass answers to registered listeners. Responses are handed straight to
 * handleResponse, with prepared text and process ids.
 */
package com.drarerix.vmtracker.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.drarerix.vmtracker.model.TrackerModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoapHelpersTest {

    @Test
    public void requestParamsMakeTheSoapRequestAndActionFromMethodAndProperties() {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("DeviceID", "356938035643809");
        properties.put("Latitude", 51.5);
        // The request uses the tempuri.org namespace; the SOAP action is that namespace plus the
        // method name, and the URL passes through unchanged.
        ServerRequestParams params = new ServerRequestParams(RuntimeEnvironment.getApplication(), properties,
                WebServiceDetails.METHOD_PROCESS_LOCATION, "https://api.tracker.example/Tracking.asmx");

        SoapObject request = params.getSoapObject();
        assertEquals("http://tempuri.org/", request.getNamespace());
        assertEquals("ProcessLocation", request.getName());
        // One request property for each map entry.
        assertEquals(2, request.getPropertyCount());
        assertEquals("356938035643809", request.getProperty("DeviceID"));
        assertEquals(51.5, request.getProperty("Latitude"));
        assertEquals("http://tempuri.org/ProcessLocation", params.getSoapAction());
        assertEquals("https://api.tracker.example/Tracking.asmx", params.getUrl());
    }

    @Test
    public void trackerModelMapsEachIndexToOneNamedField() {
        Date time = new Date(1700000000000L);
        TrackerModel model = new TrackerModel(1.5, 2.5, true, 3.5, 4.5, 80, time);
        Object[] values = {1.5, 2.5, true, 3.5, 4.5, 80, time};
        String[] names = {"Latitude", "Longitude", "Emergency", "Speed", "Course", "BatteryLevel", "TimeStamp"};
        assertEquals(7, model.getPropertyCount());
        // Index i must give the name names[i] and the value values[i]; for example, index 5 is
        // BatteryLevel with 80.
        for (int i = 0; i < 7; i++) {
            PropertyInfo info = new PropertyInfo();
            model.getPropertyInfo(i, new Hashtable<Object, Object>(), info);
            assertEquals(names[i], info.name);
            assertEquals(values[i], model.getProperty(i));
        }

        TrackerModel parsed = new TrackerModel();
        // Only indices 0 to 5 are set, all from strings, and each is parsed back to its field's
        // type: "3.5" to a speed of 3.5, "80" to a battery level of 80, "true" to emergency.
        for (int i = 0; i < 6; i++) {
            parsed.setProperty(i, values[i].toString());
        }
        assertEquals(3.5, parsed.speed, 0);
        assertEquals(80, parsed.batterylevel);
        assertTrue(parsed.emergency);
    }

    @Test
    public void communicatorHandsAResponseToEachRegisteredListenerAndNotAnEmptyOne() {
        final List<String> heard = new ArrayList<String>();
        IServerResponse listener = new IServerResponse() {
            @Override
            public void serverResponse(String response, int processId) {
                heard.add(response + "/" + processId);
            }
        };
        // A single shared instance, so the listener is deregistered before the test ends.
        WebServiceCommunicator communicator = WebServiceCommunicator.getInstance();
        communicator.registerForServerResponse(listener);
        // An empty response is not passed to any listener.
        communicator.handleResponse("", 103);
        communicator.handleResponse("true", 104);
        communicator.deRegisterForServerResponse(listener);
        // After deregistration the listener hears nothing more.
        communicator.handleResponse("false", 104);

        assertEquals(1, heard.size());
        assertEquals("true/104", heard.get(0));
    }

    /** A screen that waits for a server's answer. */
    private static class Screen extends ContextWrapper implements IServerResponse {
        final List<String> heard = new ArrayList<String>();

        Screen() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void serverResponse(String response, int processId) {
            heard.add(response + "/" + processId);
        }
    }

    @Test
    public void bothCommunicatorsHandTheTextOfAnErrorResponseToTheScreenThatAsked() {
        // A body whose Status is 1 is an error; the listener receives only the ErrorMessage text.
        String response = "<Body><Status>1</Status><ErrorMessage>Bad id</ErrorMessage></Body>";
        Screen screen = new Screen();
        WebServiceCommunicator.getInstance().registerForServerResponse(screen);
        WebServiceCommunicator.getInstance().handleResponse(response, 101);
        WebServiceCommunicatorBackground.getInstance().registerForServerResponse(screen);
        WebServiceCommunicatorBackground.getInstance().handleResponse(response, 102);

        // Both communicators pass the same text, each with the process id it was given.
        assertEquals(Arrays.asList("Bad id/101", "Bad id/102"), screen.heard);
    }
}
