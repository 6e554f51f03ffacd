/*
 * Serves a set of POST endpoints that drive relation navigation over a shared per-widget session
 * object: ecosystem expansion, extraction, detail, path search, counts, procedures and import.
 * Most handlers follow one sequence: parse the JSON body, take the widget id from it, get the
 * session from ENOCaddie.doGetwithSession, lock on that session, reset its timers and TOS lists,
 * let doReadInput copy request options into it, then call a service such as doNavigate and return
 * that Response. Long-lived state sits in the session (PID array, TOS lists, switchManagement,
 * full action), which handlers change for a while and then restore. Per-request flags live in a
 * fresh ENOThreadSingleton. Each handler turns any exception into a 500 text response, and static
 * helpers load a bundled relation-set JSON once and merge it into role profiles.
 */
package com.lanvebex.enorelnav.rest;

import com.lanvebex.enorelnav.services.ENOCaddie;
import com.lanvebex.enorelnav.services.ENOMAPObject;
import com.lanvebex.enorelnav.services.ENOMAPProcedureDefinition;
import com.lanvebex.enorelnav.services.ENOMAPRelationDefinition;
import com.lanvebex.enorelnav.services.ENOMAPStepDefinition;
import com.lanvebex.enorelnav.services.ENORelAppsServices;
import com.lanvebex.enorelnav.services.ENORelNavBaseServices;
import com.lanvebex.enorelnav.services.ENORelNavContext;
import com.lanvebex.enorelnav.services.ENORelNavFetch;
import com.lanvebex.enorelnav.services.ENORelNavFindInContext;
import com.lanvebex.enorelnav.services.ENORelNavServices;
import com.lanvebex.enorelnav.services.ENORelNavSystemServices;
import com.lanvebex.enorelnav.services.ENOSessionSingleton;
import com.lanvebex.enorelnav.services.ENOThreadSingleton;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Class-level JAX-RS path; each method path is appended to it, so the navigate method answers at
 * /navigate/navigate and getecosystem at /navigate/getecosystem.
 */
@Path("/navigate")
public class ENORelNavigate {

	/**
	 * Used only for entering() traces in getecosystem, removeElements, getrelationcount,
	 * detailManagement, hideElements and excludeElements; everything else prints through
	 * ENORelNavSystemServices or System.out.
	 */
	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	private String _serviceid = "PADNavigate";
	
	/**
	 * True when the environment variable MAP_FORGET_RESPONSE_FOR_ODT exists at class load,
	 * whatever its value, even empty. When set, clear, computepath and fullImport return a null
	 * Response instead of their JSON, and computepath does so for its error case too.
	 */
	static boolean forget_response_odt_mod = 
	System.getenv("MAP_FORGET_RESPONSE_FOR_ODT")!= null ;
	/**
	 * Null unless set from outside. When odt_mod is on and this is non-null, setOptions,
	 * runProcedures and internalTest use it instead of the session looked up by widget id.
	 * internalTest also skips getOrCreateContext while it is non-null.
	 */
	public ENOSessionSingleton myENOSessionSingletonforODTOnly = null;
	/**
	 * Read once from the environment: any value of ADL_ODT_IN, including an empty one, turns this
	 * on for the life of the class.
	 */
	static final boolean odt_mod = 
	System.getenv("ADL_ODT_IN")!= null ;
	static final String FILE_SEPARATOR = File.separator;
	/**
	 * Prefix for class-loader resource names, which always use '/' whatever the platform, so this
	 * is not built from FILE_SEPARATOR.
	 */
	static final String thePatternDir = "RCC/";

	/**
	 * Resolves to RCC/ENORelCC_AppDefRelSet.json on the classpath; loadAppDefRelSet reads it.
	 */
	private static final String ENORELCC_SERVERJSON_FILE = thePatternDir  + "ENORelCC_AppDefRelSet.json";
	/**
	 * Parsed copy of the bundled relation-set file, shared by all instances. It starts null and is
	 * filled by the first getInitContent call.
	 */
	private static JsonObject _serverJSONSettings = null;

	
	
	/**
	 * Alias endpoint: gives the same body and request to getecosystem and returns its Response
	 * unchanged.
	 */
	@Path("/navigate")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response navigate(
			@Context HttpServletRequest request,
			InputStream is) {

		return this.getecosystem( request,  is);

	}

	
	/**
	 * Main ecosystem expansion. It picks or creates the session, then, under the session lock,
	 * resets per-command state and reads the input. It decides whether to first pull instance
	 * objects into the PID array, runs doNavigate once plus any extra rounds, may replace the
	 * result with detail JSON, and lets doCheckTicket have the final say.
	 */
	@Path("/getecosystem")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response getecosystem(
			@Context HttpServletRequest request,
			InputStream is) {

		// Stays null when no session is found, so the method returns null; JAX-RS then answers 204
		// with no body.
		Response myResponse = null ;

		try {
			_log.entering(this.getClass().getName(), "navigate");

			ENORelNavSystemServices.doPrintln("\n\n NEW NAVIGATE   : \n\n");
			// Taken before parsing and session lookup, so the startTimer call below also counts
			// that time.
			long currenttime = System.nanoTime();
			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();
			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOSessionSingleton mySessionSingleton = null;

			// A body that is not a JSON object makes readObject throw; the catch at the end turns
			// that into a 500.
			JsonObject aJsonObject = Json.createReader(is).readObject();

			// One thread object per request. It carries the command name, which is copied into the
			// session below, and the instance flags that the precompute step sets.
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			myaThreadSingleton.myIsLocalInstanceComputation = false;
			myaThreadSingleton.myCurrentCommand = "getecosystem";

			if (aJsonObject !=null )
			{
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			}

			// This id selects the session that doGetwithSession returns, so two widgets work on
			// separate graphs.
			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			// When true, a new session named "Full REST" is built for this request only. Nothing
			// done here then persists, and the later lock guards an object no other request can
			// see.
			boolean elevationflags = myRelNavServices.doGetRESTState(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

			if ( elevationflags )
				mySessionSingleton =  new ENOSessionSingleton("Full REST");
			else
				mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);

			if (mySessionSingleton !=null )
			{

				// Every handler that changes the session locks on the same object, so commands for
				// one widget run one at a time. Steps inside this block may assume no other
				// command touches the PID array or TOS lists meanwhile.
				synchronized(mySessionSingleton)
				{

					mySessionSingleton.myCurrentSessionCommand=myaThreadSingleton.myCurrentCommand;
					// Counts getecosystem calls on this session; setpreferences sets it back to 0.
					// The value is only printed here.
					mySessionSingleton.myGlobalTransactionID++;
					int global_mine = mySessionSingleton.myGlobalTransactionID;
					System.out.println("\n myGlobalTransactionID : "+ global_mine +" for "+theIDFromWidgetID);


					if (mySessionSingleton!=null)
					{
						// Called before doReadInput, so the context exists when the input is
						// applied; the returned object is not used in this method.
						ENORelNavContext auContext =  myRelNavServices.getOrCreateContext( request, mySessionSingleton, myaThreadSingleton);

						mySessionSingleton.addToInputLog(aJsonObject);
						mySessionSingleton.startTimer(currenttime,"getecosystem COMMAND");
						// Clears both TOS lists and resets the iteration count, counts-only flag
						// and current procedure. Leftovers from the previous command then can't
						// leak into this one.
						mySessionSingleton.cleanNewTOS();
						mySessionSingleton.cleanOldTOS();
						mySessionSingleton.myIteration=0;
						mySessionSingleton.mycountsOnly=false;
						mySessionSingleton.myCurrentProcedure ="";

						mySessionSingleton.resetTime();
						mySessionSingleton.myCommandStartTime = currenttime;

					}

					// Must run after the resets above. Anything it writes to the session, such as
					// an iteration count above 1 or the detail flag, would be lost if the resets
					// came later.
					myRelNavServices.doReadInput(aJsonObject, mySessionSingleton, myaThreadSingleton );

					boolean mySessionCountMode = mySessionSingleton.coutManagement;
					// Detail mode empties the whole graph and fills the ephemeral PID array, which
					// the end of this method uses to build the detail response. It also turns
					// instance mode on, count management off and marks fetch as done, so
					// navigation works on a fresh graph.
					if (mySessionSingleton.myEcoSystemWithDetail )
					{
						mySessionSingleton.cleanAllTOS();
						mySessionSingleton.fillTheEphemeralPIDArray();
						mySessionSingleton.myIsInInstanceMode = true;
						mySessionSingleton.coutManagement = false;
						mySessionSingleton.setFetchDone(true);
					}
					mySessionSingleton.currentDeltaTime("Time Getecosystem preparation : ");
					// Starts true, then the steps below can switch it off and on. The final value
					// decides whether instances are first gathered into the PID array before the
					// main navigation.
					boolean computeInstances = true;
					// a structure relation excluded in both directions disables the instance computation
					boolean excludedStructurePair =
							( mySessionSingleton.myExcludedRelations.contains("generic_structure_from")
							&& mySessionSingleton.myExcludedRelations.contains("generic_structure_to") )
							|| ( mySessionSingleton.myExcludedRelations.contains("v6_structure_from")
							&& mySessionSingleton.myExcludedRelations.contains("v6_structure_to") )
							|| ( mySessionSingleton.myExcludedRelations.contains("DBM_structure_from")
							&& mySessionSingleton.myExcludedRelations.contains("DBM_structure_to") )
							|| ( mySessionSingleton.myExcludedRelations.contains("mat_structure_from")
							&& mySessionSingleton.myExcludedRelations.contains("mat_structure_to") );

					if ( excludedStructurePair )
					{
						computeInstances = false ;
					}

					// The session's full action holds relation tokens, for example
					// "#generic_structure_from#". The checks below only look for substrings in it.
					String theLocalAction = mySessionSingleton.getFullAction();

					// A path needs either a structure relation or the auto-by-type token in the
					// action. It is then dropped again when getRelationshipsForComputedPath finds
					// no relations for that action.
					boolean computePath = theLocalAction.contains("_structure_") || theLocalAction.contains("use-auto-by-type-relations");
					if (computePath)
					{
						// Only its emptiness matters here; the list itself is not used.
						ArrayList<String> theComputedPath = myRelNavBaseServices.getRelationshipsForComputedPath(theLocalAction);
						if (theComputedPath.isEmpty())
							computePath = false;
					}


					// Without a path, instances are turned off, but the next check can turn them
					// back on.
					if (!computePath)
						computeInstances = false ;
					// Relations from the action that take part in instance management, asked for
					// with the "_from" direction.
					ArrayList<String> relationSymbolicNamesArray = myRelNavBaseServices.getRelationsNamesForInstanceManagement(theLocalAction, "_from");

					// A non-empty relation list overrides the path test unless a structure pair is
					// excluded. Example: an action with no "_structure_" text has computePath
					// false and computeInstances false; if this list holds one relation,
					// computeInstances becomes true again.
					if (!relationSymbolicNamesArray.isEmpty())
						if (excludedStructurePair == false )
							computeInstances = true ;

					// Snapshot taken before the direction checks below. Those may cancel the
					// precompute step, but the main doNavigate still receives this flag; only an
					// "out" direction clears it later.
					boolean navigateWithInstances = computeInstances;
					// Outside auto mode, the action must contain "_from" for instances to be
					// precomputed. In auto mode an excluded generic_structure_from cancels it
					// instead. Example: action "#x_structure_to#" in non-auto mode gives false
					// here.
					if ( (computeInstances) && (!theLocalAction.contains("use-auto-by-type-relations")) )
					{
						if (!theLocalAction.contains("_from"))
							computeInstances = false;
					}
					else if ( (computeInstances) && (theLocalAction.contains("use-auto-by-type-relations"))
							&& (mySessionSingleton.myExcludedRelations.contains("generic_structure_from")) )
					{
						// Auto mode needs the generic from-relation; with it excluded there is
						// nothing to expand from.
						computeInstances = false;
					}
					// Saved because the precompute step forces switchManagement to 11; it is put
					// back right after the main doNavigate.
					int currentSwictManagement = mySessionSingleton.switchManagement; 
					if (computeInstances)
					{

						// The precompute step replaces the action with one generic relation, so
						// the user's action is kept here and restored once the PID array is built.
						String savetheFullAction = mySessionSingleton.getFullAction();

						// Default expansion relation. Its "_to" form is used when the
						// from-relation is excluded, so the precompute step does not walk an
						// excluded relation.
						String theGenericInstanceRelation = "#generic_structure_from#";
						if ( mySessionSingleton.myExcludedRelations.contains("generic_structure_from") )
							theGenericInstanceRelation = "#generic_structure_to#";


						// With exactly one managed relation: a structure relation is used as is;
						// any other relation keeps the generic one and marks this as a local
						// instance computation on the thread object.
						if ((relationSymbolicNamesArray!=null) && (relationSymbolicNamesArray.size()==1)){
							String theOldGenericInstanceRelation = relationSymbolicNamesArray.get(0);
							if (theOldGenericInstanceRelation.contains("_structure_"))
								theGenericInstanceRelation =theOldGenericInstanceRelation;
							else
								myaThreadSingleton.myIsLocalInstanceComputation = true ;	
						}

						// Navigation below follows only this relation until the saved action is
						// restored.
						mySessionSingleton.setFullAction(theGenericInstanceRelation);
						// Off during the precompute navigation and switched back on before the PID
						// array is grown.
						myaThreadSingleton.myDirectioncheck = false;
						// With direction "out" this first navigation is skipped. Otherwise it runs
						// without instances, its Response is thrown away, and only its effect on
						// the session counts.
						if (! myaThreadSingleton.myCurrentDirection.equals("out"))
						{
							myRelNavServices.doNavigate(mySessionSingleton, myaThreadSingleton, request, false );
							// From here until the restore after the main navigation, doNavigate
							// runs with switchManagement 11.
							mySessionSingleton.switchManagement=11;
						} 

	// now compute all instances in the comming path. 
						myaThreadSingleton.myIsLocalInstanceComputation = false ;
						// Direction checks are back on for the main navigation that follows.
						myaThreadSingleton.myDirectioncheck = true;
						// The bound is read before the loop, so PIDs appended inside it are not
						// scanned again. For each original PID whose object has private type 0,
						// its instance objects are appended if not already present. Example: 2
						// PIDs, the first with instances X and Y, give 4 PIDs.
						int myInitializationLoopSize = mySessionSingleton.getNbPID();
						for( int iid = 0 ; iid < myInitializationLoopSize ;iid++)
						{
							ENOMAPObject anENOMAPObjectA = mySessionSingleton.getENOMAPObject(mySessionSingleton.getPID(iid));
							// Objects missing from the session and objects with a non-zero private
							// type add nothing here.
							if ((anENOMAPObjectA != null) && (anENOMAPObjectA.myPrivateType == 0))
								for( int iids = 0 ; iids < anENOMAPObjectA.myInstanceObjects.size() ;iids++)
								{
									String theObjectToAdd = anENOMAPObjectA.myInstanceObjects.get(iids);
									if (!mySessionSingleton.isInPIDArray(theObjectToAdd))
										mySessionSingleton.addAPID(theObjectToAdd);
								}

						}

						// Then every object that newObjectInTOS returns with a non-zero private
						// type is added by physical id, skipping ids already present. The PID
						// array ends up holding the starting objects, their instances and these
						// new objects.
						List<ENOMAPObject>  theListOfAddedObjects= mySessionSingleton.newObjectInTOS();
						for( int iid = 0 ; iid < theListOfAddedObjects.size() ;iid++)
						{
							ENOMAPObject anENOMAPObjectA = theListOfAddedObjects.get(iid);
							if ((anENOMAPObjectA != null) && (anENOMAPObjectA.myPrivateType !=0 )  ){
								String theObjectToAdd = anENOMAPObjectA.myPhysicalId;
								if (!mySessionSingleton.isInPIDArray( theObjectToAdd))
									mySessionSingleton.addAPID(theObjectToAdd);
							}

						}

						// Restores the user's action, so the main navigation runs on it and not on
						// the generic relation.
						mySessionSingleton.setFullAction(savetheFullAction);

					}

					// An "out" direction never navigates with instances, even when the precompute
					// step was planned.
					if (myaThreadSingleton.myCurrentDirection.equals("out") )
						navigateWithInstances = false ;

					// First real navigation. Its Response can still be replaced by extra rounds,
					// by detail JSON or by a ticket error.
					myResponse = myRelNavServices.doNavigate(mySessionSingleton, myaThreadSingleton, request, navigateWithInstances );
					// Restored here, so switchManagement is back to its value from before the
					// command when the extra rounds below save it.
					mySessionSingleton.switchManagement = currentSwictManagement;

					// Remembers objects already used as seeds, so each round starts only from
					// objects it has not seen before. contains relies on ENOMAPObject equality.
					ArrayList<ENOMAPObject>  theCumulativeList = new ArrayList<ENOMAPObject>();

					// A count of N gives N-1 extra rounds after the first navigation. Example:
					// myIteration 3 runs rounds 0 and 1, so three doNavigate calls in all besides
					// the optional precompute; 0 or 1 gives one call.
					if (mySessionSingleton.myIteration >1)
					{
						int theSwitch = mySessionSingleton.switchManagement;
						// Rounds run with switchManagement 11; the value saved just above is put
						// back after the loop.
						mySessionSingleton.switchManagement = 11;

						for ( int aIteration = 0 ; aIteration < mySessionSingleton.myIteration-1 ; aIteration++)
						{
							mySessionSingleton.currentTime("GetEcosystem Start iteration "+aIteration+" : ");

							// Each round starts from an empty PID array filled only with new TOS
							// objects not in the cumulative list. With none left, the round
							// navigates from an empty PID array.
							mySessionSingleton.ClearPIDArray();

							List<ENOMAPObject>  theNewObjects =  mySessionSingleton.newObjectInTOS();
							for( int iid = 0 ; iid < theNewObjects.size() ;iid++)
							{
								ENOMAPObject aENOMAPObject = theNewObjects.get(iid);

								if (!theCumulativeList.contains(aENOMAPObject))
								{

									// Seeds by getKey, while the precompute step uses
									// myPhysicalId.
									mySessionSingleton.addAPID(aENOMAPObject.getKey());
									theCumulativeList.add(aENOMAPObject);
								}
							}
							// Only the last round's Response is kept.
							myResponse = myRelNavServices.doNavigate(mySessionSingleton, myaThreadSingleton, request, navigateWithInstances );
							mySessionSingleton.currentTime("GetEcosystem End iteration "+aIteration+" : ");
						}

						// Restores the value that was in place after the main navigation.
						mySessionSingleton.switchManagement = theSwitch;
					}

					// In detail mode with one ephemeral PID, the single-id getDetail gives the
					// response; with more, the list form is used. A null result, or an empty
					// ephemeral array, keeps the navigation Response.
					if ((mySessionSingleton.myEcoSystemWithDetail) && (mySessionSingleton.theEphemeralPIDArray.size() == 1)) {
						JsonObject header0 = mySessionSingleton.getDetail(mySessionSingleton.theEphemeralPIDArray.get(0), true, myaThreadSingleton);

						if (header0 != null)
							myResponse = Response.ok(header0.toString()).build();
					}
					else if ((mySessionSingleton.myEcoSystemWithDetail) && (mySessionSingleton.theEphemeralPIDArray.size() > 1)) {
						// The list form gets the whole array in one call.
						JsonObject header0 = mySessionSingleton.getDetail(mySessionSingleton.theEphemeralPIDArray, true, myaThreadSingleton);

						if (header0 != null)
							myResponse = Response.ok(header0.toString()).build();
					}
					// Checked last, so a non-null error Response from doCheckTicket replaces any
					// result built above.
					Response theErrorResponse  = ENORelNavServices.doCheckTicket( mySessionSingleton,  myaThreadSingleton,  request);
					if (theErrorResponse!=null)
						myResponse = theErrorResponse ;

					mySessionSingleton.currentTime("GetEcosystem COMMAND Global Time  : ");
					// Reset so the next command on this session does not inherit the iteration
					// count.
					mySessionSingleton.myIteration=0;
				}

				if (mySessionSingleton!=null)
				{
					// Checked after the lock is released; dumpinfile defaults to false and nothing
					// in this class sets it.
					if (dumpinfile)
						mySessionSingleton.dumpInFile( true,  true,true );
				}

			}

		}
		catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::getecosystem"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			// The body is plain text: the service name, then the exception message, which reads
			// "null" when the exception has none.
			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;


	}
	
	/**
	 * Public instance flag read only at the end of getecosystem.
	 */
	public boolean dumpinfile = false;

	/**
	 * Extracts objects into the session graph. It gets the main session and, if the body names
	 * one, a side-panel session. Under the main lock it reads input, extracts each requested id
	 * with switchManagement 10, asks the side panel for ids that failed, and can then navigate
	 * from all attempted ids with switchManagement 11. At the end switchManagement gets its
	 * original value back.
	 */
	@Path("/extract")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response extract(
			@Context HttpServletRequest request,
			InputStream is) {


		ENORelNavSystemServices.doPrintln("\n\n Extract for MAP  : \n\n");
		Response myResponse = null ;

		try {

		ENOSessionSingleton mySessionSingleton = null;

		String myid ="";
		JsonObject aJsonObject = null;
		boolean computePath = true;
		boolean add2PIDArray = true;
		int currentSwictManagement = 0;

 			// Malformed JSON throws and ends in the 500 branch below.
 			aJsonObject = Json.createReader(is).readObject();



			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			myaThreadSingleton.myCurrentCommand = "extract";	
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			ENORelNavServices myRelNavServices = new ENORelNavServices();
			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			// An empty side-panel id means no side-panel session is looked up, which turns off
			// side-panel retrieval and the added-relations navigation below.
			String theIDFromSidePanelWidgetID = myRelNavServices.doGetSidePanelwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;
			ENOSessionSingleton aSidePanelSessionSingleton = null;

			// Looked up outside the lock; only the main session is locked, never the side-panel
			// one.
			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);

			if (!theIDFromSidePanelWidgetID.isEmpty())
			{
				aSidePanelSessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromSidePanelWidgetID);
			}

			if (mySessionSingleton !=null )
			{

				
				synchronized(mySessionSingleton)
				{
				
					if (mySessionSingleton!=null)
					{
						mySessionSingleton.addToInputLog(aJsonObject);
						mySessionSingleton.resetTime();
						mySessionSingleton.myCommandStartTime = System.nanoTime();
					}


					// Cleared before doReadInput, so after it the PID array holds only ids this
					// request supplied.
					mySessionSingleton.ClearPIDArray();
					myRelNavServices.doReadInput(aJsonObject , mySessionSingleton, myaThreadSingleton);

					if (aJsonObject != null)
					{
						// Falls back to "" when absent; only used when the input left the PID
						// array empty.
						myid = aJsonObject.getString("id", "");

					}

					if (aJsonObject != null)
					{

						// Both default to true when the key is missing or not a boolean, so a bare
						// body navigates after extraction and sends failed ids to the side panel.
						computePath = aJsonObject.getBoolean("navigate", true);
						add2PIDArray = aJsonObject.getBoolean("forceExtract", true);

					}
					// Read after doReadInput, so it reflects this request's input.
					boolean addEcosystemForextracted = myaThreadSingleton.myaddEcosystemForextracted;
					if (mySessionSingleton!=null)
					{
						// Saved so it can be restored at the end. A value of 1 first switches the
						// TOS lists, and extraction then runs with switchManagement 10.
						currentSwictManagement = mySessionSingleton.switchManagement; 
						if (currentSwictManagement ==1)
							mySessionSingleton.switchTOS();
						mySessionSingleton.switchManagement=10;
					}

					mySessionSingleton.cleanNewTOS();
					mySessionSingleton.cleanOldTOS();

					// The requested ids are copied out and the PID array is cleared. Extraction
					// then starts from an empty array, and the copy is what gets extracted and
					// later navigated from.
					int myIniitalArraySize = mySessionSingleton.getNbPID();
					ArrayList<String> tmpstringTransactionIDArray = new ArrayList<String>();
					ArrayList<String> tmpstringSidePanelIDArray = new ArrayList<String>();
					ArrayList<String> tmpstringTransactionExtractedIDArray = new ArrayList<String>();

					for( int iid = 0 ; iid < myIniitalArraySize ;iid++)
					{
						tmpstringTransactionIDArray.add( mySessionSingleton.getPID(iid));
					}
					mySessionSingleton.ClearPIDArray();

					// With no PIDs from the input, the body's id is extracted instead; its return
					// status is ignored, so it is never sent to the side panel.
					if (0==myIniitalArraySize)
					{

						myRelNavServices.doExtractObject(myid,mySessionSingleton);
						tmpstringTransactionExtractedIDArray.add(myid);
					}
					else
					{
						for( int iid = 0 ; iid < myIniitalArraySize ;iid++)
						{
							String elementToExtract = tmpstringTransactionIDArray.get(iid);
							// Every id is added to the extracted list whatever its status. Ids
							// that report false are also queued for the side panel, but only when
							// forceExtract is true and a side-panel session exists.
							boolean returnstat = myRelNavServices.doExtractObject(elementToExtract,mySessionSingleton);
							tmpstringTransactionExtractedIDArray.add(elementToExtract);
						
							if ((returnstat == false) && (add2PIDArray==true))
								if (aSidePanelSessionSingleton!=null)
								{
									tmpstringSidePanelIDArray.add(elementToExtract);
								}
							
							}


						if (!tmpstringSidePanelIDArray.isEmpty())
						{
							if (aSidePanelSessionSingleton!=null)
							{

								// Its Response is only kept when navigation below does not run,
								// since doNavigate overwrites myResponse.
								myResponse = myRelNavServices.doRetrieveElementFromSidePanel(  tmpstringSidePanelIDArray,
										mySessionSingleton,
										myaThreadSingleton, 
										aSidePanelSessionSingleton);

							}
						}
					}
					// Navigation includes the added relations only when the input asked for the
					// extracted ecosystem, the PID array is non-empty after extraction and a
					// side-panel session exists.
					boolean computeTheAddedRelations = false ;
					if ((addEcosystemForextracted) && (mySessionSingleton.getNbPID()>0))
					{
						if (aSidePanelSessionSingleton!=null)
						{

							computeTheAddedRelations = true;
							// Gives switchManagement back its original value early; when
							// navigation runs it is set to 11 again at once, so this only shows
							// when navigate is false.
							mySessionSingleton.switchManagement= currentSwictManagement;

						} 
					}

					if (computePath == true)
					{

						// Navigation starts from every id that was attempted, including those
						// whose extraction reported false.
						mySessionSingleton.setPIDArray(tmpstringTransactionExtractedIDArray);

						mySessionSingleton.switchManagement = 11;

					// Extraction alone with navigate false and no side-panel retrieval leaves
					// myResponse null, which the container sends as 204.
					myResponse = myRelNavServices.doNavigate(mySessionSingleton, myaThreadSingleton, request, computeTheAddedRelations );
					}


					if (mySessionSingleton!=null)
					{
						// Always restored, whichever branches ran, so later commands see the
						// session's original switchManagement.
						mySessionSingleton.switchManagement= currentSwictManagement;

					}
					
				}

			}
			
		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::extract";
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();

			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}


		return myResponse;


	}



	/**
	 * Returns detail JSON for one id. Under the lock it restarts timers, reads input, sets the id
	 * as current PID and asks the session for its detail. A null detail gives a 200 with a KO
	 * status, not an error code.
	 */
	@Path("/detail")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response detail(
			@Context HttpServletRequest mycontext,
			InputStream is) {
		Response myResponse = null ;
		try {

		ENORelNavSystemServices.doPrintln("\n\n Detail for MAP  : \n\n");
		long currenttime = System.nanoTime();		
		ENOSessionSingleton mySessionSingleton = null;

		String myid ="";
		JsonObject aJsonObject = null;

			ENORelNavServices myRelNavServices = new ENORelNavServices();

			aJsonObject = Json.createReader(is).readObject();
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			myaThreadSingleton.myCurrentCommand = "detail";	
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);
		

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

			mySessionSingleton = aENOCaddie.doGetwithSession( mycontext,  myresponse,  theIDFromWidgetID);
			if (mySessionSingleton !=null )
			{

				
				synchronized(mySessionSingleton)
				{
					// Taken again inside the lock, so this command's timer leaves out time spent
					// waiting for another command on the same session.
					currenttime = System.nanoTime();
					mySessionSingleton.resetTime();
					mySessionSingleton.myCommandStartTime = currenttime;
					mySessionSingleton.startTimer(currenttime,"getdetail");
					mySessionSingleton.myCurrentSessionCommand=myaThreadSingleton.myCurrentCommand;

					if (aJsonObject !=null )
						ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");
					// Input is applied before the id is read, so options in the body affect
					// getDetail below.
					myRelNavServices.doReadInput(aJsonObject, mySessionSingleton, myaThreadSingleton );
					
					if (mySessionSingleton!=null)
					{
						mySessionSingleton.addToInputLog(aJsonObject);
					}
					// getString without a default throws when "id" is missing or not a string. The
					// local catch keeps myid at "" and carries on to getDetail.
					try {

						if (aJsonObject != null)
						{
							myid = aJsonObject.getString("id");

						}}catch (Exception anException) {
							ENORelNavSystemServices.doPrintln(" Error retrieving ResourceID method #1 : "+anException.getMessage());
						}
					if(mySessionSingleton!=null)
					{
				// Context is created before getDetail; the return value is not used here.
				ENORelNavContext auContext = myRelNavServices.getOrCreateContext(mycontext, mySessionSingleton, myaThreadSingleton);
				mySessionSingleton.currentTime("getdetail before mySessionSingleton.getDetail  : ");
				// Current PID is set before getDetail and not cleared afterwards.
				mySessionSingleton.setTheCurrentPID(myid);		
				// The false argument differs from getecosystem's detail mode, which passes true.
				JsonObject header0 = mySessionSingleton.getDetail(myid, false, myaThreadSingleton);
				mySessionSingleton.currentTime("getdetail after mySessionSingleton.getDetail  : ");
				// Both success and a missing detail answer HTTP 200; callers tell them apart by
				// the status field.
				if (header0 != null)
					myResponse = Response.ok(header0.toString()).build();
				else
					myResponse = Response.ok("{\"status\": \"KO\"}").build();
					}
					else
					{
						ENORelNavSystemServices.doPrintln("\n\n NUL SESSION   : \n\n");
						myResponse = Response.ok("{\"status\": \"KO\"}").build();
					}

					mySessionSingleton.currentTime("getdetail Global Time  : ");
				}
			}



		}
		catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::detail"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;


	}
	
	/**
	 * Returns the session's whole graph as JSON. Unlike the navigation handlers, it neither locks
	 * the session nor calls doReadInput; the body only supplies the widget id.
	 */
	@Path("/getcurrentgraph")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response getcurrentgraph(
			@Context HttpServletRequest mycontext,
			InputStream is) {
		Response myResponse = null ;
		try {

		ENORelNavSystemServices.doPrintln("\n\n getcurrentgraph for MAP  : \n\n");

		ENOSessionSingleton mySessionSingleton = null;
		ENORelNavServices myRelNavServices = new ENORelNavServices();


		ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();

		JsonObject aJsonObject = Json.createReader(is).readObject();


		if (aJsonObject !=null )
			ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

		String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

		HttpServletResponse myresponse = null;
		ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

		mySessionSingleton = aENOCaddie.doGetwithSession( mycontext,  myresponse,  theIDFromWidgetID);

		if (mySessionSingleton !=null )
		{

			// The thread object is fresh, with no command name set. A null result would throw on
			// toString and end in the 500 branch.
			JsonObject header0 = mySessionSingleton.allToJSONResult(myaThreadSingleton);

			myResponse = Response.ok(header0.toString()).build();
		}
					else
					{
						ENORelNavSystemServices.doPrintln("\n\n NUL SESSION   : \n\n");
						// A missing session gives 500 here, while detail answers 200 with KO for
						// the same case.
						myResponse = Response.status(500).entity("Error in ENORelNavigate::getcurrentgraph : NULL Session" ).build();
					}

		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::getcurrentgraph";
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();

			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;


	}

	/**
	 * Resets the session's navigation preferences and applies new ones from the body. Exclusions,
	 * instance mode, counts-only, object-type counting, full import, the transaction counter and
	 * the first-added flag are reset before doReadInput, so the request replaces earlier
	 * preferences instead of adding to them. The graph is cleared afterwards.
	 */
	@Path("/setpreferences")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response setpreferences(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			ENORelNavSystemServices.doPrintln("\n\n setpreferences for MAP  : \n\n");

			ENOSessionSingleton mySessionSingleton = null;

			JsonObject aJsonObject = null;
			ENORelNavServices myRelNavServices = new ENORelNavServices();

			aJsonObject = Json.createReader(is).readObject();
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();


			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");


			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);
			if (mySessionSingleton !=null )
			{

				synchronized(mySessionSingleton)
				{


				
				// Without this clear, relations excluded by an earlier request would stay excluded
				// even when this request leaves them out.
				mySessionSingleton.myExcludedRelations.clear();
				mySessionSingleton.mycountsOnly = false;
				mySessionSingleton.addToInputLog(aJsonObject);
				mySessionSingleton.myIsInInstanceMode = false;
				mySessionSingleton.myUseObjectTypeModeOnCount=false;
				mySessionSingleton.myFullImportIsOn=false;
				// getecosystem increments this counter, so it starts again from 1 after a
				// preference change.
				mySessionSingleton.myGlobalTransactionID=0;
				mySessionSingleton.isFirstAlreadyAdded=false;
				boolean resetStatus = false ;

				// The boolean from doReadInput becomes the status field only; both outcomes answer
				// HTTP 200.
				resetStatus = myRelNavServices.doReadInput(aJsonObject, mySessionSingleton, myaThreadSingleton );

				if (resetStatus)
				{
					ENORelNavSystemServices.doPrintln("\n\n NUL SESSION   : \n\n");
					myResponse = Response.ok("{\"status\": \"OK\"}").build();	
				}else {
					ENORelNavSystemServices.doPrintln("\n\n NUL SESSION   : \n\n");
					myResponse = Response.ok("{\"status\": \"KO\"}").build();
				}
				// Runs whatever the status, so any preference change drops the current graph.
				mySessionSingleton.cleanAllTOS();
				}
			}else
			{
				ENORelNavSystemServices.doPrintln("\n\n NUL SESSION   : \n\n");
				// Only a missing session gives an error code here.
				myResponse = Response.status(500)
						.entity(" Error in ENORelNavigate::setpreferences : mySessionSingleton is null").build();
			}


		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::setpreferences"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;

	}
	
	/**
	 * Empties the session graph under its lock. The OK body is sent even when no session is found,
	 * unless the forget flag is set, in which case null (204) is returned.
	 */
	@Path("/clear")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response clear(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			ENORelNavSystemServices.doPrintln("\n\n clear for MAP  : \n\n");

			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOSessionSingleton mySessionSingleton = null;

			JsonObject aJsonObject = Json.createReader(is).readObject();

			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");


			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);
			
			if (mySessionSingleton !=null )
			{
				synchronized(mySessionSingleton)
				{
				mySessionSingleton.cleanAllTOS();
				}
			}

			// A non-null literal, so the entity is always set on the builder below.
			String theConainerJSON =  "{\"status\": \"OK\"}";
			
			if (forget_response_odt_mod)
			{
				myResponse = null ;
			}
			else
			{
				Response.ResponseBuilder rb = Response.status(Response.Status.OK);
				if (theConainerJSON != null)
					rb.entity(theConainerJSON);

				myResponse =rb.build();
			}

		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::clear";
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();

			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;

	}
	
	/**
	 * Finds relation paths between idFrom and idTo. Each input field is read in its own try, so a
	 * missing one keeps its default. It clears the session's path state, runs ComputePath and
	 * instance lookup, and with bothWays repeats from idTo to idFrom and merges the results.
	 * Duplicates are removed, paths are fetched and the reformatted JSON is returned.
	 */
	@Path("/computepath")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response computepath(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			ENORelNavSystemServices.doPrintln("\n\n computepath  : \n\n");

			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();


			ENOSessionSingleton mySessionSingleton = null;

			JsonObject aJsonObject = Json.createReader(is).readObject();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");


		

			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);


			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			int aSessionSingleton = 0;

			// Unlike most handlers, no null check or lock follows. The session is used directly,
			// so a missing session throws and ends in the error branch.
			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);
			

			String id1 = "";
			String id2 = "";

			// True means the forward direction; reverseDirection true in the body makes it false.
			boolean direction = true ; 
			// Only a boolean true under bothWays turns on the second pass.
			boolean computeInBothDirection = false ;
	
			int theTmpStorageComputationLevel = 0 ;

			try { 

				if (aJsonObject != null)
				{
					// A missing idFrom is logged and leaves id1 as "".
					id1 = aJsonObject.getString("idFrom");

				}

			} catch (Exception anException) {
				ENORelNavSystemServices.doPrintln(" Error retrieving theFrom method #1 : "+anException.getMessage());
			}


			try { 

				if (aJsonObject != null)
				{
					id2 = aJsonObject.getString("idTo");

				}

			} catch (Exception anException) {

				ENORelNavSystemServices.doPrintln(" Error retrieving theTo method #1 : "+anException.getMessage());
			}

			try { 

				if (aJsonObject != null)
				{
					// getBoolean with a default does not throw for a missing or non-boolean value,
					// so this try only guards other failures.
					direction = !aJsonObject.getBoolean("reverseDirection", false);

				}

			} catch (Exception anException) {

				ENORelNavSystemServices.doPrintln(" Error retrieving reverseDirection method #1 : "+anException.getMessage());
			}

			try { 

				if (aJsonObject != null)
				{
					computeInBothDirection = aJsonObject.getBoolean("bothWays", false);

				}

			} catch (Exception anException) {

				ENORelNavSystemServices.doPrintln(" Error retrieving bothWays method #1 : "+anException.getMessage());
			}

			// Stored on the session before ComputePath, so the path search can read them.
			mySessionSingleton.setLastComputeDirection(direction);
			mySessionSingleton.setComputeBothDirection(computeInBothDirection);



			// ComputePath and the update calls below add to these session lists, so they are
			// emptied first; otherwise paths from an earlier request would be mixed in.
			mySessionSingleton.theListOfPath.clear();

			mySessionSingleton.theCurrentPath.ClearPath();
			mySessionSingleton.clearInstancesStack();
			// The start id is the current PID during the first pass; the reverse pass switches it
			// to id2.
			mySessionSingleton.setTheCurrentPID(id1);

			// Global setting; when true, paths are also taken from an empty instance stack after
			// each pass.
			boolean theComputePathForAllProfiles = ENOMAPRelationDefinition.getComputePathForAll();

			// path in 1 direction

			ENORelNavFindInContext atmmRelNavFindInContext = new ENORelNavFindInContext();

			if (atmmRelNavFindInContext != null) {
				// Called before doGetInstances, which then fills the instance stack that
				// updatePathListFromInstancesStack turns into paths.
				atmmRelNavFindInContext.ComputePath(mySessionSingleton, id1, id2, direction);
			}

			List tmpListOfPath = null; 
			myRelNavServices.doGetInstances( mySessionSingleton,  myaThreadSingleton,  request);
			// Order matters: the stack must be filled by doGetInstances before it is copied into
			// the path list.
			mySessionSingleton.updatePathListFromInstancesStack();
			
			if ( theComputePathForAllProfiles)
				mySessionSingleton.updatePathListFromEmtyStackIfNeeded();
	
			tmpListOfPath = mySessionSingleton.theListOfPath;
				
			// Copy of the first pass's paths, needed because the reverse pass clears
			// theListOfPath.
			List theComputedPathFold= new ArrayList<>();
			if ((tmpListOfPath != null ) && (tmpListOfPath.size()>0))
				theComputedPathFold.addAll(tmpListOfPath);

			// path in another  direction

			if (computeInBothDirection == true)
			{
				if (atmmRelNavFindInContext != null) {
					mySessionSingleton.theListOfPath.clear();
					mySessionSingleton.theCurrentPath.ClearPath();
					mySessionSingleton.clearInstancesStack();
					mySessionSingleton.setTheCurrentPID(id2);
					// The reverse pass swaps the endpoints but keeps the same direction flag.
					atmmRelNavFindInContext.ComputePath(mySessionSingleton, id2, id1, direction);



					myRelNavServices.doGetInstances( mySessionSingleton,  myaThreadSingleton,  request);
					mySessionSingleton.updatePathListFromInstancesStack();
					if ( theComputePathForAllProfiles) {
						mySessionSingleton.updatePathListFromEmtyStackIfNeeded();
					}


					// Final list: reverse-pass paths first, then the saved first-pass paths.
					// Example: 2 paths one way and 1 the other give 3 before duplicates are
					// removed.
					if ((theComputedPathFold != null) && (theComputedPathFold.size()> 0) )
						mySessionSingleton.theListOfPath.addAll(theComputedPathFold);

				}
			}


			// Runs after the merge, so a path found in both passes is listed once.
			mySessionSingleton.removeDuplicatesPaths();

			ENORelNavContext myContextZ = null ;

			ENORelNavSystemServices.doPrintln("Creating the context.");
			// The context must exist before postFetchForPath, and reFormat reads the session state
			// that fetch leaves behind.
			myContextZ = myRelNavServices.getOrCreateContext(request, mySessionSingleton, myaThreadSingleton);
			ENORelNavFetch aENORelNavFetch = new ENORelNavFetch();
			aENORelNavFetch.postFetchForPath(myContextZ, mySessionSingleton);
			JsonObject theResultJSONFile = null ;
			
			theResultJSONFile = atmmRelNavFindInContext.reFormat(mySessionSingleton);
			String theResultJSON_String = theResultJSONFile.toString();
			// In forget mode the computed JSON is dropped and null is returned.
			if (forget_response_odt_mod)
			{
				myResponse = null ;
			}
			else
			{
				myResponse = Response.ok(theResultJSON_String).build();
			}
			

		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::computepath"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			// Forget mode also suppresses the error response, so even a failure returns null.
			if (forget_response_odt_mod)
			{
				myResponse = null ;
			}
			else
			{
			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();
			}

		}

		return myResponse;

	}
	
	
	/**
	 * Extracts counts for one id, a list of ids, or both. Each id is run through
	 * manageCountInInput with a temporary current PID, then doExtractCount with switchManagement
	 * 11. It can add newly found ids to the PID array and navigate with instances, and restores
	 * switchManagement at the end.
	 */
	@Path("/splitCount")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response splitCount(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			ENORelNavSystemServices.doPrintln("\n\n splitCount for MAP  : \n\n");

			ENOSessionSingleton mySessionSingleton = null;

			String myid ="";
			JsonObject aJsonObject = null;
			boolean computePath = true;
			int currentSwictManagement = 0;
			

			aJsonObject = Json.createReader(is).readObject();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			myaThreadSingleton.myCurrentCommand = "splitCount";	

			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);


			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			int aSessionSingleton = 0;
			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);

			try { 
				aJsonObject = Json.createReader(is).readObject();

			} catch (Exception anException) {

				ENORelNavSystemServices.doPrintln("ERROR while parsing JSON input parameters.");
			}


			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			if (mySessionSingleton!=null)
			{
				synchronized(mySessionSingleton)
				{
				mySessionSingleton.addToInputLog(aJsonObject);
				mySessionSingleton.resetTime();
				mySessionSingleton.myCommandStartTime = System.nanoTime();
				// Read before the id fields are processed; it was set by whatever the thread
				// object held at creation, since no doReadInput call comes first in this handler.
				boolean addEcosystemForextracted = myaThreadSingleton.myaddEcosystemForextracted;
				ArrayList<String> theListOfIds = new ArrayList<String>();

				// A missing "id" throws inside this try and is logged, so a body with only "ids"
				// still works.
				try { 

					if (aJsonObject != null)
					{
						myid = aJsonObject.getString("id");
		                theListOfIds.add(myid);
		                // The current PID is set only for the manageCountInInput call and reset to
		                // "" right after.
		                mySessionSingleton.setTheCurrentPID(myid);
		                myRelNavServices.manageCountInInput(mySessionSingleton, myaThreadSingleton);
		                mySessionSingleton.setTheCurrentPID("");

					}

				} catch (Exception anException) {

					ENORelNavSystemServices.doPrintln(" Error retrieving ResourceID method #1 : "+anException.getMessage());
				}

				try { 

					if (aJsonObject != null)
					{
						// getJsonArray returns null for a missing key, so "ids" is optional. Each
						// element must be a string, or getString throws and the rest of the array
						// is skipped.
						JsonArray theInputArray = aJsonObject.getJsonArray("ids");
						if (theInputArray!=null && !theInputArray.isEmpty())
						{
			                // Cleared only when a non-empty "ids" array is given, before its
			                // elements are processed.
			                mySessionSingleton.ClearPIDArray();
			                int s = theInputArray.size();
			                // Example: {"id":"A","ids":["A","B"]} gives the list A, A, B, so A is
			                // counted twice.
			                for(int j = 0; j < s; j++) {
			                	myid = theInputArray.getString(j);
								theListOfIds.add(myid);
				                mySessionSingleton.setTheCurrentPID(myid);
				                myRelNavServices.manageCountInInput(mySessionSingleton, myaThreadSingleton);
				                mySessionSingleton.setTheCurrentPID("");
			                }
							ENORelNavSystemServices.doPrintln("\n  inputdata ids   : " + mySessionSingleton.getTheWholePID().toString() + "\n");

						}

					}

				} catch (Exception anException) {

					ENORelNavSystemServices.doPrintln(" Error retrieving ids list method #1 : "+anException.getMessage());
				}

				try { 

					if (aJsonObject != null)
					{

						computePath = aJsonObject.getBoolean("navigate", true);

					}

				} catch (Exception anException) {

					ENORelNavSystemServices.doPrintln(" Error retrieving fetch management method #1 : "+anException.getMessage());
				}


				// Saved for restoring at the end. A value of 1 first switches the TOS lists, then
				// counting runs with 11.
				if (mySessionSingleton!=null)
				{
					currentSwictManagement = mySessionSingleton.switchManagement; 
					if (currentSwictManagement ==1)
						mySessionSingleton.switchTOS();
					mySessionSingleton.switchManagement=11;
				}
				// now update  the core management: 
				
				mySessionSingleton.ClearPIDArray();
				// TOS lists are emptied so the new-object lists below only show what
				// doExtractCount adds in this request.
				mySessionSingleton.cleanNewTOS();
				mySessionSingleton.cleanOldTOS();

					// Runs in input order, the single id first and then the array ids.
					for (int i=0; i<theListOfIds.size(); i++) {
						myRelNavServices.doExtractCount(theListOfIds.get(i),mySessionSingleton, myaThreadSingleton);

					}

					System.out.println("\n     myNewIDsInTOS : "+ myaThreadSingleton.myNewIDsInTOS.size());

					// When the extracted ecosystem was asked for, ids that doExtractCount added to
					// the TOS become the starting PIDs for navigation.
					if (( addEcosystemForextracted )&&( !myaThreadSingleton.myNewIDsInTOS.isEmpty() ))
					{
						for (int m=0; m<myaThreadSingleton.myNewIDsInTOS.size(); m++){
							mySessionSingleton.addAPID(myaThreadSingleton.myNewIDsInTOS.get(m));
						}

					}

					// With navigate false no navigation runs and myResponse stays null, so the
					// container answers 204.
					if (computePath == true)
						myResponse = myRelNavServices.doNavigate(mySessionSingleton, myaThreadSingleton, request, true );


					if (mySessionSingleton!=null)
					{
						// Restored inside the lock, so other commands never see the temporary 11.
						mySessionSingleton.switchManagement= currentSwictManagement;
					}

			    }
				
			}

		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::splitCount";
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();

			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;

	}
	
	/**
	 * Returns the relation-set profiles for a list of roles, merged with the bundled relation
	 * sets. It also stores the roles on the session. The profile format is chosen from
	 * profileVersion and automode in the body.
	 */
	@Path("/getProfiles")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response getProfiles(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			ENORelNavSystemServices.doPrintln("\n\n getProfiles for MAP  : \n\n");

			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();

			// Profiles are loaded once and kept by the base services; later calls reuse them.
			if (myRelNavBaseServices.GetProfileMap_by_type() == null)
			{
				myRelNavBaseServices.loadProfiles();
			}


			JsonObject aJsonObject = null;

			aJsonObject = Json.createReader(is).readObject();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			String myid ="";
			ArrayList<String> theListOfIds = new ArrayList<String>();
			// Defaults are version 2, no automode and an empty language when the body leaves them
			// out.
			int profileVersion = 2;
			boolean automode = false;
			String sessionSpecificLanguage  = "";
			if (aJsonObject != null)
			{
					// The roles array is optional; without it the role list stays empty.
					JsonArray theInputArray = aJsonObject.getJsonArray("roles");
					if (theInputArray!=null  )
					{
		                int s = theInputArray.size();
		                for(int j = 0; j < s; j++) {
		                	myid = theInputArray.getString(j);
							theListOfIds.add(myid);
		                }
						ENORelNavSystemServices.doPrintln("\n  inputdata roles   : " + theListOfIds.toString() + "\n");

					}


					profileVersion = aJsonObject.getInt("profileVersion",2);
					automode = aJsonObject.getBoolean("automode",false);
					sessionSpecificLanguage = aJsonObject.getString("lang","");
			}
			
			JsonObject appropriateRelationSetData = null ;

			// Version 2 or automode uses the new builder with publishing output on; any other
			// version without automode uses the old one. Example: profileVersion 1 with automode
			// true still takes the new path.
			if ((profileVersion==2) || (automode==true)) {
				ENORelNavSystemServices.doShowPub(true);
				appropriateRelationSetData = myRelNavBaseServices.GetJSONForRolesNew(theListOfIds,automode,sessionSpecificLanguage);
			} else {
				ENORelNavSystemServices.doShowPub(false);
				appropriateRelationSetData = myRelNavBaseServices.GetJSONForRoles(theListOfIds);
			}

			ENORelNavServices myRelNavServices = new ENORelNavServices();


			ENOSessionSingleton mySessionSingleton = null;
			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			int aSessionSingleton = 0;
			
			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);
			// The session's role list is replaced, not extended, by this request's roles.
			mySessionSingleton.theCurrentRoles.clear();
			mySessionSingleton.theCurrentRoles.addAll(theListOfIds);
			
			// A null profile object gives 500; the session roles have already been updated by
			// then.
			if (appropriateRelationSetData == null) {

				myResponse = Response.status(500)
						.entity(" Error in ENORelNavigate::getProfiles : GetJSONForRoles is null").build();

			} else {
				// The cached bundled JSON is turned to text and parsed again, giving a separate
				// object to merge.
				String mystringData = getInitContent();
				StringReader initReader = new StringReader(mystringData);
				JsonReader myjsonreader = Json.createReader(initReader);
				JsonObject initJSONContent = myjsonreader.readObject();
				if (myjsonreader != null)
					myjsonreader.close();
				if (appropriateRelationSetData != null) {
					// The result keeps every key of the profile data and replaces its "profiles"
					// array with the merged list from mergeRelationSets.
					appropriateRelationSetData = mergeRelationSets(initJSONContent, appropriateRelationSetData);

				}
				myResponse = Response.ok(appropriateRelationSetData.toString()).build();
			}
			
			
		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::getProfiles";
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;

	}
	
	/**
	 * Reads input under the session lock and returns doGetInfos. doCheckTicket then runs outside
	 * the lock and can replace the result with its error Response.
	 */
	@Path("/getInfosForSupportedObjects")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response getInfosForSupportedObjects(
			@Context HttpServletRequest request,
			InputStream is)
	
	
	{
		Response myResponse = null;

		try
		{
			ENORelNavSystemServices.doPrintln("\n\n getInfosForSupportedObjects for MAP  : \n\n");

			long currenttime = System.nanoTime();
			ENORelNavServices myRelNavServices = new ENORelNavServices();
			JsonObject aJsonObject = Json.createReader(is).readObject();
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);
			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;
			ENOSessionSingleton mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);

			// The timer uses the time taken at method start, so it covers parsing and session
			// lookup.
			if (mySessionSingleton != null)
			{
				mySessionSingleton.startTimer(currenttime,"getInfosForSupportedObjects");
			}

			if (mySessionSingleton!=null)
			{
				synchronized(mySessionSingleton)
				{
				mySessionSingleton.resetTime();
				mySessionSingleton.myCommandStartTime = currenttime;

				myRelNavServices.doReadInput( aJsonObject,  mySessionSingleton,  myaThreadSingleton);
				// The Response from doGetInfos is returned as is unless doCheckTicket supplies
				// one.
				myResponse = myRelNavServices.doGetInfos(  mySessionSingleton,  myaThreadSingleton,  request);

				}
			}
			Response theErrorResponse  = ENORelNavServices.doCheckTicket( mySessionSingleton,  myaThreadSingleton,  request);
			if (theErrorResponse!=null)
				myResponse = theErrorResponse ;

		
			mySessionSingleton.currentTime("getInfosForSupportedObjects Global Time  : ");
		}

		catch(Exception anException){


			String servicename = "Error in ENORelNavigate::getInfosForSupportedObjects";
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();

			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;
	}
	
	/**
	 * Checks the profile and relation JSON files, and first deletes them when clearJSONFiles is
	 * true. Printing and JSON output are forced on during the checks. The answer holds one OK or
	 * KO per check.
	 */
	@Path("/checkJSONFiles")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response checkJSONFiles(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			ENORelNavSystemServices.doPrintln("\n\n checkJSONFiles for MAP  : \n\n");
			// The current print setting is saved so it can be put back after the checks, which run
			// with printing forced on.
			boolean activatePrints = ENORelNavSystemServices.doPrintOnOff();
			ENORelNavSystemServices.doPrintOnOff(true);
			ENORelNavSystemServices.doUseJSONOutput(true);
			JsonObject aJsonObject = null;

			aJsonObject = Json.createReader(is).readObject();
			if (aJsonObject !=null ) {
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");
			}
			boolean clearJSONFiles = false;

			if (aJsonObject !=null )
			{
				// Defaults to false, so a bare body only runs the checks.
				clearJSONFiles = aJsonObject.getBoolean("clearJSONFiles", false);
			}
			
			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();
			// Clearing runs before both checks, so they look at the state left after deletion.
			if (clearJSONFiles)
			{
				ENORelNavSystemServices.doPrintln("\n\n ClearJSONFiles BEGIN  : \n\n");
				myRelNavBaseServices.ClearJSONFiles();
				ENORelNavSystemServices.doPrintln("\n\n ClearJSONFiles END  : \n\n");

			}

			ENORelNavSystemServices.doPrintln("\n\n checkJSONProfile BEGIN  : \n\n");
			boolean profileStatus = myRelNavBaseServices.checkJSONProfile();
			ENORelNavSystemServices.doPrintln("\n\n checkJSONProfile  END  : \n\n");

			ENORelNavSystemServices.doPrintln("\n\n checkJSONRelation BEGIN  : \n\n");
			boolean relationStatus = myRelNavBaseServices.checkJSONRelation();
			ENORelNavSystemServices.doPrintln("\n\n checkJSONRelation END  : \n\n");

			// Restored after both checks, before the answer is built.
			ENORelNavSystemServices.doPrintOnOff(activatePrints);


		    // Example: a failed profile check and a passed relation check give
		    // {"Profile":"KO","Relation":"OK"}.
		    String front = "OK" ;
		    JsonObjectBuilder job = Json.createObjectBuilder();
		    if (profileStatus==false){
		    	front = "KO" ;
		    }
		    job.add("Profile", front);

		    front = "OK" ;
		    if (relationStatus==false){
		    	front = "KO" ;
		    }
		    job.add("Relation", front);
		    // The JsonObject itself is the entity, left to the JSON provider to write.
		    myResponse = Response.ok(job.build()).build();
			ENORelNavSystemServices.doUseJSONOutput(false);

		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::checkJSONFiles"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}
		// Runs after the catch as well, so JSON output is off after this call even when it failed.
		ENORelNavSystemServices.doUseJSONOutput(false);
		return myResponse;

	}
	

	/**
	 * Returns getSynchroStatus for the session, after applying the body's options.
	 */
	@Path("/getSynchroStatus")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response getSynchroStatus(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		// Declared outside the try, so the code after the catch can clear myGetSubPath whether or
		// not the call failed.
		ENOSessionSingleton mySessionSingleton = null;
		try {

			ENORelNavSystemServices.doPrintln("\n\n getSynchroStatus for MAP  : \n\n");

			long currenttime = System.nanoTime();
			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			myaThreadSingleton.myCurrentCommand = "getSynchroStatus";	
			JsonObject aJsonObject = Json.createReader(is).readObject();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");


			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);


			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;


			// A null is passed for the servlet response, the same as the other handlers, which
			// pass a null variable.
			mySessionSingleton = aENOCaddie.doGetwithSession( request,  null,  theIDFromWidgetID);
			if (mySessionSingleton != null)
			{
				mySessionSingleton.startTimer(currenttime,"getSynchroStatusgetSynchroStatus");
			}



			myRelNavServices.doReadInput( aJsonObject, mySessionSingleton, myaThreadSingleton  );


			// An empty string is passed as the first argument.
			myResponse = myRelNavServices.getSynchroStatus( "", mySessionSingleton,  myaThreadSingleton,  request);

			mySessionSingleton.currentTime("getSynchroStatus Global Time  : ");


		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::getSynchroStatus"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		// myGetSubPath is false after every call, on success and on error alike.
		if (mySessionSingleton!=null)
		{
			mySessionSingleton.myGetSubPath=false;
		}
		
		return myResponse;

	}
	
	/**
	 * Reads input and clears the synchronization status cache under the session lock. It always
	 * answers a 200 OK status body unless an exception occurs.
	 */
	@Path("/cleanSynchroStatus")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response cleanSynchroStatus(
			@Context HttpServletRequest request,
			InputStream is) {

		Response myResponse = null ;

		try {
			ENORelNavSystemServices.doPrintln("\n\n cleanSynchroStatus for MAP  : \n\n");

			long currenttime = System.nanoTime();
			ENORelNavServices myRelNavServices = new ENORelNavServices();


			JsonObject aJsonObject = Json.createReader(is).readObject();
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");


			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;


			ENOSessionSingleton mySessionSingleton = aENOCaddie.doGetwithSession( request,  null,  theIDFromWidgetID);
			if (mySessionSingleton != null)
			{
				mySessionSingleton.startTimer(currenttime,"cleanSynchroStatus");
			}


			if (mySessionSingleton!=null)
			{
				// The cache is cleared inside the lock, so it can't be cleared while another
				// command on the same session is running.
				synchronized(mySessionSingleton)
				{

					myRelNavServices.doReadInput( aJsonObject, mySessionSingleton,  myaThreadSingleton);

					myRelNavServices.doCleanSynchroStatusCache( mySessionSingleton);
				}
			}

			// Built whether or not a session was found.
			myResponse = Response.status(200).entity("{\"status\": \"OK\"}").build();

			mySessionSingleton.currentTime("cleanSynchroStatus Global Time  : ");	
		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::cleanSynchroStatus"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;
	}
	
	
	/**
	 * Removes elements from the session graph through doRemove, after the usual per-command reset
	 * under the session lock. Detail mode and the iteration count are cleared afterwards, and
	 * doCheckTicket can replace the result.
	 */
	@Path("/removeElements")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response removeElements(
			@Context HttpServletRequest request,
			InputStream is) {

		Response myResponse = null ;

		try {
			_log.entering(this.getClass().getName(), "removeElements");

			ENORelNavSystemServices.doPrintln("\n\n NEW NAVIGATE   : \n\n");
			long currenttime = System.nanoTime();
			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();
			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOSessionSingleton mySessionSingleton = null;

			JsonObject aJsonObject = Json.createReader(is).readObject();

			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			myaThreadSingleton.myCurrentCommand = "removeElements";
			if (aJsonObject !=null )
			{
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			}
			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);

			if (mySessionSingleton!=null)
			{
				// Context creation, resets, input reading and removal all run under one lock, so
				// the removal sees exactly the input of this request.
				synchronized(mySessionSingleton)
				{
				if (mySessionSingleton!=null)
				{
					ENORelNavContext auContext =  myRelNavServices.getOrCreateContext( request, mySessionSingleton, myaThreadSingleton);

					mySessionSingleton.addToInputLog(aJsonObject);
					mySessionSingleton.startTimer(currenttime,"removeElements COMMAND");
					mySessionSingleton.cleanNewTOS();
					mySessionSingleton.cleanOldTOS();
					mySessionSingleton.myIteration=0;

				}

				myRelNavServices.doReadInput( aJsonObject, mySessionSingleton, myaThreadSingleton );


				mySessionSingleton.currentDeltaTime("Time removeElements preparation : ");

				// The Response from doRemove is the result unless doCheckTicket supplies an error.
				myResponse = myRelNavServices.doRemove(mySessionSingleton, myaThreadSingleton, request );

				}
			}

			// Runs after the lock is released and leaves detail mode off for the next command.
			mySessionSingleton.myEcoSystemWithDetail = false;
			Response theErrorResponse  = ENORelNavServices.doCheckTicket( mySessionSingleton,  myaThreadSingleton,  request);
			if (theErrorResponse!=null)
				myResponse = theErrorResponse ;

			mySessionSingleton.currentTime("GetEcosystem COMMAND Global Time  : ");
			mySessionSingleton.myIteration=0;

		}
		catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::removeElements"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;


	}
	
	
	/**
	 * Computes relation counts only. It empties the graph, turns on counts-only and count
	 * management, marks fetch as done, reads input and runs the plain doNavigate. counts-only is
	 * switched off again before the lock is released.
	 */
	@Path("/getrelationcount")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response getrelationcount(
			@Context HttpServletRequest request,
			InputStream is) {

		Response myResponse = null ;

		try {
			_log.entering(this.getClass().getName(), "getrelationcount");

			long currenttime = System.nanoTime();
			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();
			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOSessionSingleton mySessionSingleton = null;

			JsonObject aJsonObject = Json.createReader(is).readObject();

			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			if (aJsonObject !=null )
			{
				ENORelNavSystemServices.doPrintln("\n extract inputdata getrelationcount : " + aJsonObject.toString() + "\n");

			}
			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);
				HttpServletResponse myresponse = null;
				ENOCaddie aENOCaddie = new ENOCaddie();
				ENOSessionSingleton aSessionSingleton = null;


			// As in getecosystem, true gives a new "Full REST" session that lives only for this
			// request.
			boolean elevationflags = myRelNavServices.doGetRESTState(aJsonObject);

			if ( elevationflags )
				mySessionSingleton =  new ENOSessionSingleton("Full REST");
			else
				mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);


			if (mySessionSingleton!=null)
			{
				synchronized(mySessionSingleton)
				{
				if (mySessionSingleton!=null)
				{
					ENORelNavContext auContext =  myRelNavServices.getOrCreateContext( request, mySessionSingleton, myaThreadSingleton);
					mySessionSingleton.addToInputLog(aJsonObject);
					mySessionSingleton.startTimer(currenttime,"getrelationcount COMMAND");
					mySessionSingleton.cleanNewTOS();
					mySessionSingleton.cleanOldTOS();
					// The whole graph is emptied as well as the new and old TOS lists, so counts
					// are computed from scratch.
					mySessionSingleton.cleanAllTOS();
					mySessionSingleton.myIteration=0;
					// Both count flags are set before doReadInput, so the input can still change
					// them.
					mySessionSingleton.mycountsOnly = true;
					mySessionSingleton.coutManagement=true;
					mySessionSingleton.resetTime();
					mySessionSingleton.myCommandStartTime = currenttime;
					mySessionSingleton.setFetchDone(true);
					// Input comes after the count flags and the fetch-done mark.
					myRelNavServices.doReadInput( aJsonObject, mySessionSingleton, myaThreadSingleton );

					mySessionSingleton.currentDeltaTime("Time getrelationcount preparation : ");
					// Uses the three-argument doNavigate, unlike getecosystem, which passes an
					// instance flag.
					myResponse = myRelNavServices.doNavigate(mySessionSingleton, myaThreadSingleton, request );

				}

				mySessionSingleton.myEcoSystemWithDetail = false;

				Response theErrorResponse  = ENORelNavServices.doCheckTicket( mySessionSingleton,  myaThreadSingleton,  request);
				if (theErrorResponse!=null)
						myResponse = theErrorResponse ;

				mySessionSingleton.currentTime("getrelationcount COMMAND Global Time  : ");
				mySessionSingleton.myIteration=0;
				// Only counts-only is cleared; coutManagement keeps the value set above.
				mySessionSingleton.mycountsOnly = false;
				}
			}


		}
		catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::getrelationcount"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;


	}
	
	/**
	 * Runs an incremental update and navigation for detail management. Incremental state is
	 * cleaned before and after, and the session's full action is restored from its backup field
	 * once navigation is done.
	 */
	@Path("/detailManagement")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response detailManagement(
			@Context HttpServletRequest request,
			InputStream is) {

		Response myResponse = null ;

		try {
			_log.entering(this.getClass().getName(), "detailManagement");

			long currenttime = System.nanoTime();
			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();
			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOSessionSingleton mySessionSingleton = null;

			JsonObject aJsonObject = Json.createReader(is).readObject();

			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			if (aJsonObject !=null )
			{
				ENORelNavSystemServices.doPrintln("\n extract inputdata detailManagement : " + aJsonObject.toString() + "\n");

			}
			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);
			if (mySessionSingleton!=null)
			{
			synchronized(mySessionSingleton)
			{

			
				ENORelNavContext auContext =  myRelNavServices.getOrCreateContext( request, mySessionSingleton, myaThreadSingleton);
				mySessionSingleton.addToInputLog(aJsonObject);
				mySessionSingleton.startTimer(currenttime,"detailManagement COMMAND");
				mySessionSingleton.cleanNewTOS();
				mySessionSingleton.cleanOldTOS();
				// Cleaned first, so the update starts from no incremental state of an earlier
				// command.
				mySessionSingleton.cleanIncrementalManagement();

			myRelNavServices.doReadInput( aJsonObject, mySessionSingleton, myaThreadSingleton );

			mySessionSingleton.currentDeltaTime("Time detailManagement preparation : ");

			// Must run before doNavigate, which then works on the session as this update left it.
			myRelNavServices.doIncrementalUpdate(mySessionSingleton, request );

			// The result of this navigation is returned unless doCheckTicket supplies an error.
			myResponse = myRelNavServices.doNavigate(mySessionSingleton, myaThreadSingleton, request );

			// The full action is set from theFullActionBackupForIncrement, so later commands run
			// on that saved action.
			mySessionSingleton.setFullAction(mySessionSingleton.theFullActionBackupForIncrement);

			// Cleaned again, so no incremental state remains for the next command.
			mySessionSingleton.cleanIncrementalManagement();

			Response theErrorResponse  = ENORelNavServices.doCheckTicket( mySessionSingleton,  myaThreadSingleton,  request);
			if (theErrorResponse!=null)
				myResponse = theErrorResponse ;

			mySessionSingleton.currentTime("detailManagement COMMAND Global Time  : ");
			}
			}

		}
		catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::detailManagement"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;


	}


	/**
	 * Stores attribute options on the session: removeAttributes names are added to a set of
	 * removed attributes, and removeFileAttributes replaces the removed file-attribute list. It
	 * answers 200 with no body.
	 */
	@Path("/setOptions")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response setOptions(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			JsonObject aJsonObject = null;

			aJsonObject = Json.createReader(is).readObject();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			ENORelNavServices myRelNavServices = new ENORelNavServices();

			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

			ENOSessionSingleton mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);
			// In ODT mode with a set override session, options go to that session instead of the
			// widget's.
			if (odt_mod && (myENOSessionSingletonforODTOnly!=null))
				mySessionSingleton = this.myENOSessionSingletonforODTOnly;

			if (aJsonObject != null)
			{

				// The array is optional. Its names are added to the session set and never cleared
				// here, so they accumulate across calls.
				JsonArray theInputArray = aJsonObject.getJsonArray("removeAttributes");
				if (theInputArray!=null  )
				{
					int s = theInputArray.size();
					for(int j = 0; j < s; j++) {
						String myid = theInputArray.getString(j);
						// Double quotes are stripped, so "\"name\"" and "name" are stored the same
						// way.
						myid = myid.replaceAll("\"", "");
						mySessionSingleton.mySessionRemovedAttributes.add(myid);
					}
					ENORelNavSystemServices.doPrintln("\n  inputdata roles   : " + mySessionSingleton.mySessionRemovedAttributes.toString() + "\n");


				}
				
				// When present, this array replaces the session's list, even when it is empty,
				// which clears it.
				JsonArray removeFileAttributes = aJsonObject.getJsonArray("removeFileAttributes");
				if(removeFileAttributes != null){
					int s = removeFileAttributes.size();
					List<String> tmpList = new ArrayList<String>();
					mySessionSingleton.setSessionRemovedFileAttributes(tmpList);
					for(int j = 0; j < s; j++) {
						String attr = removeFileAttributes.getString(j);
						attr = attr.replaceAll("\"", "");
						// Only these two names are kept. Example: ["icon","name"] stores just
						// icon.
						if(attr.equals("icon") || attr.equals("thumbnail_2d")){
							tmpList.add(attr);
						}
					}
					mySessionSingleton.setSessionRemovedFileAttributes(tmpList);
				}

			}


			
			// Status only; the body is empty.
			myResponse = Response
					.status(Response.Status.OK)
					.build();
					

		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::setOptions"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;

	}
	
	
	/**
	 * Returns the list of procedures in a language. The language comes from the body's lang, or
	 * from the session's myLang when that is empty. Procedure definitions are loaded on first use.
	 */
	@Path("/getProcedures")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response getProcedures(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			ENORelNavSystemServices.doPrintln("\n\n getProcedures for MAP  : \n\n");

			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();

			// Procedures are loaded once and reused by getProcedures and runProcedures.
			if (myRelNavBaseServices.GetProceduresMap() == null)
			{
				myRelNavBaseServices.loadProceduresJSON();
			}


			JsonObject aJsonObject = null;

			aJsonObject = Json.createReader(is).readObject();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			ArrayList<String> theListOfIds = new ArrayList<String>();
			String sessionSpecificLanguage  = "";
			if (aJsonObject != null)
			{
					// Defaults to "", which makes the session lookup below run.
					sessionSpecificLanguage = aJsonObject.getString("lang","");
			}
			

			JsonObject appropriateRelationSetData = null ;
			
			// The session is only looked up when the body gives no language; a missing session
			// keeps "".
			if ( sessionSpecificLanguage.isEmpty())
			{
				ENORelNavServices myRelNavServices = new ENORelNavServices();

				String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

				HttpServletResponse myresponse = null;
				ENOCaddie aENOCaddie = new ENOCaddie();
				ENOSessionSingleton mySessionSingleton = null;


				mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);
				if (mySessionSingleton != null)
					sessionSpecificLanguage = mySessionSingleton.myLang ;
			}
			
			// Called with "" when neither the body nor a session supplies a language.
			appropriateRelationSetData = myRelNavBaseServices.GetJSONForProceduresList(sessionSpecificLanguage);

			// A null list gives 500; anything else is sent as JSON.
			if (appropriateRelationSetData == null) {

				myResponse = Response.status(500)
						.entity(" Error in ENORelNavigate::getProcedures : GetJSONForProceduresList is null").build();

			} else {
				myResponse = Response.ok(appropriateRelationSetData.toString()).build();
			}
			
			
		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::getProcedures";
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;

	}
	

	/**
	 * Runs the procedure the input selects. Each sequence restarts from the PID array present
	 * after doReadInput, and its steps are navigated in order with switchManagement 11. After the
	 * first step, each step starts from the new TOS objects. The last navigation Response is
	 * returned.
	 */
	@Path("/runProcedures")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response runProcedures(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			ENORelNavSystemServices.doPrintln("\n\n runProcedures for MAP  : \n\n");

			long currenttime = System.nanoTime();
			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();

			ENORelNavServices myRelNavServices = new ENORelNavServices();
			if (myRelNavBaseServices.GetProceduresMap() == null)
			{
				myRelNavBaseServices.loadProceduresJSON();
			}


			JsonObject aJsonObject = null;

			aJsonObject = Json.createReader(is).readObject();
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;


			ENOSessionSingleton mySessionSingleton = aENOCaddie.doGetwithSession( request,  null,  theIDFromWidgetID);
			if (odt_mod && (myENOSessionSingletonforODTOnly!=null))
				mySessionSingleton = this.myENOSessionSingletonforODTOnly;
			
			// Saved before the lock and restored after it, after every sequence has run.
			int previousSwitchManagement = mySessionSingleton.switchManagement;


			if (mySessionSingleton!=null)
			{
				synchronized(mySessionSingleton)
				{
				mySessionSingleton.resetTime();
				mySessionSingleton.myCommandStartTime = currenttime;
				ENORelNavContext auContext =  myRelNavServices.getOrCreateContext( request, mySessionSingleton, myaThreadSingleton);

				mySessionSingleton.addToInputLog(aJsonObject);
				mySessionSingleton.startTimer(currenttime,"runProcedures COMMAND");
				mySessionSingleton.cleanNewTOS();
				mySessionSingleton.cleanOldTOS();
				mySessionSingleton.mycountsOnly=false;

				myRelNavServices.doReadInput( aJsonObject, mySessionSingleton, myaThreadSingleton );
				// Set after doReadInput, so the input can't change the mode used for the steps.
				mySessionSingleton.switchManagement = 11;
				
				// Start set for every sequence; each sequence puts it back before its first step.
				ArrayList<String> backupStartPID = mySessionSingleton.getPIDArray();
			
				// myCurrentProcedure comes from the input; an unknown name returns null and no
				// step runs.
				ENOMAPProcedureDefinition theCurrentProcedureObj = myRelNavBaseServices.getProcedure(mySessionSingleton.myCurrentProcedure);
			
				// A procedure with no sequences runs nothing, leaving myResponse null and giving
				// the 500 below.
				if (( theCurrentProcedureObj != null ) && (!theCurrentProcedureObj.mySequences.isEmpty()) )
				{
					for(Map.Entry<String,String> entry: theCurrentProcedureObj.mySequences.entrySet())
					{
						
					// Every sequence starts from the same PIDs, not from the previous sequence's
					// result.
					mySessionSingleton.setPIDArray(backupStartPID);
						List<String> theStepsList = new ArrayList<String>();
						String theSequenceName = "";
						
						
						if (entry !=null)
						{
							theSequenceName = entry.getKey();
							String theCSV = entry.getValue();
							if (!theCSV.isEmpty())
							{
								// Steps are the semicolon-separated names with quotes removed.
								// Example: "\"a\";\"b\"" gives steps a and b.
								String[] tstSteps = theCSV.split(";");
								if (tstSteps != null)
								{
									int sso = tstSteps.length;
									for (int iaso = 0; iaso < sso; iaso++)
									{
											// Quotes are removed at each step name.
											if ((tstSteps[iaso] != null))
												theStepsList.add(tstSteps[iaso].replaceAll("\"", ""));
									}
								}
							}
			    		}
						
						
						int s = theStepsList.size();
						for(int j = 0; j < s; j++) {
							String mystepName = theStepsList.get(j);
							// A name with no step definition is skipped, and the next step still
							// runs.
							ENOMAPStepDefinition initialStepObj = theCurrentProcedureObj.getStep(mystepName);
							if ((initialStepObj != null))
							{
								
								// Relation names are wrapped in # the same way as the generic
								// tokens in getecosystem.
								String theStepRelationToPerform = "#"+initialStepObj.myRelation+"#";
								// The first step starts from the sequence's start PIDs. Each later
								// step replaces the PID array with physical ids of the objects
								// newObjectInTOS now returns, so steps are chained.
								if (j > 0)
								{
									mySessionSingleton.ClearPIDArray();

									// Only non-null objects are added, and ids already present are
									// skipped.
									List<ENOMAPObject>  theNewObjects =  mySessionSingleton.newObjectInTOS();
									for( int iid = 0 ; iid < theNewObjects.size() ;iid++)
									{
										ENOMAPObject aENOMAPObject = theNewObjects.get(iid);
										if ((aENOMAPObject != null))
										{
											String theObjectToAdd = aENOMAPObject.myPhysicalId;
											
											if (!mySessionSingleton.isInPIDArray(theObjectToAdd))
												mySessionSingleton.addAPID(theObjectToAdd);
										}
									}

								}
								// Each step navigates only its own relation.
								mySessionSingleton.setFullAction(theStepRelationToPerform);
								// The label is procedure, sequence and step joined by semicolons,
								// for example P;S1;step2.
								mySessionSingleton.myCurrentSequenceAndStep = mySessionSingleton.myCurrentProcedure+";"+theSequenceName+";"+mystepName; 
								// Instances are not navigated in procedure steps; each step's
								// Response replaces the previous one.
								myResponse = myRelNavServices.doNavigate(mySessionSingleton, myaThreadSingleton, request, false );
							}
							
						}
					}
				}


				}
			}

			// A null here means no step ran; the message names getProcedures although this is
			// runProcedures.
			if (myResponse==null)
				myResponse = Response.status(500).entity("Error in ENORelNavigate::getProcedures : ").build();
			// Restored even when no step ran.
			mySessionSingleton.switchManagement = previousSwitchManagement;

		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::getProcedures";
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;

	}

	/**
	 * Runs an internal test chosen by the test id in the body. Only "myURLsBasic" produces a
	 * result, from ENORelAppsServices.testN0. "two" and "three" only print and return null, which
	 * the container sends as 204. Any other id gets a plain-text reply.
	 */
	@Path("/internalTest")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response internalTest(
			@Context HttpServletRequest request,
			InputStream is) {
		Response myResponse = null ;
		try {

			ENOSessionSingleton mySessionSingleton = null;

			JsonObject aJsonObject = null;

			aJsonObject = Json.createReader(is).readObject();
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n extract inputdata internalTest : " + aJsonObject.toString() + "\n");

			ENORelNavServices myRelNavServices = new ENORelNavServices();

			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			// As in getecosystem, true builds a new "Full REST" session for this request only.
			boolean elevationflags = myRelNavServices.doGetRESTState(aJsonObject);

			String theTestId = myRelNavServices.doGetTestId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;


			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();

			// Direct REST mode takes no session from ENOCaddie.
			if ( elevationflags )
				mySessionSingleton =  new ENOSessionSingleton("Full REST");
			else
			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);
			// In ODT mode a set override session replaces whichever session was chosen above.
			if (odt_mod && (myENOSessionSingletonforODTOnly!=null))
				mySessionSingleton = this.myENOSessionSingletonforODTOnly;



			if (mySessionSingleton!=null)
			{
				// The context is created only while no override session is set, so the override
				// keeps its existing context.
				if (myENOSessionSingletonforODTOnly==null)
					myRelNavServices.getOrCreateContext( request, mySessionSingleton, myaThreadSingleton);

			
				// Taken from the thread object after getOrCreateContext received it, and passed to
				// ENORelAppsServices.
				matrix.db.Context theContext =  null;
				if (myaThreadSingleton !=null )
					theContext =  myaThreadSingleton.getdbContext();
				
				
				// A switch on a null String throws NullPointerException, which ends in the 500
				// branch.
				switch (theTestId) {
				case "myURLsBasic":
				{
					System.out.println("internalTest  myURLsBasic");
					ENORelAppsServices myRelAppService = new ENORelAppsServices(theContext);
					myResponse = Response.ok(myRelAppService.testN0()).build();
					break;
					
				}
				case "two":
					System.out.println("two");
					break;
				case "three":
				{
					System.out.println("three");
					
					break;
				}
				// Covers every id not listed, including an empty one.
				default:
					System.out.println("internalTest  : no pertinent test id");
					myResponse = Response.ok("internalTest : no pertinent test id").build();
				}
			}

		} catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::internalTest"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();

		}

		return myResponse;

	}
	
	/**
	 * Imports all elements from a side-panel session into the main one. Under the main session
	 * lock it reads input, switches the TOS lists when switchManagement is 1, empties the graph
	 * and PID array, and runs an init step. It then runs one step per transaction id from the
	 * thread object's min to max, inclusive, collecting each step's JSON into newstructureArray.
	 */
	@Path("/fullImport")
	@POST
	@Produces({"application/json", "application/ds-json"})


	public Response fullImport(
			@Context HttpServletRequest request,
			InputStream is) {

		ENORelNavSystemServices.doPrintln("\n\n Import for MAP  : \n\n");
		Response myResponse = null;
		try
		{

			ENOSessionSingleton mySessionSingleton = null;
			ENOSessionSingleton aSidePanelSessionSingleton = null;
			String myid ="";
			int myRootImportLevel = 1;
			JsonObject aJsonObject = Json.createReader(is).readObject();
			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			myaThreadSingleton.myCurrentCommand = "import";	
			if (aJsonObject !=null )
				ENORelNavSystemServices.doPrintln("\n import inputdata  : " + aJsonObject.toString() + "\n");

			ENORelNavServices myRelNavServices = new ENORelNavServices();
			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);
			String theIDFromSidePanelWidgetID = myRelNavServices.doGetSidePanelwidgetId(aJsonObject);


			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			int aSessionSingleton = 0;

			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);

			if (mySessionSingleton !=null )
			{

	
					synchronized(mySessionSingleton)
					{
					
					mySessionSingleton.resetTime();
					mySessionSingleton.myCommandStartTime = System.nanoTime();

					// The side-panel session is looked up inside the main lock; it stays null when
					// no side-panel id is given.
					if (!theIDFromSidePanelWidgetID.isEmpty())
					{
						aSidePanelSessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromSidePanelWidgetID);
					}
					if (mySessionSingleton!=null)
					{
						mySessionSingleton.addToInputLog(aJsonObject);
					}

					// Cleared before doReadInput, and again after the TOS reset so the import
					// starts from an empty PID array.
					mySessionSingleton.ClearPIDArray();

					// Input is applied before the transaction range is read from the thread
					// object.
					myRelNavServices.doReadInput( aJsonObject, mySessionSingleton, myaThreadSingleton );

					// Default 1 is replaced at once, since the session is non-null inside this
					// block.
					int currentSwictManagement = 1;
					if (mySessionSingleton!=null)
					{
						currentSwictManagement = mySessionSingleton.switchManagement; 
						// Only a value of 1 switches the lists; switchManagement itself is not
						// changed here.
						if (currentSwictManagement ==1)
							mySessionSingleton.switchTOS();
					}

					mySessionSingleton.cleanNewTOS();
					mySessionSingleton.cleanOldTOS();

					mySessionSingleton.ClearPIDArray();

					// The init step must run before the loop, since the loop reads the min and max
					// transaction ids from the thread object.
					myRelNavServices.doRetrieveAllElementsFromOtherSessionInit(   mySessionSingleton,
							myaThreadSingleton,
							aSidePanelSessionSingleton);

					JsonArrayBuilder theJSONContainer = Json.createArrayBuilder();
					// Both bounds are inclusive. Example: min 3 and max 5 give steps 3, 4 and 5,
					// so three array entries; max below min gives an empty array.
					int myrootInput =  myaThreadSingleton.myMinTransactionID;
					int i  = myrootInput;
					for ( i  =myrootInput ; i <= myaThreadSingleton.myMaxTransactionID   ;i++)
					{
						JsonObject theJSONCurrentStep = null;

						theJSONCurrentStep = myRelNavServices.doRetrieveAllElementsFromOtherSessionStep(  mySessionSingleton,
								myaThreadSingleton,
								aSidePanelSessionSingleton,
								i);

						// A null step result can't be added to a JsonArrayBuilder: it throws
						// NullPointerException and ends in the 500 branch.
						theJSONContainer.add(theJSONCurrentStep);
					}

					if (mySessionSingleton!=null)
					{
						// Set back to the value read before the optional TOS switch.
						mySessionSingleton.switchManagement= currentSwictManagement;
					}


					JsonObjectBuilder theJSONContainerFNAL = Json.createObjectBuilder();
					// Example output: {"newstructureArray":[{...},{...}]}, one object per
					// transaction step.
					theJSONContainerFNAL.add("newstructureArray", theJSONContainer.build());
					String theConainerJSON = theJSONContainerFNAL.build().toString() ;
					// In forget mode the built JSON is dropped and null is returned.
					if (forget_response_odt_mod)
					{
						myResponse = null ;
					}
					else
					{
					myResponse = Response.ok(theConainerJSON, "application/json").build();
					}
					}
			
			
			}

		}
		catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::fullImport";
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;

	}

	/**
	 * Hides elements through doHide after the usual per-command reset under the session lock,
	 * records the command name on the session, then clears detail mode and the iteration count.
	 * doCheckTicket can replace the result.
	 */
	@Path("/hideElements")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response hideElements(
			@Context HttpServletRequest request,
			InputStream is) {

		Response myResponse = null ;

		try {
			_log.entering(this.getClass().getName(), "hideElements");

			long currenttime = System.nanoTime();
			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();
			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOSessionSingleton mySessionSingleton = null;

			JsonObject aJsonObject = Json.createReader(is).readObject();

			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			myaThreadSingleton.myCurrentCommand = "hideElements";
			if (aJsonObject !=null )
			{
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			}
			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);

			if (mySessionSingleton!=null)
			{
				synchronized(mySessionSingleton)
				{
	
				if (mySessionSingleton!=null)
				{
					// Recorded before any other step, so services called below can read which
					// command is running.
					mySessionSingleton.myCurrentSessionCommand=myaThreadSingleton.myCurrentCommand;

					ENORelNavContext auContext =  myRelNavServices.getOrCreateContext( request, mySessionSingleton, myaThreadSingleton);

					mySessionSingleton.addToInputLog(aJsonObject);
					mySessionSingleton.startTimer(currenttime,"hideElements COMMAND");
					mySessionSingleton.cleanNewTOS();
					mySessionSingleton.cleanOldTOS();
					mySessionSingleton.myIteration=0;
					mySessionSingleton.resetTime();
					mySessionSingleton.myCommandStartTime = System.nanoTime();

				}

				myRelNavServices.doReadInput( aJsonObject, mySessionSingleton, myaThreadSingleton );


				mySessionSingleton.currentDeltaTime("Time hideElements preparation : ");

				// The Response from doHide is the result unless doCheckTicket supplies an error.
				myResponse = myRelNavServices.doHide(mySessionSingleton, myaThreadSingleton, request );

				}
			}

			// Runs outside the lock, after hiding.
			mySessionSingleton.myEcoSystemWithDetail = false;

			// A non-null ticket check result replaces the doHide Response.
			Response theErrorResponse  = ENORelNavServices.doCheckTicket( mySessionSingleton,  myaThreadSingleton,  request);
			if (theErrorResponse!=null)
				myResponse = theErrorResponse ;

			mySessionSingleton.currentTime("GetEcosystem COMMAND Global Time  : ");
			mySessionSingleton.myIteration=0;

		}
		catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::hideElements"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;


	}
	
	/**
	 * Excludes elements through doExcludeElements after the usual per-command reset under the
	 * session lock, then clears detail mode and the iteration count. doCheckTicket can replace the
	 * result.
	 */
	@Path("/excludeElements")
	@POST
	@Produces({"application/json", "application/ds-json"})

	public Response excludeElements(
			@Context HttpServletRequest request,
			InputStream is) {

		Response myResponse = null ;

		try {
			_log.entering(this.getClass().getName(), "excludeElements");

			ENORelNavSystemServices.doPrintln("\n\n NEW NAVIGATE   : \n\n");
			long currenttime = System.nanoTime();
			ENORelNavBaseServices myRelNavBaseServices = new ENORelNavBaseServices();
			ENORelNavServices myRelNavServices = new ENORelNavServices();
			ENOSessionSingleton mySessionSingleton = null;

			JsonObject aJsonObject = Json.createReader(is).readObject();

			ENOThreadSingleton myaThreadSingleton = new ENOThreadSingleton();
			myaThreadSingleton.myCurrentCommand = "excludeElements";
			if (aJsonObject !=null )
			{
				ENORelNavSystemServices.doPrintln("\n extract inputdata  : " + aJsonObject.toString() + "\n");

			}
			String theIDFromWidgetID = myRelNavServices.doGetwidgetId(aJsonObject);

			HttpServletResponse myresponse = null;
			ENOCaddie aENOCaddie = new ENOCaddie();
			ENOSessionSingleton aSessionSingleton = null;

			mySessionSingleton = aENOCaddie.doGetwithSession( request,  myresponse,  theIDFromWidgetID);

			if (mySessionSingleton!=null)
			{
				synchronized(mySessionSingleton)
				{

				if (mySessionSingleton!=null)
				{
					// The context is made sure to exist before the input is applied; the returned
					// object is not kept.
					myRelNavServices.getOrCreateContext( request, mySessionSingleton, myaThreadSingleton);
					mySessionSingleton.addToInputLog(aJsonObject);
					mySessionSingleton.startTimer(currenttime,"excludeElements COMMAND");
					mySessionSingleton.cleanNewTOS();
					mySessionSingleton.cleanOldTOS();
					mySessionSingleton.myIteration=0;
					

				}

				myRelNavServices.doReadInput( aJsonObject, mySessionSingleton, myaThreadSingleton );


				mySessionSingleton.currentDeltaTime("Time excludeElements preparation : ");

				// The Response from doExcludeElements is the result unless doCheckTicket supplies
				// an error.
				myResponse = myRelNavServices.doExcludeElements(mySessionSingleton, myaThreadSingleton, request );

				
			}
			}

			// Runs outside the lock, after exclusion.
			mySessionSingleton.myEcoSystemWithDetail = false;
			Response theErrorResponse  = ENORelNavServices.doCheckTicket( mySessionSingleton,  myaThreadSingleton,  request);
			if (theErrorResponse!=null)
				myResponse = theErrorResponse ;

			mySessionSingleton.currentTime("GetEcosystem COMMAND Global Time  : ");
			mySessionSingleton.myIteration=0;

		}
		catch (Exception anException) {


			String servicename = "Error in ENORelNavigate::excludeElements"; 
			ENORelNavSystemServices.doPrintln(servicename+" : "+anException.getMessage());

			System.out.println("\n "+servicename+" trace : \n");
			anException.printStackTrace();


			myResponse = Response.status(500).entity(servicename+" : " + anException.getMessage()).build();


		}

		return myResponse;


	}
	
	/**
	 * Copies every key of the second object, then rebuilds its "profiles" array: the second
	 * object's profiles first, then the first object's relation_sets, keeping only the first entry
	 * for each name. Example: profiles A and B plus relation_sets B and C give A, B from the
	 * second object, and C. Each entry needs a string "name", or getString throws.
	 */
	public static JsonObject  mergeRelationSets( JsonObject FirstJSONObj,
			JsonObject SecondJSONObj 

			) {


		JsonObjectBuilder theJSONContainer = Json.createObjectBuilder();

		// All of the second object's keys are kept, including its own "profiles", which the add at
		// the end replaces.
		for(Map.Entry<String, JsonValue> entry : SecondJSONObj.entrySet()) 
		{
			theJSONContainer.add(entry.getKey(),entry.getValue());
		}

		JsonArray FirstRelationSetsContent = FirstJSONObj.getJsonArray("relation_sets");
		JsonArray SecondRelationSetsContent = SecondJSONObj.getJsonArray("profiles");

		JsonArrayBuilder tmParrayBuilder = Json.createArrayBuilder();
		// Names seen so far; an entry whose name is already here is dropped, so the second object
		// wins on a clash.
		Set<String> profileNames = new HashSet<>();
		// Either array may be missing; a missing one adds nothing.
		if(SecondRelationSetsContent != null){
			for (int i = 0; i < SecondRelationSetsContent.size(); i++) {
				JsonObject obj = SecondRelationSetsContent.getJsonObject(i);
				// getString without a default throws when an entry has no name.
				String name = obj.getString("name");
				if(!profileNames.contains(name)){
					tmParrayBuilder.add(obj);
					profileNames.add(name);
					System.out.println("InFirstJson");
					System.out.println(name);
				}
			}
		}
		// First-object entries can only add names the profiles did not already have.
		if(FirstRelationSetsContent != null){
			for (int i = 0; i < FirstRelationSetsContent.size(); i++) {
				JsonObject obj = FirstRelationSetsContent.getJsonObject(i);
				String name = obj.getString("name");
				if(!profileNames.contains(name)){
					tmParrayBuilder.add(obj);
					profileNames.add(name);
					System.out.println("InSecondJson");
					System.out.println(name);
				}
			}
		}
		// Adding a name that already exists replaces its value, so the result has one "profiles"
		// key holding the merged list.
		theJSONContainer.add("profiles", tmParrayBuilder.build());
		JsonObject returnJSON = theJSONContainer.build();
		return returnJSON;               

	}
	/**
	 * Loads the bundled file on first use and returns the cached object as JSON text; later calls
	 * reuse the cache.
	 */
	public static String getInitContent() {
		if (_serverJSONSettings == null )
			loadAppDefRelSet();
		return _serverJSONSettings.toString();
	}
	/**
	 * Reads the bundled relation-set file from the classpath into the shared static cache. It
	 * returns true whenever it finishes.
	 */
	public static boolean loadAppDefRelSet() {
		boolean status = true;

		// Builds a throwaway instance only to reach the class loader, and looks the resource up by
		// its RCC/ path.
		InputStream in = new ENORelNavigate().getClass().getClassLoader()
				.getResourceAsStream(ENORELCC_SERVERJSON_FILE);
		// Try-with-resources closes the JsonReader, which also closes the resource stream under
		// it.
		try (JsonReader jsonReader = Json.createReader(in)) {
			_serverJSONSettings = jsonReader.readObject();
		}


		// Always true; a failure to read throws instead of returning false.
		return status;
	}

}
