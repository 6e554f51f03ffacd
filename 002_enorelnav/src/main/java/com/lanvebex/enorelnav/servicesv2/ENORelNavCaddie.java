/*
 * Looks up one ENOMapSession per element key in the caller's HTTP session, creating it on first
 * use, under the attribute name MAPNavigationSession plus the key.
 */
package com.lanvebex.enorelnav.servicesv2;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ENORelNavCaddie extends HttpServlet {

	public ENORelNavCaddie() {
    super();
	}
	
	public ENOMapSession GetCurrentSession(HttpServletRequest request, 
													final String elementKey) throws ServletException, IOException {
		
		ENOMapSession caddieManager=null;
		
		HttpSession session = request.getSession(true);
		
		final String caddieKey = "MAPNavigationSession"+elementKey;
		
		//default TimeOut if less than 1hour
		if ( session.getMaxInactiveInterval() < 60*60)
		{
			// A session timeout under one hour is raised to 3600 seconds; a longer timeout is left
			// as it is.
			session.setMaxInactiveInterval(60*60);
		}

		
		// Locking on the class keeps the read and the create from interleaving between requests.
		// This one lock is shared by every session.
		synchronized (ENORelNavCaddie.class)
		{
		caddieManager = (ENOMapSession)session.getAttribute(caddieKey);
		if(caddieManager==null)// if not exist already creating.
		{			
			caddieManager = new ENOMapSession(caddieKey);
			session.setAttribute(caddieKey,caddieManager);
		}
		}

		return caddieManager;
	}
	


	
}
