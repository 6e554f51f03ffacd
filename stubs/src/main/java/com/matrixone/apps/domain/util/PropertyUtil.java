/*
 * Stand-in for the host platform's environment properties (stubs/, not the real platform).
 * The property KEY is read from the system property enorelnav.stub.env.KEY (default "").
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {

	public static String getEnvironmentProperty(Context context, String key) {
		return System.getProperty("enorelnav.stub.env." + key, "");
	}
}
