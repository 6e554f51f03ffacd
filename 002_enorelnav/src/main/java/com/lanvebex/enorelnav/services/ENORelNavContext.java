package com.lanvebex.enorelnav.services;

import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

/**
 * Wraps the request's HTTP session as an attribute store and holds the database context used by
 * the fetch services.
 */
public class ENORelNavContext {
	
	private static final String PROPERTY_PREFERRED_CONTEXT = "preference_VPLMIntegVPLMContext";

    /**
     * Constructor
     * @param request
     * @throws MatrixException
     * @throws Exception
     */
    public ENORelNavContext(HttpServletRequest request) throws MatrixException, Exception {
		_req = request;
		// getSession() creates a session when the request has none, so get and put always have one
		// to work on.
		_session = _req.getSession(); 
		
		// Stored as a Boolean that is true only when the ADL_ODT_TMP environment variable is set.
		put("odt_mode", System.getenv("ADL_ODT_TMP") != null); //This hint to know if we are in the ODT mode.
		
		// In tolerant ODT mode no context is created here, and getdbContext returns null until
		// setdbContext is called.
		if (!ENORelNavSystemServices.doUseTolerantODTMode()) {
			Context m1WorkaroundContext  = _workaround.getContext(request); 
			if (m1WorkaroundContext != null ) {
				mym1Ctx = m1WorkaroundContext;
				mym1Ctx.start(false);
			}
		}
	}
	
	/**
	 * Gets the session attribute indexed by the name
	 * @param name non-null attribute name
	 * @return may be NULL.
	 */
	public Object get(String name) {
			Object l_obj = _session.getAttribute(name);
			return l_obj;
	}

	/**
	 * Gets the kernel serverURL aware ticket  retrieved from the session
	 * This ticket is used by Backend (JSON Invoke)
	 * @param url non-null defines the context for the ticket
	 * @return
	 */
	public String getTicket(String url) {
			String ticket = "";
			// the request is the Principal & its assertion
			// Params: service - The service which will consume the proxy ticket; non-null
			// Returns: The proxy ticket; if no proxy granting ticket is available, return SYSTEM_NONE

			if (null != _req) {
				
				// Mode Interactive case (From NLSPerceptoronSubmit)
				HttpSession mysession = _req.getSession(false);
				// getSession(false) returns null when the request carries no session, so the
				// session bound at construction or by updateRequest is used instead.
				if (mysession == null) // Mode Test
					mysession = _session;

				Assertion assertion = ((Assertion)(mysession.getAttribute("_const_cas_assertion_")));
				if (assertion != null) {
					AttributePrincipal myprincipal = assertion.getPrincipal();					
					if (myprincipal != null) 
						ticket = myprincipal.getProxyTicketFor(url);
				}
			}

			String queryString = _req.getQueryString();
			// Only a null proxy ticket falls back to the query string. When there is no assertion
			// or principal, the ticket stays empty and is returned as it is.
			if (ticket == null && queryString != null && !queryString.isEmpty())
				ticket = queryString; // Mode Non-Interactive

			_lastTicket = ticket;
			_lastURL = url;
			return ticket;
	}

    /**
     * Stores an object into the session indexed by the name
     * @param name
     * @param value a NULL value is forbidden.
     * @return has the value previously indexed by name.
     */
    public Object put(String name, Object value) {
			
			Object l_obj = _session.getAttribute(name);
			_session.setAttribute(name, value);
			
			return l_obj;
	}
	
	public String getLastTicket() {
		return _lastTicket;
	}

	public String getLastURL() {
		return _lastURL;
	}

	/**
	 * Later get, put and getTicket calls use this request and its session.
	 */
	public HttpSession updateRequest(HttpServletRequest request) {
		_req = request;
		_session = _req.getSession(); 
		return _session;
	}	

	/**
	 * One instance is shared by all contexts.
	 */
	private static M1ContextWorkaround _workaround =new M1ContextWorkaround(); // singleton as Static
	private HttpServletRequest _req = null;
	private HttpSession _session = null;
	private String _lastTicket = "";
	private String _lastURL = "";
	/**
	 * Database context, set by the workaround or by setdbContext
	 */
	private Context mym1Ctx = null;

	/**
	 * This method should be called by the Principal 
	 * @param m1context
	 */
	public void setdbContext(Context m1context) {
		mym1Ctx = m1context;
	}
	
	public Context getdbContext() {
		return mym1Ctx;
	}
	
	private static class M1ContextWorkaround extends RestService { // If the workaround done within a restservice as the Audit can be activated MashUp By Pass return an ithinstanciated MQLUtil.

		public Context getContext(HttpServletRequest request)  throws IOException, FrameworkException, MatrixException{
			
			final boolean isKerberosRequired = false;
            final Context authenticatedContext = getAuthenticatedContext(request, isKerberosRequired);

			// We must set the preferred Context
			if (authenticatedContext != null) {
								
				String user = authenticatedContext.getUser();
				String role = authenticatedContext.getRole();
				String code = "";
				
				String PMQLParam1 = user;				
				String PMQLParam2 = "property[" + PROPERTY_PREFERRED_CONTEXT + "].value";
				code = MqlUtil.mqlCommand(authenticatedContext, "print person $1 select $2 dump",PMQLParam1,PMQLParam2);

				// The preference is applied only when it is non-empty and the context has no role
				// yet, so an existing role is kept.
				if (!"".equals(code) && "".equals(role))
					authenticatedContext.resetRole("ctx::"+code);
			}
			
			return authenticatedContext;
		}
	}
}
