/*
 * Checks that one WebApp serves the v2/navigate path and the navigate path, and that v2
 * setPreferences answers 400 with an InvalidRequest body when widgetId is left out.
 */
package com.lanvebex.enorelnav;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void servesBothApisOfTheApplication() throws Exception {
		WebApp app = new WebApp();
		WebApp.Reply ok = app.post("v2/navigate/setPreferences",
				"{\"widgetId\":\"w1\",\"label\":\"l\",\"lang\":\"en\",\"computeWithInstances\":false,\"relations\":[\"x_to\"],\"attributesForView\":[]}");
		assertEquals(200, ok.status());
		assertEquals("OK", ok.json().getString("status"));
		WebApp.Reply bad = app.post("v2/navigate/setPreferences",
				"{\"label\":\"l\",\"lang\":\"en\",\"computeWithInstances\":false,\"relations\":[\"x_to\"],\"attributesForView\":[]}");
		assertEquals(400, bad.status());
		assertEquals("{InvalidRequest:\"Incorrect required parameter widgetId\"}", bad.body());
		// The navigate path's setpreferences answers 200 to a body holding only widgetId.
		assertEquals(200, app.post("navigate/setpreferences", "{\"widgetId\":\"w1\"}").status());
	}
}
