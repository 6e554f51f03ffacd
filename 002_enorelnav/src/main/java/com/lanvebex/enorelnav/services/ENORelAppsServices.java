/*
 * Looks up service base URLs through a RegistryClient for the context's tenant. The constructor
 * reads the registry URL and tenant from the given context and keeps both; the URL getters then
 * ask the registry for a named service and return "" if the lookup throws. getMyAppsURL can take a
 * new context and repeat that setup first, and testN0 calls three of the getters and reports them
 * as a JSON-style string.
 */
package com.lanvebex.enorelnav.services;

import com.lanvebex.registry.client.RegistryClient;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENORelAppsServices {

 
	private final Logger _logger = Logger.getLogger("com.lanvebex.enorelnav.services");

	/**
	 * Set by the constructor; a null or empty tenant from the context becomes "OnPremise".
	 */
	private String _tenant = "";
	private RegistryClient _registryClient = null;
	
	
	/**
	 * Sets the registry URL read from the context's environment property onto the client from
	 * RegistryClient.getInstance.
	 */
	public ENORelAppsServices( Context context) throws MatrixException {

		final String ATTR_REGISTRY_URL = "REGISTRY_URL";

		// Get Registry URL from Matrix context
		String registryURL = PropertyUtil.getEnvironmentProperty(context, ATTR_REGISTRY_URL);
		_tenant = context.getTenant();
		if (_tenant == null || _tenant.isEmpty()) {
			_tenant = "OnPremise";
		}

		_registryClient = RegistryClient.getInstance();
		_registryClient.setUrl(registryURL);

	}
	
	/**
	 * With a non-null context, re-reads the registry URL and tenant from it and sets that URL on
	 * the client from getInstance before the lookup; with null it reuses the stored client and
	 * tenant. Any failure is logged and gives "".
	 */
	public String getMyAppsURL(Context aContext) throws MatrixException {

		final String ATTR_REGISTRY_URL = "REGISTRY_URL";

		String response = ""; // empty when error

		// Get Registry URL from Matrix context
		try {
			String registryURL;
			RegistryClient myRegistryClient;
			String myTenant;
			
 			 
			registryURL = "";
			myRegistryClient = _registryClient;
			myTenant=_tenant;
			if (  aContext!=null) { 
				registryURL = PropertyUtil.getEnvironmentProperty(aContext, ATTR_REGISTRY_URL);
				System.out.println("REGISTRyURL = " + registryURL);
				myTenant = aContext.getTenant();
				if (myTenant == null || myTenant.isEmpty()) {
					myTenant = "OnPremise";
				}
				myRegistryClient = RegistryClient.getInstance();
				myRegistryClient.setUrl(registryURL);
			}	
			
			// The same service key is used both to select the platform services and to pick the
			// URL out of them.
			response = myRegistryClient.getServicesByPlatformNoAuth(myTenant, "3DCOMPASS").getServiceUrl(myTenant, "3DCOMPASS");

		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			e.printStackTrace();
		}

		return response;

	}

	/**
	 * Any failure is logged and gives "".
	 */
	public String get3DNotificationsURL() { // ./enovia /api/notify

	String response = "";

	try {

	response = _registryClient.getServicesByPlatformNoAuth(_tenant, "3dnotifications").getServiceUrl(_tenant, "3dnotifications");

	if (!response.isEmpty()) {
	// Removes every occurrence of "enovia" from the looked-up URL, then appends "/api/notify"; an
	// empty lookup result is returned as "".
	response = response.replace("enovia", "")+"/api/notify";
	}



	} catch (Exception e) {
	_logger.log(Level.SEVERE, e.getMessage(), e);
	e.printStackTrace();
	}

	return response;

	} // get3DNotificationsURL

	public String get3DDashboardURL() {

		String response = "";

		try {

			response = _registryClient.getServicesByPlatformNoAuth(_tenant, "3DDashboard").getServiceUrl(_tenant, "3DDashboard");

		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			e.printStackTrace();
		}

		return response;

	} // get3DDashboardURL

	public String get3DPortfolioURL() {

		String response = "";

		try {

			response = _registryClient.getServicesByPlatformNoAuth(_tenant, "3dportfolio").getServiceUrl(_tenant, "3DPortfolio");

		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			e.printStackTrace();
		}

		return response;

	} // get3DPortfolioURL
	
	

	/**
	 * Logs the three URLs and returns a hand-built string with no escaping; "URLtocheck" is true
	 * only when the dashboard URL is non-empty.
	 */
	public String testN0() {

		String response = "";

		response = "Empty return";

		String urlNotifications = get3DNotificationsURL();
		System.out.println("\n  ENORelAppsServices  " + "get3DNotificationsURL : " + urlNotifications);

		String urlDashboard = get3DDashboardURL();
		System.out.println("\n  ENORelAppsServices  " + "get3DDashboardURL : " + urlDashboard);

		String url3DPortfolio = get3DPortfolioURL();
		System.out.println("\n  ENORelAppsServices  " + "get3DPortfolioURL : " + url3DPortfolio);

		System.out.println("\n");

		response = "{ \"NochekURLS\" :  \"" + urlNotifications + " " + urlDashboard + " " + url3DPortfolio + "\" ";
		response = response + " , \"URLtocheck\" : " + (!urlDashboard.isEmpty()) + " }";

		return response;

	} // testN0

	
	
}
