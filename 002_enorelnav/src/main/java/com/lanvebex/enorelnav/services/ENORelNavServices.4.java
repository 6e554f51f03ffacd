package com.lanvebex.enorelnav.services;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import matrix.db.Context;

public class ENORelNavServices{
	private final Logger _log = Logger.getLogger("com.lanvebex.enorelnav.services");

	private String _serviceid = "PADNavigate";

	private static final ENORelNavBaseServices finalBbaseServices= new ENORelNavBaseServices();

	static String myLastFullAction="";


	static ENORelNavFetch finalFetchService = new ENORelNavFetch();



	static final boolean defaulDisplaytimeEnv = (System.getenv("MAP_DISPLAY_TIME_TRUE") != null);

	/**
	 * Returns false only when the session or the input is null, otherwise true. Most keys are read
	 * in their own try block, so a bad value is only logged and the session keeps its previous
	 * value.
	 */
	public boolean doReadInput(JsonObject inputData,ENOSessionSingleton theSession,ENOThreadSingleton theThread) throws Exception
	{
		if(theSession!=null)
		{
			if(inputData==null)
			{
				return false;
			}


			boolean result=true;

			// Defaults are applied only on the first call for a session. Later calls keep whatever
			// earlier input set.
			if(!theSession.isUsed)
			{
				// First call

				theSession.coutManagement=true;
				theSession.debugMode(false);
				theSession.fetchManagement=true;
				theSession.switchManagement=1;


				// init full action to#
				// "Init" profile of  list of expand.

				theSession.setFullAction("#");

			}
			theSession.isUsed=true;

			theSession.myIteration=0;

			theSession.myGetSubPath=false;

			String profile="";
			// The PID list is emptied on every call, so a request without "ids" ends up with no
			// PIDs.
			theSession.ClearPIDArray();


			String directionroot ="";
			int level=0;
			// The action code is built as '#'-separated relation names. Profile relations come
			// first, then "relations" are appended. For example, profile [A,B] plus relations [C]
			// gives "#A#B#C#".
			String actionCode="#";

			String lang="";
			boolean countManagement= false;

			boolean debugManagement= false;

			try{
				profile = inputData.getString("profile", "###NoProfile###");
				if((profile!=null) && !profile.equals("###NoProfile###"))
				{
					ArrayList<String> list=finalBbaseServices.relationListFromProfile(profile);
					if(list!=null)
					{
						int nb=list.size();
						for(int i=0;i<nb;i++)
						{
							actionCode+=list.get(i)+"#";

						}

						theSession.setFullAction(actionCode);
						// This field is static, so the last action code written by any session
						// wins.
						myLastFullAction=actionCode;
					}
				}
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving profile on input : "+ eget.getMessage());
			}

			try{

				String currentPID = inputData.getString("id", theSession.getTheCurrentPID());
				if((currentPID!=null)&& !currentPID.isEmpty())
				{
					theSession.setTheCurrentPID(currentPID);
				}
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving ResourceID method #1 : "+ eget.getMessage());
			}

			try{
				JsonArray expand=null;
				if(inputData!=null)
				{
					expand = inputData.getJsonArray("ids");
					if(expand!=null)
					{
						// "ids" replaces the PID list entirely, in array order.
						theSession.ClearPIDArray();
						int ituer=0;
						int szexpand = expand.size();
						for(ituer=0;ituer<szexpand;ituer++)
						{
							String pidc= expand.getString(ituer);
							theSession.addAPID(pidc);
						}
						ENORelNavSystemServices.doPrintln("\n  inputdata ids   : "+theSession.getTheWholePID().toString()+"\n");


					}
				}

			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving ResourceID list method #1 : "+ eget.getMessage());
			}

			try{
				int iter=0;
				JsonArray expand = inputData.getJsonArray("relations");
				if(expand!=null)
				{

					int szexpand = expand.size();
					for(iter=0;iter<szexpand;iter++)
					{
						String inputrel=expand.getString(iter);
						// This appends to the code already extended by the profile, so the two
						// sources are combined rather than one replacing the other.
						actionCode+=inputrel+"#";
					}

					theSession.setFullAction(actionCode);
					myLastFullAction=actionCode;
				}
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving action code method #1 : "+ eget.getMessage());
			}

			ENORelNavSystemServices.doPrintln("\n Action code  : "+actionCode+"\n");
			try{

				// The current session value is the default, so a missing key keeps the previous
				// setting. The same holds for the other keys read with a session default below.
				theSession.switchManagement = inputData.getInt("switch", theSession.switchManagement);
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving ResourceID method #1 : "+ eget.getMessage());
			}

			try{

				level = inputData.getInt("whereusedlevel",  theSession.myWhereUsedLevel);
				theSession.myWhereUsedLevel=level;
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving Whereusedlevel method #1 : "+ eget.getMessage());
			}

			try{

				countManagement = inputData.getBoolean("countmanagement", theSession.coutManagement);
				theSession.coutManagement=countManagement;

			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving count management method #1 : "+ eget.getMessage());
			}
			ENORelNavSystemServices.doPrintln("\n Count Management  : "+countManagement+"\n");
			try{

				boolean fetch = inputData.getBoolean("fetch",  theSession.fetchManagement);
				theSession.fetchManagement=fetch;
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving fetch management method #1 : "+ eget.getMessage());
			}
			try{

				debugManagement = inputData.getBoolean("debug",  theSession.debugMode());
				theSession.debugMode(debugManagement);
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving debug management method #1 : "+ eget.getMessage());
			}
			ENORelNavSystemServices.doPrintln("\n Debug Management  : "+debugManagement+"\n");
			try{

				boolean resetContext = inputData.getBoolean("resetcontext",  false);

				if(resetContext)
				{
					ENORelNavSystemServices.doPrintln("\n WARNING MAP Reset context done\n");
					System.out.println("\n WARNING MAP Reset context done\n");

				}
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving resetcontext method #1 : "+ eget.getMessage());
			}

			// Unlike most keys, these three are not kept from earlier calls. A missing key resets
			// them to 0 or false.
			theSession.myIteration=inputData.getInt("iteration",0);
			theSession.myCheckSupported=inputData.getBoolean("checkSupported", false);
			theSession.myEcoSystemWithDetail=inputData.getBoolean("ecoSystemWithDetail", false);
			lang = inputData.getString("lang","");
			if(!lang.isEmpty())
			{
				// "void" clears the language. An empty or missing "lang" keeps the previous one.
				if(lang.equals("void"))
				{
					theSession.myLang="";
				}
				else
				{
					theSession.myLang=lang;
				}
			}


			JsonArray expand=null;


			{
				if(inputData!=null)
				{
					// These attribute names go to the static base services, so they are shared by
					// all sessions. Nothing here clears them between calls.
					expand = inputData.getJsonArray("attributes_for_graphview");
					if(expand!=null)
					{

						int ituer=0;
						int szexpand = expand.size();
						for(ituer=0;ituer<szexpand;ituer++)
						{
							String pidc= expand.getString(ituer);
							if(pidc!=null)
							{

								finalBbaseServices.add_attributes_for_graphview(pidc);
								// "ds6w:responsible" also pulls in "owner".
								if(pidc.equals("ds6w:responsible"))
								{
									finalBbaseServices.add_attributes_for_graphview("owner");
								}
								ENORelNavSystemServices.doPrintln("\n  attributes_for_graphview   : "+pidc+"\n");
							}
						}
					}
				}

			}

			{
				if(inputData!=null)
				{
					expand = inputData.getJsonArray("attributes_for_detailview");
					if(expand!=null)
					{

						int ituer=0;
						int szexpand = expand.size();
						for(ituer=0;ituer<szexpand;ituer++)
						{
							String pidc= expand.getString(ituer);
							if(pidc!=null)
							{
								finalBbaseServices.add_attributes_for_detailview(pidc);
								if(pidc.equals("ds6w:responsible"))
								{
									finalBbaseServices.add_attributes_for_detailview("owner");
								}
								ENORelNavSystemServices.doPrintln("\n  attributes_for_detailview   : "+pidc+"\n");
							}
						}
					}
				}

			}

			try{
				// getBoolean without a default throws when the key is absent. The empty catch
				// therefore makes an absent key keep the previous session value, for this key and
				// the next three.
				theSession.myIsInInstanceMode=inputData.getBoolean("instanceMode");
			}
			catch(Exception eget)
			{

			}


			try{
				theSession.setPublicationsMode(inputData.getBoolean("publicationsMode"));
			}
			catch(Exception eget)
			{

			}


			try{
				theSession.setGhostMode(inputData.getBoolean("ghostMode"));
			}
			catch(Exception eget)
			{

			}
			try{
				theSession.myUseObjectTypeModeOnCount=inputData.getBoolean("countOnObjectType");
			}
			catch(Exception eget)
			{

			}
			try{
				JsonArray excludedRelations = inputData.getJsonArray("excludedRelations");
				if(excludedRelations!=null)
				{

					int ituer=0;
					int szexpand = excludedRelations.size();
					// The list is cleared only when the array is present, so omitting the key
					// keeps the earlier exclusions. The same applies to setDetailON and
					// setDetailOFF.
					theSession.myExcludedRelations.clear();
					for(ituer=0;ituer<szexpand;ituer++)
					{
						String pidc= excludedRelations.getString(ituer);

						theSession.myExcludedRelations.add(pidc);


					}
				}
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving excludedRelations#1 : "+ eget.getMessage());
			}

			try{
				JsonArray excludedRelations = inputData.getJsonArray("setDetailON");
				if(excludedRelations!=null)
				{

					int ituer=0;
					int szexpand = excludedRelations.size();
					theSession.myNewDetailsON.clear();
					for(ituer=0;ituer<szexpand;ituer++)
					{
						String pidc= excludedRelations.getString(ituer);
						theSession.myNewDetailsON.add(pidc);
					}
				}
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving excludedRelations#1 : "+ eget.getMessage());
			}

			try{
				JsonArray excludedRelations = inputData.getJsonArray("setDetailOFF");
				if(excludedRelations!=null)
				{

					int ituer=0;
					int szexpand = excludedRelations.size();
					theSession.myNewDetailsOFF.clear();
					for(ituer=0;ituer<szexpand;ituer++)
					{
						String pidc= excludedRelations.getString(ituer);
						theSession.myNewDetailsOFF.add(pidc);
					}
				}
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving excludedRelations#1 : "+ eget.getMessage());
			}

			// The procedure is reset on every call. Both a missing key and "void" leave it empty.
			theSession.myCurrentProcedure="";
			String procedure="";
			procedure= inputData.getString("procedure","");
			if(!procedure.isEmpty())
			{
				if(procedure.equals("void"))
				{
					theSession.myCurrentProcedure="";
				}
				else
				{
					theSession.myCurrentProcedure=procedure;
				}
			}

			boolean useTime=false;

			// Only the presence of MAP_DISPLAY_TIME_TRUE matters, not its value. "displayTime" in
			// the input overrides it.
			if(defaulDisplaytimeEnv)
			{
				useTime=true;
			}
			theSession.myDoReturnTime=useTime;


			try{

				useTime =  inputData.getBoolean("displayTime", useTime);
				theSession.myDoReturnTime=useTime;
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving displayTime method #1 : "+ eget.getMessage());
			}

			// The direction is reset on every call, so it must be sent each time it is needed.
			theThread.myCurrentDirection="";
			try{


				directionroot = inputData.getString("direction","");
				if(!directionroot.isEmpty())
				{
					theThread.myCurrentDirection=directionroot;
				}
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving direction method #1 : "+ eget.getMessage());
			}



			// myCurrentCommand must be non-null here. Count and max-item handling is skipped for
			// removeElements.
			if(!theThread.myCurrentCommand.equals("removeElements"))
			{
				manageCountInInput(	theSession,theThread);
				manageMaxItemInInput(	theSession,theThread);
			}

			// Update if needed

			boolean useExtragetecosystem =  theSession.myUseExtraGetEcosystem;

			try{
				useExtragetecosystem =  inputData.getBoolean("useExtragetecosystem", useExtragetecosystem);
				theSession.myUseExtraGetEcosystem=useExtragetecosystem;
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving useExtragetecosystem method #1 : "+ eget.getMessage());
			}

			boolean myAllowSingleCount = theSession.myAllowSingleCount;

			try{

				myAllowSingleCount =  inputData.getBoolean("allowSingleCount", myAllowSingleCount);
				theSession.myAllowSingleCount=myAllowSingleCount;
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving myAllowSingleCount method #1 : "+ eget.getMessage());
			}

			try{

				// This defaults to true on every call rather than to the session value.
				boolean exclude =  inputData.getBoolean("exclude", true);
				theSession.myExclude=exclude;
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving exclude method #1 : "+ eget.getMessage());
			}

			return result;

		}
		return false; // do nothing
	}



	/**
	 * Create context
	 */

	private ENORelNavContext createContext(HttpServletRequest request,ENOSessionSingleton theSession) throws Exception {

		_log.entering(this.getClass().getName(), "createContext");

		// In tolerant mode no context is built and null is returned. Callers then get a null
		// context.
		if(ENORelNavSystemServices.doUseTolerantODTMode())
		{
			return null; // Not needed
		}
		else
		{
			ENORelNavContext context = new ENORelNavContext(request);
			Context finalContext=context.getdbContext();

			ENORelAppsServices findFinalMyAppsServices= new ENORelAppsServices(finalContext);

			String resultMyAppURL=findFinalMyAppsServices.getMyAppsURL(finalContext);

			context.put("MyApps_URI", resultMyAppURL);

			String myODTURL=request.getScheme()+"://"+request.getServerName()+":"+String.valueOf(request.getLocalPort()) +"/"+System.getenv("ODTEnoviaRootURI");

			context.put("odt_URI", myODTURL);


			context.put("service_id",_serviceid);
			_log.exiting(this.getClass().getName(), "createContext");
			return context;
		}
	}

	/**
	 * Retrieves or creates context
	 */
	public ENORelNavContext getOrCreateContext(HttpServletRequest request,ENOSessionSingleton theSession,ENOThreadSingleton theThread) throws Exception {
		ENORelNavContext contextRequested=null;
		// The context is cleared first, so an exception from createContext leaves null rather than
		// the previous request's context.
		theThread.myCurrentContext=null;
		long startTimePush=System.nanoTime();
		theSession.currentTime(" RIPE before create context  : ");
		// compute
		contextRequested=createContext(request,theSession);
		theThread.myCurrentContext=contextRequested;
		theSession.currentTime(" RIPE after create context  : ");
		long endTimePush=System.nanoTime();
		long resultPushTime=endTimePush-startTimePush;
		// Nanoseconds to milliseconds, truncated: 2,500,000 ns adds 2 ms. myContextTime
		// accumulates across calls.
		resultPushTime/=1000000L;
		theSession.myContextTime+=resultPushTime;
		return theThread.myCurrentContext;
	}


	/**
	 * Returns true only if reformatting did not throw. A failed request still goes on to reformat
	 * with a null result.
	 */
	public boolean callWhereUsed(ENORelNavContext contextRequested,ENOSessionSingleton theSession,ENOThreadSingleton theThread)
	{
		boolean SPAnswer=false;


		JsonObject jsResult=null;


		// Input


		// Call

		Object theCaller= null;
		// All PIDs of the session are sent in one request.
		String PIDs=theSession.getTheWholePID();

		try{

			{

				ENORelNavConnection myConnection = new ENORelNavConnection();
				Context contextCEE = theThread.getdbContext();
				ENORelNavThreadContext specific=new ENORelNavThreadContext();
				specific.myContext=theThread.getdbContext();
				jsResult = myConnection.SendRequest( contextCEE,  theSession, PIDs,specific);
			}


		}
		catch(Exception eall)
		{
			ENORelNavSystemServices.doPrintln("ERROR while calling the ENORelNavConnection Java API : "+ eall.getMessage());
		}
		// reformat

		try{

			{

				// A fresh instance is used for reformatting. Its static fields are still shared.
				ENORelNavServices finalENORelNavServices= new ENORelNavServices();

				JsonObject outputEvent=finalENORelNavServices.reFormatWU(jsResult,theSession,theThread);
				SPAnswer=true;
			}


		}
		catch(Exception eall)
		{
			ENORelNavSystemServices.doPrintln("ERROR while calling the reFormat Java API.");
		}

		return SPAnswer;
	}
	private boolean callSpecificQuery(ENORelNavContext contextRequested,ENOSessionSingleton theSession,ENOThreadSingleton theThread) {
		return callGenericQuery( contextRequested, theSession, theThread, false);

	}

	/**
	 * Delegates with no thread-specific context.
	 */
	private boolean callGenericQuery(ENORelNavContext contextRequested,ENOSessionSingleton theSession,ENOThreadSingleton theThread,boolean fromFetch) {
		return callGenericQuery( contextRequested,  theSession,  theThread,  fromFetch, null);
	}

	private boolean callGenericQuery(ENORelNavContext contextRequested,ENOSessionSingleton theSession,ENOThreadSingleton theThread,boolean fromFetch,ENORelNavThreadContext specific) {
		boolean SPAnswer=false;


		JsonObject jsResult=null;

		// debug
		theSession.currentTime("callGenericQueryl Debut with "+theSession.getNbPID()+" IDs : ");


		// Input

		String PIDs=theSession.getTheWholePID();

		theSession.currentTime(" RIPE Step 1 avant call Navigate  : ");
		// Call

		try{


			{

				ENORelNavConnection myConnection = new ENORelNavConnection();
				Context contextCEE = theThread.getdbContext();

				jsResult = myConnection.SendRequest( contextCEE,  theSession, PIDs, specific);
			}


		}
		catch(Exception eall)
		{
			ENORelNavSystemServices.doPrintln("ERROR while calling the ENORelNavConnection Java API : "+ eall.getMessage());
			System.out.println("ERROR while calling the ENORelNavConnection Java API : "+ eall.getMessage());
			eall.printStackTrace();

		}
		theSession.currentTime(" RIPE Step 2 apres call Navigate , avant Format  : ");

		// reformat

		try{

			{

				ENORelNavServices finalENORelNavServices= new ENORelNavServices();
				// Version 1 selects the V100 output format. Any other value uses the where-used
				// format.
				if(theSession.myVersion==1)
				{
					 finalENORelNavServices.reFormatV100(jsResult,theSession,theThread,fromFetch);
				}
				else
				{
					 finalENORelNavServices.reFormatWU(jsResult,theSession,theThread);
				}
				SPAnswer=true;
			}


		}
		catch(Exception eall)
		{
			ENORelNavSystemServices.doPrintln("ERROR while calling the reFormat Java API.");
			eall.printStackTrace();
		}
		theSession.currentTime(" RIPE Step 3 apres Format  : ");
		theSession.currentTime("callGenericQueryl Fin  : ");
		return SPAnswer;
	}

	/**
	 * Always returns true. It registers the current PID first, then every other PID not yet known,
	 * and fetches details only for objects whose type is still empty.
	 */
	public boolean callWhereUsedaddFirstOne(ENOSessionSingleton theSession,ENOThreadSingleton theThread) throws Exception {

		if(theSession!=null  && !theSession.isFirstAlreadyAdded)
		{
			// Add first one to new object
			if(!theSession.getTheCurrentPID().isEmpty() && !theSession.containsObject(theSession.getTheCurrentPID()))
			{
				ENOMAPObject currentObj=null;

				ENOMAPObject obj=null;
				// A dummy object already held in the session is preferred over a new blank one.
				if(theSession.theDummyMapObjectInSession.containsKey(theSession.getTheCurrentPID()))
				{
					obj=theSession.theDummyMapObjectInSession.get(theSession.getTheCurrentPID());
				}
				else
				{
					obj=new ENOMAPObject(theSession.getTheCurrentPID(), "", "", "" ,  "",  "");
				}
				if(obj!=null)
				{
					currentObj=theSession.AddAndGet(obj);

					theSession.AddInPrevious(currentObj);

					// In tolerant mode objects are added without fetching their details.
					if(!ENORelNavSystemServices.doUseTolerantODTMode())
					{

						// An empty type marks an object whose details have not been fetched yet.
						if(currentObj.myType.isEmpty())
						{
							Map<String,ENOMAPObject> mNew20 = new HashMap<String, ENOMAPObject>();
							mNew20.put(theSession.getTheCurrentPID(),currentObj);
							finalFetchService.postFetch(theThread.myCurrentContext, theSession,mNew20);

						}

					}
				}
			}

			// Add all remaining PIDs
			int nbRelevantObjects=theSession.getNbPID();
			if(nbRelevantObjects>0)
			{
				ENOMAPObject currentObj=null;
				ENOMAPObject obj=null;
				String myCurrentPID="";

				// Unresolved objects are collected so they can be fetched in one batch instead of
				// one call per PID.
				Map<String,ENOMAPObject> mNew20 = new HashMap<String, ENOMAPObject>();
				for(int idu=0;idu<nbRelevantObjects;idu++)
				{
					myCurrentPID=theSession.getPID(idu);
					if(!theSession.containsObject(myCurrentPID))
					{
						obj=new ENOMAPObject(myCurrentPID, "", "", "" ,  "",  "");
						currentObj=null;
						if(obj!=null)
						{
							currentObj=theSession.AddAndGet(obj);
							if(currentObj!=null)
							{
								// Only the additional PIDs are flagged for checking. The current
								// PID added above is not.
								currentObj.myMustBeChecked=true;
							}
							theSession.AddInPrevious(currentObj);

							// currentObj must be non-null here.
							if(currentObj.myType.isEmpty())
							{
								mNew20.put(myCurrentPID,currentObj);
							}
						}

					}
				}

				// fetch second part
				if(!ENORelNavSystemServices.doUseTolerantODTMode())
				{

					if(!mNew20.isEmpty())
					{
						finalFetchService.postFetch(theThread.myCurrentContext, theSession,mNew20);
					}
				}
			}
		}
		return true;
	}





	/**
	 * Delegates to the four-argument overload with false.
	 */
	public Response doNavigate(ENOSessionSingleton theSession,ENOThreadSingleton theThread,HttpServletRequest httpReq) throws Exception
	{
		return 	 doNavigate(theSession, theThread,httpReq, false);
	}
}
