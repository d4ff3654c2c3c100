/*
 * Checks ServiceConnect in two ways. The static parser turns a dom4j SOAP document into nested
 * maps, and callService makes a full round trip to a StubServer started for the test. The parse
 * test fixes how leaves, repeated children, single children and empty elements are mapped. The
 * round-trip test sends a request the server rejects and reads the fault text from the map that
 * comes back.
 */
package com.pelnobex.campusm.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnobex.campusm.StubServer;
import com.pelnobex.campusm.cmApp;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectTest {

	@Test
	public void parsesLeavesRepeatedChildrenAndOtherElementsOfTheSoapBody() throws Exception {
		// Each child of the SOAP Body becomes a top-level key of the result, so returnStatus and
		// calendarViewsResponse sit side by side and neither nests under the other.
		HashMap<String, Object> parsed = ServiceConnect.parsedom4jXMLDoc(DocumentHelper.parseText(
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<calendarViewsResponse><calViews><vitem><calType>TT</calType></vitem><vitem><calType>EXAM</calType></vitem></calViews>"
				+ "<one><vitem><calType>TT</calType></vitem></one><mixed><vitem>a</vitem><vitem>b</vitem><other/></mixed><empty/></calendarViewsResponse>"
				+ "<returnStatus><type>E</type><desc>Not authorised</desc></returnStatus></soapenv:Body></soapenv:Envelope>"));
		assertEquals(Map.of("type", "E", "desc", "Not authorised"), parsed.get("returnStatus"));
		HashMap<?, ?> response = (HashMap<?, ?>) parsed.get("calendarViewsResponse");
		// calViews holds only repeated vitem children, so its value is a List of their maps, in
		// document order.
		assertEquals(List.of(Map.of("calType", "TT"), Map.of("calType", "EXAM")), response.get("calViews"));
		// A lone vitem is not made into a List: it stays a map keyed by the child's own name.
		assertEquals(Map.of("vitem", Map.of("calType", "TT")), response.get("one"));
		// When repeated vitem children sit beside another element, the value stays a HashMap
		// rather than a List; only the type is checked here.
		assertTrue(response.get("mixed") instanceof HashMap);
		// An element with no children and no text maps to an empty string, not to null or to an
		// empty map.
		assertEquals("", response.get("empty"));
	}

	@Test
	public void aSoapFaultGivesItsFaultstring() throws Exception {
		StubServer server = StubServer.start();
		try {
			ServiceConnect conn = new ServiceConnect();
			conn.app = (cmApp) RuntimeEnvironment.getApplication();
			// The server answers this path and payload with a SOAP fault, and callService exposes
			// its faultstring as a key of the returned map.
			conn.url = "http://127.0.0.1:" + server.port + "/campus/directorySearch";
			conn.dom4jpayload = DocumentHelper.parseText("<directorySearch xmlns=\"http://campusm.gw.com/campusm\">"
					+ "<username>s1001</username><password>campus</password></directorySearch>");
			assertEquals("Unknown request directorySearch", conn.callService().get("faultstring"));
		} finally {
			// Stopping the server in finally frees its port even when the assertion fails.
			server.stop();
		}
	}
}
