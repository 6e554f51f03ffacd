package com.lanvebex.enorelnav.services;

import com.lanvebex.enorelstatus.services.ENOStatusSRDefinition;
import com.lanvebex.enorelstatus.services.ENOStatusServices;
import com.lanvebex.enorelstatus.services.ENOStatusTOS;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ENORelNavServices {

	/**
	 * One instance shared by every ENORelNavServices object, created once when the class loads.
	 */
	private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();
	
	/**
	 * Only the presence of the variable counts, not its value. When set, doCheckTicket skips the
	 * ticket lookup and never asks for a new ticket. Unlike odt_mod it is not final.
	 */
	static boolean forget_test_ticket_odt_mod = System.getenv("MAP_NO_CHECK_TICKET") != null;
	/**
	 * Read once at class load; only presence counts.
	 */
	static final boolean odt_mod = System.getenv("ADL_ODT_IN") != null;
	
	/**
	 * Later keys win: "toSessionwidgetId" overrides "widgetId", and each lookup falls back to the
	 * value found so far. Example: {widgetId:"a", toSessionwidgetId:"b"} gives "b", {widgetId:"a"}
	 * gives "a", and null config gives "##NoName##".
	 */
	public String doGetwidgetId(JsonObject config) {
		String res = "##NoName##";
		if(config==null) {
			return res;
		}
		
		try {
			res = config.getString("widgetId", res);
			res = config.getString("toSessionwidgetId", res);
			
		} catch (Exception e) {
			ENORelNavSystemServices.doPrintln(" Error retrieving widgetId method #1 : "+e.getMessage());
		}
		return res;
	}

	/**
	 * Same precedence as doGetwidgetId: "fromSessionwidgetId" overrides "sidePanelwidgetId". The
	 * default here is the empty string.
	 */
	public String doGetSidePanelwidgetId(JsonObject config) {
		String res ="";
		if(config==null) {
			return res;
		}
		try {
			res = config.getString("sidePanelwidgetId", res);
			res = config.getString("fromSessionwidgetId", res);
		} catch (Exception e) {
			ENORelNavSystemServices.doPrintln(" Error retrieving sidePanelwidgetId method #1 : "+e.getMessage());
			}
		return res;
	}
	
	/**
	 * Double quotes are stripped from both names, and neither may be null. The new name wins only
	 * if it is a known type. If the known-type lookup throws, only "Workspace" and "Workspace
	 * Vault" still win.
	 */
	public String GetBestOne ( String newEnt, String oldEnt)
	{
		ArrayList <String> theKnownTypes  = null;
		String pbestEnt = oldEnt.replaceAll("\"", "");
		String pnewEnt = newEnt.replaceAll("\"", "");
		try {
			theKnownTypes = ENORelNavServices.finalBbaseServices.getKnownTypes();
		} catch (Exception e) {
			e.printStackTrace();
			if(pnewEnt.equals("Workspace") || pnewEnt.equals("Workspace Vault"))
				return pnewEnt;
			
		}
		if(theKnownTypes != null && theKnownTypes.contains(pnewEnt))
			return pnewEnt;
		else
			return pbestEnt;
	}

	/**
	 * Returns false for an undesirable type, or when global types are in use and typeSession is
	 * null or empty. A failure in either lookup never makes the result false.
	 */
	public boolean IsDesirable (String newEnt, String typeSession)
	{
		ArrayList <String> theType  = null;
		String pnewEnt = newEnt.replaceAll("\"", "");
		try {
			theType = ENORelNavServices.finalBbaseServices.getUndesirableTypes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if( theType != null && theType.contains(pnewEnt))
			return false;
		try {
			if(ENORelNavServices.finalBbaseServices.getUseGlobalType() && (typeSession==null || typeSession.isEmpty()))
				return false;
		} catch (Exception e) {
		}
		
		return true;
	}
	
	/**
	 * Moves every member of the count into the new TOS and retires the count. A null session or an
	 * empty key returns false; a null key throws. Only nested counts set the result, so the last
	 * nested count visited decides it.
	 */
	public boolean doExtractCount(String countUniqueKey, ENOSessionSingleton session, ENOThreadSingleton currentThreadSingleton) {
		boolean bRet = false;

    	
	    if(session==null || countUniqueKey.isEmpty()) {
	    	return bRet;
	    }

		// A CountObject here !!
		ENOMAPCountObject theCountToDo = session.getENOMAPCountObject(countUniqueKey);
		if (theCountToDo!= null) {
			// Walks from the last index down, so entries dropped from the count inside the loop do
			// not shift the indices still to visit.
			for (int theNumberOfRel = theCountToDo.myList.size() - 1 ; theNumberOfRel >= 0; theNumberOfRel--) {
			    	ENOMAPRelation theRel = session.getENOMAPRelation(theCountToDo.myList.get(theNumberOfRel));
			    	ENOMAPCountObject theCount = session.getENOMAPCountObject( theCountToDo.myList.get(theNumberOfRel));
			    	if(theRel!= null) {
					    theRel.myIsExtracted = true;
					    theRel.myCountUniqueKey="";
					    theRel.myMustUseGlobalSourceID = true;

			    		ENOMAPObject theRightRelnavObj = null;
			    		ENOMAPObject theRefObjOfRightGen = null;
			    		boolean doExpandCountOnRightSide = true;

			    		theRightRelnavObj = session.getENOMAPObject(theRel.myTarget);
						// When the target already belongs to the count's source, the relation is
						// taken from its source end, and nothing is expanded past it.
						if ( theRightRelnavObj != null && theCountToDo.IsinTheSource(theRightRelnavObj.myPhysicalId))
			        	{
			        		// the target is already in the source of the count: take the source side instead
				    		doExpandCountOnRightSide = false;
			        		theRightRelnavObj = session.getENOMAPObject(theRel.mySource);
			        	}
			    		theCountToDo.remove(theRel.getKey());
			    		session.addInNewTOS(theRel);
			    		
			    		if(theRightRelnavObj != null)
			    		{
			    			theRightRelnavObj.myIsExtracted = true;
			    			theRightRelnavObj.myCountUniqueKey = "";
					    	session.addInNewTOS(theRightRelnavObj);
					    	currentThreadSingleton.myNewIDsInTOS.add(theRightRelnavObj.myPhysicalId);
			    			theRefObjOfRightGen = session.getReferenceObject(theRightRelnavObj);
			    			if(theRefObjOfRightGen != null) {
			    				theRefObjOfRightGen.myIsExtracted = true;
			    				theRefObjOfRightGen.myCountUniqueKey = "";
			    				session.addInNewTOS(theRefObjOfRightGen);
			    				// The reference object moves from the previous set into the new
			    				// one, so it is not kept in both.
			    				session.RemoveInPrevious(theRefObjOfRightGen);
			    				currentThreadSingleton.myNewIDsInTOS.add(theRefObjOfRightGen.myPhysicalId) ;
			    			}
			    		}

			    		//expand new Gen
			    		if(theRightRelnavObj != null && doExpandCountOnRightSide ==true) {
			    			List<ENOMAPRelation> theList = session.getENOMAPRelationFromSource(theRightRelnavObj.myPhysicalId);
			    			for (int i=0; i< theList.size(); i++) {
			    				session.addInNewTOS(theList.get(i));
			    			}
			    			List<ENOMAPCountObject> theCountList = session.getENOMAPCountFromSource(theRightRelnavObj.myPhysicalId);
			    			for (int i=0; i< theCountList.size(); i++) {
			    				session.addInNewTOS(theCountList.get(i));
			    			}
			    		}

			    		if(theRefObjOfRightGen != null && doExpandCountOnRightSide ==true) {
			    			List<ENOMAPRelation> theList = session.getENOMAPRelationFromSource(theRefObjOfRightGen.myPhysicalId);
			    			for (int i=0; i< theList.size(); i++) {
			    				session.addInNewTOS(theList.get(i));
			    			}
			    			List<ENOMAPCountObject> theCountList = session.getENOMAPCountFromSource(theRefObjOfRightGen.myPhysicalId);
			    			for (int i=0; i< theCountList.size(); i++) {
			    				session.addInNewTOS(theCountList.get(i));
			    			}
			    		}
			    	}
			    	else if( theCount!= null){
			    		//recursive extraction
			    		bRet = doExtractCount(theCount.getUniqueKey(), session, currentThreadSingleton);
			    	}
			}

			//remove count
			session.addInOldTOS(theCountToDo);
			session.removeFromTOS(theCountToDo);
		}
	    
		return bRet;
	}

	public Response doGetInfos(ENOSessionSingleton session, ENOThreadSingleton currentThreadSingleton, HttpServletRequest request) throws Exception {
		Response resultRes = null;
		JsonObject resJSON = null;
		ENORelNavServices relNavService = new ENORelNavServices();

		// Token : get or create new one
		ENORelNavContext context = null;

		boolean nocheckpoint = false;
		int PrintOnCheckPoint = 0;
		// Cleared before the fetches, so only objects collected during this request are added to
		// the TOS below.
		session.theDummyMapObjectInSession.clear();
		ENORelNavSystemServices.doPrintln("Creating the context.");
		context = relNavService.getOrCreateContext(request, session, currentThreadSingleton);
		if (context != null) {
			context.updateRequest(request);
		}
		
		// A failing fetch is logged and the response is still built from whatever the session
		// holds.
		try {
			new ENORelNavFetch().postFetchForInfo(context, session);
		} catch (Exception e) {
			ENORelNavSystemServices.doPrintln("ERROR while calling the postFetchForPath Java API.\n" + e.getMessage());
			System.out.println("ERROR while calling the postFetchForPath Java API.\n" + e.getMessage());
			System.out.println("ERROR while calling the postFetchForPath Java API.\n" + e.getStackTrace());
		}

		
		if(session.myCheckSupported) {
			try {
				new ENORelNavFetch().postFetchForIsSupported(context, session);
			} catch (Exception e) {
				ENORelNavSystemServices.doPrintln("ERROR while calling the postFetchForPath Java API.\n" + e.getMessage());
				System.out.println("ERROR while calling the postFetchForPath Java API.\n" + e.getMessage());
				System.out.println("ERROR while calling the postFetchForPath Java API.\n" + e.getStackTrace());
			}
		} else {
			nocheckpoint = true;
		}

		// Response method
		if (session != null) {
			
			for (Map.Entry<String, ENOMAPObject> entry : session.theDummyMapObjectInSession.entrySet()) {
				session.addInNewTOS(entry.getValue());				
			}
			
			resJSON = session.forInfoJSONResult();
			JsonObjectBuilder job = Json.createObjectBuilder();
			// Body is {"infos": ..., "timing": ...}; "timing" is present only when the session has
			// one.
			job.add("infos", resJSON);
		    
			JsonObjectBuilder timing = session.getTimeBuilder();
			if (timing != null)
				job.add("timing", timing);

		    resultRes = Response.ok(job.build().toString()).build(); // send back status 200 with the json object found
		}

		return resultRes;
	}
	
	/**
	 * Accepts keys containing "GENERIC_UNV_" and "__" that split into exactly three parts.
	 * Example: "GENERIC_UNV_x__rel_from__y" gives ["rel_from", "from"]. "_from" is tested before
	 * "_to". When neither matches, the second slot stays null; any other key gives null.
	 */
	private String[] getRelationFromKey(String key) {
		String Res[] = null;

		if(!key.isEmpty() && key.contains("GENERIC_UNV_") && key.contains("__")) {
			String splitArray[] = key.split("__");
			if(splitArray != null && splitArray.length ==3) {
				Res = new String[2];
				Res[0] = splitArray[1];
				if(Res[0] != null && Res[0].contains("_from")) {
					Res[1] = "from";
				}  else if(Res[0] != null && Res[0].contains("_to")) {
					Res[1] = "to";
				}
			}
		}
		
		return Res;
	}
	
	/**
	 * Collects the SR definitions of every subpath of every PID relation into one status TOS. No
	 * relation gives 204, and no SR definition gives 204 with a JSON body. Otherwise the result
	 * comes from doFullSS and the session is updated. Responses set inside the loop are always
	 * replaced below.
	 */
	public Response getSynchroStatus(String PID, ENOSessionSingleton session, ENOThreadSingleton currentThreadSingleton, HttpServletRequest request) throws Exception {
		Response res = null;

		if(!PID.isEmpty())
			session.setTheCurrentPID(PID);

		ENOStatusTOS theStatusTos = new ENOStatusTOS();
		ArrayList<String>theUnknownRole = finalBbaseServices.unknown_synchrostatus_sr();
		
		int theCount = 0;
		
		for (int i = 0; i < session.getNbPID() ; i++) {
			
			ENOMAPRelation rel = session.getENOMAPRelation(session.getPID(i));
			if(rel != null) {
				theCount++;
				//Compute the SubPath if necessary.
				if(rel.myENOMAPSubPathArray == null) {
					// Subpaths are computed lazily, only when a relation has none yet.
					ComputeSubPath(rel, session, currentThreadSingleton, request);
				}
	
				if(rel.myENOMAPSubPathArray != null) {
					List<ENOMAPSubPath> theArray = (List<ENOMAPSubPath>) rel.myENOMAPSubPathArray;
					int theSize = theArray.size();
	
					// When the check fails, directions are filled in from the relation definition
					// before checking again.
					if(! rel.checkMySubPathes())
					{
						lastChanceCorrectionForSubPath(rel);
					}
					boolean theIsOK = rel.checkMySubPathes();
					
					if(theSize>0) {
						theStatusTos.myContext = currentThreadSingleton.getdbContext();
						
						for (int ii = 0; ii < theSize; ii++) {
							ENOMAPSubPath subPath = theArray.get(ii);
	
							// Numbering is 1-based: the third step of the second subpath gets
							// SubPathNumber 2 and SeqNumber 3.
							int theIndexPath = ii+1;
							
							if(subPath != null) {
								List <ENOStatusSRDefinition> defList = subPath.getSRDefinitions();
								if(defList!= null) {
									int theStatusDefListSize = defList.size();
									for (int sss = 0 ; sss < theStatusDefListSize; sss++) {
										int theIndexPathStep = sss+1;
										ENOStatusSRDefinition theStatusDef = defList.get(sss);
										if(theStatusDef != null) {
											theStatusDef.mySubPathNumber = theIndexPath;
											theStatusDef.mySeqNumber = theIndexPathStep;
											
											if(theUnknownRole.contains(theStatusDef.myRole)) {
												theStatusDef.myStampValue = "unknown";
											}
											theStatusTos.addSR(theStatusDef);
										}
									}
								}
							}
						}
					}
					
				} else {
					res = Response.status(204).entity("{ \"status\"  : \"Error in ENORelNavigate::ENORelNavServices : Relation subpath not found\"}").build();
				}
			} else {
				res = Response.status(500).entity("Error in ENORelNavigate::ENORelNavServices : Relation not found").build();
			}
		}
		
		if (theCount == 0) {
			res = Response.status(204).entity("Error in ENORelNavigate::ENORelNavServices : no Relation found").build();
		} else {
			if(theStatusTos.getSRNbr() ==0) {
				res = Response.status(204).entity("{ \"status\"  : \"Error in ENORelNavigate::ENORelNavServices : no Relation subpath found\"}").build();
			} else {
				res = ENOStatusServices.doFullSS(theStatusTos);
				
				// update the synchro status
				postUpdateSynchroStatus(session, theStatusTos);
	
			}
		}
		
		// Reached only when doFullSS returned null.
		if (res == null ) {
			res = Response.status(500).entity("Error in ENORelNavigate::ENORelNavServices : Error").build();
		}
		return res;
	}
	
	/**
	 * For each subpath, uses the first query set (main, then alternatives 1 and 2) whose query
	 * count equals the number of hops. Its directions are inserted at positions 0..n-1, shifting
	 * any existing entries. Subpaths matching no set stay unchanged. Always returns false.
	 */
	public boolean lastChanceCorrectionForSubPath(ENOMAPRelation theRelation) throws Exception {
		boolean theRet = false;
		
		//First be sure to have the correct direction set on Sub Paths.
		if(theRelation != null && theRelation.myENOMAPSubPathArray != null) {
			List<ENOMAPSubPath> theArray = (List<ENOMAPSubPath>) theRelation.myENOMAPSubPathArray;
			String theRelName =  theRelation.myType;
			ENOMAPRelationDefinition theRelDef = ENORelNavBaseServices.getRelationDefinitionFromName(theRelName);
			
			if(theRelDef != null && theArray != null) {
				int theSize = theArray.size();
				ArrayList <ENOMAPQueryDefinitionSet> theQuerieSetList = theRelDef.mylistOfQueries;
				
				if(theQuerieSetList != null && theQuerieSetList.size() >=1) {
					ArrayList <ENOMAPQueryDefinition>theMainQueriesDef = ((ENOMAPQueryDefinitionSet)theQuerieSetList.get(0)).myQueryList;
					ArrayList <ENOMAPQueryDefinition>theAlternativeQueries1Def = null;
					ArrayList <ENOMAPQueryDefinition>theAlternativeQueries2Def = null;
					
					if(theQuerieSetList.size() >=2) {
						theAlternativeQueries1Def = ((ENOMAPQueryDefinitionSet)theQuerieSetList.get(1)).myQueryList;
					}
	
					if(theQuerieSetList.size() >=3) {
						theAlternativeQueries2Def = ((ENOMAPQueryDefinitionSet)theQuerieSetList.get(2)).myQueryList;
					}
	
					int theNbMainQueries = theMainQueriesDef.size(); 
					for (int i = 0; i < theSize; i++) {
						ENOMAPSubPath theSubPath = theArray.get(i);
						if(theSubPath != null) {
							// Hops are IDs minus one. Example: 4 physical IDs means 3 hops, so a
							// set with 3 queries is needed.
							int theSubPathSize = theSubPath.myPhysicalIDList.size() -1;//minus one physical ID
	
							//check if Main queries number is equal to SubPath
							if(theNbMainQueries == theSubPathSize) {
								//we are good
								for (int j = 0; j < theNbMainQueries; j++) {
									ENOMAPQueryDefinition theQueryDef = theMainQueriesDef.get(j);
									theSubPath.myDirection.add(j, theQueryDef.myDirection);
								}
								continue;
							} else {
								//try the first alternative
								if(theAlternativeQueries1Def != null) {
									int theNbMainQueries1 = theAlternativeQueries1Def.size(); 
									if(theNbMainQueries1 == theSubPathSize) {
										//we are good
										for (int j = 0; j < theNbMainQueries1; j++) {
											ENOMAPQueryDefinition theQueryDef = theAlternativeQueries1Def.get(j);
											theSubPath.myDirection.add(j, theQueryDef.myDirection);
										}
										continue;
									}
								}
	
								//the last try
								if(theAlternativeQueries2Def != null) {
									int theNbMainQueries2 = theAlternativeQueries2Def.size(); 
									if(theNbMainQueries2 == theSubPathSize) {
										//we are good
										for (int j = 0; j < theNbMainQueries2; j++) {
											ENOMAPQueryDefinition theQueryDef = theAlternativeQueries2Def.get(j);
											theSubPath.myDirection.add(j, theQueryDef.myDirection);
										}
										continue;
									}
								}
							}
						}
					}
				}
			}
		}
		return theRet;
	}

	/**
	 * Returns true only when a query was built and run. myGetSubPath stays true while the query is
	 * built and run, and is reset on normal return even when no query ran.
	 */
	public boolean ComputeSubPath(ENOMAPRelation theRelation, ENOSessionSingleton session, ENOThreadSingleton currentThreadSingleton, HttpServletRequest request) throws Exception {
		boolean theRet = false;
		
		if(theRelation!= null) {			
			List listRel = new ArrayList();
			String theRelName =  theRelation.myType;
			listRel.add(theRelName);
			
			String gid = theRelation.mySource;
			session.myGetSubPath = true;
			String resolveDataQuery = finalBbaseServices.getCompletDataForGenericSRQuery(listRel, gid, session);
			
			if (resolveDataQuery != null && !resolveDataQuery.isEmpty()) {
				// Token : get or create new one
				ENORelNavContext context = getOrCreateContext(request, session, currentThreadSingleton);
				
				session.resolveDataQuery = resolveDataQuery;
				session.LastresolveDataQuery = resolveDataQuery;
				session.whereUsedFormat = "";
				callSpecificQuery(context, session,  currentThreadSingleton);
				theRet = true;
			}
		}
		
		session.myGetSubPath = false;
		return theRet;
	}
	
	
	/**
	 * Static and synchronized, so only one thread runs it at a time across all sessions. Returns
	 * null when a ticket exists. Otherwise it returns 400 with an invalid_grant body and the login
	 * URL, and invalidates the HTTP session.
	 */
	public synchronized static Response doCheckTicket(ENOSessionSingleton session, ENOThreadSingleton currentThreadSingleton, HttpServletRequest request) {
		Response res = null;

		String theLastTicket = null;

		if(forget_test_ticket_odt_mod == false) {
			if (session != null) {
				// get the last ticket of the current context
				if(currentThreadSingleton.myCurrentContext!=null)
					theLastTicket =  currentThreadSingleton.myCurrentContext.getLastTicket();
			}
		}
		else {
			// Non-null placeholder, so the missing-ticket branch is skipped.
			theLastTicket = "iAmNotNull";
			}

		// In ODT mode, this fixed marker in the session forces the missing-ticket path.
		if(odt_mod == true && session.theFullActionBackupForIncrement.equals("%%%HereIsAValueForODTCoverageOnlyForgetIt%%%" )) {
			theLastTicket = null;
		}

		if ( theLastTicket == null) {
			String service_url = "";

			service_url = ENORelNavBaseServices.getLastURL(request);

			Response.ResponseBuilder rb = Response.status (400) ;
			String theX3DS_auth_url = session.myPassportURLUTF8;
			String theForUTF8="";
			// getBytes() uses the platform default charset, so this round trip leaves the text
			// unchanged only when that default is UTF-8.
			byte [] strBytes = service_url.getBytes();
			try {
				theForUTF8= new String(strBytes, "UTF-8");
			} catch (Exception e) {
			}
			
			// Without a stored UTF-8 passport URL, the login URL is built, with "login" appended
			// and cached in the session, and the service is URL-encoded. The stored URL gets the
			// service appended unencoded.
			if(theX3DS_auth_url.isEmpty()) {
				//compute again the URL Passport
				if(session.myPassportURL.isEmpty())
					session.myPassportURL = ENORelNavBaseServices.getPassportURL(currentThreadSingleton.getdbContext()) + "login";
				
				theX3DS_auth_url = session.myPassportURL;
				try {
					theX3DS_auth_url += "?service="+URLEncoder.encode(service_url, "UTF-8");
				} catch (Exception e) {
					System.out.println("ENORELNAV ERROR in doCheckTicket"+e.getStackTrace());
				}
				byte [] strBytes1 = theX3DS_auth_url.getBytes();
				try {
					theX3DS_auth_url= new String(strBytes1, "UTF-8");
				} catch (Exception e) {
					System.out.println("ENORELNAV ERROR in doCheckTicket"+e.getStackTrace());
				}
			}
			else {
				theX3DS_auth_url +="?service="+theForUTF8;
			}
			// The URL goes into the JSON text unescaped, so a quote or backslash in it would break
			// the body.
			rb.entity("{\"error\":\"invalid_grant\","
					+ "\"error_description\":\"Invalid, expired or missing authenticated session. New service ticket required\","
					+ "\"x3ds_auth_url\": "+ "\"" + theX3DS_auth_url + "\"" 
					+ "}");
			res = rb.build();
			// getSession() creates a session if none exists, so one is always invalidated here.
			request.getSession().invalidate();
		}
		
		return res;
	}
	
	/**
	 * Only non-empty string values are used; non-string values make getString throw and are
	 * skipped. Returns null when no entry qualifies.
	 */
	public ENOMAPObject createObjectFromSmallJson(JsonObject json) {
		ENOMAPObject theObj = null;
		Map<String,String> dias = new HashMap<>();

		for (String key : json.keySet()) { 
			String val = "";
			try {
				val = json.getString(key);
			} catch (Exception e) {
				//not a string
			}
			if(!key.isEmpty() && !val.isEmpty()) {
				if(theObj == null)
					theObj = new ENOMAPObject();

				if(key.equals("physicalid"))
					theObj.myPhysicalId = val.replaceAll("\"", "");
				else if(key.equals("type_icon_url"))
					theObj.myIcon = val.replaceAll("\"", "");
				else if(key.equals("preview_url"))
					theObj.myThumbnail = val.replaceAll("\"", "");
				else if(key.equals("ds6w:type"))
					theObj.myType = val.replaceAll("\"", "");
				else if(key.equals("ds6w:label"))
					theObj.myName = val.replaceAll("\"", "");
				else if(key.equals("ds6w:identifier"))
					theObj.myIdentifier = val.replaceAll("\"", "");
				else if(key.equals("ds6w:modified"))
					theObj.myModified = val.replaceAll("\"", "");
				else if(key.equals("ds6w:globaltype"))
					theObj.myGlobalType = val.replaceAll("\"", "");
				else if(key.equals("ds6w:responsible"))
					theObj.myResponsible = val.replaceAll("\"", "");
				else {
					// Unrecognised keys become dynamic attributes with their quotes kept, unlike
					// the named fields above.
					if(dias.containsKey(key))
					{
						String theAdd = dias.get(key)+","+val;
						dias.put(key, theAdd);
					}
					else
						dias.put(key, val);
				}
			}
		}
		
		if(theObj != null)
			theObj.myDynamicAttrributes = dias;
			
		return theObj;
	}

}
