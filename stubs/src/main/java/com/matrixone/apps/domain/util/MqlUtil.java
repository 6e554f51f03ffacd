/*
 * Stand-in for the host platform's command interface (stubs/, not the real platform). The only
 * command the service sends asks for the user's preferred context, answered from the system
 * property enorelnav.stub.preferredContext (default "": no preference).
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class MqlUtil {

	public static String mqlCommand(Context context, String command, String... args) {
		return System.getProperty("enorelnav.stub.preferredContext", "");
	}
}
