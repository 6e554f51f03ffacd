/* Stand-in for the synchro-status service (stubs/, not the real service). */
package com.lanvebex.enorelstatus.services;

import jakarta.ws.rs.core.Response;

public class ENOStatusServices {

	public static Response doFullSS(ENOStatusTOS tos) throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}
}
