/*
 * Exposes POST endpoints under /v2/navigate that read a JSON request body, check its required
 * keys, find or build an ENOMapSession, and pass the values to ENORelNavServices, returning that
 * output as the HTTP response. Every endpoint follows the same order. It opens an authenticated
 * matrix.db.Context, then parses and validates the body: a missing required key gives 400, and
 * unreadable input gives 500. It then resolves the session, where an unknown widget session gives
 * 500, and finally calls the service, usually while holding the session's monitor. Widget sessions
 * come from ENORelNavCaddie by widget id, and three endpoints build a per-request session when no
 * widget id is sent. getProfiles also merges the service's profiles with relation sets from a
 * class-path JSON resource, which is parsed once and cached in a static field.
 */
package com.lanvebex.enorelnav.restv2;

import com.lanvebex.enorelnav.servicesv2.ENOMapSession;
import com.lanvebex.enorelnav.servicesv2.ENORelNavCaddie;
import com.lanvebex.enorelnav.servicesv2.ENORelNavServices;
import com.lanvebex.enorelnav.servicesv2.ENORelNavServicesException;
import com.lanvebex.platform.restServices.RestService;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Every endpoint below is a POST under this base path and takes its parameters only from the JSON
 * body. Each uses the same nested error handling. An outer catch handles failures opening or
 * closing the authenticated context, a middle catch handles anything the inner blocks let escape,
 * and inner catches map parse, validation, session and service failures to their own responses.
 */
@Path("/v2/navigate")
public class ENORelNavigate extends RestService {

    
	/**
	 * Instance logger used only for entering, exiting and throwing traces. It is registered under
	 * the name given here, not under this class's name, so log configuration has to target that
	 * name to see these traces.
	 */
	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	


    /**
     * Class-path resource names use forward slashes on every platform, so this stays "/" even
     * where the file system uses another separator.
     */
    static final String SEPARATOR = "/";
	/**
	 * Directory prefix inside the class path that holds the relation-set resource. It already ends
	 * with SEPARATOR, so file names are appended to it directly.
	 */
	static final String thePatternDir = "RCC"+SEPARATOR;
    /**
     * Resource name built from the "RCC" directory and the class-path separator "/".
     */
    private static final String ENORELCC_SERVERJSON_FILE = thePatternDir+"ENORelCC_AppDefRelSet.json";

    /**
     * Parsed content of ENORELCC_SERVERJSON_FILE, shared by all instances. It stays null until
     * getInitContent first needs it and loadAppDefRelSet fills it. After that it is reused by
     * every later getProfiles call without reading the resource again.
     */
    private static JsonObject _serverJSONSettings = null;
   
	
	
	
	
	//Only stores the given preferences in the widget session, nothing is computed here
	@Path("/setPreferences")
	@POST
	@Produces({"application/json","application/ds-json","application/xml"})
	public Response setPreferences(@Context HttpServletRequest httpRequest) {
		_log.entering(this.getClass().getName(), "setpreferences");
		 // The authenticated context is opened before the body is read, so a failure there ends
		 // the request through the outermost catch. Try-with-resources closes the context after
		 // the response is built, on success and on every early return inside.
		 try (matrix.db.Context matrixContext = this.getAuthenticatedContext(httpRequest, true))
	     {
	       try
	       {

	        //validate request	    
	    	Response badRequest = null;
	    	// Stays null until the widget session is found; the lock and all the setters at the
	    	// end require it non-null.
	    	ENOMapSession theSession= null;
	    	String theWidgetId= null;
	    	String theLang=null;
	    	Boolean isComputeWithInstances= false;
	    	// These three flags are optional in the body and start at false. Omitting one
	    	// therefore stores false in the session and replaces whatever value it held before.
	    	Boolean thePublicationsMode= false;
	    	Boolean theGhostMode= false;
	    	Boolean theAllRelationsMode=false;
	    	String theProfileName=null;
	    	List<String> theRelations=null;
	    	List<String> theExcludedRelations=null;
	    	List<String> theAttributesForView=null;
	    	JsonArray theRelationsJsonArray= null;
	    	JsonArray theExcludedRelationsJsonArray=null;
	    	JsonArray theAttributesForViewJsonArray=null;
	    	try{
		        // The body must be one JSON object. A malformed body or a non-object top level
		        // throws a parsing exception that is not an ENORelNavServicesException, so it is
		        // answered below with 500 "Can not read request".
		        JsonReader jsonReader = Json.createReader(httpRequest.getInputStream());
		        JsonObject inJsonObj= jsonReader.readObject();  
		        jsonReader.close();
		        
		        
		        //Load in params from JsonObject
		        
		        if (inJsonObj.containsKey("widgetId"))
		        	theWidgetId = inJsonObj.getString("widgetId");
		        else {
		        	// Missing required keys raise ENORelNavServicesException, which the first
		        	// catch turns into 400. Keys are checked one after another, so only the first
		        	// missing one is reported: a body lacking both widgetId and lang gets the
		        	// widgetId message.
		        	throw(new ENORelNavServicesException("Incorrect required parameter widgetId"));
		        }
		        
		        
		        // label is required, but theProfileName is only checked for presence here and is
		        // not stored in the session.
		        if (inJsonObj.containsKey("label"))
		        	theProfileName= inJsonObj.getString("label");
				else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter label"));
		        }
		        
		        if (inJsonObj.containsKey("lang"))
		        	theLang= inJsonObj.getString("lang");
		        else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter lang"));
		        }
		        
		        // getBoolean throws ClassCastException when the key is present but not a JSON
		        // boolean, for example the string "true". That lands in the generic catch and
		        // becomes a 500, not a 400.
		        if (inJsonObj.containsKey("computeWithInstances"))
		        	isComputeWithInstances = inJsonObj.getBoolean("computeWithInstances");
		        else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter computeWithInstances"));
		        }
		        
		        
		        if (inJsonObj.containsKey("publicationsMode"))
		        	thePublicationsMode = inJsonObj.getBoolean("publicationsMode");
		        
		        if (inJsonObj.containsKey("ghostMode"))
		        	theGhostMode = inJsonObj.getBoolean("ghostMode");
		        
		        if (inJsonObj.containsKey("allRelationsMode"))
		        	theAllRelationsMode = inJsonObj.getBoolean("allRelationsMode");
		        

		        // relations is required even though an empty array is accepted; an empty array is
		        // stored as an empty list.
		        if(inJsonObj.containsKey("relations"))
		        	theRelationsJsonArray = inJsonObj.getJsonArray("relations");
		        else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter relations"));
		        }
		        
		        // Each element is read with getString, so an array holding any non-string, such as
		        // a number, fails the whole request with 500.
		        theRelations = new ArrayList<String>();
		        for (int i = 0; i < theRelationsJsonArray.size(); i++) {
		        	theRelations.add(theRelationsJsonArray.getString(i));
		        }
		        

		        
		        
		        // Unlike relations, excludedRelations is optional. The list is created before the
		        // check, so the session always receives a list, empty when the key is absent.
		        theExcludedRelations = new ArrayList<String>();
		        if (inJsonObj.containsKey("excludedRelations")) {
		        	theExcludedRelationsJsonArray = inJsonObj.getJsonArray("excludedRelations");
		        	for (int i = 0; i < theExcludedRelationsJsonArray.size(); i++) {
		        		theExcludedRelations.add(theExcludedRelationsJsonArray.getString(i));
		        	}
		        }
		        
		        
		        
		        // attributesForView is required; its list is built only inside this branch because
		        // the else branch always aborts the request.
		        if (inJsonObj.containsKey("attributesForView")) {
		        	theAttributesForViewJsonArray = inJsonObj.getJsonArray("attributesForView");
		        	theAttributesForView = new ArrayList<String>();
		        	for (int i = 0; i < theAttributesForViewJsonArray.size(); i++) {
		        		theAttributesForView.add(theAttributesForViewJsonArray.getString(i));
		        	}
		        } else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter attributesForView"));
		        }
		        
	    	}catch( ENORelNavServicesException e) {
	    		_log.throwing(this.getClass().getName(), "setpreferences", e);
	    		System.out.println("\n Error in setpreferences trace : \n");
	    		e.printStackTrace();
	    		// Only validation failures are answered with 400; the exception message becomes
	    		// the InvalidRequest value in the body.
	    		badRequest   =  Response.status(Response.Status.BAD_REQUEST)
	    		                         .entity("{InvalidRequest:\"" +e.getMessage()+ "\"}")
	    		                         .build();       
	    		return badRequest;
	    		
	    	}catch(Exception e) {
	    		_log.throwing(this.getClass().getName(), "setpreferences", e);
	    		System.out.println("\n Error in setpreferences trace : \n");
	        	e.printStackTrace();        	   
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{\"Error\":\"Can not read request\"}")
	        			.build();  
	    	}
	    	
	    	
	    	//Check and retrieve session
	        ENORelNavCaddie theCaddie= new ENORelNavCaddie();
	        Response sessionNotFoundResponse = null;
	        
	    	try {
	        	// There is no fallback session here: the widget id is required, and an id the
	        	// caddie does not know ends the request.
	        	theSession = theCaddie.GetCurrentSession(httpRequest, theWidgetId);
	        	
	        	if(theSession==null) {
	        		// A null lookup is turned into a plain Exception so it shares the catch below.
	        		// It is then reported as 500 "Can not retrieve session" rather than as a 400
	        		// validation error.
	        		throw(new Exception());
	        	}
	        	
	        	
	    	}catch( Exception e) {
	        		_log.throwing(this.getClass().getName(), "setpreferences", e);
        		System.out.println("\n Error in setpreferences trace : \n");
	        	e.printStackTrace();        	   
	        	sessionNotFoundResponse =   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        							.entity("{\"Error\":\"Can not retrieve session\"}")
	        							.build();       

	        	return sessionNotFoundResponse;
	        	
	    	}

	    	

	    		// All setters run while holding the session's monitor. Any other request here that
	    		// locks the same session object, such as getEcosystem or clear, therefore runs
	    		// before or after the whole update, never in the middle of it.
	    		synchronized(theSession) {
	    			   	
    			// Every preference is overwritten on each call, lists included, so a request
    			// replaces the whole stored preference set instead of merging with it.
    			theSession.setLang(theLang);
    			theSession.setIsComputedWithInstances(isComputeWithInstances);
    			theSession.setPublicationsMode(thePublicationsMode);
    			theSession.setGhostMode(theGhostMode);
    			theSession.setAllRelationsMode(theAllRelationsMode);
    			theSession.setRelations(theRelations);
    			theSession.setExcludedRelations(theExcludedRelations);
    			theSession.setAttributesForView(theAttributesForView);

	        	_log.exiting(this.getClass().getName(), "setpreferences");

	        	// The OK body is fixed and does not echo any of the stored values.
	        	return   Response.status(Response.Status.OK)
	        			.entity("{\"status\": \"OK\"}")
	        			.build();

	    	}
	    	 	
	        	
	        	
	           
	        }
	       catch (Exception e)
	       {
	    	    // Reached only by exceptions that escape the inner blocks, such as one thrown
	    	    // while constructing the caddie, because each inner block returns its own
	    	    // response. The exception message is placed in the body as-is.
	    	    System.out.println("\n Error in setpreferences trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "setpreferences", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();

	       }
	     }
	     catch (Exception e)
	     {    	 
	    	 // Catches failures from getAuthenticatedContext or from closing the context, since
	    	 // both happen outside the inner try.
	    	 System.out.println("\n Error in setpreferences trace : \n");
	    	 e.printStackTrace();
	    	 _log.throwing(this.getClass().getName(), "setpreferences", e);
	    	 return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	    			.entity("{Error:" +e.getMessage()+ "}")
	    			.build();
	     }
	     
	}
	
	
	
	
	@Path("/getEcosystem")
	@POST
	@Produces({"application/json","application/ds-json","application/xml"})
	public Response getEcosystem(@Context HttpServletRequest httpRequest) {
		_log.entering(this.getClass().getName(), "getecosystem");

		 try (matrix.db.Context matrixContext = this.getAuthenticatedContext(httpRequest, true))
	     {
	       try
	       {

	        //validate request
	    	Response badRequest = null;
	    	// Every optional value below starts at null rather than false. The service therefore
	    	// receives null, not false, for each key that is absent from the body.
	    	ENOMapSession theSession= null;
	    	String theWidgetId= null;
	    	String theProfileName= null; //Comes in label
	    	List<String> idsToFetch= null;
	    	Boolean isComputeWithInstances=null;
	    	Boolean thePublicationsMode=null;
	    	Boolean theGhostMode=null;
	    	Boolean theRestrictedMode=null;
	    	Boolean theFullImportMode=null;
	    	String theDirectionMode=null;
	    	List<String> theRelations=null;
	    	List<String> theExcludedRelations=null;
	    	JsonArray theRelationsJsonArray=null;
	    	JsonArray theExcludedRelationsJsonArray=null;
	    	
	    	
	    	JsonArray idsToFetchJsonArray= null;
	    	List<String> theAttributesForView= null;
	    	String theResponseMode= null; 
	    	
	    	try{
		        JsonReader jsonReader = Json.createReader(httpRequest.getInputStream());
		        JsonObject inJsonObj= jsonReader.readObject();  
		        jsonReader.close();
		        
		        
		        //Load in params from JsonObject
		        if (inJsonObj.containsKey("ids")){
		        	// ids is required and must hold at least one string. A missing key and an
		        	// empty array both produce the same 400 message.
		        	idsToFetchJsonArray = inJsonObj.getJsonArray("ids");
		        	
		        	 idsToFetch = new ArrayList<String>();
		             for (int i = 0; i < idsToFetchJsonArray.size(); i++) {
		            	 idsToFetch.add(idsToFetchJsonArray.getString(i));
		             }
		             
		             //Required
		             if (idsToFetch.isEmpty()) {
		            	 throw(new ENORelNavServicesException("Incorrect required parameter ids"));
		             }
		             
		            
		        } else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter ids"));
		        	
		        }
		        
		        // label is required and is passed to the service as the profile name.
		        if (inJsonObj.containsKey("label"))
		        	theProfileName = inJsonObj.getString("label");
		        else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter label"));
	        	
		        }
		        
		        
	        //Optional
	        if (inJsonObj.containsKey("widgetId")) {
	        	// Whether widgetId is present decides below whether a stored widget session or a
	        	// fresh per-request session is used.
	        	theWidgetId = inJsonObj.getString("widgetId");
	        } 
	        
	        if (inJsonObj.containsKey("computeWithInstances"))
	        	isComputeWithInstances = inJsonObj.getBoolean("computeWithInstances");
	        
	        
	        if (inJsonObj.containsKey("publicationsMode"))
	        	thePublicationsMode = inJsonObj.getBoolean("publicationsMode");
	        
	        if (inJsonObj.containsKey("ghostMode"))
	        	theGhostMode = inJsonObj.getBoolean("ghostMode");
	        
	        if (inJsonObj.containsKey("fullImportMode"))
	        	theFullImportMode = inJsonObj.getBoolean("fullImportMode");
	        
	        if (inJsonObj.containsKey("restrictedMode"))
	        	theRestrictedMode = inJsonObj.getBoolean("restrictedMode");
	        
	        // direction is passed through as a raw string; this method does not check it against
	        // any set of allowed values.
	        if(inJsonObj.containsKey("direction"))
	        	theDirectionMode = inJsonObj.getString("direction");
	        
	        // relations, excludedRelations and attributesForView stay null when their key is
	        // absent, but become empty lists when sent as empty arrays. The service therefore sees
	        // different values for those two cases.
	        if(inJsonObj.containsKey("relations")) {
	        	theRelationsJsonArray = inJsonObj.getJsonArray("relations");
	        	theRelations = new ArrayList<String>();
	        	for (int i = 0; i < theRelationsJsonArray.size(); i++) {
	        		theRelations.add(theRelationsJsonArray.getString(i));
	        	}
	        }
	        
	        
	        if (inJsonObj.containsKey("excludedRelations")) {
	        	theExcludedRelationsJsonArray = inJsonObj.getJsonArray("excludedRelations");
	        	theExcludedRelations = new ArrayList<String>();
	        	for (int i = 0; i < theExcludedRelationsJsonArray.size(); i++) {
	        		theExcludedRelations.add(theExcludedRelationsJsonArray.getString(i));
	        	}
	        }
	        
	        
	        
	        if (inJsonObj.containsKey("attributesForView")) {
	        	JsonArray theAttributesForViewJsonArray = inJsonObj.getJsonArray("attributesForView");
	        	theAttributesForView = new ArrayList<String>();
	        	for (int i = 0; i < theAttributesForViewJsonArray.size(); i++) {
	        		theAttributesForView.add(theAttributesForViewJsonArray.getString(i));
	        	}
	        }
	        // responseMode, like direction, is forwarded without any check.
	        if (inJsonObj.containsKey("responseMode"))
	        	theResponseMode = inJsonObj.getString("responseMode"); 
	        	
	        
	    	}catch( ENORelNavServicesException e) {
	    		_log.throwing(this.getClass().getName(), "getecosystem", e);
	    		System.out.println("\n Error in getecosystem trace : \n");
	    		e.printStackTrace();
	    		badRequest   =  Response.status(Response.Status.BAD_REQUEST)
	    		                         .entity("{InvalidRequest:\"" +e.getMessage()+ "\"}")
	    		                         .build();       
	    		return badRequest;
	    		
	    	} catch(Exception e) {
	    		_log.throwing(this.getClass().getName(), "getecosystem", e);
	    		System.out.println("\n Error in getecosystem trace : \n");
	        	e.printStackTrace();        	   
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:\"Can not read request\"}")
	        			.build();  
	    	}
	    	
	    	
	    	//Check and retrieve session
	        ENORelNavCaddie theCaddie= new ENORelNavCaddie();
	        Response sessionNotFoundResponse= null;
	        
	    	try {
	    		
	    		//Without a widget id a transient session is used
	    		if(theWidgetId==null) {
	    			// Each such session gets the same name and is not registered with the caddie
	    			// here. Whatever the service stores on it is dropped when this method returns.
	    			theSession = new ENOMapSession("REST SESSION");
	    		
	    		} else {
	    			// With a widget id, an unknown widget is an error rather than a reason to fall
	    			// back to a fresh session.
	    			theSession = theCaddie.GetCurrentSession(httpRequest, theWidgetId);
		        	
		        	if(theSession==null) {
		        		throw(new Exception());
		        	} 
	    			
	    		}
	        
	        	
	    	}catch( Exception e) {
	    		
	 
	    		_log.throwing(this.getClass().getName(), "getecosystem", e);
        		System.out.println("\n Error in getecosystem trace : \n");
	        	e.printStackTrace();        	   
	        	sessionNotFoundResponse =   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        							.entity("{Error:\"Can not retrieve session\"}")
	        							.build();       

	        	return sessionNotFoundResponse;
	        	
	    	}

	
	    	
	    	try {
	    		
	    		
	    		// A new service object is created for each request.
	    		ENORelNavServices theService= new ENORelNavServices();
	    		
	    		// The service call and the serialisation both run under the session's monitor.
	    		// Concurrent requests here that lock the same widget session therefore run one
	    		// after another. For a fresh per-request session no other request can hold this
	    		// lock.
	    		synchronized(theSession) {
	    			// writeValueAsString turns the service result into the response text; if
	    			// either step throws, the catch below returns 500 with the exception message.
	    			String resultGraph= theService.getEcosystem(theSession, matrixContext, theProfileName, idsToFetch, isComputeWithInstances, thePublicationsMode, theGhostMode, theRestrictedMode, theDirectionMode, theRelations, theExcludedRelations, theAttributesForView, theResponseMode, theFullImportMode).writeValueAsString();	        	
		        	_log.exiting(this.getClass().getName(), "getecosystem");	    		    	
		        	return   Response.status(Response.Status.OK)
		        			.entity(resultGraph)
		        			.build();
	    		}
	        	

	    	}catch(Exception e) {
	    		// Service and serialisation failures are answered with 500, and the body carries
	    		// only the exception message.
	    		System.out.println("\n Error in getecosystem trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "getecosystem", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();
	        }
	           
	        }
	       catch (Exception e)
	       {
	    	    System.out.println("\n Error in getecosystem trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "getecosystem", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();

	       }
	     }
	     catch (Exception e)
	     {    	 
	    	 System.out.println("\n Error in getecosystem trace : \n");
	    	 e.printStackTrace();
	    	 _log.throwing(this.getClass().getName(), "getecosystem", e);
	    	 return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	    			.entity("{Error:" +e.getMessage()+ "}")
	    			.build();
	     }
	     
	}
	
	
	
	
	
	@Path("/getRelationCount")
	@POST
	@Produces({"application/json","application/ds-json","application/xml"})
	public Response getRelationCount(@Context HttpServletRequest httpRequest) {
		_log.entering(this.getClass().getName(), "getrelationcount");
		 try (matrix.db.Context matrixContext = this.getAuthenticatedContext(httpRequest, true))
	     {
	       try
	       {

	        //validate request
	    	Response badRequest = null;
	    	String label=null;
	    	ENOMapSession theSession= null;
	    	String theWidgetId=null;
	    	List<String> idsToFetch=null;
	    	
	    	Boolean isComputeWithInstances=null;
	    	Boolean thePublicationsMode=null;
	    	Boolean theGhostMode=null;
	    	List<String> theRelations=null;
	    	List<String> theExcludedRelations=null;
	    	String theDirectionMode =null;
	    	JsonArray theRelationsJsonArray=null;
	    	JsonArray theExcludedRelationsJsonArray=null;
	    	
	    	
	    	JsonArray idsToFetchJsonArray= null;
	    	
	    	try{
		        JsonReader jsonReader = Json.createReader(httpRequest.getInputStream());
		        JsonObject inJsonObj= jsonReader.readObject();  
		        jsonReader.close();
		        
		        
		        //Load in params from JsonObject
		        if (inJsonObj.containsKey("ids")){
		        	// Same ids rule as getEcosystem: the key must be present and the array
		        	// non-empty, otherwise the request gets 400.
		        	idsToFetchJsonArray = inJsonObj.getJsonArray("ids");
		             idsToFetch = new ArrayList<String>();
		             for (int i = 0; i < idsToFetchJsonArray.size(); i++) {
		            	 idsToFetch.add(idsToFetchJsonArray.getString(i));
		             }
		             //Required
		             if (idsToFetch.isEmpty()) {
		            	 throw(new ENORelNavServicesException("Incorrect required parameter ids"));
		             }
		             
		            
		        } else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter ids"));
		        	
		        }
		        
		        if (inJsonObj.containsKey("label"))
			        label = inJsonObj.getString("label");
			    else {
	        		throw(new ENORelNavServicesException("Incorrect required parameter label"));
		        }
			        
		        //Optional
		        
		        if (inJsonObj.containsKey("widgetId")) {
		        	// Optional widget id; when it is absent, a per-request session is used below.
		        	theWidgetId = inJsonObj.getString("widgetId");
		        } 
		        
		        if (inJsonObj.containsKey("computeWithInstances"))
		        	isComputeWithInstances = inJsonObj.getBoolean("computeWithInstances");
		        
		        
		        if (inJsonObj.containsKey("publicationsMode"))
		        	thePublicationsMode = inJsonObj.getBoolean("publicationsMode");
		        
		        if (inJsonObj.containsKey("ghostMode"))
		        	theGhostMode = inJsonObj.getBoolean("ghostMode");
		        
		        
		        if(inJsonObj.containsKey("direction"))
			        	theDirectionMode = inJsonObj.getString("direction");
			        
			     // As in getEcosystem, relations and excludedRelations stay null when absent. This
			     // endpoint reads no attributesForView, responseMode, restrictedMode or
			     // fullImportMode.
			     if(inJsonObj.containsKey("relations")) {
			        	theRelationsJsonArray = inJsonObj.getJsonArray("relations");
			        	theRelations = new ArrayList<String>();
			        	for (int i = 0; i < theRelationsJsonArray.size(); i++) {
			        		theRelations.add(theRelationsJsonArray.getString(i));
			        	}
			        }
			        
			        
			      if (inJsonObj.containsKey("excludedRelations")) {
			        	theExcludedRelationsJsonArray = inJsonObj.getJsonArray("excludedRelations");
			        	theExcludedRelations = new ArrayList<String>();
			        	for (int i = 0; i < theExcludedRelationsJsonArray.size(); i++) {
		        		theExcludedRelations.add(theExcludedRelationsJsonArray.getString(i));
			        	}
		        }
	        
	        
	    	}catch( ENORelNavServicesException e) {
	    		_log.throwing(this.getClass().getName(), "getrelationcount", e);
	    		System.out.println("\n Error in getrelationcount trace : \n");
	    		e.printStackTrace();
	    		badRequest   =  Response.status(Response.Status.BAD_REQUEST)
	    		                         .entity("{InvalidRequest:\"" +e.getMessage()+ "\"}")
	    		                         .build();       
	    		return badRequest;
	    		
	    	} catch(Exception e) {
	    		_log.throwing(this.getClass().getName(), "getrelationcount", e);
	    		System.out.println("\n Error in getrelationcount trace : \n");
	        	e.printStackTrace();        	   
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:\"Can not read request\"}")
	        			.build();
	    	}
	    	
	    	
	    	//Check and retrieve session
	    	ENORelNavCaddie theCaddie= new ENORelNavCaddie();
	        Response sessionNotFoundResponse=null;
	        
	    	try {
	    		
	    		// Same session choice as getEcosystem: a fresh session when no widget id is given,
	    		// otherwise the stored one, with a missing stored session reported as 500.
	    		if(theWidgetId==null) {
	    		
	    			theSession = new ENOMapSession("REST SESSION");
	    		
	    		} else {
	    			
	    			theSession = theCaddie.GetCurrentSession(httpRequest, theWidgetId);
		        	
		        	if(theSession==null) {
		        		throw(new Exception());
		        	}
	    			
	    		}
	        
	    	}catch( Exception e) {
	        		_log.throwing(this.getClass().getName(), "getrelationcount", e);
        		System.out.println("\n Error in getrelationcount trace : \n");
	        	e.printStackTrace();        	   
	        	sessionNotFoundResponse =   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        							.entity("{Error:\"Can not retrieve session\"}")
	        							.build();       

	        	return sessionNotFoundResponse;
	        	
	    	}

	    	 
	    	 
	    	 try {
	    		 ENORelNavServices theService= new ENORelNavServices();
	    		 
	    		 // Unlike getEcosystem, this call is made without holding the session's monitor.
	    		 // It can therefore run at the same time as a locked request on the same session
	    		 // object.
	    		 String resultGraph= theService.getRelationCount(theSession, matrixContext, label, idsToFetch, isComputeWithInstances, thePublicationsMode, theGhostMode, theDirectionMode, theRelations, theExcludedRelations).writeValueAsString();
	    		 _log.exiting(this.getClass().getName(), "getrelationcount");
	    		 return   Response.status(Response.Status.OK)
	    				         	   .entity(resultGraph)
	    				         	   .build();

	    	 }catch(Exception e) {
	    		 System.out.println("\n Error in getrelationcount trace : \n");
	    		 e.printStackTrace();
	    		 _log.throwing(this.getClass().getName(), "getrelationcount", e);
	    		 return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				         				.entity("{Error:" +e.getMessage()+ "}")
				         				.build();
	    	 }

	        }
	       catch (Exception e)
	       {
	    	    System.out.println("\n Error in getrelationcount trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "getrelationcount", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();

	       }
	     }
	     catch (Exception e)
	     {    	 
	    	 System.out.println("\n Error in getrelationcount trace : \n");
	    	 e.printStackTrace();
	    	 _log.throwing(this.getClass().getName(), "getrelationcount", e);
	    	 return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	    			.entity("{Error:" +e.getMessage()+ "}")
	    			.build();
	     }
	     
	}
	
	
	
	
	
	@Path("/clear")
	@POST
	@Produces({"application/json","application/ds-json","application/xml"})
	public Response clear(@Context HttpServletRequest httpRequest) {
		_log.entering(this.getClass().getName(), "clear");

		 try (matrix.db.Context matrixContext = this.getAuthenticatedContext(httpRequest, true))
	     {
	       try
	       {

	        //validate request
	    	Response badRequest = null;
	    	ENOMapSession theSession= null;
	    	String theWidgetId= null;

	    	try{
		        JsonReader jsonReader = Json.createReader(httpRequest.getInputStream());
		        JsonObject inJsonObj= jsonReader.readObject();
		        jsonReader.close();
		        
		        
		        //Load in params from JsonObject
		        if (inJsonObj.containsKey("widgetId"))
		        	theWidgetId = inJsonObj.getString("widgetId");
		        else {
		        	// widgetId is the only key read, so any other fields in the body are ignored;
		        	// without it the request gets 400.
		        	throw(new ENORelNavServicesException("Incorrect required parameter widgetId"));
		        }
		        
	    	}catch( ENORelNavServicesException e) {
	    		_log.throwing(this.getClass().getName(), "clear", e);
	    		System.out.println("\n Error in clear trace : \n");
	    		e.printStackTrace();
	    		badRequest   =  Response.status(Response.Status.BAD_REQUEST)
	    		                         .entity("{InvalidRequest:\"" +e.getMessage()+ "\"}")
	    		                         .build();       
	    		return badRequest;
	    		
	    	} catch(Exception e) {
	    		_log.throwing(this.getClass().getName(), "clear", e);
	    		System.out.println("\n Error in clear trace : \n");
	        	e.printStackTrace();        	   
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:\"Can not read request\"}")
	        			.build();
	    	}
	    	
	    	
	    	//Check and retrieve session
	        ENORelNavCaddie theCaddie= new ENORelNavCaddie();
	        Response sessionNotFoundResponse =   null;
	        
	    	try {
	    		
	    			// clear always works on a stored widget session; there is no per-request
	    			// fallback for this endpoint.
	    			theSession = theCaddie.GetCurrentSession(httpRequest, theWidgetId);
		        	
		        	if(theSession==null) {
		        		throw(new Exception());
		        	}

	        	
	    	}catch( Exception e) {
	    		_log.throwing(this.getClass().getName(), "clear", e);
	    		System.out.println("\n Error in clear trace : \n");
	        	e.printStackTrace();        	   
	        	sessionNotFoundResponse =   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        							.entity("{Error:\"Can not retrieve session\"}")
	        							.build();       

	        	return sessionNotFoundResponse;
	        	
	    	}

	    	

	    		try {
	    			
	    			// The clear call runs under the session's monitor, so it does not interleave
	    			// with setPreferences, getEcosystem, getSynchroStatus or fullImport calls that
	    			// lock the same session object.
	    			synchronized(theSession) {
	    				theSession.clear();
	    			}
	    			
	    			// The exit trace is written after the monitor has been released.
	    			_log.exiting(this.getClass().getName(), "clear");
	    		    	
		        	return   Response.status(Response.Status.OK)
		        			.entity("{\"status\": \"OK\"}")
		        			.build();
		    	
		        	
		    	}catch(Exception e) {
		        		System.out.println("\n Error in clear trace : \n");
			        	e.printStackTrace(); 
		        		_log.throwing(this.getClass().getName(), "clear", e);
		        		return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
		        				.entity("{Error:" +e.getMessage()+ "}")
		        				.build();
		        	
		        }
	    	 	
	        	
	        	
	           
	        }
	       catch (Exception e)
	       {
	    	    System.out.println("\n Error in clear trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "clear", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();

	       }
	     }
	     catch (Exception e)
	     {    	 
	    	 System.out.println("\n Error in clear trace : \n");
	    	 e.printStackTrace();
	    	 _log.throwing(this.getClass().getName(), "clear", e);
	    	 return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	    			.entity("{Error:" +e.getMessage()+ "}")
	    			.build();
	     }
	     
	}
	
	
	
	@Path("/getPatterns")
	@POST
	@Produces({"application/json","application/ds-json","application/xml"})
	public Response getPatterns(@Context HttpServletRequest httpRequest) {
		_log.entering(this.getClass().getName(), "getPatterns");
		 try (matrix.db.Context matrixContext = this.getAuthenticatedContext(httpRequest, true))
	     {
	       try
	       {

	        //Read and validate request body
	    	Response badRequest = null;
	    	String label=null;
	    	// includeAllPatterns defaults to false when the key is absent from the body.
	    	Boolean includeAllPatterns = false;
	    	
	    	try{
		        JsonReader jsonReader = Json.createReader(httpRequest.getInputStream());
		        JsonObject inJsonObj= jsonReader.readObject(); 
		        jsonReader.close();
		        
		        
		        //Load in params from JsonObject
		        
		        if (inJsonObj.containsKey("label"))
		        	label = inJsonObj.getString("label");
		        else {
		        	// label is checked only for presence; its value is not used afterwards in this
		        	// method.
		        	throw(new ENORelNavServicesException("Incorrect required parameter label"));
		        }
		        
		        
		        if (inJsonObj.containsKey("includeAllPatterns"))
			        	includeAllPatterns = inJsonObj.getBoolean("includeAllPatterns");
		        
	        
	    	}catch( ENORelNavServicesException e) {
	    		_log.throwing(this.getClass().getName(), "getPatterns", e);
	    		System.out.println("\n Error in getPatterns trace : \n");
	    		e.printStackTrace();
	    		badRequest   =  Response.status(Response.Status.BAD_REQUEST)
	    		                         .entity("{\"InvalidRequest\":\"" +e.getMessage()+ "\"}")
	    		                         .build();       
	    		return badRequest;
	    		
	    	} catch(Exception e) {
	    		_log.throwing(this.getClass().getName(), "getPatterns", e);
	    		System.out.println("\n Error in getPatterns trace : \n");
	        	e.printStackTrace();        	   
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{\"Error\":\"Can not read request\"}")
	        			.build();
	    	}
	    	
	    	
	    	try {
	    		
	    		// No session is involved: no widget id is read, no lock is taken, and the service
	    		// call receives only includeAllPatterns.
	    		ENORelNavServices theService= new ENORelNavServices();
	    		
	    		
	    		String thePatterns;	    		
    			// The service returns a String, which is sent unchanged as the response body.
    			thePatterns = theService.getPatterns(includeAllPatterns);
	    		_log.exiting(this.getClass().getName(), "getPatterns");
	    		return   Response.status(Response.Status.OK)
				         	   .entity(thePatterns.toString())
				         	   .build();
	    		
	        
	    	}catch(Exception e) {
	    		System.out.println("\n Error in getPatterns trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "getPatterns", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();
	    	}

	        }
	       catch (Exception e)
	       {
	    	   
	    	    System.out.println("\n Error in getPatterns trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "getPatterns", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();

	       }
	     }
	     catch (Exception e)
	     {    	 
	    	 System.out.println("\n Error in getPatterns trace : \n");
	    	 e.printStackTrace();
	    	 _log.throwing(this.getClass().getName(), "getPatterns", e);
	    	 return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	    			.entity("{Error:" +e.getMessage()+ "}")
	    			.build();
	     }
	     
	}
	
	
	
	@Path("/getProfiles")
	@POST
	@Produces({"application/json","application/ds-json","application/xml"})
	public Response getProfiles(@Context HttpServletRequest httpRequest) {
		_log.entering(this.getClass().getName(), "getProfiles");
		 try (matrix.db.Context matrixContext = this.getAuthenticatedContext(httpRequest, true))
	     {
	       try
	       {

	        //validate request
	    	
	    	Response badRequest = null;
	    	// theFilter is never assigned in this method, so the service's getProfiles always
	    	// receives null as its filter.
	    	String theFilter= null;
	    	// label and lang are required in the body, but only roles and the filter are passed to
	    	// the service.
	    	String label= null;
	    	List<String> theRoles= null;
	    	String theLang= null;

	    	try{
		        JsonReader jsonReader = Json.createReader(httpRequest.getInputStream());
		        JsonObject inJsonObj= jsonReader.readObject();  
		        jsonReader.close();
		        
		        //Load in params from JsonObject
		        
		        if (inJsonObj.containsKey("roles")){
		        	// roles must be a non-empty array of strings. Because each element is read
		        	// with getString, a non-string element makes the request fail with 500 instead
		        	// of 400.
		        	JsonArray theListRolesArray = inJsonObj.getJsonArray("roles");
		        	
		            theRoles = new ArrayList<String>();
		             for (int i = 0; i < theListRolesArray.size(); i++) {
		            	 theRoles.add(theListRolesArray.getString(i));
		             }
		             //Required
		             if (theRoles.isEmpty()) {
		            	 throw(new ENORelNavServicesException("Incorrect required parameter roles"));
		             }
		             
		            
		        } else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter roles"));
		        	
		        }
		        
		        
		        
		        if (inJsonObj.containsKey("label"))
		        	label = inJsonObj.getString("label");
		        else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter label"));
		        }
		        
		        
		        if (inJsonObj.containsKey("lang"))
		        	theLang = inJsonObj.getString("lang");
		        else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter lang"));
		        }
	        
		        
	    	}catch( ENORelNavServicesException e) {
	    		_log.throwing(this.getClass().getName(), "getProfiles", e);
	    		System.out.println("\n Error in getProfiles trace : \n");
	    		e.printStackTrace();
	    		badRequest   =  Response.status(Response.Status.BAD_REQUEST)
	    		                         .entity("{InvalidRequest:\"" +e.getMessage()+ "\"}")
	    		                         .build();       
	    		return badRequest;
	    		
	    	} catch(Exception e) {
	    		_log.throwing(this.getClass().getName(), "getProfiles", e);
	    		System.out.println("\n Error in getProfiles trace : \n");
	        	e.printStackTrace();        	   
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:\"Can not read request\"}")
	        			.build();
	    	}
	    	
	    	try {
	    		
	    		ENORelNavServices theService= new ENORelNavServices();
	    		
	    		String theResult;
    			// The service result is reparsed as a JSON object so it can be merged. A result
    			// that is not object text throws here and is reported as 500 by the catch below.
    			theResult = theService.getProfiles(theRoles, theFilter); 
    			
    			//Merge the returned profiles with the relation sets of the init file
    			JsonReader jsonReader = Json.createReader(new StringReader(theResult));
	            JsonObject jsonFileObj = jsonReader.readObject();
	            jsonReader.close();
    			
	            // getInitContent returns the cached resource as text, and it is parsed again here,
	            // so each request works on its own JsonObject.
	            String jsonInitStr=getInitContent();
	            jsonReader = Json.createReader(new StringReader(jsonInitStr));
	            JsonObject jsonInitObj = jsonReader.readObject();
	            jsonReader.close();
	            
	            // Profiles returned by the service come first. Relation sets from the resource
	            // only add entries whose name is not already present.
	            JsonObject mergeJson = mergeRelationSets(jsonInitObj,jsonFileObj);
	            
    			
	    		_log.exiting(this.getClass().getName(), "getProfiles");
	    		// The merged object is serialised as the body. It keeps every other top-level key
	    		// of the service result.
	    		return   Response.status(Response.Status.OK)
				         	   .entity(mergeJson.toString())
				         	   .build();
	    		
	        
	    	}catch(Exception e) {
	    		System.out.println("\n Error in getProfiles trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "getProfiles", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();
	    	}

	        }
	       catch (Exception e)
	       {
	    	   
	    	    System.out.println("\n Error in clear trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "getProfiles", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();

	       }
	     }
	     catch (Exception e)
	     {    	 
	    	 System.out.println("\n Error in clear trace : \n");
	    	 e.printStackTrace();
	    	 _log.throwing(this.getClass().getName(), "getProfiles", e);
	    	 return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	    			.entity("{Error:" +e.getMessage()+ "}")
	    			.build();
	     }
	     
	}
	
	
	@Path("/getSynchroStatus")
	@POST
	@Produces({"application/json","application/ds-json","application/xml"})
	public Response getSynchroStatus(@Context HttpServletRequest httpRequest) {
		_log.entering(this.getClass().getName(), "getSynchroStatus");
		 try (matrix.db.Context matrixContext = this.getAuthenticatedContext(httpRequest, true))
	     {
	       try
	       {

	        //validate request
	    	Response badRequest = null;
	    	String label= null;
	    	String theWidgetId= null;

	    	List<String> idsToCheck= null;
	    	JsonArray idsToCheckJsonArray= null;
	    	
	    	
	    	try{
		        JsonReader jsonReader = Json.createReader(httpRequest.getInputStream());
		        JsonObject inJsonObj= jsonReader.readObject();  
		        jsonReader.close();
		        
		        
		        //Load in params from JsonObject
		        if (inJsonObj.containsKey("ids")){
		        	// ids is required and must be non-empty; widgetId is the only optional key.
		        	idsToCheckJsonArray = inJsonObj.getJsonArray("ids");
		            idsToCheck = new ArrayList<String>();
		             for (int i = 0; i < idsToCheckJsonArray.size(); i++) {
		            	 idsToCheck.add(idsToCheckJsonArray.getString(i));
		             }
		             //Required
		             if (idsToCheck.isEmpty()) {
		            	 throw(new ENORelNavServicesException("Incorrect required parameter ids"));
		             }
		             
		            
		        } else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter ids"));
		        	
		        }
		        
		        if (inJsonObj.containsKey("label"))
		        	label = inJsonObj.getString("label");
		        else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter label"));
		        }
	        
		        //Optional
		        if (inJsonObj.containsKey("widgetId"))
		        	theWidgetId = inJsonObj.getString("widgetId");
		        
	        
	    	}catch( ENORelNavServicesException e) {
	    		_log.throwing(this.getClass().getName(), "getSynchroStatus", e);
	    		System.out.println("\n Error in getSynchroStatus trace : \n");
	    		e.printStackTrace();
	    		badRequest   =  Response.status(Response.Status.BAD_REQUEST)
	    		                         .entity("{\"InvalidRequest\":\"" +e.getMessage()+ "\"}")
	    		                         .build();       
	    		return badRequest;
	    		
	    	} catch(Exception e) {
	    		_log.throwing(this.getClass().getName(), "getSynchroStatus", e);
	    		System.out.println("\n Error in getSynchroStatus trace : \n");
	    		e.printStackTrace();        	   
	    		return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	    				.entity("{Error:\"Can not read request\"}")
	    				.build();
	    	}
	    	
	    	
	    	//Check and retrieve session
	        ENORelNavCaddie theCaddie= new ENORelNavCaddie();
	        ENOMapSession theSession= null;
	        Response sessionNotFoundResponse= null;
	        
	    	try {
	    		
	    		if(theWidgetId == null) {
	    			// With no widget id, a fresh per-request session is used, as in getEcosystem
	    			// and getRelationCount.
	    			theSession = new ENOMapSession("REST SESSION");
	    		}else {
	    			theSession = theCaddie.GetCurrentSession(httpRequest, theWidgetId);
		        	
		        	if(theSession==null) {
		        		throw(new Exception());
		        	} 
	    			
	    		}
		        	

	        	
	    	}catch( Exception e) {
	    		_log.throwing(this.getClass().getName(), "getSynchroStatus", e);
	    		System.out.println("\n Error in getSynchroStatus trace : \n");
	        	e.printStackTrace();        	   
	        	sessionNotFoundResponse =   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        							.entity("{Error:\"Can not retrieve session\"}")
	        							.build();       

	        	return sessionNotFoundResponse;
	        	
	    	}

	    	
	        
	    	try {
	    		
	    		Response resultResponse;
	    		ENORelNavServices theService= new ENORelNavServices();
	    		
	    		synchronized(theSession) {
	    			 // The service builds the whole HTTP Response itself, status included, and
	    			 // this endpoint returns it unchanged. The call runs under the session's
	    			 // monitor.
	    			 resultResponse = theService.getSynchroStatus(theSession, matrixContext, label, idsToCheck);
		    		 _log.exiting(this.getClass().getName(), "getSynchroStatus");
		    		 // Returning from inside the synchronized block releases the monitor as the
		    		 // method exits.
		    		 return resultResponse;
	    		}
	
	    		
	        
	    	}catch(Exception e) {
	    		System.out.println("\n Error in getSynchroStatus trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "getSynchroStatus", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();
	    	}

	        }
	       catch (Exception e)
	       {
	    	   
	    	    System.out.println("\n Error in getSynchroStatus trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "getSynchroStatus", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();

	       }
	     }
	     catch (Exception e)
	     {    	 
	    	 System.out.println("\n Error in getSynchroStatus trace : \n");
	    	 e.printStackTrace();
	    	 _log.throwing(this.getClass().getName(), "getSynchroStatus", e);
	    	 return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	    			.entity("{Error:" +e.getMessage()+ "}")
	    			.build();
	     }
	     
	}
	
	
	@Path("/fullImport")
	@POST
	@Produces({"application/json","application/ds-json","application/xml"})
	public Response fullImport(@Context HttpServletRequest httpRequest) {
		_log.entering(this.getClass().getName(), "fullImport");

		 try (matrix.db.Context matrixContext = this.getAuthenticatedContext(httpRequest, true))
	     {
	       try
	       {

	        //validate request
	    	Response badRequest = null;
	    	ENOMapSession theSession= null;
	    	ENOMapSession theTargetSession= null;
	    	
	    	// Both widget ids and label are required. label is read but is not passed to the
	    	// service's fullImport.
	    	String theWidgetIdFrom =null;
	    	String theWidgetIdTo= null;
	    	String label=null;
	    	
	    	try{
		        JsonReader jsonReader = Json.createReader(httpRequest.getInputStream());
		        JsonObject inJsonObj= jsonReader.readObject();  
		        jsonReader.close();
		        
		        
		        //Load in params from JsonObject
		        if (inJsonObj.containsKey("widgetIdFrom")){
		        	theWidgetIdFrom = inJsonObj.getString("widgetIdFrom");
		        	
		             
		        } else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter widgetIdFrom"));	        	
		        }
		        
		        if (inJsonObj.containsKey("widgetIdTo")) {
		        	theWidgetIdTo = inJsonObj.getString("widgetIdTo");
		        	
		        }else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter widgetIdTo"));
	        	
		        }
		        
		        if (inJsonObj.containsKey("label")) {
		        	label = inJsonObj.getString("label");
		        	
		        } else {
		        	throw(new ENORelNavServicesException("Incorrect required parameter label"));
		        	
		        }
		        
	        
	    	}catch( ENORelNavServicesException e) {
	    		_log.throwing(this.getClass().getName(), "fullImport", e);
	    		System.out.println("\n Error in fullImport trace : \n");
	    		e.printStackTrace();
	    		badRequest   =  Response.status(Response.Status.BAD_REQUEST)
	    		                         .entity("{InvalidRequest:\"" +e.getMessage()+ "\"}")
	    		                         .build();       
	    		return badRequest;
	    		
	    	} catch(Exception e) {
	    		_log.throwing(this.getClass().getName(), "fullImport", e);
	    		System.out.println("\n Error in fullImport trace : \n");
	        	e.printStackTrace();        	   
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:\"Can not read request\"}")
	        			.build();
	    	}
	    	
	    	
	    	//Check and retrieve source and target sessions
	        ENORelNavCaddie theCaddie= new ENORelNavCaddie();
	        Response sessionNotFoundResponse= null;
	        
	    	try {
	    		
	    		
	    			// The source session is looked up first; if it is missing, the target is never
	    			// looked up. Both failures produce the same 500 message.
	    			theSession = theCaddie.GetCurrentSession(httpRequest, theWidgetIdFrom);
		        	
		        	if(theSession==null) {
		        		
		        		throw(new Exception());
		        	}
		        	
		        	
		        	theTargetSession = theCaddie.GetCurrentSession(httpRequest, theWidgetIdTo); 
		        	
		        	if(theTargetSession==null) {
		        		throw(new Exception());
		        	}

	        	
	    	}catch( Exception e) {
	    		_log.throwing(this.getClass().getName(), "fullImport", e);
	    		System.out.println("\n Error in fullImport trace : \n");
	        	e.printStackTrace();        	   
	        	sessionNotFoundResponse =   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        							.entity("{Error:\"Can not retrieve source or target sessions\"}")
	        							.build();       

	        	return sessionNotFoundResponse;
	        	
	    	}

	    	

	    		try {
	    			String resultGraph; 
	    			ENORelNavServices theService= new ENORelNavServices();
	    			
	    			// Only the target session's monitor is held, and the source session is read
	    			// without its own lock. Because a single monitor is taken, two imports running
	    			// in opposite directions cannot wait on each other.
	    			synchronized(theTargetSession) {
	    				resultGraph = theService.fullImport(theSession,theTargetSession).writeValueAsString();
		    		    _log.exiting(this.getClass().getName(), "fullImport");
		    		    return   Response.status(Response.Status.OK)
		    				        .entity(resultGraph)
		    				        .build();
	    			}
	    			
	    			
		    		
		        	
		        }catch(Exception e) {
		        	System.out.println("\n Error in fullImport trace : \n");
		        	e.printStackTrace();
		        	_log.throwing(this.getClass().getName(), "fullImport", e);
		        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
		        			.entity("{Error:" +e.getMessage()+ "}")
		        			.build();
		        }	    	 
	        	
	        	
	           
	        }
	       catch (Exception e)
	       {
	    	    System.out.println("\n Error in fullImport trace : \n");
	        	e.printStackTrace();
	        	_log.throwing(this.getClass().getName(), "fullImport", e);
	        	return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	        			.entity("{Error:" +e.getMessage()+ "}")
	        			.build();

	       }
	     }
	     catch (Exception e)
	     {    	 
	    	 System.out.println("\n Error in fullImport trace : \n");
	    	 e.printStackTrace();
	    	 _log.throwing(this.getClass().getName(), "fullImport", e);
	    	 return   Response.status(Response.Status.INTERNAL_SERVER_ERROR)
	    			.entity("{Error:" +e.getMessage()+ "}")
	    			.build();
	     }
	     
	}
	
	
	/**
	 * Returns a copy of profilesJSON whose "profiles" array holds its own profiles followed by
	 * settingsContent's "relation_sets", with duplicates by "name" removed. The first entry seen
	 * for a name wins. For example, profiles [A, B, A] and relation_sets [B, C] give [A, B, C]:
	 * the first A and the service's B are kept, and the second A and the resource's B are dropped.
	 * Keys of settingsContent other than relation_sets are ignored.
	 */
	public static JsonObject mergeRelationSets(JsonObject settingsContent,JsonObject profilesJSON) {
		
		//Build result from the profiles content
		JsonObjectBuilder result = Json.createObjectBuilder();
		// The entry set is iterated as raw Objects and cast back to Map.Entry. Every top-level key
		// is copied, including "profiles", which is overwritten at the end.
		for (Object key : profilesJSON.entrySet()) {
			  result.add(((Map.Entry<String, JsonValue>)key).getKey(), ((Map.Entry<String, JsonValue>)key).getValue());
			 }

		
		//Parsing content
		JsonArray settingsContentArray = settingsContent.getJsonArray("relation_sets");
		// getJsonArray returns null when the key is absent, and the null checks below then skip
		// that source. If the key holds a value that is not an array, it throws ClassCastException
		// instead.
		JsonArray profilesJSONArray = profilesJSON.getJsonArray("profiles");
		// Holds every name added so far, across both loops, so the second source cannot add a name
		// the first already supplied.
		Set<String> duplicates = new HashSet<String>();
		JsonArrayBuilder mergedArrayBuilder = Json.createArrayBuilder();
		
		if (profilesJSONArray!= null) {
			for (int i = 0; i < profilesJSONArray.size(); i++) {
			    JsonObject jsonObject = profilesJSONArray.getJsonObject(i);
			    // Each element must be an object with a string "name"; an element without one
			    // throws and aborts the whole merge.
			    String name = jsonObject.getString("name");
			    if (!duplicates.contains(name)) {
			        mergedArrayBuilder.add(jsonObject);
			        duplicates.add(name);
			   System.out.println("InFirstJson");
			   System.out.println(name);

			    }
			}
		}
		
		// Resource relation sets are appended after the profiles, so they only fill in names the
		// service did not return.
		if (settingsContentArray!= null) {
			for (int i = 0; i < settingsContentArray.size(); i++) {
			    JsonObject jsonObject = settingsContentArray.getJsonObject(i);
			    String name = jsonObject.getString("name");
			    if (!duplicates.contains(name)) {
			        mergedArrayBuilder.add(jsonObject);
			        duplicates.add(name);
			    System.out.println("InSecondJson");
			   System.out.println(name);

			    }
			}
		}
		
		// JsonObjectBuilder.add replaces an existing name, so this overwrites the "profiles" value
		// copied in the first loop. When neither source has entries, the result still holds an
		// empty array under "profiles".
		result.add("profiles", mergedArrayBuilder.build());
		
		JsonObject mergedJSON = result.build();

		return mergedJSON;
	}
	
	
	/**
	 * Returns the cached resource content as JSON text, loading it on first use. The null check
	 * and the load are not under a lock, so two first calls at the same time may both load the
	 * resource; each assigns a complete object to the field.
	 */
	public static String getInitContent() {
		
		if (_serverJSONSettings == null) {
			ENORelNavigate.loadAppDefRelSet();
		}
		
		// The cache is serialised on every call, so each caller gets its own text to parse.
		return _serverJSONSettings.toString();
	}
	
	
	/**
	 * Reads ENORELCC_SERVERJSON_FILE from the class path into _serverJSONSettings. result is never
	 * changed, so the method returns true whenever it returns normally; a read or parse failure
	 * propagates as an exception instead.
	 */
	public static boolean loadAppDefRelSet() {
		boolean result = true;
        // An instance is created only to reach a class loader. Class-loader lookups resolve the
        // name from the class-path root, so the resource read is RCC/ENORelCC_AppDefRelSet.json.
        // Closing the reader at the end of the block also closes the stream.
        try (JsonReader reader = Json.createReader(new ENORelNavigate().getClass().getClassLoader().getResourceAsStream(ENORELCC_SERVERJSON_FILE))) {
            // readObject needs the resource to hold a single JSON object; a top-level array or
            // malformed content throws, and the field then stays as it was.
            _serverJSONSettings = reader.readObject();
        }
        return result;
	}
	

	
	
}
