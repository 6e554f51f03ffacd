/*
 * Gets or creates a per-session ENOSessionSingleton keyed by the given threadName, so repeated
 * requests in one HTTP session reuse the same object. doGetwithSession makes sure a session exists
 * and raises its idle timeout to at least an hour. Then, under a class-wide lock, it reads the
 * session attribute and stores a new singleton when none is there.
 */
package com.lanvebex.enorelnav.services;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

public class ENOCaddie  extends HttpServlet {	
	
	
	
	
	public ENOSessionSingleton doGetwithSession(HttpServletRequest req,  HttpServletResponse resp , String threadName)
			throws ServletException, IOException
	{
	boolean inSessionWasFound = true;
	ENOSessionSingleton    myPersonalSingleton =  null;
	// The attribute name joins a fixed prefix with threadName, so each distinct threadName gets
	// its own singleton within one session.
	String myPersonalSingletonName = "MAPNavigationSingleton" + threadName;
		HttpSession session = req.getSession(false);
			if (session == null) {
				
				session = req.getSession(true);
				ENORelNavSystemServices.doPrintln("\n\n NAVSESSION created :  "  + session.toString() );
				inSessionWasFound = false;
				}
				if( session != null)
				{
				 int timeOut = session.getMaxInactiveInterval();
				 String text = String.valueOf(timeOut); 
				 // Example: a container default of 1800 seconds is raised to 3600; a timeout
				 // already at or above 3600 is left as is.
				 int limittimeout = 3600;
				 if ( timeOut < limittimeout)
				 {
					 session.setMaxInactiveInterval(limittimeout);
				 }
				   ENORelNavSystemServices.doPrintln("\n\n NAVSESSION Inactive interval  :  "  + text + " secs \n" );
				}
				   // The lock spans the read and the store, so two concurrent calls cannot both
				   // create a singleton for one session; one lock serves every session.
				   synchronized (ENOCaddie.class)
				   {
				   myPersonalSingleton	 = (ENOSessionSingleton)session.getAttribute(myPersonalSingletonName);
				   if (myPersonalSingleton == null)
					{
						myPersonalSingleton = new ENOSessionSingleton(myPersonalSingletonName);	
			        
						session.setAttribute(myPersonalSingletonName, myPersonalSingleton);
						inSessionWasFound = false;
						ENORelNavSystemServices.doPrintln("\n\n NAVSessionSingleton created:  " +  myPersonalSingletonName + "\n" );
						
					}
				   }
				  
				    // inSessionWasFound stays true only when both the session and the singleton
				    // already existed.
				    if (inSessionWasFound)
					{
						ENORelNavSystemServices.doPrintln("\n\n NAVSessionSingleton reused :  "  );
						
					}
			return myPersonalSingleton;
	}
	
	

}
