/*
 * Gets or creates the per-session objects a caller needs: an ENOMapSession, an
 * ENOMapSessionPreferences and an ENOMapStepList. Each is stored as an HTTP session attribute
 * under a key ending in the service version, so different versions keep separate state. Each
 * getter creates the HTTP session if needed and raises its idle timeout to at least one hour.
 */
package com.lanvebex.enorelnav.servicesv2;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

public class ENORelNavCaddie extends HttpServlet {
	public ENORelNavCaddie() {
		super();
	}

	public ENOMapSession GetCurrentSession(HttpServletRequest request, String oSvcVersion) throws ServletException, IOException {
		ENOMapSession navigationSession = null;
		HttpSession session = request.getSession(true);
		// This key has no separator, so version "v2" gives MAPNavigationSessionv2, while the other
		// two getters insert an underscore.
		String navigationSessionUID = "MAPNavigationSession" + oSvcVersion;

		// 3600 seconds is one hour. A longer timeout is kept, and a negative value, which means
		// never expire, is also below 3600 and so becomes one hour.
		if (session.getMaxInactiveInterval() < 3600)
		{
			session.setMaxInactiveInterval(3600); // Default to 1 hour session
		}

		// Read and create happen under one lock on the class, so two concurrent requests in the
		// same session cannot each store a new object; all sessions and all three getters share
		// this lock.
		synchronized (ENORelNavCaddie.class)
		{
		navigationSession = (ENOMapSession) session.getAttribute(navigationSessionUID);

		if (navigationSession == null)
		{
			navigationSession = new ENOMapSession(navigationSessionUID);
			session.setAttribute(navigationSessionUID, navigationSession);
		}
		}
		return navigationSession;
	}
	
	public ENOMapSessionPreferences GetCurrentSessionPreferences(HttpServletRequest request, String oSvcVersion) throws ServletException, IOException {
		ENOMapSessionPreferences navigationSessionPreferences = null;
		HttpSession session = request.getSession(true);
		String navigationSessionPreferencesUID = "ENORelNavSessionPreferefences_" + oSvcVersion;

		if (session.getMaxInactiveInterval() < 3600)
		{
			session.setMaxInactiveInterval(3600); // Default to 1 hour session
		}

		synchronized (ENORelNavCaddie.class)
		{
		navigationSessionPreferences = (ENOMapSessionPreferences) session.getAttribute(navigationSessionPreferencesUID);

		if (navigationSessionPreferences == null)
		{
			navigationSessionPreferences = new ENOMapSessionPreferences();
			session.setAttribute(navigationSessionPreferencesUID, navigationSessionPreferences);
		}
		}
		return navigationSessionPreferences;
	}
	
	public ENOMapStepList GetCurrentStepList(HttpServletRequest request, String oSvcVersion) throws ServletException, IOException {
		ENOMapStepList navigationStepList = null;
		HttpSession session = request.getSession(true);
		String fullimportstepsUID = "ENORelNavFullImportSteps_" + oSvcVersion;

		if (session.getMaxInactiveInterval() < 3600)
		{
			session.setMaxInactiveInterval(3600); // Default to 1 hour session
		}

		synchronized (ENORelNavCaddie.class)
		{
		navigationStepList = (ENOMapStepList) session.getAttribute(fullimportstepsUID);

		if (navigationStepList == null)
		{
			navigationStepList = new ENOMapStepList();
			session.setAttribute(fullimportstepsUID, navigationStepList);
		}
		}
		return navigationStepList;
	}
}
