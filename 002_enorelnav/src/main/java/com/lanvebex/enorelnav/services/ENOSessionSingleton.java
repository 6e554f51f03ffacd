/*
 * Keeps one navigation session's in-memory graph of objects, relations and count objects in
 * HashMaps keyed by their own keys, beside parallel previous, new, old and excluded maps. Callers
 * insert with Add or AddAndGet, where the first insertion wins and is stamped with the transaction
 * ID. They snapshot with switchTOS or switchAndCleanTOS and then read the difference between the
 * current maps and the snapshot through newToJSONResult and deletedToJSONResult; the new and old
 * maps push elements into or out of those lists. getDetail and getDetailForCount build a per-PID
 * neighbour view and post-fetch the related objects through ENORelNavFetch. The session also
 * carries the input PID list, the relation filter string theFullAction, the path list, timing
 * counters and many public mode fields.
 */
package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the Implementation  of the Singleton MAP Class
 */

public class ENOSessionSingleton {
	/**
	 * The full set of file attributes a query can ask for; setSessionRemovedFileAttributes writes
	 * out those that were not removed.
	 */
	private static final List<String> allTheFileAttributes = Arrays.asList("icon","thumbnail_2d");
	/**
	 * Each environment flag is read once, when the class loads. A flag is on when its variable
	 * exists at all, whatever its value, so changing the environment later has no effect.
	 */
	static final boolean odt_no_check_relation_name = (System.getenv("ENORELNAV_NO_CHECK_RELATION_NAME") != null);
	static final boolean force_Allow_single_count_TRUE = (System.getenv("ENORELNAV_FORCE_SINGLE_COUNT") != null);
	static final boolean force_Allow_single_count_FALSE = (System.getenv("ENORELNAV_FORCE_NO_SINGLE_COUNT") != null);
	static final boolean defaulDisplaytimeEnv = (System.getenv("MAP_DISPLAY_TIME_TRUE") != null);
	static final boolean odt_mod = (System.getenv("ADL_ODT_IN") != null);
	/**
	 * Default dump location under the servlet container's base directory. dumpInFile uses it only
	 * when ADL_ODT_OUT is unset.
	 */
	private static final String outputDirectory = System.getProperty("catalina.base") + "/logs/";
	private static final String outputDUMPFile = outputDirectory + "/RIPEDUMPFile.log";
	/**
	 * DUMPFile and DUMPPrintWriter are static, so every session in the JVM writes through the same
	 * writer. The first dumpInFile call opens it.
	 */
	private static File DUMPFile = null;
	private static PrintWriter DUMPPrintWriter = null;
	static  String ODT_OUT = System.getenv("ADL_ODT_OUT");
	static  String fileSep = System.getProperty("file.separator");
	/**
	 * Built when the class loads from ADL_ODT_OUT. dumpInFile uses it only when that variable is
	 * set.
	 */
	private static final String outputDUMPFileODT = ODT_OUT + fileSep + "RIPEDUMPFile.log";
	private List<JsonObject> objectInSession, linkInSession;
	public String theName = "";
	public JsonObject theCurrenrResult; // public result Json

	/**
	 * The current graph: objects and relations are keyed by getKey and counts by getUniqueKey.
	 * getENOMAPObject and RemoveExcludedElement look objects up by physical ID used directly as
	 * the map key.
	 */
	private HashMap<String, ENOMAPObject> theMapObjectInSession;
	private HashMap<String, ENOMAPRelation> theMAPLinkInSessions;
	private HashMap<String, ENOMAPCountObject> theMAPCountInSessions;
	/**
	 * Snapshot of the current maps, replaced by switchTOS. newObjectInTOS and the other diff
	 * methods compare keys against it. It is emptied by cleanAllTOS and loses single keys through
	 * RemoveInPrevious.
	 */
	private HashMap<String, ENOMAPObject> thePreviousMapObjectInSession = new HashMap<String, ENOMAPObject>();
	private HashMap<String, ENOMAPRelation> thePreviousMAPLinkInSessions = new HashMap<String, ENOMAPRelation>();
	private HashMap<String, ENOMAPCountObject> thePreviousMAPCountInSessions = new HashMap<String, ENOMAPCountObject>();
	/**
	 * Elements that addInNewTOS forces into the new* lists even when their key already exists in
	 * the snapshot.
	 */
	private HashMap<String, ENOMAPObject> theNewMapObjectInSession = new HashMap<String, ENOMAPObject>();
	private HashMap<String, ENOMAPRelation> theNewMAPLinkInSessions = new HashMap<String, ENOMAPRelation>();
	private HashMap<String, ENOMAPCountObject> theNewMAPCountInSessions = new HashMap<String, ENOMAPCountObject>();
	/**
	 * Elements moved out of view by addInOldTOS. Counted objects and relations held here join the
	 * deleted lists, counts here with zero members count as deleted, and the collapse methods
	 * report the whole map.
	 */
	private HashMap<String, ENOMAPObject> theOldMapObjectInSession = new HashMap<String, ENOMAPObject>();
	private HashMap<String, ENOMAPRelation> theOldMAPLinkInSessions = new HashMap<String, ENOMAPRelation>();
	private HashMap<String, ENOMAPCountObject> theOldMAPCountInSessions = new HashMap<String, ENOMAPCountObject>();
	/**
	 * Input PIDs of the current command. applyIncrementalManagement replaces them with the ends of
	 * the relations it removes.
	 */
	private ArrayList<String> theCurrentPIDArray = new ArrayList<String>();
	public List<String> theEphemeralPIDArray = new ArrayList<String>(); // temporary PIDS. 
	/**
	 * PIDs marked through addToNotToBeDeleted and read by isNotDeleteForCollapse. cleanTOS leaves
	 * this list untouched.
	 */
	private ArrayList<String> notToBeDeleted = new ArrayList<String>();
	public int currentCount = 0;
	/**
	 * Initialised to true, but both constructors set it to false. When it is true, the JSON output
	 * hides elements that carry a count key and emits the count objects instead.
	 */
	public boolean coutManagement = true;
	public boolean fetchManagement = true;
	public int switchManagement = 0;

	/**
	 * Relation filter of the form #type#type#. A relation type passes when "#" + type + "#" occurs
	 * in it. If the string contains use-auto-by-type-relations, every type passes.
	 */
	private String theFullAction = "";
	/**
	 * Copy of the full filter taken by applyIncrementalManagement just before it narrows
	 * theFullAction to the types switched on in that call.
	 */
	public String theFullActionBackupForIncrement = "";
	private boolean isInDebugMode = false;
	public String whereUsedFormat = "";
	public String whereUsedName = "";
	public String resolveDataQuery = "";

	public String LastresolveDataQuery = "";
	public boolean isUsed = false;
	public int myWhereUsedLevel = 1;
	public List<JsonObject> theInputLog = new ArrayList<JsonObject>();
	public boolean isFirstAlreadyAdded = false;

	/**
	 * Template path. addInPathList stores clones of it, so this instance is not itself one of the
	 * entries of theListOfPath.
	 */
	public ENOMAPPath theCurrentPath = new ENOMAPPath();
	public List<ENOMAPPath> theListOfPath = new ArrayList<ENOMAPPath>();
	private boolean myLastComputeDirection = true;
	private boolean myComputeBothDirection = false;

	/**
	 * Cleared by cleanTOS. updatePathListFromInstancesStack applies it to every stored path.
	 */
	private ENOMAPInstanceStack myCurrentInstanceStack = new ENOMAPInstanceStack();
	public int myVersion = 0;

	public long startCommandTime  = 0;
	public long lastCommandTime = 0;
	public boolean printTimer = false;
	private boolean FetchDone= false;

	public List<String> myExcludedRelations = new ArrayList<String>();


	// Incremental Management 
	public HashMap<String, ENOMAPObject> theDummyMapObjectInSession = new HashMap<String, ENOMAPObject>();
	
	/**
	 * These reverse maps are null until something assigns them; nothing in this class does.
	 */
	public Map<String, String> _current_reverse_generic_data_map = null ;
	public Map<String, String> _current_reverse_generic_SR_data_map =null ;
	public Map<String, String>  _current_reverse_generic_FULL_data_map =null ;
	public Map<String, String>  _current_reverse_generic_JSON_data_map =null ;
	public int myIteration = 0;
	public boolean myGetSubPath = false;
	public String myPassportURL = "";
	public String myPassportURLUTF8 = "";
	public boolean myCheckSupported = false;
	public ENOSeverity myCurrentStatus = ENOSeverity.Normal;
	public boolean myEcoSystemWithDetail = false;
	public boolean myEcoSystemWithCountInput = false;
	public String myLang = "";
	public boolean myIsInInstanceMode = false;
	private boolean _publicationsMode=false;
	private boolean _ghostMode=false;
	
	// Incremental management. 
	public boolean myUseObjectTypeModeOnCount = false;
	/**
	 * When true, newToJSONResult leaves out the Objects and Links keys and emits only Counts.
	 */
	public boolean mycountsOnly = false;
	public List<String> myNewDetailsON = new ArrayList<String>();
	public List<String> myNewDetailsOFF = new ArrayList<String>();

	public boolean myIsInInstancePopulateOnly = false;
	public List<String> theCurrentRoles = new ArrayList<String>();
	
	public List<String> mySessionRemovedAttributes = new ArrayList<String>();
	private List<String> mySessionRemovedFileAttributes = new ArrayList<String>();
	private String myQueryPartForFileAttributes = "";
	public boolean debug_want_short_results = false;
	public String myCurrentProcedure = "";
	public String myCurrentSequenceAndStep = "";
	
	public boolean myUseSuperCount = false;
	public boolean myDoReturnTime = false;
	public long myNavigateTime=0;
	public long myFetchTime=0;
	public long myContextTime=0;
	public long myBuilderTime=0;
	public long myFormatTime=0;
	public long myCommandStartTime = 0;
	public int myNbNavigateCall = 0;
	public String myNbInputByNavigateCall = "";
	public String myDurationByNavigateCall = "";
	public boolean myUseExtraGetEcosystem = false;
	/**
	 * Defaults to true. In the no-arg constructor ENORELNAV_FORCE_NO_SINGLE_COUNT is tested first,
	 * so it wins when both force variables are set.
	 */
	public boolean myAllowSingleCount = true;
	public int myGlobalTransactionID = 0;
	/**
	 * While this is on, manageTransactionID leaves the elements' transaction stamps unchanged.
	 */
	public boolean myFullImportIsOn = false;
	public String myCurrentSessionCommand = "";
	public boolean myExclude = true;

	// exclude management
	
	private HashMap<String, ENOMAPObject> theExcludedMapObjectsInSession = new HashMap<String, ENOMAPObject>();
	/**
	 * Relations removed because one of their ends was excluded, keyed by their relation-map key.
	 * RemoveExcludedElement fills this map and cleanTOS empties it.
	 */
	private HashMap<String, ENOMAPRelation> theExcludedMapLinksInSession = new HashMap<String, ENOMAPRelation>();

	/**
	 * Sets the name to a single space and count management to off. The environment overrides for
	 * single count and ODT mode are applied only in this constructor. In ODT mode the filter
	 * starts in auto mode, so every relation type passes newRelationInTOS and getDetail.
	 */
	public ENOSessionSingleton() {
		this.theName = " ";
		objectInSession = new ArrayList<JsonObject>();
		linkInSession = new ArrayList<JsonObject>();
		theMapObjectInSession = new HashMap<String, ENOMAPObject>();
		theMAPLinkInSessions = new HashMap<String, ENOMAPRelation>();
		theMAPCountInSessions = new HashMap<String, ENOMAPCountObject>();
		thePreviousMAPCountInSessions = new HashMap<String, ENOMAPCountObject>();
		currentCount = 0;
		coutManagement = false;
		whereUsedFormat = "";
		whereUsedName = "";
		theCurrentPIDArray.clear();
		theNewMapObjectInSession = new HashMap<String, ENOMAPObject>();
		theNewMAPLinkInSessions = new HashMap<String, ENOMAPRelation>();
		theNewMAPCountInSessions = new HashMap<String, ENOMAPCountObject>();
		// The FALSE override is tested first, so with both variables present single count ends up
		// disabled.
		if (force_Allow_single_count_FALSE) {
			this.myAllowSingleCount=false;
		}else if (force_Allow_single_count_TRUE) {
			this.myAllowSingleCount=true;
		}
		if (odt_mod) {
			theFullAction= "use-auto-by-type-relations";
		}

	}

	/**
	 * Same setup as the no-arg constructor with a name chosen by the caller. It applies none of
	 * the environment overrides, so myAllowSingleCount keeps its default of true and theFullAction
	 * stays empty.
	 */
	public ENOSessionSingleton(String nameOfTheSession) {
		this.theName = nameOfTheSession;
		objectInSession = new ArrayList<JsonObject>();
		linkInSession = new ArrayList<JsonObject>();
		theMapObjectInSession = new HashMap<String, ENOMAPObject>();
		theMAPLinkInSessions = new HashMap<String, ENOMAPRelation>();
		theMAPCountInSessions = new HashMap<String, ENOMAPCountObject>();
		thePreviousMAPCountInSessions = new HashMap<String, ENOMAPCountObject>();
		currentCount = 0;
		coutManagement = false;
		whereUsedFormat = "";
		whereUsedName = "";
		theCurrentPIDArray.clear();
		theNewMapObjectInSession = new HashMap<String, ENOMAPObject>();
		theNewMAPLinkInSessions = new HashMap<String, ENOMAPRelation>();
		theNewMAPCountInSessions = new HashMap<String, ENOMAPCountObject>();
	}

	/**
	 * The first insertion wins. A duplicate key leaves the stored object in place, returns false
	 * and does not restamp the transaction ID.
	 */
	public boolean Add(ENOMAPObject anObject) {
		String ObjectKey = anObject.getKey();
		boolean theResult = false;
		if (!theMapObjectInSession.containsKey(ObjectKey)) { // existing key, --> do not add
			theMapObjectInSession.put(ObjectKey, anObject);
			theResult = true;
			manageTransactionID(anObject);

		}
		return theResult;
	}

	/**
	 * Puts the object straight into the snapshot without a transaction stamp. newObjectInTOS then
	 * treats its key as already known unless the object is also in the new map.
	 */
	public boolean AddInPrevious(ENOMAPObject anObject) {
		String ObjectKey = anObject.getKey();
		boolean theResult = false;
		if (!thePreviousMapObjectInSession.containsKey(ObjectKey)) { // existing key, --> do not add
			thePreviousMapObjectInSession.put(ObjectKey, anObject);
			theResult = true;
		}
		return theResult;
	}

	/**
	 * Only the relation's own key is checked, not getOtherKey. Unlike AddAndGet, this can
	 * therefore store both orientations of one link.
	 */
	public boolean Add(ENOMAPRelation anObject) {
		String ObjectKey = anObject.getKey();
		boolean theResult = false;
		if (!theMAPLinkInSessions.containsKey(ObjectKey)) { // existing key, --> do not add
			theMAPLinkInSessions.put(ObjectKey, anObject);
			theResult = true;
			manageTransactionID(anObject);
		}
		return theResult;
	}

	public boolean Add(ENOMAPCountObject anObject) {
		String ObjectKey = anObject.getUniqueKey();
		boolean theResult = false;
		if (!theMAPCountInSessions.containsKey(ObjectKey)) { // existing key, --> do not add
			theMAPCountInSessions.put(ObjectKey, anObject);
			theResult = true;
			manageTransactionID(anObject);
		}
		return theResult;
	}

	/**
	 * When the unique key is already taken, the stored count is returned instead of the argument.
	 * Callers must keep working with the returned instance so that they all share one count.
	 */
	public ENOMAPCountObject AddAndGet(ENOMAPCountObject anObject) {
		String ObjectKey = anObject.getUniqueKey();
		ENOMAPCountObject theResult = anObject;
		if (!theMAPCountInSessions.containsKey(ObjectKey)) { // existing key, --> do not add
			theMAPCountInSessions.put(ObjectKey, anObject);
			manageTransactionID(anObject);
		} else {
			theResult = theMAPCountInSessions.get(ObjectKey);
		}
		return theResult;
	}

	/**
	 * Delegates with an empty stamp, which keeps any existing object with the same key.
	 */
	public ENOMAPObject AddAndGet(ENOMAPObject anObject) {
		return AddAndGet(anObject, "");
	}

	/**
	 * An existing object is kept when no stamp is given or when its stamp equals the given one. A
	 * different stamp replaces the stored object, restamps it and drops its key from the snapshot
	 * so that it is reported as new. Example: stored stamp s1, call with s2 stores and returns the
	 * argument; call with s1 or "" returns the stored one.
	 */
	public ENOMAPObject AddAndGet(ENOMAPObject anObject, String thecestamp) {
		String ObjectKey = anObject.getKey();
		ENOMAPObject theResult = anObject;
		if (!theMapObjectInSession.containsKey(ObjectKey)) { // existing key, --> do not add
			theMapObjectInSession.put(ObjectKey, anObject);
			manageTransactionID(anObject);
		} else {
			theResult = theMapObjectInSession.get(ObjectKey);
			// Called before the stamp test for its side effect: it copies the new thumbnail into
			// the stored object when that object has none.
			boolean isUpdateThumbnail=needToUpdateForThumbnail(theResult, anObject);
			// A key mapped to null falls through to the replace branch, so the argument takes its
			// place.
			if ((theResult != null)
					&& (thecestamp.isEmpty() || thecestamp.equals(theResult.getcestamp()))) {
				if (isUpdateThumbnail) {
					fulladdInNewTOS(theResult);
				}
			} else { // duplicate with another cestamp: replace it
				theMapObjectInSession.remove(ObjectKey);
				theMapObjectInSession.put(ObjectKey, anObject);
				manageTransactionID(anObject);
				theResult = anObject;
				RemoveInPrevious(theResult);

			}
		}
		return theResult;
	}

	/**
	 * A link is stored once whatever its orientation. If either getKey or getOtherKey is already
	 * present, the stored relation is returned and nothing else changes.
	 */
	public ENOMAPRelation AddAndGet(ENOMAPRelation anObject) {
		String ObjectKey = anObject.getKey();
		String OppositeKey = anObject.getOtherKey();
		ENOMAPRelation theResult = anObject;
		boolean theResult1 = theMAPLinkInSessions.containsKey(ObjectKey);
		boolean theResult2 = theMAPLinkInSessions.containsKey(OppositeKey);
		boolean isAdded = false;
		if (!theResult1 && !theResult2) { // neither key nor opposite key exists --> add
			theMAPLinkInSessions.put(ObjectKey, anObject);
			isAdded = true;
			manageTransactionID(anObject);
		} else {
			if (theResult1) {
				theResult = theMAPLinkInSessions.get(ObjectKey);
			} else {
				theResult = theMAPLinkInSessions.get(OppositeKey);
			}

		}
		
		// The neighbour lists are updated only on a fresh insertion, so a repeated call for the
		// same link does not call addToObject or addFromObject again.
		if (theResult != null && isAdded) {
			// add links on relation
			ENOMAPObject source_object=  this.getENOMAPObject(theResult.mySource);
			ENOMAPObject target_object=  this.getENOMAPObject(theResult.myTarget);
			// In instance mode both ends are swapped for their reference objects. When a private
			// end's reference is missing, getReferenceObject returns null and no neighbour entry
			// is recorded.
			if (this.myIsInInstanceMode) {
				if (source_object != null && target_object != null) {
					source_object=getReferenceObject(source_object);
					target_object=getReferenceObject(target_object);
				}
			}
			if (source_object != null && target_object != null) {
				// Direction 1 records source to target, direction 2 records the reverse. Any other
				// direction leaves both objects untouched.
				int direction= theResult.myDirection;
				if (1 == direction) {
					source_object.addToObject(target_object.myPhysicalId);
					target_object.addFromObject(source_object.myPhysicalId);
				}else if (2 == direction) {
					source_object.addFromObject(target_object.myPhysicalId);
					target_object.addToObject(source_object.myPhysicalId);
				}

			}
		}
		
		return theResult;
	}

	/**
	 * Removes only the object entry. Relations pointing at it stay, whereas RemoveElement removes
	 * them too.
	 */
	public boolean Remove(ENOMAPObject anObject) {
		String ObjectKey = anObject.getKey();
		boolean theResult = false;
		if (theMapObjectInSession.containsKey(ObjectKey)) {
			theMapObjectInSession.remove(ObjectKey);
			theResult = true;
		}
		return theResult;
	}

	public boolean Remove(ENOMAPRelation anObject) {
		String ObjectKey = anObject.getKey();
		boolean theResult = false;
		if (theMAPLinkInSessions.containsKey(ObjectKey)) {
			theMAPLinkInSessions.remove(ObjectKey);
			theResult = true;
		}
		return theResult;
	}
	/**
	 * Touches only the new-relation map, so the relation can still appear in the current map and
	 * the snapshot.
	 */
	public boolean RemoveFromNew(ENOMAPRelation anObject) {
		String ObjectKey = anObject.getKey();
		boolean theResult = false;
		if (this.theNewMAPLinkInSessions.containsKey(ObjectKey)) {
			this.theNewMAPLinkInSessions.remove(ObjectKey);
			theResult = true;
		}
		return theResult;
	}
	
	public boolean Remove(ENOMAPCountObject anObject) {
		String ObjectKey = anObject.getUniqueKey();
		boolean theResult = false;
		if (theMAPCountInSessions.containsKey(ObjectKey)) {
			theMAPCountInSessions.remove(ObjectKey);
			theResult = true;
		}
		return theResult;
	}

	/**
	 * Returns just a header. oldTooLongToString builds the full listing.
	 */
	@Override
	public String toString() {
		return " ENOSessionSingleton DUMP : \n  OBJECTS \n";
	}

	/**
	 * Lists the values of both current maps, then the current keys, then the snapshot keys,
	 * skipping null keys.
	 */
	public String oldTooLongToString() {
		String thestring = " ENOSessionSingleton DUMP : \n  OBJECTS \n";
		thestring += "\n  theMapObjectInSession \n";
		thestring += theMapObjectInSession.values();
		thestring += "\n  theMAPLinkInSessions \n";
		thestring += theMAPLinkInSessions.values();

		thestring = thestring + "\n  New dump of Sessions \n";
		for (String k : theMapObjectInSession.keySet()) {
			if (k != null) {
				thestring = thestring + k.toString() + "\n";
			}
		}
		for (String k : theMAPLinkInSessions.keySet()) {
			if (k != null) {
				thestring = thestring + k.toString() + "\n";
			}
		}
		thestring = thestring + "\n  New dump of Previous Sessions (if any)\n";
		if (thePreviousMapObjectInSession != null) {
			for (String k : thePreviousMapObjectInSession.keySet()) {
				if (k != null) {
					thestring = thestring + k.toString() + "\n";
				}
			}
		}
		if (thePreviousMAPLinkInSessions != null) {
			for (String k : thePreviousMAPLinkInSessions.keySet()) {
				if (k != null) {
					thestring = thestring + k.toString() + "\n";
				}
			}
		}
		return thestring;
	}

	/**
	 * HashMap.clone is shallow. The snapshot holds the same element instances as the current maps,
	 * so field changes on an element show in both, while adding or removing keys only affects the
	 * current maps.
	 */
	public boolean switchTOS() {
		// manage previous
		this.thePreviousMapObjectInSession = (HashMap<String, ENOMAPObject>) this.theMapObjectInSession.clone();
		this.thePreviousMAPLinkInSessions = (HashMap<String, ENOMAPRelation>) this.theMAPLinkInSessions.clone();
		this.thePreviousMAPCountInSessions = (HashMap<String, ENOMAPCountObject>) this.theMAPCountInSessions.clone();
		
		return true;
	}
	
	/**
	 * Empties the current, new, old and excluded maps, the instance stack and the paths, but keeps
	 * the snapshot. Until they are re-added, every snapshot key then reads as deleted.
	 */
	public boolean cleanTOS() {
		this.theMapObjectInSession.clear();
		this.theMAPLinkInSessions.clear();
		this.theMAPCountInSessions.clear();
		this.theNewMapObjectInSession.clear();
		this.theNewMAPLinkInSessions.clear();
		this.theNewMAPCountInSessions.clear();
		this.theOldMapObjectInSession.clear();
		this.theOldMAPLinkInSessions.clear();
		this.theOldMAPCountInSessions.clear();
		isFirstAlreadyAdded = false;
		this.myCurrentInstanceStack.ClearInstances();
		this.theListOfPath.clear();
		this.theCurrentPath.ClearPath();
		this.theExcludedMapObjectsInSession.clear();
		this.theExcludedMapLinksInSession.clear();
		return true;

	}

	/**
	 * Only the current counts are cleared. Snapshot counts that are not re-added therefore show up
	 * in deletedCountFromTOS.
	 */
	public boolean cleanCountTOS() {
		this.theMAPCountInSessions.clear();
		return true;

	}
	
	/**
	 * Unlike cleanTOS, this also empties the snapshot. The next diff then reports everything added
	 * afterwards as new and nothing as deleted.
	 */
	public boolean cleanAllTOS() {
		cleanTOS();
		this.theMapObjectInSession.clear(); 
		this.theMAPLinkInSessions.clear();
		this.theMAPCountInSessions.clear();
		if (this.thePreviousMapObjectInSession != null) 
			this.thePreviousMapObjectInSession.clear(); 
		if (this.thePreviousMAPLinkInSessions != null) 	 
			this.thePreviousMAPLinkInSessions.clear();
		if (this.thePreviousMAPCountInSessions != null) 	
			this.thePreviousMAPCountInSessions.clear();
		if (this.theNewMapObjectInSession!= null) 	
			this.theNewMapObjectInSession.clear();
		if (this.theNewMAPLinkInSessions != null) 
			this.theNewMAPLinkInSessions.clear();
		if (this.theNewMAPCountInSessions != null) 
			this.theNewMAPCountInSessions.clear();
		return true;

	}
	
	public boolean cleanNewTOS() {
		this.theNewMapObjectInSession.clear();
		this.theNewMAPLinkInSessions.clear();
		this.theNewMAPCountInSessions.clear();
		return true;

	}
	public boolean cleanOldTOS() {
		this.theOldMapObjectInSession.clear();
		this.theOldMAPLinkInSessions.clear();
		this.theOldMAPCountInSessions.clear();
		return true;

	}
	/**
	 * The snapshot must be taken before cleaning, because cleaning first would snapshot empty
	 * maps. Afterwards, elements re-added under the same keys are not new, and keys that are not
	 * re-added are reported as deleted.
	 */
	public boolean switchAndCleanTOS() {
		boolean theResult = switchTOS();
		if (theResult) {
			theResult = cleanTOS();
		}
		return theResult;
	}

	/**
	 * Removes at most one object per call: the first in HashMap iteration order whose
	 * IsCandidateToDelete is true. Returning inside the loop also avoids changing the map while
	 * iterating over it. Callers that need every candidate removed must call it until it returns
	 * false.
	 */
	public boolean CleanDeletedObjects() {

		ArrayList<String> candidateToBeRemoved = new ArrayList<String>();
		ENOMAPObject tempObject;
		for (String k : theMapObjectInSession.keySet()) {
			tempObject = theMapObjectInSession.get(k);
			if (tempObject != null) {
				if (tempObject.IsCandidateToDelete()) {
					return		this.Remove(tempObject); //only the first one
				}
			}
		}			
		return false;
	}

	/**
	 * Example: snapshot {A,B}, current {B,C}, new map {B} with B an input PID. The result is [C];
	 * B joins it only when switchManagement is 11, while a B that is not an input PID would be
	 * added anyway.
	 */
	public List<ENOMAPObject> newObjectInTOS() {

		List<ENOMAPObject> result = new ArrayList<ENOMAPObject>();
		for (String k : theMapObjectInSession.keySet()) {
			if (this.thePreviousMapObjectInSession != null) {
				if (this.thePreviousMapObjectInSession.containsKey(k)) {
					continue;
				}
			}
			result.add(theMapObjectInSession.get(k));
		}

		for (String k : theNewMapObjectInSession.keySet()) {
			ENOMAPObject tmp = theNewMapObjectInSession.get(k);
			if (tmp != null && !result.contains(tmp)) {
				if (!isInInputCmd(k) || this.switchManagement== 11 ) {
					result.add(tmp);
				}
			}
		}
		return result;
	}

	/**
	 * Snapshot keys missing from the current map are reported. A key that is still present is also
	 * reported when it is in the old map and the current object has a non-empty count key.
	 */
	public List<ENOMAPObject> deletedObjectFromTOS() {

		List<ENOMAPObject> result = new ArrayList<ENOMAPObject>();
		if (this.thePreviousMapObjectInSession != null) {
			for (String k : this.thePreviousMapObjectInSession.keySet()) {
				if (!theMapObjectInSession.containsKey(k)) {
					result.add(this.thePreviousMapObjectInSession.get(k));
				}else {
					if(theOldMapObjectInSession.containsKey(k)) {
						
						ENOMAPObject tmp = theMapObjectInSession.get(k);
						if(tmp!=null && ! tmp.myCountUniqueKey.isEmpty())
							result.add(tmp);
					}
				}
			}
		}
		return result;

	}
	
	/**
	 * Collapse reports every non-null element moved into the old map, regardless of the snapshot.
	 */
	public List<ENOMAPObject> hiddenObjectFromTOSForCollapse() {
		List<ENOMAPObject> result = new ArrayList<ENOMAPObject>();
		if(this.theOldMapObjectInSession != null) {
			for (String k : this.theOldMapObjectInSession.keySet()) {
				if (this.theOldMapObjectInSession.containsKey(k)) {
					ENOMAPObject tmp = this.theOldMapObjectInSession.get(k);
					if(tmp!=null)
						result.add(tmp);
				}
			}
		}
		return result;
	}

	/**
	 * Example: with theFullAction "#IsPartOf#", an IsPartOf relation is kept and an Implement one
	 * is dropped. The filter runs on the merged list, so relations forced in through the new map
	 * are filtered as well.
	 */
	public List<ENOMAPRelation> newRelationInTOS() {
		List<ENOMAPRelation> result = new ArrayList<ENOMAPRelation>();
		ENOMAPRelation tmp;

		for (String k : theMAPLinkInSessions.keySet()) {
			if (this.thePreviousMAPLinkInSessions != null) {
				if (this.thePreviousMAPLinkInSessions.containsKey(k)) {
					continue;
				}
			}
			result.add(theMAPLinkInSessions.get(k));
		}
		for (String k : theNewMAPLinkInSessions.keySet()) {
			tmp = theNewMAPLinkInSessions.get(k);
			if (tmp != null && !result.contains(tmp)) {
				result.add(tmp);
			}

		}
		if (!theFullAction.contains("use-auto-by-type-relations")) {
			List<ENOMAPRelation> theNewResult = new ArrayList<ENOMAPRelation>();
			for (int i = 0; i < result.size(); i++) {
				ENOMAPRelation temp = result.get(i);
				String theTest = "#" + temp.myType + "#";
				if (theFullAction.contains(theTest)) {
					theNewResult.add(temp);
				}
			}
			result = theNewResult;
		}
		return result;
	}

	/**
	 * Same rule as deletedObjectFromTOS: relations that vanished since the snapshot, plus present
	 * ones held in the old map that carry a count key. No type filter is applied here.
	 */
	public List<ENOMAPRelation> deletedRelationFromTOS() {
		List<ENOMAPRelation> result = new ArrayList<ENOMAPRelation>();
		ENOMAPRelation tmp;
		if (this.thePreviousMAPLinkInSessions != null) {
			for (String k : this.thePreviousMAPLinkInSessions.keySet()) {
				if (!theMAPLinkInSessions.containsKey(k)) {
					result.add(this.thePreviousMAPLinkInSessions.get(k));
				}else {
					if(theOldMAPLinkInSessions.containsKey(k)) {					
						tmp = theMAPLinkInSessions.get(k);
						if(tmp!=null && ! tmp.myCountUniqueKey.isEmpty())
							result.add(tmp);
					}
				}
			}
		}				
		return result;

	}
	
	public List<ENOMAPRelation> hiddenRelationFromTOSForCollapse() {
		List<ENOMAPRelation> result = new ArrayList<ENOMAPRelation>();
		ENOMAPRelation tmp;
		if(this.theOldMAPLinkInSessions != null) {
			for (String k : this.theOldMAPLinkInSessions.keySet()) {
				if (this.theOldMAPLinkInSessions.containsKey(k)) {
					tmp = this.theOldMAPLinkInSessions.get(k);
					if(tmp!=null)
						result.add(tmp);
				}
			}
		}			
		return result;
	}

	/**
	 * Counts from the new map are added only when countNbr is above zero. A forced count that fell
	 * to zero is not reported as new, and deletedCountFromTOS picks it up from the old map
	 * instead.
	 */
	public List<ENOMAPCountObject> newCountObjectInTOS() {
		List<ENOMAPCountObject> result = new ArrayList<ENOMAPCountObject>();
		ENOMAPCountObject tmp;

		for (String k : theMAPCountInSessions.keySet()) {
			if (this.thePreviousMAPCountInSessions != null) {
				if (this.thePreviousMAPCountInSessions.containsKey(k)) {
					continue;
				}
			}
			result.add(theMAPCountInSessions.get(k));
		}
		for (String k : theNewMAPCountInSessions.keySet()) {
			tmp = theNewMAPCountInSessions.get(k);
			if (tmp != null && !result.contains(tmp)) {
				if (tmp.countNbr() > 0) {
					result.add(tmp);
				}
			}

		}

		return result;
	}

	/**
	 * Snapshot counts missing from the current map, followed by old-map counts whose countNbr is
	 * exactly 0 and that are not already listed.
	 */
	public List<ENOMAPCountObject> deletedCountFromTOS() {
		List<ENOMAPCountObject> result = new ArrayList<ENOMAPCountObject>();
		ENOMAPCountObject tmp;
		if (this.thePreviousMapObjectInSession != null) {
			for (String k : this.thePreviousMAPCountInSessions.keySet()) {
				if (!theMAPCountInSessions.containsKey(k)) {
					tmp = this.thePreviousMAPCountInSessions.get(k);
					if (tmp != null) {
						result.add(tmp);
					}

				}
			}

		}
		for (String k : theOldMAPCountInSessions.keySet()) {
			tmp = theOldMAPCountInSessions.get(k);
			if (tmp != null && !result.contains(tmp)) {
				if (tmp.countNbr() == 0) {
					result.add(tmp);
				}
			}

		}

		return result;
	}

	public String toResultString1() throws Exception { //For debugging

		String theResult = "";

		JsonArrayBuilder objectBuilder = Json.createArrayBuilder();
		JsonArrayBuilder linkBuilder = Json.createArrayBuilder();

		objectBuilder.add(getJSONforObject(this.theMapObjectInSession));
		objectBuilder.add(getJSONforRelation(this.theMAPLinkInSessions,null));
		JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
		mainBuilder.add("Objects", objectBuilder.build());
		mainBuilder.add("Links", linkBuilder.build());

		theResult = mainBuilder.build().toString();
		return theResult;

	}

	/**
	 * Serialises all current objects and relations as one JSON string, without counts.
	 */
	public String toResultString2() throws Exception { // same thing but no build on array
		String theResult = "";
		JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
		mainBuilder.add("Objects", getJSONforObject(this.theMapObjectInSession));
		mainBuilder.add("Links", getJSONforRelation(this.theMAPLinkInSessions,null));
		theResult = mainBuilder.build().toString();
		return theResult;

	}

	/**
	 * Full current state with no count-management or direction filtering. Objects with a non-zero
	 * private type are still left out by getJSONforObject.
	 */
	public JsonObject toJSONResult(ENOThreadSingleton mythread) throws Exception { 
		JsonObject theResult = null;
		JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
		mainBuilder.add("Objects", getJSONforObject(this.theMapObjectInSession));
		mainBuilder.add("Links", getJSONforRelation(this.theMAPLinkInSessions,mythread));
		mainBuilder.add("Counts", getJSONforCount(this.theMAPCountInSessions,mythread));
		theResult = mainBuilder.build();
		return theResult;

	}
	/**
	 * Passes a null thread, so the JSON parts of relations and counts are built without thread
	 * context.
	 */
	public String toResultString() throws Exception {
		String theResult = "";
		JsonObject jsonTo = this.toJSONResult(null);
		if (jsonTo != null) {
			theResult = jsonTo.toString(); 
		}
		return theResult;
	}

	/**
	 * Writes only objects with private type 0 and skips the rest entirely.
	 */
	public JsonArray getJSONforObject(HashMap<String, ENOMAPObject> theObjects) throws Exception {
		JsonArrayBuilder objectBuilder = Json.createArrayBuilder();
		ENOMAPObject tempObject;
		for (String k : theObjects.keySet()) {
			tempObject = theObjects.get(k);
			if (tempObject != null) {
				if (tempObject.myPrivateType == 0) {
					objectBuilder.add(tempObject.getJSONPart(this));
				}
			}
		}
		return objectBuilder.build();
	}

	/**
	 * Writes every relation in HashMap iteration order and passes the thread through to each
	 * getJSONPart.
	 */
	public JsonArray getJSONforRelation(HashMap<String, ENOMAPRelation> theObjects,ENOThreadSingleton mythread) throws Exception {
		JsonArrayBuilder objectBuilder = Json.createArrayBuilder();
		ENOMAPRelation tempObject;
		for (String k : theObjects.keySet()) {
			tempObject = theObjects.get(k);
			objectBuilder.add(tempObject.getJSONPart(this,mythread));
		}
		return objectBuilder.build();
	}

	public JsonArray getJSONforCount(HashMap<String, ENOMAPCountObject> theObjects,ENOThreadSingleton mythread) throws Exception {
		JsonArrayBuilder objectBuilder = Json.createArrayBuilder();
		ENOMAPCountObject tempObject;
		for (String k : theObjects.keySet()) {
			tempObject = theObjects.get(k);
			objectBuilder.add(tempObject.getJSONPart(this,mythread));
		}
		return objectBuilder.build();
	}
	/**
	 * Turns the diff into output. With count management on, it emits objects that have no count
	 * key and pass AtLeastOneInstanceCountUniqueKeyIsEmpty, relations that have no count key, and
	 * counts that have no parent count key. With it off, every new object and relation is emitted
	 * and no counts are.
	 */
	public JsonObject newToJSONResult(ENOThreadSingleton mythread) throws Exception { 
		JsonObject theResult= null;
		JsonArrayBuilder objectBuilder = Json.createArrayBuilder();
		JsonArrayBuilder linkBuilder = Json.createArrayBuilder();
		JsonArrayBuilder countBuilder = Json.createArrayBuilder();
		List<ENOMAPObject> objectInNew;
		List<ENOMAPRelation> relationInNew;
		ENOMAPObject tempObject;
		ENOMAPRelation tempRelation;
		ENOMAPCountObject tempCount;

		objectInNew = this.newObjectInTOS();
		relationInNew = this.newRelationInTOS();
		List<ENOMAPCountObject> countInNew = this.newCountObjectInTOS();
		int numberOfObjectInNew = objectInNew.size();
		int numberOfRelationInNew = relationInNew.size();
		int numberOfCountInNew = countInNew.size();

		for (int j = 0; j < numberOfObjectInNew; j++) {
			tempObject=objectInNew.get(j);
			if (tempObject  != null) {  
				// the rule is display only non-countable in a normal view if we have count +
				// object PID
				// but also what is inside counted element.
				if ( (!coutManagement   ||
						(coutManagement     && 
								tempObject.myCountUniqueKey.isEmpty() && 
								tempObject.AtLeastOneInstanceCountUniqueKeyIsEmpty(this))
							)) {
					if (tempObject.myPrivateType == 0) {
						// Outside publications mode a publication object is not sent. Putting it
						// into the old map makes hiddenObjectFromTOSForCollapse report it.
						if (this.isPublicationsMode()==false && tempObject.isPublication()==true) {
							this.addInOldTOS(tempObject);
						}else {	
							objectBuilder.add(tempObject.getJSONPart(this));
						}
					}

				}
			}

		}
		for (int j = 0; j < numberOfRelationInNew; j++) {
			tempRelation=relationInNew.get(j);
			if (tempRelation != null) {
				// the rule is display only non-countable in a normal view if we have count +
				// relation PID
				if ((!coutManagement   ||
						(coutManagement     && 
								tempRelation.myCountUniqueKey.isEmpty())
				)){
					linkBuilder.add(tempRelation.getJSONPart(this,mythread));
				}
			}
		}

		
		// Counts are emitted only under count management, and then only those without a parent
		// count key.
		if (coutManagement) {

			for (int j = 0; j < numberOfCountInNew; j++) {
     			tempCount = countInNew.get(j);
				if (tempCount  != null) {  
					if ( (!coutManagement   ||
							(coutManagement     && 
									tempCount.myCountUniqueKey.isEmpty())
								)) {
						countBuilder.add(tempCount.getJSONPart(this,mythread));
					}
				}
			}
		}
		JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
		// mycountsOnly removes the Objects and Links keys altogether instead of sending them as
		// empty arrays.
		if (!this.mycountsOnly) {
			mainBuilder.add("Objects", objectBuilder);
			mainBuilder.add("Links", linkBuilder);
		}
		mainBuilder.add("Counts", countBuilder);
		theResult= mainBuilder.build();
		return theResult;
	}

	/**
	 * Counterpart of newToJSONResult for removals. No count-management filter applies, so every
	 * deleted relation and count is listed. Objects whose JSON part is null or empty are skipped.
	 */
	public JsonObject deletedToJSONResult(ENOThreadSingleton mythread) throws Exception { 
		JsonObject theResult= null;
		JsonArrayBuilder objectBuilder = Json.createArrayBuilder();
		JsonArrayBuilder linkBuilder = Json.createArrayBuilder();
		JsonArrayBuilder countBuilder = Json.createArrayBuilder();
		List<ENOMAPObject> objectInNew;
		List<ENOMAPRelation> relationInNew;
		List<ENOMAPCountObject> countInNew;
		ENOMAPRelation tempRelation;
		ENOMAPCountObject tempCount;

		objectInNew = this.deletedObjectFromTOS();
		relationInNew = this.deletedRelationFromTOS();
		countInNew = this.deletedCountFromTOS();
		int numberOfObjectInNew = objectInNew.size();
		int numberOfRelationInNew = relationInNew.size();
		int numberOfCountInNew = countInNew.size();

		for (int j = 0; j < numberOfObjectInNew; j++) {
			JsonObject tempObjectPart = 
				objectInNew.get(j).getJSONPart(this);
				if (tempObjectPart  != null  && ! tempObjectPart.isEmpty() ) {
					objectBuilder.add(tempObjectPart);
				}
		}
		for (int j = 0; j < numberOfRelationInNew; j++) {
			tempRelation=relationInNew.get(j);
			linkBuilder.add(tempRelation.getJSONPart(this,mythread));
		}

		for (int j = 0; j < numberOfCountInNew; j++) {
			tempCount=countInNew.get(j);
			countBuilder.add(tempCount.getJSONPart(this,mythread));
		}


		JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
		mainBuilder.add("Objects", objectBuilder);
		mainBuilder.add("Links", linkBuilder);
		mainBuilder.add("Counts", countBuilder);
		
		theResult= mainBuilder.build();
		return theResult;
	}
	
	// collapse uses the hidden (old) elements instead of the deleted ones
	public JsonObject deletedToJSONResultForCollapse(ENOThreadSingleton mythread) throws Exception { 
		JsonObject theResult= null;
		JsonArrayBuilder objectBuilder = Json.createArrayBuilder();
		JsonArrayBuilder linkBuilder = Json.createArrayBuilder();
		JsonArrayBuilder countBuilder = Json.createArrayBuilder();
		List<ENOMAPObject> objectInNew;
		List<ENOMAPRelation> relationInNew;
		List<ENOMAPCountObject> countInNew;
		ENOMAPRelation tempRelation;
		ENOMAPCountObject tempCount;

		objectInNew = this.hiddenObjectFromTOSForCollapse();
		relationInNew = this.hiddenRelationFromTOSForCollapse();
		countInNew = this.deletedCountFromTOS();
		int numberOfObjectInNew = objectInNew.size();
		int numberOfRelationInNew = relationInNew.size();
		int numberOfCountInNew = countInNew.size();

		for (int j = 0; j < numberOfObjectInNew; j++) {
			JsonObject tempObjectPart = 
				objectInNew.get(j).getJSONPart(this);
				if (tempObjectPart  != null  && ! tempObjectPart.isEmpty() ) {
					objectBuilder.add(tempObjectPart);
				}
		}
		for (int j = 0; j < numberOfRelationInNew; j++) {
			tempRelation=relationInNew.get(j);
			linkBuilder.add(tempRelation.getJSONPart(this,mythread));
		}

		for (int j = 0; j < numberOfCountInNew; j++) {
			tempCount=countInNew.get(j);
			countBuilder.add(tempCount.getJSONPart(this,mythread));
		}


		JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
		mainBuilder.add("Objects", objectBuilder);
		mainBuilder.add("Links", linkBuilder);
		mainBuilder.add("Counts", countBuilder);
		
		theResult= mainBuilder.build();
		return theResult;
	}

	/**
	 * MAP_FORCE_DEBUG_MODE is read on every call. While it is set, each call switches debug mode
	 * back on if it is off, which also turns printTimer on.
	 */
	public boolean debugMode() {
		String forceDebugMode = System.getenv("MAP_FORCE_DEBUG_MODE");
		if (forceDebugMode != null) {
			if (!this.isInDebugMode) {
				this.debugMode(true);
			}
		}

		return this.isInDebugMode;
	}

	/**
	 * printTimer follows the flag only when the flag actually changes. A printTimer set separately
	 * survives calls that repeat the current state. The system print switch is set on every call.
	 */
	public boolean debugMode(boolean onoff) {
		boolean theResult = onoff;
		ENORelNavSystemServices.doPrintOnOff(onoff);
		if (onoff != this.isInDebugMode) {
			this.printTimer = onoff;
		}
		this.isInDebugMode = onoff;
		return theResult;
	}

	/**
	 * Returns null for an unknown ID. The ID is used directly as the object-map key.
	 */
	public ENOMAPObject getENOMAPObject(String physicalID) {
		ENOMAPObject theResult = theMapObjectInSession.get(physicalID);
		return theResult;

	}

	public ENOMAPRelation getENOMAPRelation(String physicalID) {
		ENOMAPRelation theResult = theMAPLinkInSessions.get(physicalID);
		return theResult;

	}

	/**
	 * Scans every relation. In instance mode a relation also matches when its reference target
	 * equals the ID. physicalID must not be null, because equals is called on it.
	 */
	public List<ENOMAPRelation> getENOMAPRelationFromTarget(String physicalID) {
		List<ENOMAPRelation> theResult = new ArrayList<ENOMAPRelation>();
		if (this.theMAPLinkInSessions != null) {
			for (String tempKey : this.theMAPLinkInSessions.keySet()) {
				ENOMAPRelation temp = this.theMAPLinkInSessions.get(tempKey);
				if (temp != null && physicalID.equals(temp.myTarget)) {
					theResult.add(temp);
				}else {// more advanced comparison 
					if (this.myIsInInstanceMode) {
						if (temp != null && physicalID.equals(temp.myReferenceTarget)) {
							theResult.add(temp);
						}
					}
				}
			}
		}
		return theResult;

	}
	/**
	 * Mirror of getENOMAPRelationFromTarget: matches on source, or on reference source in instance
	 * mode.
	 */
	public List<ENOMAPRelation> getENOMAPRelationFromSource(String physicalID) {
		List<ENOMAPRelation> theResult = new ArrayList<ENOMAPRelation>();
		if (this.theMAPLinkInSessions != null) {
			for (String tempKey : this.theMAPLinkInSessions.keySet()) {
				ENOMAPRelation temp = this.theMAPLinkInSessions.get(tempKey);
				if (temp != null && physicalID.equals(temp.mySource)) {
					theResult.add(temp);
				}else {// more advanced comparison 
					if (this.myIsInInstanceMode) {
						if (temp != null && physicalID.equals(temp.myReferenceSource)) {
							theResult.add(temp);
						}
					}
				}
			}
		}
		return theResult;

	}
	/**
	 * Counts whose source ID matches, or in instance mode whose reference ID matches. It is a
	 * linear scan of the count map.
	 */
	public List<ENOMAPCountObject> getENOMAPCountFromSource(String physicalID) {
		List<ENOMAPCountObject> theResult = new ArrayList<ENOMAPCountObject>();
		if (this.theMAPCountInSessions != null) {
			for (String tempKey : this.theMAPCountInSessions.keySet()) {
				ENOMAPCountObject temp = this.theMAPCountInSessions.get(tempKey);
				if (temp != null && physicalID.equals(temp.mySourceID)) {
					theResult.add(temp);
				}else {// more advanced comparison 
					if (this.myIsInInstanceMode) {
						if (temp != null && physicalID.equals(temp.myreferenceID)) {
							theResult.add(temp);
						}
					}
				}
			}
		}
		return theResult;

	}

	public ENOMAPCountObject getENOMAPCountObject(String physicalID) {
		ENOMAPCountObject theResult = theMAPCountInSessions.get(physicalID);
		return theResult;

	}

	/**
	 * Null when the target object is not in session. getReferenceObject passes that null through.
	 */
	public ENOMAPObject getTargetObject(ENOMAPRelation aRelation) {
		ENOMAPObject theResult = getENOMAPObject(aRelation.myTarget);
		return theResult;

	}

	public ENOMAPObject getSourceObject(ENOMAPRelation aRelation) {

		ENOMAPObject theResult = getENOMAPObject(aRelation.mySource);

		return theResult;
	}

	/**
	 * Builds the neighbour view of one PID. It collects outgoing and incoming relations with the
	 * objects at their far ends, post-fetches those objects and sets per-object link counters,
	 * then groups light JSON parts by relation type under newstructure. A PID containing "_" goes
	 * to getDetailForCount, the only place where direction is used. mythread is dereferenced
	 * whenever the relation map exists, so it must be non-null.
	 */
	public JsonObject getDetail(String aPIDToBeGot, boolean direction,	ENOThreadSingleton mythread) throws Exception {
		if (getIDType(aPIDToBeGot) == 1) {
			return getDetailForCount(aPIDToBeGot,direction,mythread);
		}
		JsonObject theResult = null;
		JsonObjectBuilder theStructuredObjectBuilder = Json.createObjectBuilder();
		JsonObjectBuilder theImplementedObjectBuilder = Json.createObjectBuilder();
		JsonArrayBuilder theChildBuilder = Json.createArrayBuilder();
		JsonArrayBuilder theParentBuilder = Json.createArrayBuilder();
		JsonArrayBuilder theImplementingBuilder = Json.createArrayBuilder();
		JsonArrayBuilder theImplementedByBuilder = Json.createArrayBuilder();
		List<ENOMAPRelation> theOutLinks, theIntLinks;
		List<ENOMAPObject> theOutObjects, theInObjects;
		theOutLinks = new ArrayList<ENOMAPRelation>();
		theIntLinks = new ArrayList<ENOMAPRelation>();
		theOutObjects = new ArrayList<ENOMAPObject>();
		theInObjects = new ArrayList<ENOMAPObject>();


		// Compute the relations
		ENOMAPObject theCurrentObject = null;
		ENOMAPRelation tempLink;
		ENOMAPObject tempSourceObject, tempReferenceSourceObject, tempInstanceObject ;
		ENOMAPObject tempTargetObject, tempReferenceTargetObject;
		boolean  newStructure = true;
		HashMap<String, JsonArrayBuilder> buildersBuyType =new HashMap<String, JsonArrayBuilder>();
		JsonObjectBuilder newStructureBuilder = null;
		// The current object is needed only in instance mode, to pick up the links of its
		// instances.
		if (this.myIsInInstanceMode) {
			theCurrentObject = this.getENOMAPObject(aPIDToBeGot);
		}
		if (this.theMAPLinkInSessions != null) {
			for (String tempKey : this.theMAPLinkInSessions.keySet()) {
				tempLink = this.theMAPLinkInSessions.get(tempKey);
				// A link is outgoing when the PID is its source and incoming when the PID is its
				// target. Source is tested first, so a link from the PID to itself counts only as
				// outgoing.
				if (tempLink != null && tempLink.mySource.equals(aPIDToBeGot)) {
					tempTargetObject = this.getTargetObject(tempLink);
					tempReferenceTargetObject = this.getReferenceObject(tempTargetObject);
					// A far end that is missing, or that is private with a missing reference, is
					// dropped together with its link. This keeps the link and object lists aligned
					// by index.
					if (tempReferenceTargetObject != null) {
						theOutLinks.add(tempLink);
						theOutObjects.add(tempReferenceTargetObject);
					}

				} else if (tempLink != null && tempLink.myTarget.equals(aPIDToBeGot)) {
				
					tempSourceObject = this.getSourceObject(tempLink);
					tempReferenceSourceObject = this.getReferenceObject(tempSourceObject);
					if (tempReferenceSourceObject != null) {
						theIntLinks.add(tempLink);
						theInObjects.add(tempReferenceSourceObject);
					}

				} else if (tempLink != null && this.myIsInInstanceMode && theCurrentObject != null) {
					// also add the links of the instances of the current object
					String tempInstancePID;
					// Reached only for links that do not touch the PID itself. Such a link is
					// tested against each instance of the current object, and it is added once for
					// every instance that matches.
					for (int i = 0; i < theCurrentObject.myInstanceObjects.size(); i++) {
						tempInstancePID = theCurrentObject.myInstanceObjects.get(i);
						if (tempLink.mySource.equals(tempInstancePID)) {
							tempTargetObject = this.getTargetObject(tempLink);
							tempReferenceTargetObject = this.getReferenceObject(tempTargetObject);
							if (tempReferenceTargetObject != null) {
								theOutLinks.add(tempLink);
								theOutObjects.add(tempReferenceTargetObject);
							}
						} else if (tempLink.myTarget.equals(tempInstancePID)) {
							tempSourceObject = this.getSourceObject(tempLink);
							tempReferenceSourceObject = this.getReferenceObject(tempSourceObject);
							if (tempReferenceSourceObject != null) {
								theIntLinks.add(tempLink);
								theInObjects.add(tempReferenceSourceObject);
							}
						}
					}
				}

			}
			int tempsize;
			// post fetch of the related objects

			HashMap<String, ENOMAPObject> theFetchList = new HashMap<String, ENOMAPObject>();
			ENOMAPObject tempobject;
			// Related objects are gathered by key, so an object reached by several links is
			// fetched once.
			tempsize = theOutObjects.size();
			for (int i = 0; i < tempsize; i++) {
				tempobject = theOutObjects.get(i);
				if (tempobject != null) {
					String key = tempobject.getKey();
					theFetchList.put(key, tempobject);
				}
			}
			tempsize = theInObjects.size();
			for (int i = 0; i < tempsize; i++) {
				tempobject = theInObjects.get(i);
				if (tempobject != null) {
					String key = tempobject.getKey();
					theFetchList.put(key, tempobject);
				}
			}
			this.currentTime("Session getdetail before fetch  : ");
			// A fetch failure is printed and swallowed, and the view is built from whatever the
			// objects already hold.
			if (!theFetchList.isEmpty()) {
				ENORelNavFetch aFetchCommand = new ENORelNavFetch();
				try {
					aFetchCommand.postFetch(mythread.myCurrentContext, this, theFetchList);
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
			this.currentTime("Session getdetail after fetch  : ");
			// Instances mgt: for each object in Out function needs to add in
			List<String> theTempList = new ArrayList<String>();
			tempsize = theOutLinks.size();
			String temptype="";

			// For each out-link, the object's counter for that type is reset the first time a
			// given type + direction + object triple appears, then incremented once per link.
			// Example: two IsPartOf links with direction 1 to object X leave X's IsPartOf counter
			// at 2.
			for (int i = 0; i < tempsize; i++) {
				tempLink = theOutLinks.get(i);
				tempInstanceObject = theOutObjects.get(i);
				temptype = tempLink.myType;
				String  temptypedirection = tempLink.myType + String.valueOf(tempLink.myDirection);
				String  tempID=temptypedirection + tempInstanceObject.myPhysicalId;
				if(! theTempList.contains(tempID)) {
					theTempList.add(tempID);
					tempInstanceObject.resetIntanceOnrelation(temptype);
				}
				tempInstanceObject.addIntanceOnrelation(temptype);
			}// end for
			theTempList.clear();
			// Thread direction "in" keeps only types containing "_from" and "out" only types
			// containing "_to". Any other value, including empty, keeps every type.
			String myDirectionCharSeparator="_";
			boolean isDirectionUsed = false;
			if ( ! mythread.myCurrentDirection.isEmpty() ) {
				if ( mythread.myCurrentDirection.equals("in") ) {
					//filter by from for the correct type on newstructure
					myDirectionCharSeparator="_from";
					isDirectionUsed = true;
				} else if ( mythread.myCurrentDirection.equals("out") ) {
					myDirectionCharSeparator="_to";
					isDirectionUsed = true;
				}
			}
			//filtering InLinks //
			boolean isFilteringByActionNeeded = false;
			// Outside auto mode the in-links are filtered on their stored type, and their objects
			// at the same positions are filtered alongside to keep the two lists aligned.
			if (!theFullAction.contains("use-auto-by-type-relations")) {
				List<ENOMAPRelation> theNewInLinkChecked = new ArrayList<ENOMAPRelation>(); 
				List<ENOMAPObject> theNewInObjectChecked = new ArrayList<ENOMAPObject>();
				isFilteringByActionNeeded = true;// for the IN loop
				for (int i = 0; i < theIntLinks.size(); i++) {
					ENOMAPRelation temp = theIntLinks.get(i);
					String theTest = "#" + temp.myType + "#";
					if (theFullAction.contains(theTest)) {
						theNewInLinkChecked.add(temp);
						theNewInObjectChecked.add(theInObjects.get(i));
					}
				}
				theIntLinks = theNewInLinkChecked;
				theInObjects = theNewInObjectChecked;
			}
			// Each type + direction + object triple is emitted once. Legacy buckets follow the
			// direction digit: IsPartOf1 or *_from1 is a child, IsPartOf2 or *_to2 is a parent,
			// and Implement3/Implement4 fill the implement pair. newstructure uses the stored
			// type, and getTheRighBuilder returns null for unknown types, which drops the entry.
			tempsize = theOutLinks.size();
			for (int i = 0; i < tempsize; i++) {
				tempLink = theOutLinks.get(i);
				tempInstanceObject = theOutObjects.get(i);
				temptype = tempLink.myType;
				String  temptypedirection = tempLink.myType + String.valueOf(tempLink.myDirection);
				String  tempIDSimple=temptypedirection + tempInstanceObject.myPhysicalId;
				if(! theTempList.contains(tempIDSimple)) {
					theTempList.add(tempIDSimple);
					if ("IsPartOf1".equals(temptypedirection) || temptypedirection.contains("_from1")) {
						theChildBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					} else if ("IsPartOf2".equals(temptypedirection) || temptypedirection.contains("_to2")) {
						theParentBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					} else if ("Implement3".equals(temptypedirection)) {
						theImplementingBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					} else if ("Implement4".equals(temptypedirection)) {
						theImplementedByBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					}
					
					//add part for newstructure 
					if (!isDirectionUsed || temptype.contains(myDirectionCharSeparator)) {
						JsonArrayBuilder theCurrentBuilder = getTheRighBuilder(temptype, buildersBuyType);
						if (theCurrentBuilder != null) {
							theCurrentBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
						}
					}
				}

			}// end for
			
			// In-links are not deduplicated, so an object reached by two in-links of one type is
			// listed twice.
			tempsize = theIntLinks.size();
			for (int i = 0; i < tempsize; i++) {
				tempLink = theIntLinks.get(i);
				tempInstanceObject = theInObjects.get(i);
				temptype = tempLink.myType;
				
				// on newstructure the type has a direction only for the source
				String  temptypedirection = temptype + String.valueOf(tempLink.myDirection);
				if (temptypedirection.contains("_from1")) {
					temptype = temptype.replace("_from", "_to");
				} else if (temptypedirection.contains("_to2")) {
					temptype = temptype.replace("_to", "_from");
				} else if (temptypedirection.contains("_from5")) {
					temptype = temptype.replace("_from", "_to");
				} else if (temptypedirection.contains("_to5")) {
					temptype = temptype.replace("_to", "_from");
				}
				
				boolean doAdd =true;
				// In non-auto mode the renamed type must also be in theFullAction, on top of the
				// earlier filter on the stored type.
				if (isFilteringByActionNeeded) {
					String theTest = "#" + temptype  + "#";
					if (!theFullAction.contains(theTest)) {
						doAdd = false;
					}
				}
				if (doAdd) {
					// Seen from the target, IsPartOf1 names a parent and IsPartOf2 a child, the
					// reverse of the out-link case.
					if ("IsPartOf1".equals(temptypedirection) || temptypedirection.contains("_from1")) {
						theParentBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					} else if ("IsPartOf2".equals(temptypedirection) || temptypedirection.contains("_to2")) {
						theChildBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					} else if ("Implement3".equals(temptypedirection)) {
						theImplementingBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					} else if ("Implement4".equals(temptypedirection)) {
						theImplementedByBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					}
					// The direction filter tests the renamed type here.
					if (!isDirectionUsed || temptype.contains(myDirectionCharSeparator)) {
						JsonArrayBuilder theCurrentBuilder = getTheRighBuilder(temptype, buildersBuyType);
						if (theCurrentBuilder != null) {
							theCurrentBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
						}
					}
				}
			}// end for
		}
		// The result holds newstructure, keyed by relation type, plus timing when getTimeBuilder
		// returns a builder. When no type was accepted, newstructure is an empty object.
		newStructureBuilder = Json.createObjectBuilder();

		theStructuredObjectBuilder.add("children", theChildBuilder);
		theStructuredObjectBuilder.add("parents", theParentBuilder);

		theImplementedObjectBuilder.add("implementing", theImplementingBuilder);
		theImplementedObjectBuilder.add("implementedby", theImplementedByBuilder);
		// build only if needed
		if (!buildersBuyType.isEmpty()) {
			for(Map.Entry<String, JsonArrayBuilder> a: buildersBuyType.entrySet()) {
				newStructureBuilder.add(a.getKey(), a.getValue());
			}
		}
		if (!newStructure) {
			theResult = Json.createObjectBuilder().add("structure", theStructuredObjectBuilder)
					.add("implement", theImplementedObjectBuilder).build();

		}else {
			JsonObjectBuilder theBuilder = Json.createObjectBuilder().add("newstructure", newStructureBuilder);
			JsonObjectBuilder timeBuilder = this.getTimeBuilder();
			if (timeBuilder != null) {
				theBuilder.add("timing", timeBuilder);
			}
			theResult = theBuilder.build(); 
			
		}

		return theResult;
	}

	/**
	 * Same view for several PIDs, merged into one newstructure. The per-type builders are shared
	 * across PIDs, and theAddedKeys stops one object/relation pairing from being listed twice even
	 * when it is reached from different PIDs. Unlike the single-PID version, no theFullAction
	 * filter is applied to in-links.
	 */
	public JsonObject getDetail(List<String> aPIDToBeGot, boolean direction,ENOThreadSingleton mythread) throws Exception {
		HashMap<String, JsonArrayBuilder> buildersBuyType =new HashMap<String, JsonArrayBuilder>();
		boolean  newStructure = true;
		JsonObjectBuilder theFullBuilder = Json.createObjectBuilder();
		JsonObjectBuilder theStructuredObjectBuilder = Json.createObjectBuilder();
		JsonObjectBuilder theImplementedObjectBuilder = Json.createObjectBuilder();
		// object key + relation key already put in the new structure, shared by all the PIDs
		Set<String> theAddedKeys = new HashSet<String>();

		int thePIDsize = aPIDToBeGot.size();
		for (int j = 0; j < thePIDsize; j++) {
			String tempPIDToBeGot = aPIDToBeGot.get(j);
			// A count key anywhere in the list returns that count's detail at once, and whatever
			// was built for earlier PIDs is discarded.
			if (getIDType(tempPIDToBeGot) == 1) {
				return getDetailForCount(tempPIDToBeGot, direction, mythread);
			}
			JsonArrayBuilder theChildBuilder = Json.createArrayBuilder();
			JsonArrayBuilder theParentBuilder = Json.createArrayBuilder();
			JsonArrayBuilder theImplementingBuilder = Json.createArrayBuilder();
			JsonArrayBuilder theImplementedByBuilder = Json.createArrayBuilder();

			List<ENOMAPRelation> theOutLinks = new ArrayList<ENOMAPRelation>();
			List<ENOMAPRelation> theIntLinks = new ArrayList<ENOMAPRelation>();
			List<ENOMAPObject> theOutObjects = new ArrayList<ENOMAPObject>();
			List<ENOMAPObject> theInObjects = new ArrayList<ENOMAPObject>();
			ENOMAPRelation tempLink;
			ENOMAPObject tempInstanceObject;
			ENOMAPObject theCurrentObject = null;
			if (this.myIsInInstanceMode) {
				theCurrentObject = this.getENOMAPObject(tempPIDToBeGot);
			}
			if (this.theMAPLinkInSessions != null) {
				for (String tempKey : this.theMAPLinkInSessions.keySet()) {
					tempLink = this.theMAPLinkInSessions.get(tempKey);
					if (tempLink != null && tempLink.mySource.equals(tempPIDToBeGot)) {
						ENOMAPObject tempReferenceTargetObject = this.getReferenceObject(this.getTargetObject(tempLink));
						if (tempReferenceTargetObject != null) {
							theOutLinks.add(tempLink);
							theOutObjects.add(tempReferenceTargetObject);
						}

					} else if (tempLink != null && tempLink.myTarget.equals(tempPIDToBeGot)) {
						ENOMAPObject tempReferenceSourceObject = this.getReferenceObject(this.getSourceObject(tempLink));
						if (tempReferenceSourceObject != null) {
							theIntLinks.add(tempLink);
							theInObjects.add(tempReferenceSourceObject);
						}
					} else if (tempLink != null && this.myIsInInstanceMode && theCurrentObject != null) {
						// also add the links of the instances of the current object
						for (int i = 0; i < theCurrentObject.myInstanceObjects.size(); i++) {
							String tempInstancePID = theCurrentObject.myInstanceObjects.get(i);
							if (tempLink.mySource.equals(tempInstancePID)) {
								ENOMAPObject tempReferenceTargetObject = this.getReferenceObject(this.getTargetObject(tempLink));
								if (tempReferenceTargetObject != null) {
									theOutLinks.add(tempLink);
									theOutObjects.add(tempReferenceTargetObject);
								}
							} else if (tempLink.myTarget.equals(tempInstancePID)) {
								ENOMAPObject tempReferenceSourceObject = this.getReferenceObject(this.getSourceObject(tempLink));
								if (tempReferenceSourceObject != null) {
									theIntLinks.add(tempLink);
									theInObjects.add(tempReferenceSourceObject);
								}
							}
						}
					}

				}
				// post fetch of the related objects
				HashMap<String, ENOMAPObject> theFetchList = new HashMap<String, ENOMAPObject>();
				ENOMAPObject tempobject;
				int tempsize = theOutObjects.size();
				for (int i = 0; i < tempsize; i++) {
					tempobject = theOutObjects.get(i);
					if (tempobject != null) {
						theFetchList.put(tempobject.getKey(), tempobject);
					}
				}
				tempsize = theInObjects.size();
				for (int i = 0; i < tempsize; i++) {
					tempobject = theInObjects.get(i);
					if (tempobject != null) {
						theFetchList.put(tempobject.getKey(), tempobject);
					}
				}
				this.currentTime("Session getdetail before fetch  : ");
				if (!theFetchList.isEmpty()) {
					ENORelNavFetch aFetchCommand = new ENORelNavFetch();
					try {
						aFetchCommand.postFetch(mythread.myCurrentContext, this, theFetchList);
					} catch (Exception e) { 
						e.printStackTrace();
					}
				}
				this.currentTime("Session getdetail after fetch  : ");
				List<String> theTempList = new ArrayList<String>();
				tempsize = theOutLinks.size();
				for (int i = 0; i < tempsize; i++) {
					tempLink = theOutLinks.get(i);
					tempInstanceObject = theOutObjects.get(i);
					String temptype = tempLink.myType;
					String temptypedirection = temptype + String.valueOf(tempLink.myDirection);
					String tempID = temptypedirection + tempInstanceObject.myPhysicalId;
					if (!theTempList.contains(tempID)) {
						theTempList.add(tempID);
						tempInstanceObject.resetIntanceOnrelation(temptype);
					}
					tempInstanceObject.addIntanceOnrelation(temptype);
				}// end for
				theTempList.clear();
				String myDirectionCharSeparator="_";
				boolean isDirectionUsed = false;
				if ( ! mythread.myCurrentDirection.isEmpty() ) {
					if ( mythread.myCurrentDirection.equals("in") ) {
						//filter by from for the correct type on newstructure
						myDirectionCharSeparator="_from";
						isDirectionUsed = true;
					} else if ( mythread.myCurrentDirection.equals("out") ) {
						myDirectionCharSeparator="_to";
						isDirectionUsed = true;
					}
				}
				tempsize = theOutLinks.size();
				for (int i = 0; i < tempsize; i++) {
					tempLink = theOutLinks.get(i);
					tempInstanceObject = theOutObjects.get(i);
					String temptype = tempLink.myType;
					String temptypedirection = temptype + String.valueOf(tempLink.myDirection);
					// Object key + relation key identifies a pairing across all PIDs, while
					// tempIDSimple deduplicates only within this PID's out-links.
					String theAddedKey = tempInstanceObject.getKey() + tempLink.getKey();
					String tempIDSimple = temptypedirection + tempInstanceObject.myPhysicalId;
					if (!theTempList.contains(tempIDSimple)) {
						theTempList.add(tempIDSimple);
						if ("IsPartOf1".equals(temptypedirection) || temptypedirection.contains("_from1")) {
							theChildBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
						} else if ("IsPartOf2".equals(temptypedirection) || temptypedirection.contains("_to2")) {
							theParentBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
						} else if ("Implement3".equals(temptypedirection)) {
							theImplementingBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
						} else if ("Implement4".equals(temptypedirection)) {
							theImplementedByBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
						}
						if (!isDirectionUsed || temptype.contains(myDirectionCharSeparator)) {
							JsonArrayBuilder theCurrentBuilder = getTheRighBuilder(temptype, buildersBuyType);
							if (theCurrentBuilder != null && tempInstanceObject != null && !theAddedKeys.contains(theAddedKey)) {
								theCurrentBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
								theAddedKeys.add(theAddedKey);
							}
						}
					}
				}// end for

				// In-links are not deduplicated per triple, but theAddedKeys still blocks a
				// repeated object/relation pairing in newstructure.
				tempsize = theIntLinks.size();
				for (int i = 0; i < tempsize; i++) {
					tempLink = theIntLinks.get(i);
					tempInstanceObject = theInObjects.get(i);
					String theOriginalType = tempLink.myType;
					String temptype = theOriginalType;
					String temptypedirection = theOriginalType + String.valueOf(tempLink.myDirection);
					String theAddedKey = tempInstanceObject.getKey() + tempLink.getKey();
					// on newstructure the type has a direction only for the source
					if (temptypedirection.contains("_from1")) {
						temptype = temptype.replace("_from", "_to");
					} else if (temptypedirection.contains("_to2")) {
						temptype = temptype.replace("_to", "_from");
					} else if (temptypedirection.contains("_from5")) {
						temptype = temptype.replace("_from", "_to");
					} else if (temptypedirection.contains("_to5")) {
						temptype = temptype.replace("_to", "_from");
					}
					if ("IsPartOf1".equals(temptypedirection) || temptypedirection.contains("_from1")) {
						theParentBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					} else if ("IsPartOf2".equals(temptypedirection) || temptypedirection.contains("_to2")) {
						theChildBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					} else if ("Implement3".equals(temptypedirection)) {
						theImplementingBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					} else if ("Implement4".equals(temptypedirection)) {
						theImplementedByBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
					}
					// Here the direction filter tests the stored type, not the renamed one used
					// for grouping.
					if (!isDirectionUsed || theOriginalType.contains(myDirectionCharSeparator)) {
						JsonArrayBuilder theCurrentBuilder = getTheRighBuilder(temptype, buildersBuyType);
						if (theCurrentBuilder != null && tempInstanceObject != null && !theAddedKeys.contains(theAddedKey)) {
							theCurrentBuilder.add(tempInstanceObject.getLightJSONPart(tempLink,this));
							theAddedKeys.add(theAddedKey);
						}
					}
				}// end for
			}
			theStructuredObjectBuilder.add("children", theChildBuilder);
			theStructuredObjectBuilder.add("parents", theParentBuilder);

			theImplementedObjectBuilder.add("implementing", theImplementingBuilder);
			theImplementedObjectBuilder.add("implementedby", theImplementedByBuilder);
		}
		JsonObjectBuilder newStructureBuilder = Json.createObjectBuilder();
		// build only if needed
		if (!buildersBuyType.isEmpty()) {
			for(Map.Entry<String, JsonArrayBuilder> a: buildersBuyType.entrySet()) {
				newStructureBuilder.add(a.getKey(), a.getValue());
			}
		}
		if (!newStructure) {
			theFullBuilder.add("structure", theStructuredObjectBuilder);
			theFullBuilder.add("implement", theImplementedObjectBuilder);
		}else {
			theFullBuilder.add("newstructure", newStructureBuilder);
			JsonObjectBuilder timeBuilder = this.getTimeBuilder();
			if (timeBuilder != null) {
				theFullBuilder.add("timing", timeBuilder);
			}
		}
		return theFullBuilder.build();
	}

	/**
	 * Dispatches on the runtime type and stores the element into the matching new map only. The
	 * new* lists then report it even if its key is in the snapshot. A later call with the same key
	 * replaces the earlier entry. It returns true for any argument, including unsupported types.
	 */
	public boolean addInNewTOS(Object current) {

		if (current instanceof ENOMAPRelation) {
			String theKey = ((ENOMAPRelation) current).getKey();
			this.theNewMAPLinkInSessions.put(theKey, (ENOMAPRelation) current);
		} else if (current instanceof ENOMAPCountObject) {
			String theKey = ((ENOMAPCountObject) current).getUniqueKey();
			this.theNewMAPCountInSessions.put(theKey, (ENOMAPCountObject) current);
		}
		if (current instanceof ENOMAPObject) {
			String theKey = ((ENOMAPObject) current).getKey();
			this.theNewMapObjectInSession.put(theKey, (ENOMAPObject) current);
		}
		return true;
	}

	/**
	 * Same dispatch as addInNewTOS, but into the old maps, which feed the deleted and collapse
	 * lists.
	 */
	public boolean addInOldTOS(Object current) {

		if (current instanceof ENOMAPRelation) {
			String theKey = ((ENOMAPRelation) current).getKey();
			this.theOldMAPLinkInSessions.put(theKey, (ENOMAPRelation) current);
		} else if (current instanceof ENOMAPCountObject) {
			String theKey = ((ENOMAPCountObject) current).getUniqueKey();
			this.theOldMAPCountInSessions.put(theKey, (ENOMAPCountObject) current);
		}
		if (current instanceof ENOMAPObject) {
			String theKey = ((ENOMAPObject) current).getKey();
			this.theOldMapObjectInSession.put(theKey, (ENOMAPObject) current);
		}
		return true;
	}

	/**
	 * Removes the element by key from the current map of its type only. Relations pointing at a
	 * removed object stay.
	 */
	public boolean removeFromTOS(Object current) {

		if (current instanceof ENOMAPRelation) {
			String theKey = ((ENOMAPRelation) current).getKey();
			this.theMAPLinkInSessions.remove(theKey);
		} else if (current instanceof ENOMAPCountObject) {
			String theKey = ((ENOMAPCountObject) current).getUniqueKey();
			this.theMAPCountInSessions.remove(theKey);
		}
		if (current instanceof ENOMAPObject) {
			String theKey = ((ENOMAPObject) current).getKey();
			this.theMapObjectInSession.remove(theKey);
		}
		return true;
	}

	/**
	 * Ignores the snapshot and publications mode and keeps objects of every private type. With
	 * count management on, it hides objects and relations that carry a count key and emits every
	 * count.
	 */
	public JsonObject allToJSONResult(ENOThreadSingleton mythread) throws Exception {
		JsonObject theResult = null;
		JsonArrayBuilder objectBuilder = Json.createArrayBuilder();
		JsonArrayBuilder linkBuilder = Json.createArrayBuilder();
		JsonArrayBuilder countBuilder = Json.createArrayBuilder();
		
		List<ENOMAPObject> objectInNew=new ArrayList<ENOMAPObject>() ;
		List<ENOMAPRelation> relationInNew = new ArrayList<ENOMAPRelation>();
		List<ENOMAPCountObject> countInNew = new ArrayList<ENOMAPCountObject>();
		ENOMAPObject tempObject;
		ENOMAPRelation tempRelation;
		ENOMAPCountObject tempCount;
		for (String k : this.theMapObjectInSession.keySet()) {
			tempObject = this.theMapObjectInSession.get(k);
			if (tempObject != null) {
				objectInNew.add(tempObject);
			}
		}
		for (String k : this.theMAPLinkInSessions.keySet()) {
			tempRelation = this.theMAPLinkInSessions.get(k);
			if (tempRelation != null) {
				relationInNew.add(tempRelation);
			}
		}
		for (String k : this.theMAPCountInSessions.keySet()) {
			tempCount = this.theMAPCountInSessions.get(k);
			if (tempCount != null) {
				countInNew.add(tempCount);
			}
		}

		int numberOfObjectInNew = objectInNew.size();
		int numberOfRelationInNew = relationInNew.size();
		int numberOfcountInNew = countInNew.size();

		for (int j = 0; j < numberOfObjectInNew; j++) {
			tempObject=objectInNew.get(j);
			if (tempObject  != null) {  
				// the rule is display only non-countable in a normal view if we have count +
				// object PID
				if ( (!coutManagement   || 
						(coutManagement     && 
								tempObject.myCountUniqueKey.isEmpty()))) {
					objectBuilder.add(tempObject.getJSONPart(this));
				}
			}
		}

		for (int j = 0; j < numberOfRelationInNew; j++) {
			tempRelation=relationInNew.get(j);
			if (tempRelation  != null) { 
				// the rule is display only non-countable in a normal view if we have count +
				// relation PID
				if  ((!coutManagement   || 
						(coutManagement     && 
								tempRelation.myCountUniqueKey.isEmpty()))) {
					linkBuilder.add(tempRelation.getJSONPart(this,mythread));
				}
			}
		}

		if ( coutManagement) {

			for (int j = 0; j < numberOfcountInNew; j++) {
				tempCount=countInNew.get(j);
				if (tempCount  != null) { 
					countBuilder.add(tempCount.getJSONPart(this,mythread));
				}
			}
		}
		JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
		mainBuilder.add("Objects", objectBuilder);
		mainBuilder.add("Links", linkBuilder);
		mainBuilder.add("Counts", countBuilder);
		theResult = mainBuilder.build();
		return theResult;

	}


	/**
	 * Returns false only when the log list has been set to null.
	 */
	public boolean addToInputLog(JsonObject aJSON) {
		boolean theResult = false;
		if (this.theInputLog != null) {
			this.theInputLog.add(aJSON);
			theResult = true;
		}
		return theResult;
	}

	/**
	 * Returns the type of an ID: 1 for a count unique key (contains "_"), 0 for an object ID.
	 */
	public int getIDType(String anID) {
		int result = 0;
		if(anID.contains("_")) {
			result = 1;
		}
		return result;
	}
	
	
	/**
	 * Lists the objects behind one count. Sources are relations with the count's direction, with
	 * its name as type and with this ID as count key; for a super count, when myUseSuperCount is
	 * on, they are collected recursively from its sub counts. Targets are fetched, mapped to
	 * reference objects and returned once each under "results". Returns null when the count is
	 * unknown, has no sources, or the fetch step throws.
	 */
	public JsonObject getDetailForCount(String aPIDToBeGot, boolean direction,ENOThreadSingleton mythread) {
		JsonObject theResult = null; 
		ENOMAPCountObject theCount =  getENOMAPCountObject(aPIDToBeGot);
		if (theCount != null) {
			String theName= theCount.myName;
			int theDirection = theCount.myDirection;
			String theSourceID = theCount.mySourceID;
			List<ENOMAPRelation> theSources = new ArrayList<ENOMAPRelation>(); 
			if (this.myUseSuperCount && theCount.isSuperCountOfCount()) {
				// The boolean direction argument is passed through as the withReference flag of
				// the super-count walk.
				theSources =this.getAllRelationFromSuperCounts(theCount,direction);
			}else {
				// find only internal object
				for (String tempKey : this.theMAPLinkInSessions.keySet()) {
					ENOMAPRelation temp = this.theMAPLinkInSessions.get(tempKey);
					if ((temp != null && theDirection  == temp.myDirection)){
						String thisUniqueKey = temp.myCountUniqueKey;
						String thename = temp.myType;
						if (theName.equals(temp.myType) &&
								(!temp.myCountUniqueKey.isEmpty()) &&
								(temp.myCountUniqueKey.equals(aPIDToBeGot))) {
							theSources.add(temp);
						}
					}
				}
			}
			if (!theSources.isEmpty()) {
				List<String> theTempList = new ArrayList<String>(); 
				HashMap<String, ENOMAPObject> theFetchList = new HashMap<String, ENOMAPObject>();
				HashMap<String, ENOMAPRelation> theFetchLinkList = new HashMap<String, ENOMAPRelation>();
				JsonArrayBuilder theResultJSON = Json.createArrayBuilder();
				JsonObjectBuilder theResultJSONObject = Json.createObjectBuilder();
				int thesize = theSources.size();
				ENOMAPRelation tempRelation;
				ENOMAPObject tempObject;
				// prepare the fetch
				for (int i = 0; i < thesize; i++) {
					tempRelation = theSources.get(i);
					if (tempRelation != null) {
						tempObject = this.getTargetObject(tempRelation);
						if (tempObject != null) {
							theFetchList.put(tempObject.getKey(),tempObject);	
							theFetchLinkList.put(tempObject.getKey(),tempRelation);
						}
					}
					
				}
		        if (!theFetchList.isEmpty()) {
		        	ENOMAPObject theReferenceObject;
		        	ENORelNavFetch aFetchCommand = new ENORelNavFetch();
			        try {
			        	// ADL_MAP_ODT_NO_POSTFETCH skips only the fetch. The results are still
			        	// built from the objects as they are.
			        	String theSkipFetch= System.getenv("ADL_MAP_ODT_NO_POSTFETCH");
			        	if (theSkipFetch == null) {
			        		aFetchCommand.postFetch(mythread.myCurrentContext, this,theFetchList);
			        	}
						Iterator<String> iter1 = theFetchList.keySet().iterator();
						List<ENOMAPObject> theResultTempList =new ArrayList<ENOMAPObject>();
						String theKey; 
						while (iter1.hasNext()) {
							theKey= iter1.next();
							tempObject = theFetchList.get(theKey);
							tempRelation= null;
							try {
								tempRelation = theFetchLinkList.get(theKey);
							}catch(Exception e) {
							}
							// myephemeralIntForCount ends as the number of targets sharing a
							// reference: it is set to 1 when the reference is first seen and
							// incremented for each later target. Example: three instances of
							// reference R give one entry for R with the value 3.
							theReferenceObject= ENOMAPObject.getReferenceObject(tempObject,this);
							if (theReferenceObject != null) {
								String theProcessKey = theReferenceObject.getKey();
								if (!theTempList.contains(theProcessKey)) {
									theTempList.add(theProcessKey); 
									theResultTempList.add(theReferenceObject); 
									theReferenceObject.myephemeralIntForCount=1;
								}else {
									theReferenceObject.myephemeralIntForCount = theReferenceObject.myephemeralIntForCount +1;
								}
							}
						}
						for (int i = 0; i< theResultTempList.size(); i++) {
							ENOMAPObject tempOb = theResultTempList.get(i);
							theResultJSON.add(tempOb.getLightJSONPart(theFetchList,this));
						}
						theResultJSONObject.add("results", theResultJSON);
						theResult = theResultJSONObject.build();
						
					} catch (Exception e) { 
						e.printStackTrace();
					}
					
				}
			}
		}
		return theResult;
	}

	/**
	 * Stores a clone of theCurrentPath extended by one step, so theCurrentPath itself stays
	 * unchanged and each call adds an independent path. The dump of the new path is printed
	 * through ENORelNavSystemServices.
	 */
	public boolean addInPathList(String thePreviousObjectID, String theCurrentObjectID, String theType,
			String theDirection) {
		boolean theResult = true;
		ENOMAPPath aCurrentPath= (ENOMAPPath) this.theCurrentPath.clone();
		aCurrentPath.addInList(thePreviousObjectID, theCurrentObjectID, theType, theDirection);
		ENORelNavSystemServices.doPrintln(" addInPathList : " + aCurrentPath.Dump());
		theResult = this.theListOfPath.add(aCurrentPath);
		return theResult;
	}

	/**
	 * Returns the array builder for a type, creating and registering one on first use. A type
	 * without a relation definition gets null unless ENORELNAV_NO_CHECK_RELATION_NAME is set, and
	 * callers then skip the entry.
	 */
	public JsonArrayBuilder getTheRighBuilder(String aType, HashMap<String, JsonArrayBuilder> theSource) {
		JsonArrayBuilder theResult = null;
		if (theSource.containsKey(aType)) {
			theResult = theSource.get(aType);
		}else if(ENORelNavBaseServices.getRelationDefinitionFromName(aType) != null ||  odt_no_check_relation_name) {// we check the relation type   
			theResult= Json.createArrayBuilder();
			theSource.put(aType, theResult);
		}
		return theResult;
	}



	/**
	 * method to get the liste of PID for partial fetch from all the paths.
	 */
	public List<String> getAllPIDsFromAllPaths(){
		// Concatenates the PIDs of every path in list order. Nothing is deduplicated across paths,
		// so a PID shared by two paths appears twice.
		int thesizeoflist = this.theListOfPath.size();
		ENOMAPPath temp;
		List<String> theResult = new ArrayList<String>();
		for(int i=0; i<thesizeoflist; i++) {
			temp = this.theListOfPath.get(i);
			if (temp != null) {
				theResult.addAll(temp.getAllThePIDS());
			}
		}
		return theResult;
	}
	/**
	 * method to get the liste of reference PIDs for partial fetch from all the paths.
	 */
	public List<String> getAllTheReferencePIDS(){
		int thesizeoflist = this.theListOfPath.size();
		ENOMAPPath temp;
		List<String> theResult = new ArrayList<String>();
		for(int i=0; i<thesizeoflist; i++) {
			temp = this.theListOfPath.get(i);
			if (temp != null) {
				theResult.addAll(temp.getAllTheReferencePIDS());
			}
		}
		return theResult;
	}
	
	/**
	 * Forwards the fetch result to every stored path and returns true in all cases.
	 */
	public boolean updatePIDFromFetch(String fetchPID, String fetchParentPID, String previousReferenceID, String previousInstanceID, String type) {
		boolean theResult = true;
		int thesizeoflist = this.theListOfPath.size();
		ENOMAPPath temp;
		for(int i=0; i<thesizeoflist; i++) {
			temp = this.theListOfPath.get(i);
			if (temp != null) {
				temp.updatePIDFromFetch( fetchPID,  fetchParentPID,  previousReferenceID,  previousInstanceID,  type);
			}
		}
		return theResult;

	}
	

	/**
	 * Each path is updated from the shared instance stack, with this session passed along.
	 */
	public boolean updatePathListFromInstancesStack() {
		boolean theResult = true;
		int thesizeoflist = this.theListOfPath.size();
		ENOMAPPath temp;
		for(int i=0; i<thesizeoflist; i++) {
			temp = this.theListOfPath.get(i);
			if (temp != null) {
				temp.updatePathListFromInstancesStack(this.myCurrentInstanceStack,this);
			}
		}
		return theResult;
	}
	
	public boolean updatePathListFromEmtyStack() {
		boolean theResult = true;
		int thesizeoflist = this.theListOfPath.size();
		ENOMAPPath temp;
		for(int i=0; i<thesizeoflist; i++) {
			temp = this.theListOfPath.get(i);
			if (temp != null) {
				temp.updatePathListFromEmtyStack(this);
			}
		}
		return theResult;
	}
	public boolean updatePathListFromEmtyStackIfNeeded() {
		boolean theResult = true;
		int thesizeoflist = this.theListOfPath.size();
		ENOMAPPath temp;
		for(int i=0; i<thesizeoflist; i++) {
			temp = this.theListOfPath.get(i);
			if (temp != null) {
				temp.updatePathListFromEmtyStackIfNeeded(this);
			}
		}
		return theResult;
	}
	
	/**
	 * Returns myName of the first relation, in scan order, that ends at the target and whose
	 * source is sourcePID. Returns "" when there is none. In instance mode, relations matched on
	 * their reference target are scanned too.
	 */
	public String getENOMAPRelationTypeFromObjects( String sourcePID,  String targetPID) {
		String theResult = "";
		List<ENOMAPRelation>  theListOfRelation= this.getENOMAPRelationFromTarget( targetPID);
		if (theListOfRelation != null) {
			int thesize = theListOfRelation.size();
			for (int i=0; i< thesize; i++) {
				if (theResult.isEmpty() ) { //only the first one. 
					ENOMAPRelation temp= theListOfRelation.get(i);
					if (temp != null ) {
						if (temp.mySource.equals(sourcePID)) {
							theResult= temp.myName;
						}
					}
				}
			}
		}
		return theResult;
	}
	/**
	 * Keeps only direction 1 or 2 relations from sourcePID to the target. In instance mode a
	 * relation whose reference source equals sourcePID is also accepted.
	 */
	public List<ENOMAPRelation> getOrientedENOMAPRelationFromObjects( String sourcePID,  String targetPID) {
		List<ENOMAPRelation> theResult = new ArrayList<ENOMAPRelation>();
		List<ENOMAPRelation>  theListOfRelation= this.getENOMAPRelationFromTarget( targetPID);
		if (theListOfRelation != null) {
			int thesize = theListOfRelation.size();
			for (int i=0; i< thesize; i++) {
					ENOMAPRelation temp= theListOfRelation.get(i);
					//oriented branch only
					if (temp != null && (1 == temp.myDirection || 2 == temp.myDirection)
							&& temp.mySource.equals(sourcePID)) {
						theResult.add(temp);
					}else if (this.myIsInInstanceMode && temp != null
							&& (1 == temp.myDirection || 2 == temp.myDirection)
							&& temp.myReferenceSource.equals(sourcePID)) {
						theResult.add(temp);
					}
			}
		}
		return theResult;
	}

	public boolean startTimer() {
		return startTimer("");
	}

	/**
	 * Resets both the absolute and the delta reference points to now. MAP_FORCE_TIMER_MODE turns
	 * printing on, and printing stays on afterwards.
	 */
	public boolean startTimer(String thecommandName) {
		String forceTimerMode = System.getenv("MAP_FORCE_TIMER_MODE");
		if (forceTimerMode != null) {
			printTimer = true;
		}
		this.startCommandTime  =System.nanoTime();
		this.lastCommandTime = this.startCommandTime;
		if (printTimer) {
			String theStartTimer = thecommandName + " Duration time  (Start)"+ "\n";
			System.out.println(theStartTimer);
		}
		return true;

	}
	public boolean startTimer(long time) {
		return startTimer( time , "");
	}

	/**
	 * The value must come from System.nanoTime, because currentTime and currentDeltaTime subtract
	 * it from nanoTime readings.
	 */
	public boolean startTimer(long time, String thecommandName) {
		String forceTimerMode = System.getenv("MAP_FORCE_TIMER_MODE");
		if (forceTimerMode != null) {
			printTimer = true;
		}
		this.startCommandTime  =time;
		this.lastCommandTime = this.startCommandTime;
		if (printTimer) {
			String theStartTimer = thecommandName + " Duration time  (Start)"+ "\n";
			System.out.println(theStartTimer);
		}
		return true;

	}
	

	/**
	 * Elapsed time since startCommandTime in milliseconds, printed as seconds modulo 60 plus
	 * milliseconds. For example 75250 ms prints as 15 s 250 ms, so whole minutes are not shown.
	 * lastCommandTime is left unchanged.
	 */
	public boolean currentTime(String currentName) {
		boolean theResult = true;
		long currentTime = System.nanoTime();
		long duration = (currentTime - this.startCommandTime) / 1000000; 
		if (printTimer)  {
			String timestr = String.format("%1$2d s %2$3d ms", (duration/1000) % 60, duration % 1000);
			String theDurationInMsNsS =  currentName + " Duration time  (Abs): " + timestr +"\n";
			System.out.println(theDurationInMsNsS);
		}
		return theResult;
	}
	
	/**
	 * Measures from the previous delta mark and moves the mark to now even when nothing is
	 * printed.
	 */
	public boolean currentDeltaTime(String currentName) {
		boolean theResult = true;
		long currentTime = System.nanoTime();
		long duration = (currentTime - this.lastCommandTime) / 1000000; 
		if (printTimer)  {
			String timestr = String.format("%1$2d s %2$3d ms", (duration/1000) % 60, duration % 1000);
			String theDurationInMsNsS =  currentName + " Duration time (Delta): " + timestr +"\n";
			System.out.println(theDurationInMsNsS);
		}
		this.lastCommandTime = currentTime;
		return theResult;
	}

	public boolean containsObject(String physicalid) {
		boolean theResult = false;
		if (this.theMapObjectInSession.containsKey(physicalid)) {
			theResult = true;
		}

		return theResult;

	}

	/**
	 * Returns "" unless there is exactly one input PID. With several PIDs, use getTheWholePID or
	 * getPID.
	 */
	public String getTheCurrentPID() {
		String theResult = "";
		if (this.theCurrentPIDArray.size() == 1) {
			theResult = this.theCurrentPIDArray.get(0);
		}
		return theResult;
	}

	public boolean setTheCurrentPID(String aValue) {
		this.theCurrentPIDArray.clear();
		return this.theCurrentPIDArray.add(aValue);
	}
	public boolean addAPID(String aValue) {
		return this.theCurrentPIDArray.add(aValue);
	}
	
	public boolean ClearPIDArray() {
		this.theCurrentPIDArray.clear();
		return true;
	}

	/**
	 * Joins the PIDs with "," so that quoting the whole result gives a JSON string list. For
	 * example [A, B] yields A","B, and an empty list yields "".
	 */
	public String getTheWholePID() {
		String theResult = "";
		int sizeofArray = this.theCurrentPIDArray.size();
		for (int i = 0; i < sizeofArray; i++) {
			theResult += this.theCurrentPIDArray.get(i);
			if (i != sizeofArray - 1) {
				theResult += "\",\"";
			}
		}

		return theResult;

	}
	public int getNbPID() {
		return this.theCurrentPIDArray.size();
	}
	public String getPID(int index) {
		return this.theCurrentPIDArray.get(index);
	}
	
	public boolean isInPIDArray(String aPID) {
		return this.theCurrentPIDArray.contains(aPID);
	}
	

	/**
	 * Returns a copy, so changing it does not change the input PIDs.
	 */
	public ArrayList<String> getPIDArray() {
		ArrayList<String> newlist=new ArrayList<String>();
		newlist.addAll(this.theCurrentPIDArray);
		return newlist;
	}
	
	/**
	 * Copies the argument into the input list. The argument must not be null.
	 */
	public boolean setPIDArray(ArrayList<String> aPIDArray) {
		this.theCurrentPIDArray.clear();
		this.theCurrentPIDArray.addAll(aPIDArray);
		return true;
	}
	
	public Boolean isNotDeleteForCollapse(String aPID) {
		
		return this.notToBeDeleted.contains(aPID);
	}

	/**
	 * Keeps the list free of duplicates and returns true when the PID is already there.
	 */
	public boolean addToNotToBeDeleted(String aPID) {

		if(notToBeDeleted.contains(aPID)) {
			return true;
		}
		return notToBeDeleted.add(aPID);
	}
	public void clearNotToBeDeleted() {
		this.notToBeDeleted.clear();
	}

	public boolean clearInstancesStack() {
		return this.myCurrentInstanceStack.ClearInstances();
	}
	public boolean clearInstancesStackOnly() {
		return this.myCurrentInstanceStack.ClearInstancesOnly();
	}
	
	public boolean addInInstancesStack(String PID, String Parent,String instanceName,String Orientation,String ReferenceID, String instanceID) {
		return this.myCurrentInstanceStack.addInList(PID,Parent, instanceName, Orientation,ReferenceID,instanceID);
	}

	public String InstancesStacktoString() {
		return this.myCurrentInstanceStack.toString();
	}

	
	public boolean addInobjectInSessionList(JsonObject anObject) {

		return this.objectInSession.add(anObject);
	}
	
	public boolean addInlinkInSessionList(JsonObject anObject) {

		return this.linkInSession.add(anObject);
	}

	public boolean setFetchDone(boolean myFetchDone) {
		this.FetchDone=myFetchDone;
		return myFetchDone;
	}
	public boolean getFetchDone() {
		return this.FetchDone;
	}
	
	public boolean setLastComputeDirection(boolean myComputeDirection) {
		this.myLastComputeDirection=myComputeDirection;
		return myComputeDirection;
	}
	public boolean getLastComputeDirection() {
		return this.myLastComputeDirection;
	}
	
	public boolean setComputeBothDirection(boolean myComputeDirection) {
		this.myComputeBothDirection=myComputeDirection;
		return myComputeDirection;
	}
	public boolean getComputeBothDirection() {
		return this.myComputeBothDirection;
	}
	
	
	
	/**
	 * Returns the live key set of the object map. Removing a key through it removes the object,
	 * and changing the map while the set is iterated makes the iteration fail.
	 */
	public Set<String> getKeySetOntheMapObjectInSession() {
		Set<String> theResult=null;
		theResult = this.theMapObjectInSession.keySet();
		return theResult;
	}
	
    public Set<String> getKeySetOntheMapLinkInSession() {
    	Set<String> theResult=this.theMAPLinkInSessions.keySet();
		return theResult;
	}
    
    public Set<String> getKeySetOntheMapCountInSession() {
		return this.theMAPCountInSessions.keySet();
	}
    /**
     * return the asked for information.
     */
	public JsonObject forInfoJSONResult() throws Exception { 
		// Describes each object in theDummyMapObjectInSession, skipping publications outside
		// publications mode. Then every non-empty input PID missing from that map gets a
		// placeholder marked unsupported, so each requested PID has an entry.
		JsonObject theResult= null;
		ENOMAPObject tempObject;
		JsonArrayBuilder objectBuilder = Json.createArrayBuilder();
		for (String k : this.theDummyMapObjectInSession.keySet()) {
			tempObject=this.theDummyMapObjectInSession.get(k);
			if (tempObject  != null) {  
				if(this.isPublicationsMode()==false && tempObject.isPublication()==true) {
					// publications are skipped outside publications mode
				}else {
					objectBuilder.add(tempObject.getJSONPartForInfo(this));
				}
				 
			}

		}
		//check if we have the info.. 
		int thesize = this.getNbPID();
		String curPID;
		for (int i=0; i< thesize; i++) {
			curPID = this.getPID(i);
			if (!curPID.isEmpty()) {
				tempObject = this.theDummyMapObjectInSession.get(curPID);
				if (tempObject == null) {
					tempObject = new ENOMAPObject(curPID, "###NotFound###", "", "", "", "");
					if (tempObject != null) {
						tempObject.isSupported = false;
						objectBuilder.add(tempObject.getJSONPartForInfo(this));
					}
				}
			}
			
		}
		JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
		mainBuilder.add("Objects", objectBuilder);
		theResult= mainBuilder.build();
		return theResult;
	}
	
	/**
	 * In instance mode a private object also counts as input when the physical ID of its reference
	 * is an input PID.
	 */
	public boolean isInInputCmd(String aPID) {
		boolean result = this.theCurrentPIDArray.contains(aPID);
		if (!result && this.myIsInInstanceMode) {
			String sph = this.getReferenceIDFromID(aPID);
			result = this.theCurrentPIDArray.contains(sph);
		}
		return result;
	}


	/**
	 * The field is set before the two ENORelNavBaseServices updates run with this session. If
	 * either throws, the new filter is already stored.
	 */
	public boolean setFullAction(String fullAction) throws Exception {
		this.theFullAction=fullAction;
		ENORelNavBaseServices.UpdateCurrentJSONMap(this,this.theFullAction);
		ENORelNavBaseServices.UpdateCurrentOLDMap(this, this.theFullAction);
		return true;

	}
	public String getFullAction() {
		return theFullAction;
	}

	/**
	 * Iterates the live relation values; the map must not change during the iteration except
	 * through this iterator.
	 */
	public Iterator<ENOMAPRelation> getRelationsIterator() {
		return this.theMAPLinkInSessions.values().iterator();
	}

	/**
	 * Looks the ID up in objects, then relations, then counts, and removes the first hit. Removing
	 * an object also removes each relation whose source or target is that ID. Removing a count
	 * also removes the objects and relations that carry its unique key. Returns false when the ID
	 * is in none of the maps.
	 */
	public boolean RemoveElement(String aPIDToBeRemoved) {
		boolean theResult = false;
		ENOMAPRelation temp;
		ENOMAPCountObject currentCount;
		boolean removeRelationLinked = false;
		if (this.theMapObjectInSession.containsKey(aPIDToBeRemoved)) {
			theMapObjectInSession.remove(aPIDToBeRemoved);
			theResult = true;
			removeRelationLinked= true;
		}
		if (!theResult) {
			if (this.theMAPLinkInSessions.containsKey(aPIDToBeRemoved)) {
				theMAPLinkInSessions.remove(aPIDToBeRemoved);
				theResult = true;
			}
		}
		if (!theResult) {
			if (this.theMAPCountInSessions.containsKey(aPIDToBeRemoved)){
				currentCount = this.theMAPCountInSessions.get(aPIDToBeRemoved);
				if (currentCount != null) {
					// The counted objects and links are removed before the count entry itself.
					RemoveElementObjectsAndLinksFromCount(currentCount.getUniqueKey());
					this.theMAPCountInSessions.remove(aPIDToBeRemoved);
					theResult = true;
				}
			}
		}
		

		if (theResult) { /// more to remove.
			if (removeRelationLinked) {
				// Relations are collected first and removed afterwards, because removing from the
				// map while iterating its key set would throw.
				List<ENOMAPRelation> RelationToBeRemoved = new ArrayList<ENOMAPRelation>();
				for (String k : this.theMAPLinkInSessions.keySet()) {
					temp = this.theMAPLinkInSessions.get(k);
					if (temp != null) {
						if (temp.myTarget.equals(aPIDToBeRemoved) ||
								temp.mySource.equals(aPIDToBeRemoved)) {
							RelationToBeRemoved.add(temp);
						}
					}

				}
				int theSizeOfRelationToBeRemoved = RelationToBeRemoved.size();
				for (int i= 0; i< theSizeOfRelationToBeRemoved; i++) {
					Remove(RelationToBeRemoved.get(i));
				}

			}

		}
		return theResult;
	}
	
	/**
	 * Removes every object, then every relation, whose myCountUniqueKey equals the key, collecting
	 * before removing. Returns true when anything was removed. Nested counts and snapshot entries
	 * are left alone.
	 */
	public boolean RemoveElementObjectsAndLinksFromCount(String aCountUniqueKey) {
			// we have some objects from this element to be removed
			boolean theResult = false;
			List<ENOMAPRelation> RelationToBeRemoved = new ArrayList<ENOMAPRelation>();
			List<ENOMAPObject> TOBeRemoved = new ArrayList<ENOMAPObject>();
			ENOMAPRelation temp;
			for (String k : this.theMapObjectInSession.keySet()) {
				ENOMAPObject theCurrent = this.theMapObjectInSession.get(k);
				if (theCurrent != null) {
					if (theCurrent.myCountUniqueKey.equals(aCountUniqueKey)) {
						TOBeRemoved.add(theCurrent);
					}
				}

			}
			for (int i=0; i< TOBeRemoved.size(); i++) {
				this.Remove(TOBeRemoved.get(i));
				theResult= true;
			}
			for (String k : this.theMAPLinkInSessions.keySet()) {
				temp = this.theMAPLinkInSessions.get(k);
				if (temp != null) {
					if (temp.myCountUniqueKey.equals(aCountUniqueKey)) {
						RelationToBeRemoved.add(temp);
					}
				}

			}
			for (int i=0; i< RelationToBeRemoved.size(); i++) {
				this.Remove(RelationToBeRemoved.get(i));
				theResult= true;
			}
		return theResult;
	}
	
	/**
	 * For an object, each count sourced on it is removed through RemoveElement first, so the
	 * counted objects and links go too, and then the object itself. Relations touching the object
	 * are not removed here, unlike in RemoveElement. For a relation ID only the relation is
	 * removed.
	 */
	public boolean DeleteElement(String aPIDToBeRemoved) {
		boolean theResult = false;
		if (this.theMapObjectInSession.containsKey(aPIDToBeRemoved)) {
			// remove also the counts of this object
			List<ENOMAPCountObject> theCountList = this.getENOMAPCountFromSource(aPIDToBeRemoved);
			if (theCountList != null) {
				for (int i=0; i< theCountList.size(); i++) {
					this.RemoveElement(theCountList.get(i).getUniqueKey());
				}
			}
			theMapObjectInSession.remove(aPIDToBeRemoved);
			theResult = true;
		}else if (this.theMAPLinkInSessions.containsKey(aPIDToBeRemoved)) {
			theMAPLinkInSessions.remove(aPIDToBeRemoved);
			theResult = true;
		}
		

		return theResult;
	}
	
	/**
	 * Dropping a key from the snapshot makes newObjectInTOS report that object as new again.
	 */
	public boolean RemoveInPrevious(ENOMAPObject anObject) {
		String ObjectKey = anObject.getKey();
		boolean theResult = false;
		if (this.thePreviousMapObjectInSession.containsKey(ObjectKey)) {
			this.thePreviousMapObjectInSession.remove(ObjectKey);
			theResult = true;
		}
		return theResult;
	}

	/**
	 * Outside instance mode, or for a null argument, the argument is returned unchanged. In instance
	 * mode the result is null when a private type's reference is not in session.
	 */
	public ENOMAPObject getReferenceObject(ENOMAPObject aCurrentTarget) {
		ENOMAPObject tempReferenceObject = aCurrentTarget;
		if (this.myIsInInstanceMode && aCurrentTarget != null) {
			if (aCurrentTarget.myPrivateType != 0 ) {

				tempReferenceObject = this.getENOMAPObject(aCurrentTarget.myPrivateReferenceObject);
			}
		}
		return tempReferenceObject;
	}

	


	/**
	 * Returns the physical ID of a private object's reference in instance mode. Returns "" for
	 * unknown IDs, outside instance mode, for objects with private type 0, and when the reference
	 * is not in session.
	 */
	public String getReferenceIDFromID(String pid) {
		String theResult = "";
		ENOMAPObject currentObject;
		ENOMAPObject tempObject;
		currentObject = this.getENOMAPObject(pid);
		if (currentObject != null) {
			if (this.myIsInInstanceMode) {
				if (currentObject.myPrivateType != 0 ) {
					tempObject= this.getENOMAPObject(currentObject.myPrivateReferenceObject);
					if (tempObject != null) {
						theResult = tempObject.myPhysicalId;
					}
				}
			}
		}
		return theResult;
	}
	
	public boolean cleanIncrementalManagement() {
		this.myNewDetailsON.clear();
		this.myNewDetailsOFF.clear();

		return true;
	}
	
	/**
	 * Applies the relation types switched on and off since the last command. It rewrites
	 * theFullAction and removes the relations of the affected types, and the ends of those
	 * relations become the next input PIDs.
	 */
	public boolean applyIncrementalManagement() {
		ENORelNavBaseServices sc = new ENORelNavBaseServices();
		int  theOnsize = this.myNewDetailsON.size();
		String theRelationName = "";
		String theFlagForTypeON = "#";
		ArrayList<String> theSubListOFRelation;
		List<String> finalONList = new ArrayList<String>();
		Set<String> finalPIDList = new HashSet<String>();
		// DO ON
		for (int i=0; i< theOnsize; i++ ) {
			theRelationName= this.myNewDetailsON.get(i);
			// let's check if we need to replace it by sub relations
			String theRelationFlag ="#"+ theRelationName +"#";
			theSubListOFRelation = sc.subRelationList(theRelationName);
			int theOnSublistSize = theSubListOFRelation.size();
			// A switched-on type is expanded only when its own flag is in theFullAction and it has
			// sub relations: the flag is cut out and each sub relation is appended. Example: "#A#"
			// with sub relations A1 and A2 becomes "#A1#A2#", and A is queued so its existing
			// relations are removed.
			if (this.theFullAction.contains(theRelationFlag) && theOnSublistSize > 0) {
				this.theFullAction =this.theFullAction.replace(theRelationFlag, "#");
				finalONList.add(theRelationName);
				// add instead the subrelations
				for (int j=0; j< theOnSublistSize; j++) {
					this.theFullAction+=(theSubListOFRelation.get(j) +"#") ;
					theFlagForTypeON+=(theSubListOFRelation.get(j) +"#") ;
				}
			} 
		}
		// DO OFF
		int  theOFFsize= this.myNewDetailsOFF.size();
		for (int i=0; i< theOFFsize; i++ ) {
			theRelationName= this.myNewDetailsOFF.get(i);
			// This one has some sub relation? 
			String theRelationFlag ="#"+ theRelationName +"#";
			theSubListOFRelation = sc.subRelationList(theRelationName);
			int theOffSublistSize = theSubListOFRelation.size();
			// Example: with "#A1#A2#", switching A off (sub relations A1, A2) first appends A to
			// give "#A1#A2#A#". Each sub flag is then replaced by "#", leaving "#A#", and A1 and
			// A2 are queued for removal.
			if (theOffSublistSize > 0) { //check for sub-types
				if (!this.theFullAction.contains(theRelationFlag)) { // this one is missing
					this.theFullAction =	this.theFullAction+theRelationName+"#"; //let's add
					theFlagForTypeON+=theRelationName+"#";
				}
				// check if some subrelations needs to be removed
				for (int j=0; j< theOffSublistSize; j++) {
					String theSubrelation = theSubListOFRelation.get(j);
					String theSubrelationFlag="#"+ theSubrelation +"#";
					if (this.theFullAction.contains(theSubrelationFlag)) { // this one got to be removed 
						this.theFullAction = this.theFullAction.replace(theSubrelationFlag,"#"); 
						finalONList.add(theSubrelation);
					}
				}
			}
			
		}
		// remove the relations of the changed types and keep their ends as input PIDs
		this.theFullActionBackupForIncrement = this.theFullAction;
		this.theFullAction= theFlagForTypeON;
		Iterator<String> iter1=  this.theMAPLinkInSessions.keySet().iterator();
		ENOMAPRelation theCurrentRelation;
		List<String> aToBeRemovedRelationList= new ArrayList<String>(); 
		// Keys are collected first and removed after the loop. Both ends of each removed relation
		// become the next input PIDs, without duplicates and in HashSet order.
		while (iter1.hasNext()) {
			String akey= iter1.next();
			theCurrentRelation = this.theMAPLinkInSessions.get(akey);

			if (theCurrentRelation != null && finalONList.contains(theCurrentRelation.myType)) {
				finalPIDList.add(theCurrentRelation.mySource);
				finalPIDList.add(theCurrentRelation.myTarget);
				aToBeRemovedRelationList.add(akey);
			}
			
		}
		for (int j=0; j< aToBeRemovedRelationList.size(); j++) {
			this.theMAPLinkInSessions.remove(aToBeRemovedRelationList.get(j));
		}
		
		this.theCurrentPIDArray.clear();
		this.theCurrentPIDArray.addAll(finalPIDList);

		return true;
	}
	
	/**
	 * Walks backwards and removes a path equal to the one just before it, so only adjacent
	 * duplicates go. Example: [A, A, B, A] becomes [A, B, A].
	 */
	public boolean removeDuplicatesPaths() {
		int i = this.theListOfPath.size()-1;
		ENOMAPPath current;
		while (i > 0) { 
			current = this.theListOfPath.get(i);
			if (current == null) {
				this.theListOfPath.remove(i);
				
			}else {
				if (current.weAreTheSame(this.theListOfPath.get(i-1))) {
					this.theListOfPath.remove(i);
				}
			}
			i=i-1;
		}
		return true;
	}

	/**
	 * Overwrites the ephemeral list with a copy of the current input PIDs.
	 */
	public boolean fillTheEphemeralPIDArray() {
		this.theEphemeralPIDArray.clear();
		this.theEphemeralPIDArray.addAll(this.theCurrentPIDArray);
		return true;
	}
	
	/**
	 * Builds the fileAttributes query fragment listing the attributes that were not removed.
	 * Example: removing icon gives "fileAttributes": ["thumbnail_2d"], and removing both leaves ["
	 * which the final replace turns into [""]. An empty list leaves the fragment empty.
	 */
	public boolean setSessionRemovedFileAttributes(List<String> theFileAttibutelist) {
		boolean theResult = true;
		this.mySessionRemovedFileAttributes.clear();
		this.mySessionRemovedFileAttributes.addAll(theFileAttibutelist);
		this.myQueryPartForFileAttributes ="";
		if (this.mySessionRemovedFileAttributes.size() != 0) {
			int  thesize= allTheFileAttributes.size();
			
			this.myQueryPartForFileAttributes = 	"\"fileAttributes\": [\"";
			for (int i =0; i< thesize; i++) {
				String theCurrentElement= allTheFileAttributes.get(i);
				if (!theFileAttibutelist.contains(theCurrentElement)) {
					myQueryPartForFileAttributes +=theCurrentElement+"\"";
				}
			} 
			
			this.myQueryPartForFileAttributes += 	"],";
		}
		this.myQueryPartForFileAttributes = this.myQueryPartForFileAttributes.replace("[\"]", "[\"\"]");
		return theResult;
	}
	
	/**
	 * In short-results debug mode, the fragment is overwritten with the empty-list form and stays
	 * that way.
	 */
	public String getQueryPartForFileAttributes() {
		if(this.debug_want_short_results) {
			if (! this.myQueryPartForFileAttributes.equals("\"fileAttributes\": [\"\"],")) {
				this.myQueryPartForFileAttributes = "\"fileAttributes\": [\"\"],";
			}
		}
		return this.myQueryPartForFileAttributes;
	}
	
	/**
	 * Drops a relation whose source is a reference object when an equivalent relation exists for
	 * one of its instances. The equivalent is found by replacing the reference ID with the
	 * instance ID in the relation key and looking the result up. The relation is also removed from
	 * the new map.
	 */
	public boolean removeReferenceOnEquivanentRelationOnInstance() {
		boolean theResult = true;
		List<ENOMAPRelation> RelationToBeRemoved = new ArrayList<ENOMAPRelation>();
		ENOMAPRelation temp;
		ENOMAPObject tempObject;
		String keyInstance;
		if (this.theMAPLinkInSessions != null) {
			for (String k : this.theMAPLinkInSessions.keySet()) {
				temp = this.theMAPLinkInSessions.get(k);
				if (temp != null) {
					tempObject= this.getSourceObject(temp);
					if (tempObject != null) {
						// avoid reference PIDs in case on instances and equivalent instance replace the current PID.
						if (!tempObject.myInstanceObjects.isEmpty()) {
							String theReferenceID = tempObject.myPhysicalId;
							for (int i=0; i< tempObject.myInstanceObjects.size(); i++) {
								keyInstance =k.replace(theReferenceID, tempObject.myInstanceObjects.get(i));
								
								
								if (this.theMAPLinkInSessions.get(keyInstance) != null) {
									RelationToBeRemoved.add(temp);
									// Pushing i past the end stops the search after the first
									// match.
									i =tempObject.myInstanceObjects.size() +1;
								}
								
							}
						}
						
					}
				}
			}
			int theSizeOfRelationToBeRemoved = RelationToBeRemoved.size();
			for (int i= 0; i< theSizeOfRelationToBeRemoved; i++) {
				this.Remove(RelationToBeRemoved.get(i));
				this.RemoveFromNew(RelationToBeRemoved.get(i));
			}
		}
		return theResult;
	}
	
	public boolean isInNewObjectTOS(String thecurrentKey) {
		return this.theNewMapObjectInSession.containsKey(thecurrentKey);
	}
	
	/**
	 * True when no fragment is set, meaning nothing was removed, or when the fragment names
	 * thumbnail_2d. It is false for the empty-list fragment.
	 */
	public boolean isThumbnail2DOn() {
		boolean theResult = false;
		if (this.myQueryPartForFileAttributes.isEmpty() || this.myQueryPartForFileAttributes.contains("thumbnail_2d")) {
			theResult = true; 
		}
		return theResult;
	}


	/**
	 * Side effect: copies the new thumbnail into theCurrent when theCurrent has none. Returns true
	 * only in that case.
	 */
	public boolean needToUpdateForThumbnail(ENOMAPObject theCurrent, ENOMAPObject newObject ) {
		boolean theResult=false;
		if (theCurrent.myThumbnail.isEmpty()) {
			if (!newObject.myThumbnail.isEmpty()) {
				theCurrent.myThumbnail = newObject.myThumbnail;
				theResult = true;
			}
		}
		return theResult;
		
	}

	/**
	 * Marks the object as new and drops it from the snapshot. For a private object its reference
	 * in session gets the same treatment, so both are reported.
	 */
	public boolean fulladdInNewTOS(ENOMAPObject theResult) {
		if (theResult != null) { 
			this.addInNewTOS(theResult);
			this.RemoveInPrevious(theResult);
			if (theResult.myPrivateType != 0 ) {
				ENOMAPObject tempObject= this.getENOMAPObject(theResult.myPrivateReferenceObject);
				if (tempObject != null) {
					this.addInNewTOS(tempObject);
					this.RemoveInPrevious(tempObject);
				}
			}
			
		}
		return true;
		
	}

	
	
	/**
	 * Collects the relations counted directly under theCount, plus those under its sub counts. A
	 * sub count qualifies when its direction and name match and its myCountUniqueKey equals
	 * theCount's unique key. With withReference true the walk continues through every level; with
	 * false it stops one level below, through getAllRelationFromCount.
	 */
	public List<ENOMAPRelation>  getAllRelationFromSuperCounts(ENOMAPCountObject theCount, boolean withReference) {
		List<ENOMAPRelation>  theResult = new ArrayList<ENOMAPRelation>();
		
		String theSourceID = theCount.mySourceID;
		int theDirection = theCount.myDirection;
		String theRelationName = theCount.myName;
		String theUniqueKey= theCount.getUniqueKey();
		List<ENOMAPRelation> tempList= null;
		ENOMAPRelation tempRelation;
		ENOMAPCountObject tempSubCount;
		for (String tempKey : this.theMAPCountInSessions.keySet()) {
			tempSubCount = this.theMAPCountInSessions.get(tempKey);
			if (tempSubCount != null) {
				if (theDirection == tempSubCount.myDirection 
						&& theUniqueKey.equals(tempSubCount.myCountUniqueKey)
						&& theRelationName.equals(tempSubCount.myName)) {
					tempList=null;
					if (withReference) {
						tempList = this.getAllRelationFromSuperCounts(tempSubCount, withReference);
					}else {
						tempList = this.getAllRelationFromCount(tempSubCount, withReference);
					}
					if (tempList != null) {
						theResult.addAll(tempList);
					}
				}
			}
		}
		//Also add current count element
		for (String tempKey : this.theMAPLinkInSessions.keySet()) {
			tempRelation = this.theMAPLinkInSessions.get(tempKey);
			if (tempRelation != null) {
				if (theDirection  == tempRelation.myDirection
						&& (theRelationName.equals(tempRelation.myType))
						&& (!tempRelation.myCountUniqueKey.isEmpty())
						&& (tempRelation.myCountUniqueKey.equals(theUniqueKey))) {
					theResult.add(tempRelation);
				}
					
			}
		}
		
		
		return theResult;
	}
	
	/**
	 * Relations with the count's direction, with its name as type, and with its unique key as
	 * their non-empty count key.
	 */
	public List<ENOMAPRelation>  getAllRelationFromCount(ENOMAPCountObject theCount, boolean withReference) {
		List<ENOMAPRelation>  theResult = new ArrayList<ENOMAPRelation>();
		
		String theSourceID = theCount.mySourceID;
		int theDirection = theCount.myDirection;
		String theRelationName = theCount.myName;
		String theUniqueKey= theCount.getUniqueKey();
		ENOMAPRelation tempRelation;
		
		for (String tempKey : this.theMAPLinkInSessions.keySet()) {
			tempRelation = this.theMAPLinkInSessions.get(tempKey);
			if (tempRelation != null) {
				if (theDirection  == tempRelation.myDirection
						&& (theRelationName.equals(tempRelation.myType))
						&& (!tempRelation.myCountUniqueKey.isEmpty())
						&& (tempRelation.myCountUniqueKey.equals(theUniqueKey))) {
					theResult.add(tempRelation);
				}
					
			}
		}
		
		
		return theResult;
	}
	
	/**
	 * Opens the dump file once per JVM, under ADL_ODT_OUT when that is set and otherwise under
	 * catalina.base/logs. PrintWriter(File) creates or truncates the file, and later dumps from
	 * any session go through the same writer. If opening fails the error is printed and the method
	 * returns false.
	 */
	public boolean dumpInFile(boolean withObjects, boolean withLink, boolean withCount) {
		
		if (DUMPFile == null) {
			if (ODT_OUT != null) {
				DUMPFile = new File(outputDUMPFileODT);
			}else {
				DUMPFile = new File(outputDUMPFile);
			}
			if(DUMPFile != null) {
				try {
					DUMPPrintWriter = new PrintWriter(DUMPFile);
				} catch (Exception pie) {
					ENORelNavSystemServices.forcePrintln("ERROR - Unable to create DUMPPrintWriter file : "+ pie.getMessage());
				}

			}
		}
		if (DUMPFile!= null && DUMPPrintWriter != null) {
			String theBeginDump = "\n\n ===== Dump Begin =====\n";
			String theEndDump = "\n ===== Dump End =====\n\n";
			DUMPPrintWriter.println(theBeginDump);
			ENOMAPObject current;
			
			if (withObjects) {
				for (String aK : this.theMapObjectInSession.keySet()) {
					if (aK != null) {
						current = this.theMapObjectInSession.get(aK);
						if (current != null) {
							DUMPPrintWriter.println(current.newDump());
						}
						
					}
				}
			}
			ENOMAPRelation currentObject;
			if (withLink) {
				for (String aK : this.theMAPLinkInSessions.keySet()) {
					if (aK != null) {
						currentObject = this.theMAPLinkInSessions.get(aK);
						if (currentObject != null) {
							DUMPPrintWriter.println(currentObject.newDump());
						}
					
					}
				}
			}
			
			ENOMAPCountObject count;
			if (withCount) {
				for (String aK : this.theMAPCountInSessions.keySet()) {
					if (aK != null) {
						count = this.theMAPCountInSessions.get(aK);
						if (count != null) {
							DUMPPrintWriter.println(count.newDump());
						}
						
					}
				}
			}
			
			DUMPPrintWriter.println(theEndDump);
			DUMPPrintWriter.flush();
			
		}
		
		return DUMPPrintWriter != null;
	}
	/**
	 * Zeroes the phase counters and restarts the command clock that getTimeBuilder measures
	 * commandTime from.
	 */
	public boolean resetTime() {

		myNavigateTime=0;
		myFetchTime=0;
		myContextTime=0;
		myBuilderTime=0;
		myFormatTime=0;
		myCommandStartTime = 0;
		myNbNavigateCall = 0;
		myCommandStartTime = System.nanoTime() ;
		myNbInputByNavigateCall = "";
		myDurationByNavigateCall = "";
		return true;
	}
	
	/**
	 * Returns null unless myDoReturnTime is set. otherTime is commandTime minus the five phase
	 * times. Example: command 500 ms with navigate 200 ms, fetch 100 ms and the rest 0 gives
	 * otherTime 200.
	 */
	public JsonObjectBuilder getTimeBuilder() {
		JsonObjectBuilder theBuilder = null;
		if (myDoReturnTime) {
			JsonObjectBuilder theTimeBuilder=Json.createObjectBuilder();
			theBuilder = Json.createObjectBuilder();
			theBuilder.add("navigateTime", myNavigateTime); // in ms - Cumulated time of all Navigate Calls
			theBuilder.add("nbNavigateCall", myNbNavigateCall);
			if (defaulDisplaytimeEnv) { 
				theBuilder.add("nbInputByCall", myNbInputByNavigateCall);
				theBuilder.add("timeByCall", myDurationByNavigateCall);

			}

			theBuilder.add("fetchTime", myFetchTime); 
			theBuilder.add("contextTime", myContextTime);
			theBuilder.add("builderTime", myBuilderTime);
			theBuilder.add("formatTime", myFormatTime);

			long myCommandEnd = System.nanoTime() ;
			long duration = (myCommandEnd - this.myCommandStartTime) / 1000000; 
			theBuilder.add("commandTime", duration); 

			long theTotalTime = duration -this.myBuilderTime-this.myContextTime-this.myFetchTime-this.myNavigateTime- this.myFormatTime;
			theBuilder.add("otherTime", theTotalTime); // time not disclosed 
		}
		return theBuilder;
	}


	/**
	 * Stamps the element with the current global transaction ID unless a full import is running.
	 * The Add methods call it only on first insertion, so an element keeps the stamp of the
	 * transaction that stored it.
	 */
	public boolean manageTransactionID(Object current) {
		if (!myFullImportIsOn ) {
			if (current instanceof ENOMAPRelation) {
				((ENOMAPRelation) current).myLocalTransactionID = this.myGlobalTransactionID;
			} else if (current instanceof ENOMAPCountObject) {
				((ENOMAPCountObject) current).myLocalTransactionID = this.myGlobalTransactionID;
			}
			if (current instanceof ENOMAPObject) {
				((ENOMAPObject) current).myLocalTransactionID = this.myGlobalTransactionID;
			}
		}
		return true;
	}
	
	
	public boolean HideElement(String aPIDToBeRemoved) {
		boolean theResult = false;
		boolean removeRelationLinked = false;

		return theResult;
	}
	
	public boolean isExcludedObject(String aPIDToBeRemoved) {
		return this.theExcludedMapObjectsInSession.containsKey(aPIDToBeRemoved);
	}
	
	public boolean isExcludedRelation(String aPIDToBeRemoved) {
		return this.theExcludedMapLinksInSession.containsKey(aPIDToBeRemoved);
	}
	
	/**
	 * Looks only at excluded objects. Excluded links are recorded only by RemoveExcludedElement,
	 * when it removes an object.
	 */
	public boolean HaveExcludedElements() {
		if (theExcludedMapObjectsInSession.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Applies the recorded exclusions again to the current and new maps. Both key sets are copied
	 * first, because RemoveExcludedElement writes into the excluded-link map while it runs.
	 */
	public boolean removeAllExcludedElementsFromNewObjects() {
		if (this.HaveExcludedElements()) {
			for (String k : new ArrayList<>(theExcludedMapObjectsInSession.keySet())) { RemoveExcludedElement(getENOMAPObject(k)); theNewMapObjectInSession.remove(k); }
			for (String k : new ArrayList<>(theExcludedMapLinksInSession.keySet())) { theMAPLinkInSessions.remove(k); theNewMAPLinkInSessions.remove(k); }
		}
		return true;
	}

	/**
	 * Records the exclusion under the given PID, using target when one is given and the session
	 * object otherwise. Then removes that object and each of its instances, together with their
	 * relations. Returns false when no object is found.
	 */
	public boolean excludedObject(String aPIDToBeRemoved,ENOMAPObject target) {
		boolean theResult = false;
		ENOMAPObject temp= null;
		if (target != null) {
			temp = target;
		}else {
			temp = this.getENOMAPObject(aPIDToBeRemoved);
		}
		if (temp != null) { // we get the object : take it physicalID
			this.theExcludedMapObjectsInSession.put(aPIDToBeRemoved, temp); // pid--> Object
			RemoveExcludedElement(temp);
			for (int i=0; i< temp.myInstanceObjects.size(); i++) {
				RemoveExcludedElement(this.getENOMAPObject(temp.myInstanceObjects.get(i)));
			}
			
			theResult = true;
		}
		
		return theResult;
	}
	
	/**
	 * Removes the object under its physical ID and every relation touching it, recording each such
	 * relation as excluded. Returns false for null or for an object not in session.
	 */
	public boolean RemoveExcludedElement(ENOMAPObject anObject) {
		boolean theResult = false;
		ENOMAPRelation temp;
		boolean removeRelationLinked = false;
	
		if (anObject != null) {
			String thePhysicalID = anObject.myPhysicalId;
			
			if (this.theMapObjectInSession.containsKey(thePhysicalID)) {
				theMapObjectInSession.remove(thePhysicalID);
				theResult = true;
				removeRelationLinked= true;
			}
			
			if (theResult  &&  removeRelationLinked) {
				List<ENOMAPRelation> RelationToBeRemoved = new ArrayList<ENOMAPRelation>();
				for (String k : this.theMAPLinkInSessions.keySet()) {
					temp = this.theMAPLinkInSessions.get(k);
					if (temp != null) {
						if (temp.myTarget.equals(thePhysicalID) ||
								temp.mySource.equals(thePhysicalID)) {
							RelationToBeRemoved.add(temp);
							this.theExcludedMapLinksInSession.put(k, temp); // pid--> Object
						}
					}
	
				}
				int theSizeOfRelationToBeRemoved = RelationToBeRemoved.size();
				for (int i= 0; i< theSizeOfRelationToBeRemoved; i++) {
					Remove(RelationToBeRemoved.get(i));
				}
	
			}
			
		}
		
		return theResult;
	}

	public boolean isPublicationsMode() {
		return _publicationsMode;
	}
	public void setPublicationsMode(boolean publicationMode) {
		this._publicationsMode= publicationMode;
	}

	public boolean isGhostMode() {
		return _ghostMode;
	}
	public void setGhostMode(boolean ghostMode) {
		this._ghostMode = ghostMode;
	}

}
