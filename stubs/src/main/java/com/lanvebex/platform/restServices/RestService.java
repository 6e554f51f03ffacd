/*
 * Stand-in for the host platform's sign-in base class of REST services (stubs/, not the real
 * platform). Every request is signed in as the user, role and tenant of the settings:
 * system properties enorelnav.stub.user (default "demo"), enorelnav.stub.role (default "")
 * and enorelnav.stub.tenant (default "OnPremise").
 */
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class RestService {

	protected Context getAuthenticatedContext(HttpServletRequest request, boolean isKerberosRequired) {
		return new Context(System.getProperty("enorelnav.stub.user", "demo"), System.getProperty("enorelnav.stub.role", ""),
				System.getProperty("enorelnav.stub.tenant", "OnPremise"));
	}
}
