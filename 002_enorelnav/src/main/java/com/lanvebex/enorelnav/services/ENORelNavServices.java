/*
 * Converts the JSON answers of navigation, where-used and implement queries into the graph held by
 * ENOSessionSingleton: ENOMAPObject nodes, ENOMAPRelation links, and ENOMAPCountObject groups that
 * hold hidden relations. These are tracked in the session's new, old and previous collections.
 * doReadInput copies request options into the session and thread singletons. doNavigate reads
 * those options, picks relation queries, sends each one through ENORelNavConnection and hands the
 * answer to reFormatWU or reFormatV100, depending on the session's myVersion. It then runs the
 * count post-checks and postFetch, and serialises the session's new and deleted elements as a
 * "New"/"old" response. Other entry points hide, extract, remove or exclude elements, copy
 * elements from another session, and compute synchro status for relation sub paths. Static flags
 * are read from environment variables at class load, and the static fields are shared by every
 * instance.
 */
package com.lanvebex.enorelnav.services;

import com.lanvebex.enorelstatus.services.ENOStatusSRDefinition;
import com.lanvebex.enorelstatus.services.ENOStatusServices;
import com.lanvebex.enorelstatus.services.ENOStatusTOS;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import matrix.db.Context;

public class ENORelNavServices {

	/**
	 * Receives the entering/exiting trace records written by the reformat methods, createContext
	 * and doNavigate.
	 */
	private final Logger				_log						= Logger.getLogger("com.lanvebex.enorelnav.services");
	/**
	 * createContext writes this value into each context it builds, under the key "service_id".
	 */
	private String						_serviceid					= "PADNavigate";
	/**
	 * Static, so every ENORelNavServices instance shares it. doReadInput adds graph-view and
	 * detail-view attribute names to it, so those additions stay in place for later requests and
	 * sessions.
	 */
	private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();
	/**
	 * Keys that reFormatV100 treats as standard fields. Any other key of an input object or result
	 * row whose value is a string or an array of strings becomes a dynamic attribute; this is how
	 * "cestamp" reaches the attribute maps that isModified compares.
	 */
	private static final List<String>	theKnownAttributes			= Arrays.asList(new String[] { "matches", "physicalid",
			"ds6w:label", "ds6w:type", "ds6w:responsible", "type_icon_url", "ds6w:identifier", "preview_url",
			"ds6w:modified", "ds6w:globaltype", "to", "from", "paths", "ghost" });
	/**
	 * Static and mutable, so it holds the last action code that doReadInput built for any session.
	 * doNavigate falls back to it when the session's own action is "#" or empty.
	 */
	static String						myLastFullAction			= "";
	/**
	 * Each of these flags is on when its environment variable exists, whatever its value, and is
	 * read once at class load. This one makes doNavigate, doRemove, doHide and the other JSON
	 * response builders that test it return null instead of an HTTP response.
	 */
	static boolean						forget_response_odt_mod		= System.getenv("MAP_FORGET_RESPONSE_FOR_ODT") != null;
	/**
	 * When set, doCheckTicket treats the ticket as present without reading the thread's context.
	 */
	static boolean						forget_test_ticket_odt_mod	= System.getenv("MAP_NO_CHECK_TICKET") != null;
	/**
	 * Takes effect only together with odt_mod; the pair makes doCountManagement delegate to
	 * doCountManagementOld.
	 */
	static boolean						use_old_count_management_for_odt_mod = System.getenv("MAP_USE_OLD_COUNT_MANAGEMENT_ODT") != null;
	/**
	 * Shared fetch helper. It fetches details for blank input objects in callWhereUsedaddFirstOne
	 * and answers type-hierarchy lookups in getRelationByTypeFromInput.
	 */
	static ENORelNavFetch				finalFetchService			= new ENORelNavFetch();
	/**
	 * On when ADL_ODT_IN is set. Relation lists are then sorted before querying, separate from/to
	 * generic queries run when only one direction has types, postCheckForUnwantedRelations prints
	 * traces, and doCheckTicket honours a marker action value.
	 */
	static final boolean				odt_mod						= System.getenv("ADL_ODT_IN") != null;
	static final String					theRefStampAttribut			= "cestamp";

	/**
	 * Cache from type name to taxonomy path segments. getRelationByTypeFromInput fills it from the
	 * first taxonomy entry of an input object and reads it before asking the fetch service for a
	 * hierarchy. Being static and concurrent, it is shared by all requests, and getHirachyFromTaxo
	 * hands out the map itself.
	 */
	private static Map<String, List<String>> _map_type_from_Taxo_info	= new ConcurrentHashMap<String, List<String>>();

	// put on or of the default ON displaytime status of the MAP cockpit (DISPLAYTIME
	// Add a export variable on server MAP_DISPLAY_TIME_TRUE=Yes
	static final boolean				defaulDisplaytimeEnv		= System.getenv("MAP_DISPLAY_TIME_TRUE") != null;

	//
	// reFormat the navigation json to the rest node and Link Json
	//
	public JsonObject reFormat(JsonObject jsonObject, ENOSessionSingleton currsession, ENOThreadSingleton currthread) throws Exception {

		// Returns the input unchanged; the work lies in the side effects on currsession. Nodes are
		// added through Add and addInobjectInSessionList, links through AddAndGet and
		// addInlinkInSessionList, currentCount may rise, and theCurrenrResult is replaced by an
		// {"Objects":[...],"Links":[...]} summary. Each element of "results" may carry an
		// "attributes" array that describes one node and a "path" array that describes one link.
		// jsonObject must not be null.
		_log.entering(this.getClass().getName(), "reFormat");

		JsonObject returned = jsonObject;
		currsession.debugMode();

		String iRefidNode = "";
		String iObjectid = "";
		String iDid = "";
		String iLabel = "";
		String iIcon = "";
		String iType = "fake";
		String iIdentifier = "";
		boolean icounted = false;									// will say if count have been done for this object
		// Maps a did to its physical id, both without quotes, for nodes seen earlier in this call.
		// Link building uses it to translate path ends given as dids, so a node must come before
		// any link that names it in "results".
		HashMap<String, String> iHashID = new HashMap<String, String>();

		boolean iFoundAttribut = false;
		boolean iFoundID = false;									// in the case it was not in the list the Connection will ne beigng established

		if (jsonObject != null) ENORelNavSystemServices.doPrintln("input : " + jsonObject.toString());

		// attributes and pathmanagement
		JsonArray iResults = jsonObject.getJsonArray("results");

		if (iResults != null) {
			int results_size = iResults.size();
			// Nodes and link objects of this call are gathered into two arrays for the summary
			// that is stored in the session at the end.
			JsonArrayBuilder ObjectArrayBuilder = Json.createArrayBuilder();

			JsonArrayBuilder LinkArrayBuilder = Json.createArrayBuilder();

			for (int iIndex = 0; iIndex < iResults.size(); iIndex++) {

				JsonObject jobj = iResults.getJsonObject(iIndex);
				JsonArray jattr = jobj.getJsonArray("attributes");
				JsonArray jpath = jobj.getJsonArray("path");
				JsonObjectBuilder ObjectBuilder = Json.createObjectBuilder();

				if (jattr != null) {

					int length = jattr.size();
					// More than one attribute entry marks a full node and opens a new count id.
					// icounted is not reset per result, so once one result is counted, every later
					// node and link in the same call is counted too.
					if (length > 1 && currsession.coutManagement) {

						// corresponds so at the end of a path
						currsession.currentCount++;
						icounted = true;
					}

					// Per-node values are reset here so that values from the previous result do
					// not carry over; the link variables below have their own resets.
					iFoundAttribut = false;
					iFoundID = false;

					iRefidNode = "";
					iObjectid = "";
					iDid = "";
					iLabel = "";
					iIcon = "";
					iType = "";
					iIdentifier = "";
					String iModified = "";
					String iResponsible = "";
					String iGlobaltype = "";

					for (int iIndexAttr = 0; iIndexAttr < jattr.size(); iIndexAttr++) {

						JsonObject jattrobj = jattr.getJsonObject(iIndexAttr);

						String itemValue = "";
						// JsonValue.toString keeps the JSON quotes of a string value, so ids read
						// here are quoted text. A direct "physicalid" key sets the id but not
						// iFoundID, so only a name/value entry whose name contains physicalid lets
						// the node be kept below.
						JsonValue jValueid = jattrobj.get("physicalid");

						if (jValueid != null) {
							iObjectid = itemValue = jValueid.toString();

							ObjectBuilder.add("Id", jValueid);
							ObjectBuilder.add("model_type", "node");

							iType = "node";
						}

						itemValue = "";
						jValueid = jattrobj.get("did");
						if (jValueid != null) {
							iDid = itemValue = jValueid.toString();
							ObjectBuilder.add("did", jValueid);
						}

						String iname = "";
						String ivalue = "";
						JsonValue jValuename = jattrobj.get("name");
						JsonValue jValuevalue = jattrobj.get("value");

						// Names are matched with contains, in this order, and the first match
						// wins. A name such as type_icon_url lands in the icon branch, ds6w:label
						// reaches the label branch because no earlier test matches it, and a name
						// holding none of these substrings is ignored. Each named entry is
						// expected to carry a "value" as well.
						if (jValuename != null) {
							iname = jValuename.toString();
							ivalue = jValuevalue.toString();

							if (iname.contains("icon")) {
								ObjectBuilder.add("icon_url", jValuevalue);

								iIcon = ivalue;
								iFoundAttribut = true;
							} else if (iname.contains("physicalid")) {
								ObjectBuilder.add("Id", jValuevalue);

								iObjectid = ivalue;
								iFoundAttribut = true;
								iFoundID = true;
							} else if (iname.contains("ds6w:type")) {
								ObjectBuilder.add("type", jValuevalue);

								iType = ivalue;
								iFoundAttribut = true;
							}

							else if (iname.contains("label")) {
								// TODO : get the description for awareness
								ObjectBuilder.add("name", jValuevalue);

								iLabel = ivalue;
								iFoundAttribut = true;
							} else if (iname.contains("did")) {
								ObjectBuilder.add("did", jValuevalue);

								iDid = ivalue;
								iFoundAttribut = true;
							} else if (iname.contains("ds6w:responsible")) {
								ObjectBuilder.add("ds6w:responsible", jValuevalue);

								iResponsible = ivalue;
								iFoundAttribut = true;
							} else if (iname.contains("ds6w:modified")) {
								ObjectBuilder.add("ds6w:modified", jValuevalue);

								iModified = ivalue;
								iFoundAttribut = true;
							} else if (iname.contains("ds6w:identifier")) {
								ObjectBuilder.add("ds6w:identifier", jValuevalue);

								iIdentifier = ivalue;
								iFoundAttribut = true;
							} else if (iname.contains("ds6w:globaltype")) {
								ObjectBuilder.add("ds6w:globaltype", jValuevalue);

								iGlobaltype = ivalue;
								iFoundAttribut = true;
							}
						}

						jValueid = null;

					}

					// A node is emitted only when some attribute was recognised and a name/value
					// physicalid was seen. Otherwise nothing is added, but any count id opened
					// above stays raised.
					if (iFoundAttribut && iFoundID) {
						JsonObject theNode = ObjectBuilder.build();

						currsession.addInobjectInSessionList(theNode);
						ObjectArrayBuilder.add(theNode);

						ENORelNavSystemServices.doPrintln("\n\n current item  : " + theNode.toString());
						ENORelNavSystemServices.doPrintln("\n\n END current item  ");

						// in some configuration the link provide dids...
						// so this stack must be used to recognize those cases

						if (!iDid.isEmpty() && !iObjectid.isEmpty()) {
							// Quotes are removed only here, and only when both a did and an id
							// exist. Without a did, the id passed to ENOMAPObject keeps its JSON
							// quotes.
							iDid = iDid.replaceAll("\"", "");
							iObjectid = iObjectid.replaceAll("\"", "");
							iHashID.put(iDid, iObjectid);
						}

						// The arguments are id, label, did, icon, type and an empty reference id.
						// Identifier, modified and responsible are set afterwards, while the
						// global type read above goes only into the node JSON.
						ENOMAPObject oobject = new ENOMAPObject(iObjectid, iLabel, iDid, iIcon, iType, iRefidNode);

						if (oobject != null) {
							oobject.myIdentifier = iIdentifier;
							oobject.myModified = iModified;
							oobject.myResponsible = iResponsible;
						}
						// Stamps the node with the count id opened by this call.
						if (icounted) oobject.count(currsession.currentCount);

						currsession.Add(oobject);
					}
				}

				// link building
				if (jpath != null) {

					int length = jpath.size();
					String iRefstart = "";
					JsonObjectBuilder PathBuilder = Json.createObjectBuilder();

					String ilinkid = "";
					String ilinklabel = "";
					String ilinkdid = "";
					String ilinkicon = "";
					String ilinktype = "IsPartOf";
					String ilinkrefid = "";
					boolean ilinkdirection = true;

					String ilinkstartid = "";
					String ilinkendid = "";
					String ilinkSCENTRYID = "";

					boolean ilinkFound = false;
					boolean imapgarbage = true;

					// Link defaults: type "IsPartOf", empty label, did, icon and reference id.
					// imapgarbage stays true, so the last constructor argument is 1.
					iRefidNode = "";

					// Every path entry is copied into PathBuilder under its index as key ("0",
					// "1", ...). Only the first entry becomes the start and the last one becomes
					// the end. For example, [A,B,C] gives start A and end C, while B appears only
					// in the stored link JSON.
					for (int iindex = 0; iindex < jpath.size(); iindex++) {

						JsonValue jnextpath = jpath.get(iindex);
						String ivalue = "";

						if (jnextpath != null) {
							ivalue = jnextpath.toString();

							PathBuilder.add(String.valueOf(iindex), jnextpath);

							// only the first entry and the last one are taken into account
							if (iindex == 0) {
								iRefstart = ivalue;
								ilinkFound = true;
							} else {
								ilinkendid = ivalue;
							}
						}

					}
					if (ilinkFound) {

						// A start whose text is exactly five characters is read as a did, and both
						// ends are looked up in iHashID. An end missing from the map becomes null.
						// For example, a numeric path entry 12345 has text length 5 and is
						// translated, while a longer id passes through unchanged.
						if (iRefstart.length() == 5) {
							iRefstart = iHashID.get(iRefstart);
							ilinkendid = iHashID.get(ilinkendid);
						}
						// The relation returned by AddAndGet is the one handed to
						// doCountManagement, with icounted as the count flag.
						ENOMAPRelation oRelation = currsession.AddAndGet(new ENOMAPRelation(ilinklabel, ilinkdid, ilinkicon, ilinktype, ilinkrefid, iRefstart, ilinkendid,
								(imapgarbage ? 1 : 0)));

						this.doCountManagement(oRelation, currsession, currthread, icounted);

					}

					// The raw index-keyed path object, not the ENOMAPRelation, goes into the
					// session link list and the "Links" array. This happens even when the path had
					// no start entry and no relation was made.
					JsonObject LinkObject = null;

					LinkObject = PathBuilder.build();

					currsession.addInlinkInSessionList(LinkObject);

					LinkArrayBuilder.add(LinkObject);
				}
			}

			// The summary replaces theCurrenrResult on every call that had "results"; doNavigate
			// reads that field only to choose a log message.
			JsonObjectBuilder ReturneBuilder = Json.createObjectBuilder();
			ReturneBuilder.add("Objects", ObjectArrayBuilder.build());
			ReturneBuilder.add("Links", LinkArrayBuilder.build());

			JsonObject aCurrenrResult = ReturneBuilder.build();
			currsession.theCurrenrResult = aCurrenrResult;

			if (aCurrenrResult != null) ENORelNavSystemServices.doPrintln("aCurrenrResult : " + aCurrenrResult.toString());

		}

		_log.exiting(this.getClass().getName(), "reFormat");
		return returned;
	}

	//
	// reFormat the Where Used from the "where used" Json to Link Json
	//
	public JsonObject reFormatWU(JsonObject jsonObject, ENOSessionSingleton currsession, ENOThreadSingleton currthread) throws Exception {
		// Returns the input unchanged and records a where-used answer in currsession. Each element
		// of "result" names an input object and an "output_object" array. Every output becomes an
		// ENOMAPObject plus a relation from the input to it, typed with the session's
		// whereUsedName (default "Is Part Of") and given direction 2. In debug mode the input and
		// outputs are JSON objects with physicalid and label; otherwise they are plain id strings.
		// jsonObject must not be null; callWhereUsed catches the exception raised otherwise.
		_log.entering(this.getClass().getName(), "reFormatWU");

		JsonObject returned = jsonObject;

		String iRefidNode = "";
		String iObjectid = "";
		String iDid = "";
		String iLabel = "";
		String iIcon = "";
		String iType = "";
		boolean icounted = false; // will say if count have been done for this object

		boolean debug = currsession.debugMode();

		String ilinkid = "";
		String ilinklabel = "";
		String ilinkdid = "";

		String ilinktype = "";
		String ilinkIcon = "";
		String ilinkstartid = "";
		String ilinkendid = "";

		String whereusedName = "Is Part Of";

		String igarbage = "";
		String requesteddirection = currsession.whereUsedName;
		if (!requesteddirection.isEmpty()) {
			whereusedName = requesteddirection;
		}

		// check direction
		int irequesteddirection = 2;
		// The direction is derived from the _to/_from suffix of the name, but the relations below
		// use ilinkdirection, which stays 2.
		if (whereusedName.contains("_to")) {
			irequesteddirection = 2;
		} else if (whereusedName.contains("_from")) {
			irequesteddirection = 1;
		}

		if (jsonObject != null) ENORelNavSystemServices.doPrintln("input : " + jsonObject.toString());

		// attributes and Path management

		JsonArray iResults = jsonObject.getJsonArray("result");

		if (iResults != null) {
			int iObjSz = iResults.size();

			String stop_id = "";

			JsonArrayBuilder ObjectArrayBuilder = Json.createArrayBuilder();

			JsonArrayBuilder LinkArrayBuilder = Json.createArrayBuilder();

			for (int iIndex = 0; iIndex < iResults.size(); iIndex++) {

				JsonObject jobj = iResults.getJsonObject(iIndex);
				JsonArray jattr = jobj.getJsonArray("output_object");
				// In debug mode input_object is an object read with getString("physicalid"), so
				// its id has no quotes. The debug output ids below come from JsonValue.toString
				// and keep theirs.
				String iInputRefidNode = (debug) ? jobj.getJsonObject("input_object").getString("physicalid") : jobj.getString("input_object");

				JsonObjectBuilder ObjectBuilder = Json.createObjectBuilder();

				if (jattr != null) {
					int length = jattr.size();
					// As in reFormat, more than one output opens a new count id, and icounted
					// stays true for all later results of this call.
					if (length > 1 && currsession.coutManagement) {

						// corresponds so at the end of a path
						currsession.currentCount++;
						icounted = true;
					}

					iRefidNode = "";
					iObjectid = "";
					iDid = "";
					iLabel = "";
					iIcon = "";
					iType = "";
					iLabel = "";
					boolean iFoundAttribut = false;

					// relations are always created with direction 2
					int ilinkdirection = 2;

					String itemValue;

					for (int iIndexAttr = 0; iIndexAttr < jattr.size(); iIndexAttr++) {

						// In debug mode iFoundAttribut, iObjectid and iLabel are not reset per
						// output. After the first output that has a physicalid, an output lacking
						// one re-adds the previous id, and a missing label reuses the previous
						// label.
						if (debug) // debug
						{
							JsonObject jattrobj = jattr.getJsonObject(iIndexAttr);

							JsonValue jValueid = jattrobj.get("physicalid");

							if (jValueid != null) {
								iObjectid = jValueid.toString();
								iRefidNode = iObjectid;
								iFoundAttribut = true;
							}

							{
								jValueid = jattrobj.get("label");
								if (jValueid != null) {
									iLabel = jValueid.toString();
								}

							}
						} else {
							// Outside debug mode, output entries must be strings; getString throws
							// ClassCastException on any other value.
							iObjectid = jattr.getString(iIndexAttr);
							iRefidNode = iObjectid;
							iFoundAttribut = true;
						}

						if (iFoundAttribut) {

							// igarbage, which is empty, fills the last ENOMAPObject argument, the
							// slot where reFormat passes the reference id.
							ENOMAPObject otarget = new ENOMAPObject(iObjectid, iLabel, iDid, iIcon, iType, igarbage);

							currsession.AddAndGet(otarget);

							ilinkstartid = iInputRefidNode;
							ilinkendid = iObjectid;

							// Relation arguments: empty label, did and icon; type whereusedName;
							// empty reference; start = input id; end = output id; direction 2.
							ENOMAPRelation oRelation = currsession.AddAndGet(
									new ENOMAPRelation(ilinkid, ilinkdid, ilinkIcon, whereusedName, ilinktype, ilinkstartid, ilinkendid, ilinkdirection));

							this.doCountManagement(oRelation, currsession, currthread, icounted);
						}

					}

				}

			}

		}

		_log.exiting(this.getClass().getName(), "reFormat Where Used");
		return returned;
	}

	/**
	 * Convenience overload that runs with a fresh ENOThreadSingleton, so none of the caller's
	 * thread state reaches the row processing: the local-instance flag, the input count keys and
	 * the relation-type slot.
	 */
	public JsonObject reFormatV100(JsonObject jsonObject, ENOSessionSingleton currsession, boolean z) throws Exception {
		return reFormatV100(jsonObject, currsession, new ENOThreadSingleton(), z);
	}




	
	
	/**
	 * Main reformatter for version-1 answers. "result" holds one entry per input object, with an
	 * "input_object" that must carry physicalid and an "outputs" map from relation pattern key to
	 * an array of related rows. For each row it resolves the pattern name and direction, then
	 * builds or updates objects, relations, sub paths and counts in the session. With
	 * iscomputeCall true it creates no relations and pushes instance pairs onto the session's
	 * instance stack instead. Returns the input unchanged and adds the elapsed milliseconds to
	 * myFormatTime.
	 */
	public  JsonObject  reFormatV100 (JsonObject input,ENOSessionSingleton mySessionSingleton,ENOThreadSingleton myThreadSingleton,boolean iscomputeCall) throws Exception
	{
		_log.entering(getClass().getName(), "reFormatWU");
		JsonObject result = input;
		long theStartTime = System.nanoTime();
		ENORelNavBaseServices theSubChunkUtils = new ENORelNavBaseServices();
		// Reset on each call. Any row carrying ds6w:label sets it to true, which tells doNavigate
		// to skip postFetch.
		mySessionSingleton.setFetchDone(false);
		// A non-zero value would print the raw input to stdout; 0 keeps that dump off.
		int debugString = 0;
		mySessionSingleton.debugMode();

		String currentType = "Is Part Of";
		if(!mySessionSingleton.whereUsedName.isEmpty()) {
			currentType=	mySessionSingleton.whereUsedName;
		}
		// Direction codes: 1 = from, 2 = to, 3 = implementing, 4 = implementedby, 5 = unknown
		int currentDirection = 2;
		// The direction string starts from the session's where-used name and is updated per output
		// key below. It is passed to the pattern lookups.
		String currentDirectionString = "";
		if(currentType.contains("_to")) {
			currentDirection= 2;
			currentDirectionString = "to";
		}else if(currentType.contains("_from")) {
			currentDirection= 1;
			currentDirectionString = "from";

		}

		List<String> AllPids =new ArrayList<String>();
		// Only compute calls need the physical ids found on all session paths. The JSON-relation
		// branch at the end keeps only instance pairs whose two ends are both in this list.
		if(iscomputeCall) {
			AllPids = mySessionSingleton.getAllPIDsFromAllPaths();
		}

		
		if(null!=input) {
			ENORelNavSystemServices.doPrintln("input : "+input.toString());
		}
		if((null!=input) && (debugString != 0)) {
			System.out.println("inputfordebug : "+input.toString());
		}
		
		// An "error" object only marks the session status and prints it; rows under "result" are
		// still processed. input must be non-null here, since it is read whatever the check above
		// found.
		JsonObject error = input.getJsonObject("error");
		if(null!=error) {
			mySessionSingleton.myCurrentStatus = ENOSeverity.Error ; 
			System.out.println("\n ERROR ENOREL return Error in Navigate call : \n"+error.toString()+"\n");
		}
		JsonArray myResultForExpand  =   input.getJsonArray("result");

		if(null!=myResultForExpand) {
			int myResultForExpandSize = myResultForExpand.size();
			// Both maps are reused for every input object and every row, and are cleared before
			// each fill.
			Map<String, String> myTableAttrs =  new HashMap<String, String>();
			Map<String, String> myTableRelAttrs =  new HashMap<String, String>();
			for(int i =0;i<myResultForExpandSize;i++) {
				JsonObject aResult = myResultForExpand.getJsonObject(i); 
				JsonObject anOutputs = aResult.getJsonObject("outputs");
				JsonObject theSrcObject = aResult.getJsonObject("input_object");
				// getString without a default throws when physicalid is missing or not a string,
				// which aborts the whole call. The other fields default to empty.
				String thePid = theSrcObject.getString("physicalid");
				String thelabel = theSrcObject.getString("ds6w:label","");
				String theStype = theSrcObject.getString("ds6w:type","");
				String theResponsible =  theSrcObject.getString("ds6w:responsible","");
				String theOwner =  theSrcObject.getString("owner","");
				String theIcon =  theSrcObject.getString("type_icon_url","");
				String theIdentifier =theSrcObject.getString("ds6w:identifier","");
				String thePreview =theSrcObject.getString("preview_url","");
				String theModified =theSrcObject.getString("ds6w:modified","");
				String theCestamp =theSrcObject.getString("cestamp","");
				

				// Unknown keys of the input object become dynamic attributes. A string value is
				// kept as is, an array of strings is joined with commas (["a","b"] gives "a,b"),
				// and empty results are dropped. Any other value type makes both getters throw;
				// the second throw comes from inside the catch, so it ends the call.
				myTableAttrs.clear();
				Set<String> aSetAttr = theSrcObject.keySet();
				for (String tmp : aSetAttr) {
					if(!theKnownAttributes.contains(tmp)) {
						String theAttr = "";
						try {
							theAttr = theSrcObject.getString(tmp);
						}catch(Exception e) {
							JsonArray theAttrArray = theSrcObject.getJsonArray(tmp);
							if((null!=theAttrArray) && (theAttrArray.size()>0) ) {
								int theSize = theAttrArray.size();
								for(int k =0;k<theSize;k++) {
									String tmpAttr = "";
									if(k!=0) tmpAttr=",";
									tmpAttr += theAttrArray.getString(k);
									theAttr +=tmpAttr;
								}
							}

						}
						if(!tmp.isEmpty()&& !theAttr.isEmpty())
							myTableAttrs.put(tmp,theAttr);
					}
				}
				
				ENOMAPObject theMapObj = null;
				
				// An object already in the session only gets UpdateIfNeeded with the new fields
				// and attributes. Otherwise an object is built from the input JSON and added.
				// theMapObj stays null when physicalid is empty and is passed that way to the
				// unwanted-relation check.
				if((null!=thePid) &&(!thePid.isEmpty())) {
					theMapObj = mySessionSingleton.getENOMAPObject(thePid);
					if(null!=theMapObj){
						theMapObj.UpdateIfNeeded(thelabel,theIcon,theStype,theResponsible,theIdentifier,thePreview,theModified,myTableAttrs,theCestamp,theOwner,mySessionSingleton);							
					}else {
						theMapObj = mySessionSingleton.AddAndGet(createObjectFromSmallJson(theSrcObject));									
					
					}
				}
				if(null!= anOutputs) {
					// Kept across the keys: a key whose value is not an array keeps the previous one
					JsonArray  aRelElement =null;
					Set<String> aSet = anOutputs.keySet();
					// Each key of "outputs" names one relation pattern. currentType and
					// currentDirection are not reset between keys, so a key that matches none of
					// the rules below inherits the previous key's values.
					for (String tmp : aSet) {
						boolean complete = false;
						// Only keys of the form GENERIC_UNV__<relation>__<suffix> yield a relation
						// name. When the definition for that name exists, complete is set, the
						// direction comes from the definition's compute path, and the
						// matches-based pattern lookup further down is skipped.
						String [] t = getRelationFromKey(tmp);
						ENOMAPRelationDefinition theCurrentRel = null;
						String theCurrentRelString= "";
						String theCurrentDirection= "";
						if((null!=t)&&(t.length==2)){
							theCurrentRelString=t[0];
							currentType =theCurrentRelString;
							theCurrentDirection=(null!=t[1])?t[1]:"";
							theCurrentRel = ENORelNavBaseServices.getRelationDefinitionFromName(theCurrentRelString);
							if(null!=theCurrentRel) {
								complete =true;
								String aDirectionString = theCurrentRel.getMyComputePath() ;
								if(aDirectionString.contains("from")) {
									currentDirection =1;

								}else if(aDirectionString.contains("to")){
									currentDirection =2;
								}else {
									currentDirection =5;
								}
							}
						}
						// The first matching test wins. The parsed suffix sets only the direction
						// string. A key such as ABC_FROM reaches only the final _FROM test and
						// gets direction 1 with "from".
						if(theCurrentDirection.contains("from")) {
							currentDirectionString = "from";

						}else if(theCurrentDirection.contains("to")) {
							currentDirectionString = "to";
						}else if(tmp.contains("GENERIC_FROM")) {
							currentDirection =1;
							currentDirectionString = "from";							
						}else if(tmp.contains("GENERIC_TO")) {
							currentDirection =2;
							currentDirectionString = "to";							
						}else if(tmp.contains("GENERIC_SR_FROM")) {
							currentDirection =1;
							currentDirectionString = "from";							
						}else if(tmp.contains("GENERIC_SR_TO")) {
							currentDirection =2;
							currentDirectionString = "to";								
						}else if(tmp.contains("_FROM")) {
							currentDirection =1;
							currentDirectionString = "from";
						}else if(tmp.contains("_TO")) {
							currentDirection =2;
							currentDirectionString = "to";
						}
						try {
							aRelElement =  anOutputs.getJsonArray(tmp); 
						}catch(Exception e) {
							ENORelNavSystemServices.doPrintln( " Error retrieving a pattern: "+ e.getMessage());
						}
						// In counts-only mode each value is an object with a "count" field instead
						// of an array. getJsonArray then throws and is caught, so for the first
						// key numberOfObj is 0 and the count-only branch below runs with the
						// number read here.
						JsonObject aNumber=null;
						int theNbrOnly =0;
						if(mySessionSingleton.mycountsOnly) {
							try {
								aNumber = anOutputs.getJsonObject(tmp);
								if(null!=aNumber) {
									theNbrOnly = aNumber.getInt("count");
								}
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " Error retrieving a pattern: "+ e.getMessage());
							}
						}
						int numberOfObj =0;
						if(null!=aRelElement)
							numberOfObj =aRelElement.size();
						boolean doCountManagement = false;

						// Outside compute calls, each output key opens its own count id. The key's
						// relations are counted later only when doCountManagement is true.
						if(mySessionSingleton.coutManagement) {
							if(!iscomputeCall) {
								doCountManagement =true;
								mySessionSingleton.currentCount++;
							}
						}
						// These record fields are declared per key, not per row, so a row lacking
						// a field keeps the previous row's value. isDone stays true once any row
						// of the key had a physicalid, though the unwanted-relation check can
						// clear it.
						boolean isDone = false;
						String recordKey = "";
						String recordType = "";
						String recordTypeName = "";
						String recordDisplayName = "";
						String recordIcon_url = "";
						String recordPreview_url = "";
						boolean RecordObjIsGhost = false;
						String recordRole = "";
						String recordRoleCode = "";
						String recordDisplayRole = "";
						// recordType2 starts as the pattern name and is replaced when a
						// matches-based lookup resolves an entry key. It becomes the relation type
						// and the sub path parent type.
						String recordType2 =  currentType;
						String recordTypeName2 = "";
						String recordSemantics = "";
						int recordDirection2 =  2;
						String recordSourcePublicId =  thePid;
						String recordTargetPublicId = "";
						String recordSourcePhysicalId = "";
						String recordTargetPhysicalId= "";
						String recordIdentifier = "";
						String recordModified = "";
						String recordResponsible = "";
						String recordTargetName ="";
						String recordGobalType = "";

						// Counts-only rows carry no objects. AddAndGet fetches or creates the
						// count object for this pattern and source, and count() receives the
						// reported number plus the object's current countNbr().
						if((numberOfObj ==0) && (mySessionSingleton.mycountsOnly)){
							ENOMAPCountObject obj = mySessionSingleton.AddAndGet(new ENOMAPCountObject( mySessionSingleton.currentCount,currentType,recordType2,recordDirection2,recordSourcePublicId,recordTargetPublicId,recordTargetName));
							obj.count(theNbrOnly+obj.countNbr());
						}
						for (int rel =0;rel < numberOfObj;rel++) {
							JsonObject result2 = aRelElement.getJsonObject(rel); 
							// recordKey keeps the JSON quotes. The public ids lose theirs further
							// down, but recordKey itself is passed quoted to ENOMAPObject and to
							// the instance stack.
							JsonValue res = result2.get("physicalid");
							if(null != res) {
								recordKey = res.toString();
								recordTargetPublicId = recordKey;
								isDone = true;
							}
							res = result2.get("label");
							if(null != res) {
								recordDisplayName= res.toString();
							}
							JsonValue oTypeIcon = null;
							JsonValue oPreview = null;
							JsonValue oType = null;
							JsonValue oLabel = null;
							JsonValue oIdentifier = null;
							JsonValue oModified = null;
							JsonValue oResponsible = null;
							JsonValue oGlobalType = null;
							JsonValue oExternalId = null;
							// JsonObject.get returns null for a missing key rather than throwing,
							// so these try blocks matter mostly for getJsonArray on ds6w:type
							// below, which throws ClassCastException when the type is a plain
							// string.
							try {
								oExternalId = result2.get("ro.plminstance.plm_externalid");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No ro.plminstance.plm_externalid");
							}
							try {
								oTypeIcon = result2.get("type_icon_url");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No Type");
							}
							try {
								oPreview = result2.get("preview_url");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No Previewe");
							}
							try {
								oType = result2.get("ds6w:type");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No Type ");
							}
							try {
								oLabel = result2.get("ds6w:label");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No Label");
							}
							JsonArray oArrayTemp = null;
							try {
								oArrayTemp = result2.getJsonArray("ds6w:type");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No Type Array for type");
							}
							try {
								oIdentifier = result2.get("ds6w:identifier");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No ds6w:identifier");
							}
							try {
								oModified = result2.get("ds6w:modified");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No ds6w:modified");
							}
							try {
								oGlobalType = result2.get("ds6w:globaltype");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No ds6w:globaltype");
							}
							try {
								oResponsible = result2.get("ds6w:responsible");
							}catch(Exception e) {
								ENORelNavSystemServices.doPrintln( " No ds6w:responsible");
							}
							if(null != oIdentifier) {
								recordIdentifier = oIdentifier.toString().replaceAll("\"","");
							}
							if(null != oModified) {
								recordModified = oModified.toString().replaceAll("\"","");
							}
							if(null != oResponsible) {
								recordResponsible = oResponsible.toString().replaceAll("\"","");
							}
							if(null != oGlobalType) {
								recordGobalType = oGlobalType.toString().replaceAll("\"","");
							}
							// getString with a default returns "" when cestamp is missing or not a
							// string. The value goes with the object into AddAndGet.
							String recordCestamp = result2.getString("cestamp","");
							if(null != oExternalId) {
								recordTargetName = oExternalId.toString().replaceAll("\"","");
							}
							if(null != oTypeIcon) {
								recordIcon_url = oTypeIcon.toString().replaceAll("\"","");
							}
							if(null != oPreview) {
								recordPreview_url = oPreview.toString().replaceAll("\"","");
							}
							if(null != oType) {
								recordType = oType.toString().replaceAll("\"","");
							}
							// A label replaces the display name and, when non-empty, also replaces
							// the external id as target name. Any label marks the fetch as done
							// for doNavigate.
							if(null != oLabel) {
								recordDisplayName = oLabel.toString().replaceAll("\"","");
								if(!recordDisplayName.isEmpty()) {
									recordTargetName = recordDisplayName;
								}
								mySessionSingleton.setFetchDone(true);
							}

							// An array-valued type is reduced to one name, after recordType first
							// holds the array's text. A single element is taken as an object's
							// JSON text. With several elements, GetBestOne keeps the current
							// choice if it is a known type and otherwise takes the next element.
							// For example, ["A","B"] with A known gives A; with neither known, the
							// last element B wins.
							if(null!=oArrayTemp) {
								int nmax = oArrayTemp.size();
								if(1==nmax) {
									JsonObject aJsonObj = oArrayTemp.getJsonObject(0);
									if(null != aJsonObj) {
										recordType = aJsonObj.toString();
									}

								}else if(nmax>1) {
									for(int nk=0 ;nk<nmax;nk++) {
										res = oArrayTemp.get(nk);
										if(null != res) {
											String aTypeName = res.toString().replaceAll("\"","");
											recordType = GetBestOne(recordType,aTypeName);
										}
									}
								}
							}


							// Loop on Attributes

							myTableRelAttrs.clear();
							// Row attributes follow the same rules as the input object's. They are
							// later put on the relation for instances, or on the target object
							// otherwise.
							aSetAttr = result2.keySet();
							for (String tmpRel : aSetAttr) {
								if(!theKnownAttributes.contains(tmpRel)) {
									String theAttr = "";
									try {
										theAttr = result2.getString(tmpRel);
									}catch(Exception e) {
										JsonArray theAttrArray = result2.getJsonArray(tmpRel);
										if((null!=theAttrArray) && (theAttrArray.size()>0) ) {
											int theSize = theAttrArray.size();
											for(int k =0;k<theSize;k++) {
												String tmpAttr = "";
												if(k!=0) tmpAttr=",";
												tmpAttr += theAttrArray.getString(k);
												theAttr +=tmpAttr;
											}
										}
									}
									if(!tmpRel.isEmpty() && !theAttr.isEmpty())
										myTableRelAttrs.put(tmpRel,theAttr);
								}								
							}
							// The ghost flag is read only in ghost mode; otherwise the row's
							// object is recorded as not ghost.
							if(mySessionSingleton.isGhostMode()) {
								RecordObjIsGhost = result2.getBoolean("ghost",false);
							}
							JsonArray oAttrRelCtrl = result2.getJsonArray("matches");
							List<String>specificInformationType= null;
							List<String>specificInformationMdlType= null;
							List<String>specificInformationRole= null;
							List<String>specificInformationMdlRole= null;
							List<String>specificInformationMdlSide= null;
							List<String>specificInformationMdlCard= null;
							int maxmatches =0;
							if(null != oAttrRelCtrl)
								maxmatches = oAttrRelCtrl.size();
							// Each match describes one step. rel_type entries feed the
							// relation-type list, and role (or type) plus semantics entries feed
							// the role lists. Values are inserted at index nmax, so an entry
							// carrying both rel_type and a role inserts two items into every list.
							if(maxmatches>0) {
								specificInformationType= new ArrayList<>();
								specificInformationRole= new ArrayList<>();
								specificInformationMdlType= new ArrayList<>();
								specificInformationMdlRole= new ArrayList<>();
								specificInformationMdlCard= new ArrayList<>();

								for(int nmax =0;nmax < maxmatches;nmax++) {
									JsonObject oValue = oAttrRelCtrl.getJsonObject(nmax);
									res = oValue.get("rel_type");
									if(null != res) {
										String recordTargetType= res.toString().replaceAll("\"","");
										recordTypeName2 = recordTargetType;
										specificInformationType.add(nmax,recordTargetType);
										specificInformationRole.add(nmax,"");
										specificInformationMdlType.add(nmax,"");
										specificInformationMdlRole.add(nmax,"");
										// With exactly one match and no definition from the key,
										// the pattern name is looked up from the relation type and
										// the current direction string. The direction then comes
										// from the name's _to/_from suffix, overridden by the
										// pattern's configured generic direction: to gives 2, from
										// 1, implementing 3, implementedby 4, anything else 5. A
										// configured value with quotes and spaces around from is
										// stripped to from and gives 1.
										if((1==maxmatches)&&(!complete)){
											try {
												String currentTypepatern = theSubChunkUtils.GetEntryKeyforRelType(mySessionSingleton,recordTypeName2,currentDirectionString);
												if((null!=currentTypepatern))
													recordType2 = currentTypepatern;

											if (recordType2.contains("_to")) {
												currentDirection = 2;
											} else if (recordType2.contains("_from")) {
												currentDirection = 1;
											}
												String patternCtrl = theSubChunkUtils.getDataForGenericQuery(recordType2,ENORelNavBaseServices.genericDirectionForCompute);
												if(null != patternCtrl) {
													String myGenericDirection = patternCtrl.replaceAll("\"","").replaceAll(" ","");
													if(myGenericDirection.equals("to")) {
														currentDirection = 2;
													}else if(myGenericDirection.equals("from")) {
														currentDirection = 1;
													}else if(myGenericDirection.equals("implementing")) {
														currentDirection = 3;
													}else if(myGenericDirection.equals("implementedby")) {
														currentDirection = 4;
													}else {
														currentDirection = 5;
													}
												}
											}catch(Exception e) {
												ENORelNavSystemServices.doPrintln("ERROR GetEntryKeyforRelType : "+e.getMessage());
											}
										}
									}
									recordRoleCode	= "";
									res = oValue.get("role");
									JsonValue res2 = oValue.get("semantics");
									// A match without "role" falls back to its "type" key as role
									// code.
									if(null==res) res = oValue.get("type");
									if((null != res)||(null!= res2)) {
										String tmpres ="" ;
										if(null != res) {
											tmpres = res.toString().replaceAll("\"","");
											recordTypeName2= tmpres;
											recordRoleCode = tmpres;
										}
										String tmpres2 ="" ;
										if(null != res2) {
											tmpres2 = res2.toString().replaceAll("\"","");
										}
										specificInformationType.add(nmax,"");
										specificInformationRole.add(nmax,recordRoleCode);
										specificInformationMdlRole.add(nmax,tmpres2);
										specificInformationMdlType.add(nmax,"");
										recordRole = recordRoleCode; recordSemantics = tmpres2;
										// Same single-match resolution as above, keyed on role and
										// semantics through GetEntryKeyforSR.
										if((1==maxmatches)&&(!complete)){
											try {
												String currentTypepatern = theSubChunkUtils.GetEntryKeyforSR(mySessionSingleton, recordRoleCode,tmpres2,currentDirectionString);
												if((null!=currentTypepatern))
													recordType2 = currentTypepatern;
												

											if (recordType2.contains("_to")) {
												currentDirection = 2;
											} else if (recordType2.contains("_from")) {
												currentDirection = 1;
											}
												String patternCtrl = theSubChunkUtils.getDataForGenericQuery(recordType2,ENORelNavBaseServices.genericDirectionForCompute);
												if(null != patternCtrl) {
													String myGenericDirection = patternCtrl.replaceAll("\"","").replaceAll(" ","");
													if(myGenericDirection.equals("to")) {
														currentDirection = 2;
													}else if(myGenericDirection.equals("from")) {
														currentDirection = 1;
													}else if(myGenericDirection.equals("implementing")) {
														currentDirection = 3;
													}else if(myGenericDirection.equals("implementedby")) {
														currentDirection = 4;
													}else {
														currentDirection = 5;
													}

												}
											}catch(Exception e) {
												ENORelNavSystemServices.doPrintln("ERROR GetEntryKeyforRelType : "+e.getMessage());
											}
										}
									}
								}
								// Several matches are resolved together through
								// GetEntryKeyforComplexMatch. A null result keeps the previous
								// recordType2, and the direction rules are the same as for single
								// matches.
								if((maxmatches>1)&&(!complete)) {
									try {
                                       String		currentTypepatern = theSubChunkUtils.GetEntryKeyforComplexMatch(mySessionSingleton,
												specificInformationType, specificInformationMdlType, specificInformationRole,
												specificInformationMdlRole,currentDirectionString);
									if((null!=currentTypepatern))
										recordType2 = currentTypepatern;
									
									if (recordType2.contains("_to")) {
										currentDirection = 2;
									} else if (recordType2.contains("_from")) {
										currentDirection = 1;
									}
									String patternCtrl = theSubChunkUtils.getDataForGenericQuery(recordType2,ENORelNavBaseServices.genericDirectionForCompute);
									if(null != patternCtrl) {
										String myGenericDirection = patternCtrl.replaceAll("\"","").replaceAll(" ","");
										if(myGenericDirection.equals("to")) {
											currentDirection = 2;
										}else if(myGenericDirection.equals("from")) {
											currentDirection = 1;
										}else if(myGenericDirection.equals("implementing")) {
											currentDirection = 3;
										}else if(myGenericDirection.equals("implementedby")) {
											currentDirection = 4;
										}else {
											currentDirection = 5;
										}

									}

										
									}catch(Exception e) {
										ENORelNavSystemServices.doPrintln("ERROR GetEntryKeyforRelType : "+e.getMessage());
									}
								}

							}

							// Each entry of "paths" is one route from the input to this row. Steps
							// with a physicalid are nodes whose ids and labels build the history.
							// Steps without one but with a "primitive" are relation steps, whose
							// side comes from navigate_from_ or navigate_to_ in that primitive.
							// The row's own id and display name close every path, and each path
							// becomes an ENOMAPSubPath whose parent id stays "Unknown" until a
							// relation is stored.
							JsonArray oArray = result2.getJsonArray("paths");
							List<ENOMAPSubPath>mySubPathArray =null;
							int pathSize = 0;
							if(null != oArray)
								pathSize = oArray.size();
							if(pathSize>0) {
								List<String> historyTmp = new ArrayList<>();
								List<String> labelTmp = new ArrayList<>();
								mySubPathArray =new ArrayList<>();
								for(int aRel =0;aRel<pathSize;aRel++) {
									JsonArray oArray2 = oArray.getJsonArray(aRel);
									if(null==oArray2) continue;
									int onePathSize = oArray2.size();
									if(onePathSize>0) {
										// Patterns are only collected when no "matches" were given
										boolean isNewPattern = (null==specificInformationType);
										// Once the first path creates the lists,
										// specificInformationType is non-null, so later paths add
										// no pattern steps. Every sub path of the row therefore
										// shares the lists from the first path, or from matches,
										// in which case specificInformationMdlSide stays null.
										if(isNewPattern)
                                        {
											specificInformationType= new ArrayList<>();
											specificInformationMdlType= new ArrayList<>();
											specificInformationRole= new ArrayList<>();
											specificInformationMdlRole= new ArrayList<>();
											specificInformationMdlSide= new ArrayList<>();
											specificInformationMdlCard= new ArrayList<>();
                                        }
										for(int i2=0;i2<onePathSize;i2++) {
											JsonObject oValue = oArray2.getJsonObject(i2);
											JsonValue oPidPath = null;
											JsonValue oLabelPath = null;
											JsonValue oPrimitivePath = null;
											JsonValue oRolePath = null;
											JsonValue oMdlPath = null;
											JsonValue oRelPath = null;
											String oPidPath2 ="" ;
											String oLabelPath2 = "";
											String oPrimitivePath2 = "";
											String oRolePath2 = "";
											String oMdlPath2 = "";
											String oRelPath2 = "";
											String theSide ="";

											oPidPath = oValue.get("physicalid");
											
											if(null != oPidPath) {
												oPidPath2 = oPidPath.toString();											
											}

											oLabelPath= oValue.get("ds6w:label");
											if(null != oLabelPath) {
												oLabelPath2 = oLabelPath.toString();
											}

											oPrimitivePath= oValue.get("primitive");
											if(null != oPrimitivePath) {
												oPrimitivePath2 = oPrimitivePath.toString();
												
											}
											oRolePath= oValue.get("role");
											if(null != oRolePath) {
												oRolePath2 = oRolePath.toString();
											}
											oMdlPath= oValue.get("semantics");
											if(null != oMdlPath) {
												oMdlPath2 = oMdlPath.toString();
											}
											oRelPath= oValue.get("rel_type");
											if(null != oRelPath) {
												oRelPath2 = oRelPath.toString();
											}
											oRelPath2 = oRelPath2.replaceAll("\"","");
											oLabelPath2 = oLabelPath2.replaceAll("\"","");
											oMdlPath2 =  oMdlPath2.replaceAll("\"","");
											oRolePath2 = oRolePath2.replaceAll("\"","");
											oPrimitivePath2 = oPrimitivePath2.replaceAll("\"","");
											oPidPath2 =oPidPath2.replaceAll("\"","");
											if(oPrimitivePath2.contains("navigate_from_")) {
												theSide="from";
											}else if(oPrimitivePath2.contains("navigate_to_")) {
												theSide="to";
											}
											
											if(!oPidPath2.isEmpty()) {
												historyTmp.add(oPidPath2);
												labelTmp.add(oLabelPath2);
											}else {
												if((!oPrimitivePath2.isEmpty())&&(isNewPattern)){
													specificInformationType.add(oRelPath2);
													specificInformationMdlType.add("");
													specificInformationRole.add(oRolePath2);
													specificInformationMdlRole.add(oMdlPath2);
													specificInformationMdlSide.add(theSide);
													specificInformationMdlCard.add("");
													
											}
										}
										}
										historyTmp.add(recordKey.replaceAll("\"",""));
										labelTmp.add(recordDisplayName.replaceAll("\"",""));
										ENOMAPSubPath aSubSubPath = new ENOMAPSubPath(historyTmp,labelTmp,specificInformationType,specificInformationMdlType,specificInformationRole,specificInformationMdlRole,specificInformationMdlSide,specificInformationMdlCard);
										aSubSubPath.myParentRelationId = "Unknown";
										aSubSubPath.myParentRelationType = recordType2;
										mySubPathArray.add(aSubSubPath);
										// Cleared for the next path once the sub path has been
										// built from them.
										historyTmp.clear();
										labelTmp.clear();

									}

								}

							}
							// In local-instance computation, the endpoint and target objects below
							// are built but not added to the session.
							boolean theAnIsOnLocalInstanceMode = myThreadSingleton.myIsLocalInstanceComputation;
							ENOMAPObject theStartObject = null;
							ENOMAPObject theEndObject = null;
                            // "to" and "from" objects mark the row as an instance link between two
                            // objects. Their ids keep JSON quotes until the compute branch strips
                            // them.
                            JsonObject toRecord =result2.getJsonObject("to");
                            if(null!=toRecord) {
							    res = toRecord.get("physicalid");
							    if(null != res) {
								   recordTargetPhysicalId= res.toString();
								   theEndObject= createObjectFromSmallJson(toRecord);
							    }
                            }
                            toRecord =result2.getJsonObject("from");
                            if(null!=toRecord) {
							    res = toRecord.get("physicalid");
							    if(null != res) {
								   recordSourcePhysicalId= res.toString();
								   theStartObject= createObjectFromSmallJson(toRecord);
							    }
							    
							}

							// The thread singleton carries the input object and relation type to
							// postCheckForUnwantedRelations. A false answer clears isDone and the
							// row is skipped.
							myThreadSingleton.myObjInInput=theMapObj;
							myThreadSingleton.myCurrentRelationType=recordType2;
							boolean isWanted =  postCheckForUnwantedRelations(myThreadSingleton);
							if(isDone) isDone = isWanted;
							
							if(isDone) {
								if(null!= theEndObject) {
									if(!theAnIsOnLocalInstanceMode) {
									    theEndObject = mySessionSingleton.AddAndGet(theEndObject);
									}
								}
								if(null!= theStartObject) {
									// In populate-only mode, set by postNavigateForNewInstances,
									// the from object is not added.
									if(!mySessionSingleton.myIsInInstancePopulateOnly) {	
										if(!theAnIsOnLocalInstanceMode)
										    theStartObject = mySessionSingleton.AddAndGet(theStartObject);
									}
								}
							}
							boolean isInstance =false;
							ENOMAPObject anInstance = null ;
							ENOMAPObject theInstanceObjecect= null;
							// For instance rows, the endpoint that differs from the current source
							// becomes the target, and its type and global type replace the row's.
							// If neither endpoint equals the source, anInstance stays null but the
							// row still counts as an instance. The row itself becomes the instance
							// object.
							if( isDone && (!iscomputeCall)){
								if((null!= theStartObject)&&(null!=theEndObject)) {

										if( theStartObject.myPhysicalId.equals(recordSourcePublicId) ) {
											recordType = theEndObject.myType;
											recordGobalType = theEndObject.myGlobalType;
											anInstance = theEndObject;
											recordTargetPublicId = theEndObject.myPhysicalId;
										}else 	if(theEndObject.myPhysicalId.equals(recordSourcePublicId)) 
										{
											recordType = theStartObject.myType;
											recordGobalType = theStartObject.myGlobalType;
											anInstance = theStartObject;
											recordTargetPublicId = theStartObject.myPhysicalId;
										}
										isInstance = true;
										theInstanceObjecect = createObjectFromSmallJson(result2);
					
								}
							}
							boolean theRealInstance = false;
							// An instance is treated as such only in session instance mode and
							// outside compute calls. When a definition is found for
							// theCurrentRelString, that definition must also use instance
							// management. For keys without the GENERIC_UNV form, the lookup uses
							// an empty name.
							if(mySessionSingleton.myIsInInstanceMode) {
								if((isInstance)&&(!iscomputeCall)) {
									if(null!=theInstanceObjecect) {
										theRealInstance= true;
									}
									
								}
							}

							// Both public ids lose their quotes before they name relation ends.
							recordTargetPublicId =   recordTargetPublicId.replaceAll("\"","");
							recordSourcePublicId =   recordSourcePublicId.replaceAll("\"","");

							if(theRealInstance) {
								ENOMAPRelationDefinition currentRelation = ENORelNavBaseServices.getRelationDefinitionFromName(theCurrentRelString);
								if(null!=currentRelation) {
									if(!currentRelation.GetUseInstanceManagement()) theRealInstance = false;
								}
							}
							
							if(isDone &&(!iscomputeCall)){
								// Undesirable types and the "Is Part Of" pattern produce no object
								// or relation here.
								if( (IsDesirable(recordType,recordGobalType))&&(!recordType2.equals("Is Part Of"))) {

									ENOMAPObject theCurrentObject=null;
									if(null!=anInstance)
									{
										theCurrentObject = anInstance;
									}else {
										// ENOMAPObject arguments here are key, display name,
										// recordTypeName (empty in this method), icon, type and
										// preview.
										theCurrentObject = new ENOMAPObject(recordKey,recordDisplayName,recordTypeName,recordIcon_url,recordType,recordPreview_url);
										if(theCurrentObject!=null) {
											theCurrentObject.myIdentifier = recordIdentifier;
											theCurrentObject.myModified = recordModified;
											theCurrentObject.myResponsible = recordResponsible;
										}
									}
									// AddAndGet with the cestamp returns the object the session
									// keeps, and that object receives the ghost flag.
									if(!theAnIsOnLocalInstanceMode)
										theCurrentObject= mySessionSingleton.AddAndGet(theCurrentObject,recordCestamp);
									if(null!= theCurrentObject) {
										theCurrentObject.setIsGhost(RecordObjIsGhost);
									}
									ENOMAPRelation mynoderelation = null;

									if(theRealInstance) {

										if(null== theInstanceObjecect) {
											ENORelNavSystemServices.forcePrintln("     ERROR IsOnLocalInstanceMode with no instance Object ");
											theRealInstance = false;
										}
									}


									if(theRealInstance) {

										// For a real instance between distinct ends, the instance
										// object becomes private type 1, pointing at the end
										// object. The relation links the source to the instance,
										// or the instance to the target for direction 1, and keeps
										// the other side in myReferenceTarget or
										// myReferenceSource. The structure patterns
										// generic_structure_from/_to get no relation, only the
										// instance bookkeeping.
										if((!recordTargetPublicId.equals(recordSourcePublicId))&&(!theAnIsOnLocalInstanceMode)){

											ENOMAPObject theTransformedInstanceObj= mySessionSingleton.AddAndGet(theInstanceObjecect);
											ENOMAPObject theEndNodeObject = mySessionSingleton.AddAndGet(theEndObject);
											mySessionSingleton.AddAndGet(theStartObject);
											theTransformedInstanceObj.myPrivateType =1;
											theTransformedInstanceObj.myPrivateReferenceObject = theEndNodeObject.myPhysicalId;

											if( (recordType2.equals("generic_structure_from"))
													||(recordType2.equals("generic_structure_to")) ) {
												mynoderelation = null;
											}else if(currentDirection ==1)	
											{
												mynoderelation = new ENOMAPRelation(theCurrentRelString,recordRole,recordDisplayRole,recordType2,recordSemantics,theTransformedInstanceObj.myPhysicalId,recordTargetPublicId,currentDirection);
												mynoderelation.myReferenceSource = recordSourcePublicId;
											}else
											{
												mynoderelation = new ENOMAPRelation(theCurrentRelString,recordRole,recordDisplayRole,recordType2,recordSemantics,recordSourcePublicId,theTransformedInstanceObj.myPhysicalId,currentDirection);
												mynoderelation.myReferenceTarget = recordTargetPublicId;
											}
											// A non-reflexive definition drops links whose two
											// public ids are equal.
											if(theCurrentRel != null) {
												if(!theCurrentRel.isReflexive()) {
													if(recordSourcePublicId.equals(recordTargetPublicId)) {
														mynoderelation  = null;
													}
												}
											}
											
											// Outside publications mode, a relation that touches a
											// publication at either end or either reference is
											// dropped.
											if(mynoderelation != null) {
												if(mySessionSingleton.isPublicationsMode()  == false) {
													ENOMAPObject source = mySessionSingleton.getENOMAPObject(mynoderelation.mySource);
													ENOMAPObject target = mySessionSingleton.getENOMAPObject(mynoderelation.myTarget);
													ENOMAPObject sourceRef = mySessionSingleton.getENOMAPObject(mynoderelation.myReferenceSource);
													ENOMAPObject targetRef = mySessionSingleton.getENOMAPObject(mynoderelation.myReferenceTarget);

													boolean	toRemove = false;
													toRemove = source != null &&source.isPublication()?true:toRemove;
													toRemove = target != null &&target.isPublication()?true:toRemove;
													toRemove = sourceRef != null &&sourceRef.isPublication()?true:toRemove;
													toRemove = targetRef != null &&targetRef.isPublication()?true:toRemove;
													if(toRemove) mynoderelation = null;
												}
											}
											if((mynoderelation != null))
												mynoderelation= mySessionSingleton.AddAndGet(mynoderelation);
											// The end node lists each instance id once. Adding one
											// re-sends the node as new and removes it from the
											// session's previous list.
											if (!theEndNodeObject.myInstanceObjects.contains(theTransformedInstanceObj.myPhysicalId)) {
												theEndNodeObject.myInstanceObjects.add(theTransformedInstanceObj.myPhysicalId);
												mySessionSingleton.addInNewTOS(theEndNodeObject);
												mySessionSingleton.RemoveInPrevious(theEndNodeObject);
											}
											if( (isInstance)&&(!myTableRelAttrs.isEmpty())&&(null!=mynoderelation)) {
												mynoderelation.myDynamicAttrributes.putAll(myTableRelAttrs);											
											}
										}else {

											// When both ends have the same id, or in
											// local-instance mode, only the instance is registered
											// on its end object and no relation is created.
											ENOMAPObject theTransformedInstanceObj= mySessionSingleton.AddAndGet(theInstanceObjecect);
											ENOMAPObject theEndNodeObject = mySessionSingleton.AddAndGet(theEndObject);
											theTransformedInstanceObj.myPrivateType =1;
											theTransformedInstanceObj.myPrivateReferenceObject = theEndNodeObject.myPhysicalId;
											if (!theEndNodeObject.myInstanceObjects.contains(theTransformedInstanceObj.myPhysicalId)) {
												theEndNodeObject.myInstanceObjects.add(theTransformedInstanceObj.myPhysicalId);
												mySessionSingleton.addInNewTOS(theEndNodeObject);
												mySessionSingleton.RemoveInPrevious(theEndNodeObject);
											}

										}

									}else {
										// A plain relation, named by the last rel_type or role
										// seen and typed with recordType2. Its attributes go on
										// the relation for instance rows. Otherwise they go on the
										// target object, which is first removed from the previous
										// list when its cestamp changed (see isModified).
										mynoderelation = new ENOMAPRelation(recordTypeName2,recordRole,recordDisplayRole,recordType2,recordSemantics,recordSourcePublicId,recordTargetPublicId,currentDirection);									
										if( (isInstance)&&(!myTableRelAttrs.isEmpty())) {
											mynoderelation.myDynamicAttrributes.putAll(myTableRelAttrs);
										}else if((!myTableRelAttrs.isEmpty())&&(null!=theCurrentObject)) {
											if(isModified(mySessionSingleton,theCurrentObject,myTableRelAttrs)) {
												mySessionSingleton.RemoveInPrevious(theCurrentObject);											
											}
											theCurrentObject.myDynamicAttrributes.putAll(myTableRelAttrs);
										}
										if(theCurrentRel != null) {
											if(!theCurrentRel.isReflexive()) {
												if(recordSourcePublicId.equals(recordTargetPublicId)) {
													mynoderelation  = null;
												}
											}
										}
										if(mynoderelation != null) {
											if(mySessionSingleton.isPublicationsMode()  == false) {
												ENOMAPObject source = mySessionSingleton.getENOMAPObject(mynoderelation.mySource);
												ENOMAPObject target = mySessionSingleton.getENOMAPObject(mynoderelation.myTarget);
												ENOMAPObject sourceRef = mySessionSingleton.getENOMAPObject(mynoderelation.myReferenceSource);
												ENOMAPObject targetRef = mySessionSingleton.getENOMAPObject(mynoderelation.myReferenceTarget);

												boolean	toRemove = false;
												toRemove = source != null &&source.isPublication()?true:toRemove;
												toRemove = target != null &&target.isPublication()?true:toRemove;
												toRemove = sourceRef != null &&sourceRef.isPublication()?true:toRemove;
												toRemove = targetRef != null &&targetRef.isPublication()?true:toRemove;
												if(toRemove) mynoderelation = null;
											}
										}
										if(mynoderelation != null)
											mynoderelation = mySessionSingleton.AddAndGet(mynoderelation);
										// The stored relation's key replaces the sub paths'
										// "Unknown" parent id, and the relation gets its own list
										// of them.
										if((mynoderelation != null) && (mySubPathArray!= null)) {
											for(int nmax3  =0;nmax3<mySubPathArray.size();nmax3++) {
												mySubPathArray.get(nmax3).myParentRelationId =mynoderelation.getKey();
											}
											mynoderelation.myENOMAPSubPathArray = new ArrayList<>(mySubPathArray);

										}
									}
									// Counting uses the per-key flag set above, which is on only
									// outside compute calls with counting enabled.
									doCountManagement(mynoderelation,mySessionSingleton,myThreadSingleton,doCountManagement);
									if(null!=mynoderelation) {
										// The external id or label, when known, becomes the
										// relation's display name.
										if(!recordTargetName.isEmpty())
										mynoderelation.myDisplayName = recordTargetName;
									}



								}

							}else if(isDone &&(iscomputeCall)){
								// Compute calls only record instance pairs. Without JSON
								// relations, the relation type is looked up in both orders, and
								// finding it only in the source-to-target order flips LtoF. LtoF
								// true pushes (target, key, type, source); false pushes the
								// swapped order.
								String aType = "";
								recordTargetPhysicalId = recordTargetPhysicalId.replaceAll("\"","");
								recordSourcePhysicalId =   recordSourcePhysicalId.replaceAll("\"","");
								
								{
									boolean LtoF = mySessionSingleton.getLastComputeDirection();
									mySessionSingleton.getComputeBothDirection();
									if(!ENORelNavSystemServices.doUseJSONRelations()) {
										aType = mySessionSingleton.getENOMAPRelationTypeFromObjects(recordTargetPhysicalId,recordSourcePhysicalId);
										if(aType.isEmpty()) {
											aType = mySessionSingleton.getENOMAPRelationTypeFromObjects(recordSourcePhysicalId,recordTargetPhysicalId);
											if(!aType.isEmpty()){
												LtoF = (!LtoF);
											}
										}
										if(LtoF )
											mySessionSingleton.addInInstancesStack(recordTargetPhysicalId,recordKey, aType,recordSourcePhysicalId,recordTargetName,recordSemantics);
										else 
											mySessionSingleton.addInInstancesStack(recordSourcePhysicalId,recordKey, aType,recordTargetPhysicalId,recordTargetName,recordSemantics);
									}else {
										// With JSON relations, only pairs whose two ends lie on
										// the session paths are kept. For each relation between
										// them whose definition is used in compute paths, the
										// orientation is LtoF, inverted when the pair's source is
										// not the relation's source. The pair is pushed
										// target-first when that orientation equals (compute path
										// is "from"). For example, LtoF true with the same source
										// and a "from" compute path pushes target-first.
										if((AllPids.contains(recordSourcePhysicalId)) &&(AllPids.contains(recordTargetPhysicalId))){
											ENOMAPRelationDefinition aDef =null;

											List<ENOMAPRelation> aRepDirect = mySessionSingleton.getOrientedENOMAPRelationFromObjects(recordTargetPhysicalId,recordSourcePhysicalId);
											List<ENOMAPRelation> aRepConv = mySessionSingleton.getOrientedENOMAPRelationFromObjects(recordSourcePhysicalId,recordTargetPhysicalId);
											aRepConv.addAll(aRepDirect);
											for(ENOMAPRelation aRel : aRepConv) {
												if((null!=aRel)) {
													String aType1 = aRel.myType;
													String aName = aRel.myName;
													aDef = ENORelNavBaseServices.getRelationDefinitionFromName(aType1);
													if((null!=aDef)&&(aDef.isUsedInComputePath())) {
														String myDirection = aDef.getMyComputePath();
														boolean aConv = LtoF;
														if(!recordSourcePhysicalId.equals(aRel.mySource)) aConv = !aConv;
														if(aConv == myDirection.equals("from")) {
															mySessionSingleton.addInInstancesStack(recordTargetPhysicalId,recordKey, aName,recordSourcePhysicalId,recordTargetName,recordSemantics);
														}
														else{
															mySessionSingleton.addInInstancesStack(recordSourcePhysicalId,recordKey, aName,recordTargetPhysicalId,recordTargetName,recordSemantics);
														}

													}
												}
											}
										}
									}
								}



							}				
						}
					}
				}
			}
		}

		
		long theEndTime  = System.nanoTime();
		// Nanoseconds to milliseconds with integer division; for example, 2,500,000 ns adds 2 ms.
		long delta = (theEndTime - theStartTime )/1000000;
		mySessionSingleton.myFormatTime += delta;
		_log.exiting(getClass().getName(), "reFormat Where Used");
		return  result;
	}



	// ------------------------------------------------------------------------------------------------------------------
	//
	// Resolve query methods
	//
	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * Resolve implement query.
	 * 
	 * @param jsonShortResult
	 *            Json short result from the query :
	 *            "result":[{"input_object":"89727.54203.8307.60619","output_object":["51960.35060.29746.0"]}]
	 * @param singleton
	 *            the singleton object for the session.
	 * @return jsonShortResult unchanged
	 * @throws Exception
	 */
	public JsonObject reFormatIMPL(JsonObject jsonShortResult, ENOSessionSingleton singleton)
			throws Exception {
		// Each "result" entry links an input object to output ids. Every output other than the
		// input itself becomes a blank ENOMAPObject plus a relation of type "Implement" from the
		// input to the output with direction 3, and both are added with Add rather than AddAndGet.
		// In debug mode input_object is not read, so the relation start stays empty. Returns the
		// input unchanged.
		_log.entering(this.getClass().getName(), "reFormatWU");

		JsonObject jsonShortResultOut = jsonShortResult;
		boolean bManageCount = false;
		boolean b_extraCheck = singleton.debugMode();
		if (null != jsonShortResult)
			ENORelNavSystemServices.doPrintln("input : " + jsonShortResult.toString());
		JsonArray jsonShortResultArray = jsonShortResult.getJsonArray("result");
		if (null != jsonShortResultArray) {

			/**
			 * Engage counting if :
			 * - Count process is activated
			 * - More than 2 relations otherwise useless
			 **/
			if (jsonShortResultArray.size() > 2) {
				if (singleton.coutManagement) {
					singleton.currentCount++;
					bManageCount = true;
				}
			}
			String input_object = "";
			JsonArrayBuilder builder = Json.createArrayBuilder();
			JsonArrayBuilder builderDynamicAttributes = Json.createArrayBuilder();
			for (int ii = 0; ii < jsonShortResultArray.size(); ii++) {
				JsonObject json_for_relation = jsonShortResultArray.getJsonObject(ii);

				JsonArray jsonArrayForOutput = json_for_relation.getJsonArray("output_object");
				if (b_extraCheck) {
					JsonValue objinput = json_for_relation.get("input_object");
				} else {
					input_object = json_for_relation.getString("input_object");
				}
				JsonObjectBuilder builderout_onbject = Json.createObjectBuilder();
				if (null != jsonArrayForOutput) {
					int size_output = jsonArrayForOutput.size();

					String id = "";
					String name = "";
					String state = "";
					String logicalId = "";
					String description = "";
					String label = "";
					int nNewObject = 0;
					String id_object = "";
					String state_object = "";
					String category_object = "";
					String description_object = "";
					String destination = "Implement";
					String source = "";
					int level = 3;
					String target = input_object;
					// nNewObject and id are not reset per output, so in debug mode an output
					// without physicalid reuses the previous id.
					for (int j = 0; j < jsonArrayForOutput.size(); j++) {
						if (b_extraCheck) {

							JsonObject joboutput = jsonArrayForOutput.getJsonObject(j);
							JsonValue name_outputValue = joboutput.get("physicalid");
							if (name_outputValue != null) {
								id = name_outputValue.toString();
								source = id;
								nNewObject = 1;
							}
							name_outputValue = joboutput.get("label");
							if (name_outputValue != null) {
								name = name_outputValue.toString();
							}
						} else {
							id = jsonArrayForOutput.getString(j);
							source = id;
							nNewObject = 1;
						}

						if (nNewObject != 0 && !input_object.equals(id)) {

							ENOMAPObject current_object = new ENOMAPObject(id, name, state, logicalId, description, label);
							if (bManageCount) {
								current_object.count(singleton.currentCount);
							}
							singleton.Add(current_object);
							ENOMAPRelation current_relation = new ENOMAPRelation(id_object, state_object, category_object, destination, description_object, target, source, level);
							if (bManageCount) {
								current_relation.count(singleton.currentCount);
							}
							singleton.Add(current_relation);
						}
					}

				}
			}
		}
		_log.exiting(this.getClass().getName(), "reFormat Implement");

		return jsonShortResult;
	}

	/**
	 * Old "_doCountManagement" one
	 * 
	 * @param current_relation
	 * @param singleton
	 * @param threadSingleton
	 * @param forceCount
	 * @return
	 */
	public boolean doCountManagementOld(ENOMAPRelation current_relation, ENOSessionSingleton singleton, ENOThreadSingleton threadSingleton, boolean forceCount) {
		// Reached from doCountManagement only when both MAP_USE_OLD_COUNT_MANAGEMENT_ODT and
		// ADL_ODT_IN are set. It folds a new relation into a count on its source side when its
		// target has fewer than two relations; otherwise it pulls the target out of any count.
		// Returns true in every case.
		boolean bFound = false;
		boolean AllowNewCount = true;

		/**
		 * Check if key already exists in previous search => prevent from re-do the
		 * count on existed area from input
		 **/

		if (null != current_relation && threadSingleton != null) {
			// Relations whose count key belongs to a count given as input are left untouched, so
			// expanding a count does not recount its own members.
			if (threadSingleton.inInputCountUniqueKeyArray.contains(current_relation.myCountUniqueKey)) {
				AllowNewCount = false;
			}
		}

		if (null != current_relation && AllowNewCount) {
			if (forceCount && !current_relation.myIsExtracted) {
				String firstTouch_type = current_relation.myType;
				int destination = current_relation.myDirection;
				String sourceforcount = current_relation.mySource;
				String targetforcount = current_relation.myTarget;
				String designObjectPrivateReferenceObject = "";

				ENOMAPObject future_target_object = singleton.getENOMAPObject(targetforcount);
				ENOMAPObject future_source_object = singleton.getENOMAPObject(sourceforcount);

				if (future_source_object != null) {
					if (!future_source_object.myPrivateReferenceObject.isEmpty()) {
						designObjectPrivateReferenceObject = future_source_object.myPrivateReferenceObject;
					}
				}

				// Both lists are taken on the target, for incoming and outgoing relations, and
				// nNbSource is their total. For example, one incoming and no outgoing gives 1,
				// which allows counting, while a total of 2 extracts the target instead.
				List targetList = singleton.getENOMAPRelationFromTarget(targetforcount);
				List sourceList = singleton.getENOMAPRelationFromSource(targetforcount);
				int nNbTarget = 0;
				if (targetList != null) {
					nNbTarget = targetList.size();
				}
				// Total number of relations on the target (as target and as source)
				int nNbSource = nNbTarget;
				if (sourceList != null) {
					nNbSource = sourceList.size() + nNbTarget;
				}

				// A target that is an input of the command is extracted both before and after
				// counting, so it stays visible even if counting marked it.
				if (singleton.isInInputCmd(targetforcount)) {
					doExtractObject(targetforcount, singleton);
				}

				if (future_target_object != null && future_target_object.myCountUniqueKey.isEmpty() && nNbSource < 2) {
					String sub_group = getExtensionKeyFromRelation(current_relation);

					/**
					 * Count by TYPE object instead by destination ?
					 **/
					if (singleton.myUseObjectTypeModeOnCount) {
						firstTouch_type = future_target_object.getTypeForCount();
						sub_group = "";
					}

					// AddAndGet fetches or adds the count for (count id, type, direction, source,
					// sub group, private reference of the source).
					ENOMAPCountObject existing_count = singleton.AddAndGet(new ENOMAPCountObject(singleton.currentCount, firstTouch_type, firstTouch_type, destination, sourceforcount, sub_group, designObjectPrivateReferenceObject));
					if (existing_count != null) {
						existing_count.addInList(current_relation.getKey()); //list of relations key
						if (singleton.myUseObjectTypeModeOnCount) // Clear the dynamic attributes
						{
							existing_count.myDynamicAttrributes.clear();
						} else // Copy the dynamic attributes
						{
							if (current_relation.myDynamicAttrributes.size() > 0) {
								existing_count.myDynamicAttrributes.clear();
								existing_count.myDynamicAttrributes.putAll(current_relation.myDynamicAttrributes);
							}
						}
					}

					current_relation.count(existing_count.myId);
					current_relation.myCountUniqueKey = existing_count.getUniqueKey();
					// The target, and for a private object its reference, take the count key,
					// which hides them behind the count.
					future_target_object.myCountUniqueKey = existing_count.getUniqueKey();
					if (future_target_object.myPrivateType != 0) {
						if (!future_target_object.myPrivateReferenceObject.isEmpty()) {
							ENOMAPObject future_target_object_ref = singleton.getENOMAPObject(future_target_object.myPrivateReferenceObject);
							if (future_target_object_ref != null) {
								future_target_object_ref.myCountUniqueKey = existing_count.getUniqueKey();
							}
						}
					}

				} else {
					if (nNbSource > 1) {
						doExtractObject(targetforcount, singleton);
					}
				}
				if (singleton.isInInputCmd(targetforcount)) {
					doExtractObject(targetforcount, singleton);
				}
			} else {
				// For a relation that is not counted, a target already hidden by a count is
				// extracted, and the relation's count data is cleared.
				if (singleton.coutManagement) {
					String targetforcount = current_relation.myTarget;
					ENOMAPObject future_target_object = singleton.getENOMAPObject(targetforcount);
					if (future_target_object != null) {

						if (!future_target_object.myCountUniqueKey.isEmpty()) {
							doExtractObject(targetforcount, singleton);
						}
					}
				}
				// Reset count information
				current_relation.count(0);
				current_relation.myCountUniqueKey = "";
			}
		}
		return true;
	}

	/**
	 * Extract the object and its incoming relations, and manage the count.
	 * 
	 * @param idObject
	 * @param singleton
	 * @return
	 */
	public boolean doExtractObject(String idObject, ENOSessionSingleton singleton) {
		// Makes an object visible again: marks it extracted, clears its count key and pushes it to
		// the new list. It does the same for the object's private reference and, in instance mode,
		// recursively for its instances. Then each incoming relation is extracted and removed from
		// its count. The count is retired when empty and re-sent when still populated; unless
		// single counts are allowed, a count left with one member has that member extracted too.
		// Returns true when the object exists in the session.
		boolean bFindAndCompute = false;
		boolean doExtract = true;
		if (null != singleton && !idObject.isEmpty()) {
			ENOMAPObject future_object = singleton.getENOMAPObject(idObject);
			if (null != future_object) {
				/**
				 * Deal with instances of the object
				 */
				if (singleton.myIsInInstanceMode && future_object.myInstanceObjects.size() > 0) {
					for (int l = 0; l < future_object.myInstanceObjects.size(); l++) {
						String instanceobject = future_object.myInstanceObjects.get(l);
						doExtractObject(instanceobject, singleton);
					}

				}
				future_object.myIsExtracted = true;
				future_object.myCountUniqueKey = "";
				bFindAndCompute = true;
				singleton.addInNewTOS(future_object);
				if (future_object.myPrivateType != 0) {
					ENOMAPObject future_object_ref = singleton.getENOMAPObject(future_object.myPrivateReferenceObject);
					if (future_object_ref != null) {
						future_object_ref.myIsExtracted = true;
						future_object_ref.myCountUniqueKey = "";
						singleton.addInNewTOS(future_object_ref);
						singleton.RemoveInPrevious(future_object_ref);
					}
				}

			}
			if (doExtract) {
				List input_relations_list = singleton.getENOMAPRelationFromTarget(idObject);
				int nSize = input_relations_list.size();
				for (int it = 0; it < nSize; it++) {
					ENOMAPRelation temp_relation = (ENOMAPRelation) input_relations_list.get(it);
					if (null != temp_relation) {
						String currentCount = temp_relation.myCountUniqueKey;
						String relationkey = temp_relation.getKey();
						temp_relation.myIsExtracted = true;
						temp_relation.myCountUniqueKey = "";
						singleton.addInNewTOS(temp_relation);
						String relsource = temp_relation.mySource;
						String reltarget = temp_relation.myTarget;
						ENOMAPObject objectsource = singleton.getENOMAPObject(relsource);
						ENOMAPObject relationttarget = singleton.getENOMAPObject(reltarget);
						singleton.addInNewTOS(objectsource);
						singleton.addInNewTOS(relationttarget);
						ENOMAPCountObject count = singleton.getENOMAPCountObject(currentCount);
						boolean needRemoveIsSuperCount = false;
						boolean needRemoveIsSuperCountOfCount = false;
						if (count != null) {
							needRemoveIsSuperCount = count.isSuperCount();
							needRemoveIsSuperCountOfCount = count.isSuperCountOfCount();
						}
						ENOMAPCountObject SuperCount = null;
						String sLastUsedSourceID = "";

						// A count whose myCountUniqueKey is set belongs to a super count. The
						// super count's last used source, or its source when none is set, is
						// recorded on the relation, and the super count is re-sent at the end.
						if (count != null) {
							ENOMAPCountObject useCount = count;
							if (!useCount.myCountUniqueKey.isEmpty()) {
								useCount = singleton.getENOMAPCountObject(useCount.myCountUniqueKey);
								SuperCount = useCount;
							}

							if (useCount != null) {
								if (!useCount.myLastUsedSourceID.isEmpty()) {
									temp_relation.myLastUsedSourceID = useCount.myLastUsedSourceID;
									sLastUsedSourceID = useCount.myLastUsedSourceID;
								} else {
									temp_relation.myLastUsedSourceID = useCount.mySourceID;
									sLastUsedSourceID = useCount.mySourceID;
								}
							}
							count.remove(relationkey); // remove the current item from the group.
							int nbDedans = count.countNbr();
							// Example without single counts: a count of 3 that loses one member is
							// re-sent with 2. Losing another leaves 1, so that last relation, its
							// target and the target's reference are extracted and the count moves
							// to the old list.
							if (0 == nbDedans) {
								singleton.addInOldTOS(count); // add count in Count Old
								singleton.removeFromTOS(count); // remove count from Count TOS
							} else if (singleton.myAllowSingleCount) // count Cp is still active even if we have only
																		// one output for the side
							{
								singleton.addInNewTOS(count); // Add group back to TOS
							} else {
								if (1 == nbDedans) {
									int listSize = count.myList.size();
									if (listSize >= 1) {
										ENOMAPRelation lastItem = singleton.getENOMAPRelation(count.myList.get(0));
										if (null != lastItem) {
											if (!sLastUsedSourceID.isEmpty()) {
												lastItem.myLastUsedSourceID = sLastUsedSourceID;
											}
											lastItem.myIsExtracted = true;
											lastItem.myCountUniqueKey = "";
											ENOMAPObject lastItem_highlevel_object = singleton.getENOMAPObject(lastItem.myTarget);
											count.remove(lastItem.getKey());
											singleton.addInNewTOS(lastItem); // add relation in New TOS
											if (lastItem_highlevel_object != null) {
												lastItem_highlevel_object.myIsExtracted = true;
												lastItem_highlevel_object.myCountUniqueKey = "";
												singleton.addInNewTOS(lastItem_highlevel_object);
												if (!lastItem_highlevel_object.myPrivateReferenceObject.isEmpty()) {
													ENOMAPObject target_ref_lastItem = singleton.getENOMAPObject(lastItem_highlevel_object.myPrivateReferenceObject);
													if (target_ref_lastItem != null) {
														target_ref_lastItem.myIsExtracted = true;
														target_ref_lastItem.myCountUniqueKey = "";
														singleton.addInNewTOS(target_ref_lastItem);
														singleton.RemoveInPrevious(target_ref_lastItem);
													}
												}
											}
										}
									}
									singleton.addInOldTOS(count); // add count in Count Old
									singleton.removeFromTOS(count); // remove count from Count TOS
								} else {
									singleton.addInNewTOS(count);
								}
							}
							if (SuperCount != null) {
								singleton.addInNewTOS(SuperCount);

							}
						}
					}
				}
			}
		}
		return bFindAndCompute;
	}

	/**
	 * @param idObject
	 * @param singleton
	 * @return
	 */
	public boolean doDetail(String idObject, ENOSessionSingleton singleton) {
		boolean bFindAndCompute = false;
		if (null != singleton && !idObject.isEmpty()) {
			ENOMAPObject future_object = singleton.getENOMAPObject(idObject);
		}
		return bFindAndCompute;
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Get Instances of the default query
	 * 
	 * @param singleton
	 * @param threadSingleton
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public boolean doGetInstances(ENOSessionSingleton singleton, ENOThreadSingleton threadSingleton, HttpServletRequest req) throws Exception {
		// Runs one generic relationship query over the session's reference ids, with duplicates
		// removed. It goes through callGenericQuery with fromFetch true, so reFormatV100 takes its
		// compute branch when myVersion is 1. Returns true when there are no ids or the query was
		// dispatched; errors while building or sending are logged and give false. Context creation
		// happens before the try block and may throw.
		ENORelNavBaseServices internalBbaseServices = new ENORelNavBaseServices();
		boolean success = false;
		boolean manageComputedPathType = true;
		ArrayList<String> list_of_rel_types = null;
		ENORelNavSystemServices.doPrintln("Creating the context.");
		ENORelNavContext context = getOrCreateContext(req, singleton, threadSingleton);

		String getRelationDataQuery = "ENORELNAV_RELATIONSHIP_FROM_REL";
		String getInstanceOfOutputRelationDataQuery = "ENORELNAV_RELATIONSHIP_TO_REL";

		// Now initialize IDS
		List referenceIDSList = singleton.getAllTheReferencePIDS();
		Set<String> referenceIDSListNoDups = new HashSet<String>(referenceIDSList);

		String list_types = "";
		boolean firsttime = true;
		int nNbId = 0;
		// Ids are joined as quoted, comma-separated text in HashSet order; for example, {a, b}
		// gives "a","b", quotes included.
		for (String string : referenceIDSListNoDups) {
			if (!string.isEmpty()) {
				String nString = "\"" + string + "\"";
				if (false == firsttime) {
					list_types = list_types + ",";
				} else {
					firsttime = false;
				}
				list_types = list_types + nString;
				nNbId++;
			}
		}

		if (list_types.isEmpty()) {
			success = true;
		} else {
			try {

				//
				// Specific for computed path
				//
				String sLimitedSetOfTypes = "";
				if (manageComputedPathType) {
					list_of_rel_types = finalBbaseServices.getRelationshipsForComputedPath(singleton.getFullAction());
					// A non-empty computed-path relation list becomes a JSON string array such as
					// ["r1","r2"] and switches to the generic return-relationship query. With an
					// empty list, [REL_TYPE_LIST] is replaced by an empty string.
					if (!list_of_rel_types.isEmpty()) {
						sLimitedSetOfTypes = "[\"";
						for (int ik = 0; ik < list_of_rel_types.size(); ik++) {
							sLimitedSetOfTypes = sLimitedSetOfTypes + list_of_rel_types.get(ik);
							sLimitedSetOfTypes = sLimitedSetOfTypes + "\"";
							if (ik != list_of_rel_types.size() - 1) {
								sLimitedSetOfTypes = sLimitedSetOfTypes + ",\"";
							}
						}
						sLimitedSetOfTypes = sLimitedSetOfTypes + "]";
						getRelationDataQuery = "ENORELNAV_GENERIC_RETURN_REL_RELATIONSHIP";
					}

				}
				String DataQuery_from = internalBbaseServices.getDataForQuery(getRelationDataQuery, list_types);
				DataQuery_from = DataQuery_from.replace("[REL_TYPE_LIST]", sLimitedSetOfTypes);
				singleton.resolveDataQuery = DataQuery_from;
				singleton.whereUsedFormat = "";
				singleton.whereUsedName = "generic_from";
				callGenericQuery(context, singleton, threadSingleton, true);
				success = true;
			} catch (Exception e) {
				ENORelNavSystemServices.doPrintln("ERROR while calling the getRelations Java API.");
			}
		}
		return success;
	}









	/**
	 * Applies one request's options to the session and thread singletons. Returns false for a null
	 * session or null input, and true otherwise. Most keys are optional and keep the current
	 * session value when absent. The getters with defaults return the default for a wrong-typed
	 * value, while the array reads throw on a non-array value or a non-string element.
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

			// The first use of a session turns counting on, debug off and fetch on, sets switch
			// mode 1 and the bare action "#". Later calls keep whatever earlier requests set.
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
			theSession.myCurrentSessionCommand = theThread.myCurrentCommand;

			theSession.myIteration=0;

			theSession.myGetSubPath=false;

			String profile="";
			// The PID list is emptied on every call, so a request without "ids" works on an empty
			// list.
			theSession.ClearPIDArray();


			String directionroot ="";
			int level=0;
			String actionCode="#";

			String lang="";
			boolean countManagement= false;

			boolean debugManagement= false;

			try{
				// A profile expands to "#" followed by each of its relations and a "#"; relations
				// a and b give "#a#b#". The same actionCode continues below, so "relations" [c]
				// then gives "#a#b#c#". With neither key, the session's previous action stays.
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
						myLastFullAction=actionCode;
					}
				}
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving profile on input : "+ eget.getMessage());
			}

			try{

				// The default is the current PID, so an absent "id" leaves it unchanged.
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

				// doNavigate reads this mode: 1 switches the TOS, 2 switches and cleans, 3 cleans
				// all, and 10 or 11 keep the new list.
				theSession.switchManagement = inputData.getInt("switch", theSession.switchManagement);
			}
			catch(Exception eget)
			{
				ENORelNavSystemServices.doPrintln(" Error retrieving ResourceID method #1 : "+ eget.getMessage());
			}

			try{

				// The where-used level picks doNavigate's query style: 2 is generic, 1 is generic
				// with version-1 queries, and any other value runs per-relation where-used.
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

				// resetcontext only logs a warning.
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

			// These keys are read with defaults (0, false, "") outside any try block. lang or
			// procedure equal to "void" clears the session value.
			theSession.myIteration=inputData.getInt("iteration",0);
			theSession.myCheckSupported=inputData.getBoolean("checkSupported", false);
			theSession.myEcoSystemWithDetail=inputData.getBoolean("ecoSystemWithDetail", false);
			lang = inputData.getString("lang","");
			if(!lang.isEmpty())
			{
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
					// Attribute names are added to the shared static base-services instance, so
					// they apply to every later session; asking for ds6w:responsible also adds
					// owner. A non-array value or a non-string element here is not caught.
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
				// getBoolean without a default throws when the key is absent, and the empty catch
				// keeps the session's previous value. The next three flags follow the same rule.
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
				// A present "excludedRelations" array replaces the session list, and its absence
				// keeps the old one. setDetailON and setDetailOFF below follow the same rule.
				JsonArray excludedRelations = inputData.getJsonArray("excludedRelations");
				if(excludedRelations!=null)
				{

					int ituer=0;
					int szexpand = excludedRelations.size();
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

			// Display time starts from the environment default on each call, and the request may
			// override it.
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

			// The thread direction is cleared first, so an absent "direction" means no direction
			// filtering in doNavigate.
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



			// Except for removeElements, count ids in the PID list are first replaced by their
			// member objects, and only then is the list cut to the configured maximum. The limit
			// therefore applies to the expanded list.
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

				// exclude defaults to true on every call, not to the session's previous value.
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

		// In tolerant ODT mode no context is built and null is returned; doNavigate then skips
		// postFetch.
		_log.entering(this.getClass().getName(), "createContext");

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
		// Despite the name, it builds a new context through createContext on each call and stores
		// it in the thread singleton, whose previous context is cleared first. The elapsed
		// milliseconds are added to the session's myContextTime.
		ENORelNavContext contextRequested=null;
		theThread.myCurrentContext=null;
		long startTimePush=System.nanoTime();
		theSession.currentTime(" RIPE before create context  : ");
		// compute
		contextRequested=createContext(request,theSession);
		theThread.myCurrentContext=contextRequested;
		theSession.currentTime(" RIPE after create context  : ");
		long endTimePush=System.nanoTime();
		long resultPushTime=endTimePush-startTimePush;
		resultPushTime/=1000000L;
		theSession.myContextTime+=resultPushTime;
		return theThread.myCurrentContext;
	}


	/**
	 * Sends the session's PID list through ENORelNavConnection with the thread's database context
	 * and passes the answer to reFormatWU. A failed send leaves jsResult null, the reformat then
	 * throws and the exception is caught. The result is true only when reFormatWU returned
	 * normally.
	 */
	public boolean callWhereUsed(ENORelNavContext contextRequested,ENOSessionSingleton theSession,ENOThreadSingleton theThread)
	{
		boolean SPAnswer=false;


		JsonObject jsResult=null;


		// Input


		// Call

		Object theCaller= null;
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
	/**
	 * Runs the query held in session.resolveDataQuery without a per-call thread context and
	 * outside compute mode.
	 */
	private boolean callSpecificQuery(ENORelNavContext contextRequested,ENOSessionSingleton theSession,ENOThreadSingleton theThread) {
		return callGenericQuery( contextRequested, theSession, theThread, false);

	}

	private boolean callGenericQuery(ENORelNavContext contextRequested,ENOSessionSingleton theSession,ENOThreadSingleton theThread,boolean fromFetch) {
		return callGenericQuery( contextRequested,  theSession,  theThread,  fromFetch, null);
	}

	/**
	 * Sends the session's current query and PID list, then reformats the answer: with reFormatV100
	 * when myVersion is 1, otherwise with reFormatWU. fromFetch is reFormatV100's compute flag and
	 * is ignored by reFormatWU. Returns true only when the reformat finished, since a failed send
	 * leaves a null answer that the reformat rejects.
	 */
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
	 * Seeds the session with the objects the request starts from. The current PID is taken from
	 * the dummy map when present, or created blank. Every listed PID not yet in the session is
	 * created blank and marked myMustBeChecked. Each object is added to the previous list, and
	 * objects without a type are fetched through postFetch unless tolerant ODT mode is on.
	 */
	public boolean callWhereUsedaddFirstOne(ENOSessionSingleton theSession,ENOThreadSingleton theThread) throws Exception {

		if(theSession!=null  && !theSession.isFirstAlreadyAdded)
		{
			// Add first one to new object
			if(!theSession.getTheCurrentPID().isEmpty() && !theSession.containsObject(theSession.getTheCurrentPID()))
			{
				ENOMAPObject currentObj=null;

				ENOMAPObject obj=null;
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

					if(!ENORelNavSystemServices.doUseTolerantODTMode())
					{

						if(currentObj.myType.isEmpty())
						{
							HashMap<String,ENOMAPObject> mNew20 = new HashMap<String, ENOMAPObject>();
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

				// Blank objects are gathered here and fetched together in one postFetch call.
				HashMap<String,ENOMAPObject> mNew20 = new HashMap<String, ENOMAPObject>();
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
								currentObj.myMustBeChecked=true;
							}
							theSession.AddInPrevious(currentObj);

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
	 * Overload for plain navigation, with no instance post pass and no super-count check.
	 */
	public Response doNavigate(ENOSessionSingleton theSession,ENOThreadSingleton theThread,HttpServletRequest httpReq) throws Exception
	{
		return 	 doNavigate(theSession, theThread,httpReq, false);
	}
	




	

	/**
	 * Expand request: navigates from the current element and builds the JSON answer
	 * with the new and the deleted items.
	 * @param sessionObj the session singleton
	 * @param _threadObj the thread singleton
	 * @param request the HTTP request
	 * @param isExpand true for an expand request
	 * @return A response.
	 * @throws Exception 
	 */
	public Response doNavigate(ENOSessionSingleton sessionObj,ENOThreadSingleton _threadObj, HttpServletRequest request, boolean isExpand) throws Exception 
    {

		// Steps, in order: choose the action, switch or clean the TOS lists, seed the input
		// objects, run the relation queries that fill the session, apply the count post-checks,
		// fetch missing details, then serialise. Each query sets resolveDataQuery and
		// whereUsedName in the session before callGenericQuery or callWhereUsed reads them.
		sessionObj.currentDeltaTime("Time doNavigate Start : ");

		ENORelNavBaseServices postServices = new ENORelNavBaseServices();
		sessionObj.getTheWholePID();

		int switchTOS=sessionObj.switchManagement;
		boolean countOnly=sessionObj.coutManagement;
		String theAction =sessionObj.getFullAction();

		// An empty or bare "#" action falls back to the last action any session set.
		if(theAction.equals("#") || theAction.isEmpty())
			theAction=myLastFullAction;

		// A direction in the thread narrows the action to relations with the matching suffix (see
		// updateActionWithOptions).
		if(!_threadObj.myCurrentDirection.isEmpty())
		{
			//overide the action with some specific direction
			theAction = updateActionWithOptions(theAction,sessionObj,_threadObj);
		}

		JsonObject endJsonObject=null;

		String pid = sessionObj.getTheWholePID();

		if( sessionObj!=null)
		{
			ENORelNavSystemServices.doPrintln("\n NAV--INFO Signleton creation OK : \n");
			
			if(switchTOS==2)
			{
				sessionObj.switchAndCleanTOS();
				ENORelNavSystemServices.doPrintln("\n NAV--INFO Signleton switch And CleanTOS done  \n");
			}
			else if (switchTOS==1)
			{
				sessionObj.switchTOS();
				ENORelNavSystemServices.doPrintln("\n NAV--INFO Signleton only switchTOS done  \n");
			}
			else if (switchTOS==3)
			{
				sessionObj.cleanAllTOS();
				ENORelNavSystemServices.doPrintln("\n NAV--INFO Signleton Clean ALL TOS done  \n");
			}
			else  if(switchTOS==10 || switchTOS==11)
			{
				ENORelNavSystemServices.doPrintln("\n NAV--INFO Signleton Refresh mode  NO  switchTOS done  \n");
				// No Switch !
			}
			else
				ENORelNavSystemServices.doPrintln("\n NAV--INFO Signleton  NO  switchTOS done  \n");

		}
		else
			ENORelNavSystemServices.doPrintln("\n NAV--ERROR Signleton creation Failed : \n");

		// Without counting, count objects from earlier calls are cleared. The new list is emptied
		// except in refresh modes 10 and 11, which add to the current answer.
		if( !countOnly && sessionObj!=null)
			sessionObj.cleanCountTOS();

		if( sessionObj!=null && switchTOS!=10 && switchTOS!=11 )
			sessionObj.cleanNewTOS();

		ENORelNavContext context = null;
		// With ecoSystemWithDetail, no input objects are seeded and the answer below is the fixed
		// KO status.
		if (!sessionObj.myEcoSystemWithDetail) {
			if (_threadObj.getdbContext()==null) {
				ENORelNavSystemServices.doPrintln("Creating the context.");
				context = getOrCreateContext(request, sessionObj, _threadObj);
			}
			
			callWhereUsedaddFirstOne(sessionObj,_threadObj); // set the first object to current for the Singleton

		}

		boolean doInfraQuery =true;
		boolean doInfraFlowsQuery =false;


		// Relation queries run only when the action names a _to/_from relation or the by-type
		// mode; refresh mode 10 turns them off.
		if(theAction.contains("_to"))
			doInfraFlowsQuery =true;

		if(theAction.contains("_from"))
			doInfraFlowsQuery=true;
		
		if(theAction.contains("use-auto-by-type-relations"))
			doInfraFlowsQuery=true;

		
		if(switchTOS==10)
		{
			doInfraFlowsQuery=false;
		}

		sessionObj.currentDeltaTime("Time getOrCreateContext Start : ");

		if ( context==null)
		{
			ENORelNavSystemServices.doPrintln("Creating the context.");
			context = getOrCreateContext(request, sessionObj, _threadObj);
		}

		ENORelNavThreadContext callContext= new ENORelNavThreadContext();
		callContext.myContext=_threadObj.getdbContext();

		sessionObj.currentDeltaTime("Time getOrCreateContext End : ");

		ENORelNavServices reFormat = new ENORelNavServices();

		if( endJsonObject !=null)
			reFormat.reFormat(endJsonObject,sessionObj,_threadObj);


		ENORelNavSystemServices.doPrintln("\n \n NavigateSESSION  : \n \n" + sessionObj.toString());


		boolean noInfra = false;
		boolean useGenericNavigation =false;
		boolean doPostQuery =true;

		// names of the generic relationship queries
		String genericRelationShipFromQuery_OLD = "ENORELNAV_GENERIC_RELATIONSHIP_FROM_OLD";
		String genericRelationShipQuery_OLD = "ENORELNAV_GENERIC_RELATIONSHIP_TO_OLD";
		String genericRelationShipFromAndToQuery = "ENORELNAV_GENERIC_RELATIONSHIP_FROM_AND_TO";

		// myWhereUsedLevel 1 also sets the session to version 1, so callGenericQuery uses
		// reFormatV100, and switches to the non-_OLD from/to query names.
		if( sessionObj.myWhereUsedLevel==2)
		{
			useGenericNavigation=true;
		}
		else
			if( sessionObj.myWhereUsedLevel==1)
			{
				// from and to
				useGenericNavigation=true;

				sessionObj.myVersion=1;

				genericRelationShipFromQuery_OLD = "ENORELNAV_GENERIC_RELATIONSHIP_FROM";
				genericRelationShipQuery_OLD = "ENORELNAV_GENERIC_RELATIONSHIP_TO";

			}

		sessionObj.currentDeltaTime("Time Infra call Start : ");

		if(doInfraFlowsQuery)
		{

			if (!noInfra) 
			{

				if ( useGenericNavigation )
				{
					if ( postServices!=null )
					{
						String postQueryList="";
						String postQueryListFrom="";
						List<String> listeOfExcludedRelations=new ArrayList<String>();
						List<String> listeOfListRelations=new ArrayList<String>();
						List<String> postQueryListNews = new ArrayList<String> ();

						// The list of relations is calculated now
						// Some relation are replaced by a list from the payload
						if (theAction.contains("use-auto-by-type-relations")) 
						{
							// By-type mode takes its relations from the input objects' types,
							// minus the session's excluded relations.
							listeOfListRelations= getRelationByTypeFromInput (sessionObj, _threadObj);
							if( listeOfListRelations ==null)
								listeOfListRelations =  new ArrayList<String> ();
							if(!sessionObj.myExcludedRelations.isEmpty())
							{
								for (int i=0;i<sessionObj.myExcludedRelations.size();i++)
								{
									String theRelation= sessionObj.myExcludedRelations.get(i);
									listeOfListRelations.remove(theRelation);
								}
							}
						}
						else
						{
							for (Map.Entry<String, String> e: postServices.getRelations().entrySet()) 
							{

								// A configured relation is used when the action contains it
								// between "#" marks; "#a_to#b_from#" selects a_to and b_from. In
								// JSON-relation mode it is listed directly. Otherwise specific
								// queries are set aside to run one by one, SR relations are
								// listed, and plain relations with a direction and type go to the
								// comma lists in old-only mode or to the list otherwise.
								if(theAction.contains("#"+e.getKey()+"#"))
								{
									if(ENORelNavSystemServices.doUseJSONRelations())
									{
										listeOfListRelations.add(e.getKey());
										continue;
									}

									String whereTo = postServices.getDataForGenericQuery(e.getKey(),ENORelNavBaseServices.genericDirection);
									String theType = postServices.getDataForGenericQuery(e.getKey(),ENORelNavBaseServices.genericRelationship);

									boolean specificQuery= postServices.isSpecificQuery(e.getKey());
									boolean extreacteRelation=postServices.isGenericSRQuery(e.getKey());

									if(specificQuery)
									{
										listeOfExcludedRelations.add(e.getKey());
									}
									else
										if(extreacteRelation)
										{
											listeOfListRelations.add(e.getKey());
										}
										else
											if(whereTo != null && theType != null )
											{
												if(ENORelNavSystemServices.doUseOldOnlyRelation())
												{
													if(whereTo.equals("from"))
													{
														if(!postQueryListFrom.isEmpty())
															postQueryListFrom+=",";

														postQueryListFrom += theType;
													}
													else
													{
														if(!postQueryList.isEmpty())
															postQueryList+=",";

														postQueryList += theType;
													}
												}
												else
												{
													listeOfListRelations.add(e.getKey());
												}
											}
								}
							}
						}

						// Sorting in ODT mode gives the queries a stable order.
						if(odt_mod)
							listeOfListRelations.sort(null);
						
						// API check the relation
						UpdateListOfRelations(sessionObj,_threadObj,listeOfListRelations,postQueryListNews);

						// query the new relations
						if(!postQueryListNews.isEmpty())
						{
							// postQueryListNews holds the relations that UpdateListOfRelations
							// moved out of the main list; callNoEQuery queries them with the
							// shared thread context.
							System.out.println("\n UpdateListOfRelations new relations  : " + postQueryListNews.toString());

							callNoEQuery(context,  sessionObj,  _threadObj, postQueryListNews, callContext);
						}

						if(!listeOfListRelations.isEmpty())
						{
							// The remaining list is turned into one or more query texts, and each
							// non-empty one runs as a generic query with the same thread context.
							List<String> postQueryListSRs = postServices.getCompletDataForGenericSRQueryJSONList(listeOfListRelations,pid,sessionObj,false);

							for (int i=0;i<postQueryListSRs.size();i++)
							{
								String postQuerySRs = postQueryListSRs.get(i);

								if(postQuerySRs !=null && !postQuerySRs.isEmpty())
								{
									sessionObj.resolveDataQuery=postQuerySRs;
									sessionObj.LastresolveDataQuery = postQuerySRs;
									sessionObj.whereUsedFormat="";
									callContext.myDataForQuery=postQuerySRs;
									callGenericQuery(context,  sessionObj,  _threadObj, false,callContext);
								}
								else
									ENORelNavSystemServices.doPrintln("ERROR - getCompletDataForGenericSRQueryreturn empty String  ");
							}
						}

						// Specific queries use each relation's own post-data definition, and
						// whereUsedName becomes "specificQuery_" plus the relation name.
						if(!listeOfExcludedRelations.isEmpty())
						{
							for (int i=0;i<listeOfExcludedRelations.size();i++)
							{
								String theRelation=	listeOfExcludedRelations.get(i);
								String whereQuery = postServices.getDataForGenericQuery(theRelation,ENORelNavBaseServices.genericPostDataDefinitonName);
								String theURL = postServices.getDataForQuery(whereQuery, pid);
								sessionObj.resolveDataQuery=theURL;
								sessionObj.LastresolveDataQuery = theURL;
								sessionObj.whereUsedFormat="";
								sessionObj.whereUsedName="specificQuery_"+theRelation;

								callSpecificQuery(context,  sessionObj,  _threadObj);

							}
						}

						// one query for both directions when relations are listed in both
						if (doPostQuery && !postQueryListFrom.isEmpty() && !postQueryList.isEmpty() )
						{
							// REL_FROM_TYPE_LIST and REL_TO_TYPE_LIST are replaced by the comma
							// lists, for example "A,B". replaceAll reads the list as replacement
							// text, so type names must not contain $ or \.
							String postQueryList2 = postServices.getDataForQuery(genericRelationShipFromAndToQuery, pid);

							if( !postQueryListFrom.isEmpty())
								postQueryList2 = postQueryList2.replaceAll("REL_FROM_TYPE_LIST", postQueryListFrom);

							if( !postQueryList.isEmpty())
								postQueryList2 = postQueryList2.replaceAll("REL_TO_TYPE_LIST", postQueryList);


							sessionObj.resolveDataQuery=postQueryList2;
							sessionObj.LastresolveDataQuery = postQueryList2;
							sessionObj.whereUsedFormat="";
							sessionObj.whereUsedName="genericrelationship";
							callGenericQuery(context,  sessionObj,  _threadObj, false);
						}
						else
						{		
							// With only one direction filled, separate from and to queries run
							// only in ODT mode; outside ODT mode those lists produce no query.
							if(odt_mod)
							{
								if ( !postQueryListFrom.isEmpty())
								{
	
									String postQueryListREL = postServices.getDataForQuery(genericRelationShipFromQuery_OLD, pid);
									postQueryListREL = postQueryListREL.replaceAll("REL_TYPE_LIST", postQueryListFrom);
									sessionObj.resolveDataQuery=postQueryListREL;
									sessionObj.LastresolveDataQuery = postQueryListREL;
									sessionObj.whereUsedFormat="";
									sessionObj.whereUsedName="generic_from";
	
									callGenericQuery(context,  sessionObj,  _threadObj, false);
								}
	
								if ( !postQueryList.isEmpty())
								{
	
									String postQueryListREL = postServices.getDataForQuery(genericRelationShipQuery_OLD, pid);
									postQueryListREL = postQueryListREL.replaceAll("REL_TYPE_LIST", postQueryList);
									sessionObj.resolveDataQuery=postQueryListREL;
									sessionObj.LastresolveDataQuery = postQueryListREL;
									sessionObj.whereUsedFormat="";
									sessionObj.whereUsedName="generic_to";
	
									callGenericQuery(context,  sessionObj,  _threadObj, false);
								}
							}

						}

						sessionObj.resolveDataQuery="";
					}	
				}
				else
					if ( postServices!=null )
					{
						// where used on each relation named in the action
						try
						{
							// Per-relation where-used uses a plain substring test, so a configured
							// key that is part of a longer relation name in the action also
							// matches.
							for (Map.Entry<String, String> e: postServices.getRelations().entrySet()) 
							{
								String theKey = e.getKey();
								String theFormat = e.getValue();

								if(theAction.contains(theKey))
								{
									sessionObj.whereUsedFormat=theFormat;
									sessionObj.whereUsedName=theKey;
									callWhereUsed(context,  sessionObj,  _threadObj);
								}
							}
						}
						catch (Exception ex)
						{
							ENORelNavSystemServices.doPrintln("ERROR while calling the getRelations Java API.");
						}
					}

			}

			sessionObj.whereUsedFormat="";
			sessionObj.whereUsedName="";

		}

		sessionObj.currentDeltaTime("Time Infra call End : ");

		sessionObj.currentDeltaTime("Time postCheckForSingleCount Start : ");

		// Single-member counts are dissolved before details are fetched and before the answer is
		// built.
		postCheckForSingleCount(sessionObj,_threadObj);

		sessionObj.currentDeltaTime("Time postCheckForSingleCount End : ");

		String theBasicAnswer = "{\"status\": \"KO\"}";

		if ( sessionObj!=null && sessionObj.theCurrenrResult !=null)
			ENORelNavSystemServices.doPrintln("\n NAV--INFO Signleton Result OK : \n");
		else
		{
			ENORelNavSystemServices.doPrintln("\n NAV--ERROR Signleton Result NULL  : \n");
		}

		sessionObj.currentDeltaTime("Time postFetch Start : ");

		// A reformat that saw labels set fetchDone, so postFetch is skipped. In tolerant ODT mode
		// it is also skipped when there is no context.
		if(sessionObj.getFetchDone())
			doInfraQuery=false;

		if (doInfraQuery)
		{
			ENORelNavFetch fetch= new ENORelNavFetch();

			boolean doPostCall=true;

			if(ENORelNavSystemServices.doUseTolerantODTMode())
			{
				if(context==null)
					doPostCall=false;
			}

			if(doPostCall)
				fetch.postFetch(context,  sessionObj,  null);
		}

		sessionObj.currentDeltaTime("Time postFetch End : ");

		// Expand requests navigate again for new private instance objects, then build super
		// counts.
		if(isExpand)
		{
			postNavigateForNewInstances(sessionObj, _threadObj,request  );
		}

		// ONly on Count on expanded objects 
		if(isExpand)
			postCheckForSuperCount(sessionObj,_threadObj);

		// Mono-count cleanup runs only for expand and extract commands.
		if(isExpand || _threadObj.myCurrentCommand.equals("extract"))
			postCheckForMonoCount( sessionObj,  _threadObj);

		if(sessionObj.HaveExcludedElements())
		{
			sessionObj.removeAllExcludedElementsFromNewObjects();
		}

		sessionObj.currentDeltaTime("Time resultItemBuilder Start : ");
		long theMilli =  System.nanoTime() ;
		Response response =null;

		// The answer holds "New", "old" unless in counts-only mode, and "timing" when the session
		// provides it. Builder time is added in milliseconds.
		if(sessionObj!=null && !sessionObj.myEcoSystemWithDetail )
		{
			String result="";
			sessionObj.CleanDeletedObjects();
			JsonObject theJSONnew = sessionObj.newToJSONResult(_threadObj);
			JsonObject theJSONold = sessionObj.deletedToJSONResult(_threadObj);

			JsonObjectBuilder bJson=  Json.createObjectBuilder();

			bJson.add("New",theJSONnew);
			if(!sessionObj.mycountsOnly)
				bJson.add("old", theJSONold);

			long theMilliEnd =  System.nanoTime() ;
			long elapsedTimeMillis = (theMilliEnd - theMilli) / 1000000;

			sessionObj.myBuilderTime+=elapsedTimeMillis;

			// Add the timing JSON to the result
			JsonObjectBuilder timingJson = sessionObj.getTimeBuilder();

			if(timingJson!=null)
			{
				bJson.add("timing",timingJson);
			}

			result = bJson.build().toString();

			if(forget_response_odt_mod)
				response = null;
			else
				response = Response.ok(result, "application/json").build();
		}
		else
		{
			ENORelNavSystemServices.doPrintln("\n\n USE OF FAKE ANSWER   : \n\n");

			response =  Response.ok(theBasicAnswer).build();	
		}
		sessionObj.currentTime("Time resultItemBuilder End : ");

		_log.exiting(this.getClass().getName(), "expand");

		return response;
	}

	/**
	 * 
	 * 	Add the objects to dump if a new relations is find
	 */
	public boolean postCheckForMissingObjects(ENOSessionSingleton sessionSingleton)
	{

		// Outside counts-only mode, each new relation that is not itself counted but points at a
		// counted target reveals that target. The target and its private reference are extracted,
		// and so are the targets of relations leaving the target or its reference. Returns true in
		// every case.
		if(!sessionSingleton.mycountsOnly)
		{
			List<ENOMAPRelation> theNewRelations = sessionSingleton.newRelationInTOS();
			int theNewSize=theNewRelations.size();

			for ( int i=0;i<theNewSize;i++)
			{
				ENOMAPRelation relation = theNewRelations.get(i);

				if(relation!=null && relation.myCountUniqueKey.isEmpty() )
				{
					ENOMAPObject theTarget = sessionSingleton.getENOMAPObject(relation.myTarget);
					if(theTarget!=null)
					{
						// the Target was a COUNT OBJECT - It become a new Element now
						if(!theTarget.myCountUniqueKey.isEmpty())
						{
							doExtractObject(theTarget.myPhysicalId, sessionSingleton);
							theTarget.myIsExtracted=true;
							theTarget.myCountUniqueKey ="";
							sessionSingleton.addInNewTOS(theTarget);
							// Do the same for NM

							if(theTarget.myPrivateType!=0)
							{
								//Nm element
								if(!theTarget.myPrivateReferenceObject.isEmpty())
								{
									ENOMAPObject theRefTarget = sessionSingleton.getENOMAPObject(theTarget.myPrivateReferenceObject);
									if(theRefTarget !=null)
									{
										doExtractObject(theRefTarget.myPhysicalId, sessionSingleton);
										theRefTarget.myCountUniqueKey ="";
										theRefTarget.myIsExtracted = true;

										sessionSingleton.addInNewTOS(theRefTarget);
										// not to be reexpanded 
										sessionSingleton.RemoveInPrevious(theRefTarget);
									}
								}
							}


							// get all child of the relation source
							List<ENOMAPRelation> relatonSelection = sessionSingleton.getENOMAPRelationFromSource(theTarget.myPhysicalId);

							for ( int ii=0;ii<relatonSelection.size();ii++)
							{
								ENOMAPRelation subRel =relatonSelection.get(ii);
								doExtractObject(subRel.myTarget,sessionSingleton);
							}

							// check also the relations from the private reference object
							relatonSelection = sessionSingleton.getENOMAPRelationFromSource(theTarget.myPrivateReferenceObject);

							for ( int ii2=0;ii2<relatonSelection.size();ii2++)
							{
								ENOMAPRelation subRelN =relatonSelection.get(ii2);
								doExtractObject(subRelN.myTarget,sessionSingleton);
							}


						}

					}
				}
			}		
		}

		return true;
	}

	/**
	 * 	reset the objects to extract if a relations is find
	 *  Add relation for the result.
	 */
	public boolean postCheckForSingleCount(ENOSessionSingleton sessionSingleton, ENOThreadSingleton _threadObj)
	{

		// Unless single counts are allowed, and outside counts-only mode, a new count holding one
		// member is dissolved. Relations from its source with the count's type and extended key
		// are shown directly with their targets, and the count is removed from the TOS and set to
		// 0; empty counts are only removed. For example, a count r from S holding S->T becomes the
		// visible relation S->T plus T. postCheckForMissingObjects runs afterwards.
		if(!sessionSingleton.mycountsOnly && !sessionSingleton.myAllowSingleCount )
		{

			List<ENOMAPCountObject> theCountObjects = sessionSingleton.newCountObjectInTOS();
			int size=theCountObjects.size();
			for ( int i=0;i<size;i++)
			{
				ENOMAPCountObject enomapCountObject = theCountObjects.get(i);

				if(enomapCountObject!=null && enomapCountObject.countNbr()==1)
				{
					String currentCountName = enomapCountObject.myName;
					String currentExtendedKey = enomapCountObject.myExtendedKey;
					String mySourceID = enomapCountObject.mySourceID;

					ENOMAPObject theObj = sessionSingleton.getENOMAPObject(mySourceID);

					if( theObj!=null)
					{
						// The source and its reference are marked extracted; the reference is also
						// re-sent and removed from the previous list.
						theObj.myIsExtracted=true;
						theObj.myCountUniqueKey ="";

						if(theObj.myPrivateType!=0)
						{
							if(!theObj.myPrivateReferenceObject.isEmpty())
							{
								//Nm 
								ENOMAPObject theRefTarget = sessionSingleton.getENOMAPObject(theObj.myPrivateReferenceObject);
								if(theRefTarget!=null)
								{
									theRefTarget.myCountUniqueKey ="";
									theRefTarget.myIsExtracted=true;
									sessionSingleton.addInNewTOS(theRefTarget);
									// not to be reexpanded 
									sessionSingleton.RemoveInPrevious(theRefTarget);
								}
							}
						}
					}

					List<ENOMAPRelation> selectedRelations  = sessionSingleton.getENOMAPRelationFromSource(mySourceID);
					
					int newRSize=selectedRelations.size();

					// Search in the all relations child of the source
					for ( int ii=0;ii<newRSize;ii++)
					{
						ENOMAPRelation theRel = selectedRelations.get(ii);	

						if (theRel!=null)
						{
							String zType = theRel.myType;
							String extKey = theRel.getExtendedCountKey();

							if( zType.equals(currentCountName)  && extKey.equals(currentExtendedKey))
							{
								theRel.myIsExtracted=true;
								theRel.myCountUniqueKey ="";
								ENOMAPObject theTarget = sessionSingleton.getENOMAPObject(theRel.myTarget);
								
								// Add the relation to the result ( instead of a count Object)
								enomapCountObject.remove(theRel.getKey());
								
								sessionSingleton.addInNewTOS(theRel);
								
								if(theTarget!=null)
								{
									//Add this as an extract child
									doExtractObject(theTarget.myPhysicalId,sessionSingleton);
									theTarget.myIsExtracted=true;
									theTarget.myCountUniqueKey ="";
									sessionSingleton.addInNewTOS(theTarget);

									if(theTarget.myPrivateType!=0)
									{
										//Nm extract
										if(!theTarget.myPrivateReferenceObject.isEmpty())
										{
											ENOMAPObject theRefTarget = sessionSingleton.getENOMAPObject(theTarget.myPrivateReferenceObject);
											if(theRefTarget!=null)
											{
												doExtractObject(theRefTarget.myPhysicalId,sessionSingleton);
												theRefTarget.myCountUniqueKey ="";
												theRefTarget.myIsExtracted=true;
												sessionSingleton.addInNewTOS(theRefTarget);
												// not to be reexpanded 
												sessionSingleton.RemoveInPrevious(theRefTarget);
											}
										}
									}
								}
							}
						}
					}

					sessionSingleton.removeFromTOS(enomapCountObject);
					enomapCountObject.count(0);


				}
				else
					if(enomapCountObject!=null  && enomapCountObject.countNbr()==0 )
					{
						sessionSingleton.removeFromTOS(enomapCountObject);
					}

			}

			// Check for missing objects that was added into NEW Relation
			postCheckForMissingObjects(sessionSingleton);
		}

		return true;
	}
	

	
	/**
	 * toSessionwidgetId wins over widgetId: {"widgetId":"w1","toSessionwidgetId":"w2"} gives w2. A
	 * null config, or one with neither key, gives ##NoName##.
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
	 * fromSessionwidgetId wins over sidePanelwidgetId. The result is empty when neither key is
	 * present or config is null.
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
	 * Returns the first argument if it is a known type, otherwise the second, both without quotes;
	 * reFormatV100 passes the current choice first. When the known-type list cannot be read,
	 * Workspace and Workspace Vault are still preferred.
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
	 * Returns false for undesirable types, and also for an empty or null global type when the base
	 * services use global types. An error while reading either setting leaves the answer true.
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
	 * Opens a count. Every member relation is extracted and re-sent together with the object on
	 * its visible side, and nested counts in the member list are opened recursively. The count
	 * then moves to the old list and out of the TOS. Members are visited from last to first
	 * because remove() is called inside the loop.
	 */
	public boolean doExtractCount(String countUniqueKey, ENOSessionSingleton session, ENOThreadSingleton currentThreadSingleton) {
		boolean bRet = false;

    	
	    if(session==null || countUniqueKey.isEmpty()) {
	    	return bRet;
	    }

		// A CountObject here !!
		ENOMAPCountObject theCountToDo = session.getENOMAPCountObject(countUniqueKey);
		if (theCountToDo!= null) {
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

			    		// The visible side is normally the target. When the target is among the
			    		// count's sources, the relation's source is shown instead and its
			    		// relations are not expanded.
			    		theRightRelnavObj = session.getENOMAPObject(theRel.myTarget);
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
			    				session.RemoveInPrevious(theRefObjOfRightGen);
			    				currentThreadSingleton.myNewIDsInTOS.add(theRefObjOfRightGen.myPhysicalId) ;
			    			}
			    		}

			    		//expand new Gen
			    		if(theRightRelnavObj != null && doExpandCountOnRightSide ==true) {
			    			// Showing an object also re-sends its outgoing relations and counts,
			    			// and those of its reference.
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

	/**
	 * Fetches information for the session's dummy objects. The map is cleared, a new context is
	 * built and postFetchForInfo fills the map; postFetchForIsSupported also runs when
	 * checkSupported was requested. Fetch errors are only logged. The map's objects are pushed as
	 * new and returned as {"infos": ..., "timing": ...}.
	 */
	public Response doGetInfos(ENOSessionSingleton session, ENOThreadSingleton currentThreadSingleton, HttpServletRequest request) throws Exception {
		Response resultRes = null;
		JsonObject resJSON = null;
		ENORelNavServices relNavService = new ENORelNavServices();

		// Token : get or create new one
		ENORelNavContext context = null;

		boolean nocheckpoint = false;
		int PrintOnCheckPoint = 0;
		session.theDummyMapObjectInSession.clear();
		ENORelNavSystemServices.doPrintln("Creating the context.");
		context = relNavService.getOrCreateContext(request, session, currentThreadSingleton);
		if (context != null) {
			context.updateRequest(request);
		}
		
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
			job.add("infos", resJSON);
		    
			JsonObjectBuilder timing = session.getTimeBuilder();
			if (timing != null)
				job.add("timing", timing);

		    resultRes = Response.ok(job.build().toString()).build(); // send back status 200 with the json object found
		}

		return resultRes;
	}
	
	/**
	 * Parses GENERIC_UNV_ keys that split on "__" into exactly three parts; the middle part is the
	 * relation name and its _from/_to gives the direction. GENERIC_UNV__part_to__1 gives
	 * ["part_to","to"]. _from is checked first, a name with neither suffix leaves the direction
	 * null, and any other key gives null.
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
	 * Treats each PID as a relation key and computes the relation's sub paths when missing. Every
	 * SR definition is numbered by sub path and step, roles on the unknown list get the stamp
	 * "unknown", and ENOStatusServices computes the full status, whose stamps are copied back into
	 * the sub paths. Statuses set inside the loop are replaced by the final block: 204 when no
	 * relation or no SR was found, otherwise the doFullSS answer.
	 */
	public Response getSynchroStatus(String PID, ENOSessionSingleton session, ENOThreadSingleton currentThreadSingleton, HttpServletRequest request) throws Exception {
		Response res = null;

		if(!PID.isEmpty())
			session.setTheCurrentPID(PID);

		ENOStatusTOS theStatusTos = new ENOStatusTOS();
		ArrayList<String>theUnknownRole = finalBbaseServices.unknown_synchrostatus_sr();
		
		int theCount = 0;
		
		for (int i = 0; i < session.getNbPID() ; i++) {
			
			// Each PID is looked up as a relation key here.
			ENOMAPRelation rel = session.getENOMAPRelation(session.getPID(i));
			if(rel != null) {
				theCount++;
				//Compute the SubPath if necessary.
				if(rel.myENOMAPSubPathArray == null) {
					ComputeSubPath(rel, session, currentThreadSingleton, request);
				}
	
				if(rel.myENOMAPSubPathArray != null) {
					List<ENOMAPSubPath> theArray = rel.myENOMAPSubPathArray;
					int theSize = theArray.size();
	
					// A sub path whose check fails first gets its directions from the relation
					// definition's queries.
					if(! rel.checkMySubPathes())
					{
						lastChanceCorrectionForSubPath(rel);
					}
					boolean theIsOK = rel.checkMySubPathes();
					
					if(theSize>0) {
						theStatusTos.myContext = currentThreadSingleton.getdbContext();
						
						for (int ii = 0; ii < theSize; ii++) {
							ENOMAPSubPath subPath = theArray.get(ii);
	
							// Paths and steps are numbered from 1, so the second step of the first
							// sub path gets path 1, step 2.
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
		
		if (res == null ) {
			res = Response.status(500).entity("Error in ENORelNavigate::ENORelNavServices : Error").build();
		}
		return res;
	}
	
	/**
	 * Fills each sub path's directions from the first query set of the relation definition whose
	 * query count equals the path's step count, which is the number of ids minus one. It tries the
	 * main set, then the second set, then the third. For example, 3 ids make 2 steps, so a main
	 * set of 2 queries supplies both directions. Directions are inserted from position 0 with
	 * add(index), so existing entries move right. Returns false in every case.
	 */
	public boolean lastChanceCorrectionForSubPath(ENOMAPRelation theRelation) throws Exception {
		boolean theRet = false;
		
		//First be sure to have the correct direction set on Sub Paths.
		if(theRelation != null && theRelation.myENOMAPSubPathArray != null) {
			List<ENOMAPSubPath> theArray = theRelation.myENOMAPSubPathArray;
			String theRelName =  theRelation.myType;
			ENOMAPRelationDefinition theRelDef = ENORelNavBaseServices.getRelationDefinitionFromName(theRelName);
			
			if(theRelDef != null && theArray != null) {
				int theSize = theArray.size();
				ArrayList <ENOMAPQueryDefinitionSet> theQuerieSetList = theRelDef.mylistOfQueries;
				
				if(theQuerieSetList != null && theQuerieSetList.size() >=1) {
					ArrayList <ENOMAPQueryDefinition>theMainQueriesDef = theQuerieSetList.get(0).myQueryList;
					ArrayList <ENOMAPQueryDefinition>theAlternativeQueries1Def = null;
					ArrayList <ENOMAPQueryDefinition>theAlternativeQueries2Def = null;
					
					if(theQuerieSetList.size() >=2) {
						theAlternativeQueries1Def = theQuerieSetList.get(1).myQueryList;
					}
	
					if(theQuerieSetList.size() >=3) {
						theAlternativeQueries2Def = theQuerieSetList.get(2).myQueryList;
					}
	
					int theNbMainQueries = theMainQueriesDef.size(); 
					for (int i = 0; i < theSize; i++) {
						ENOMAPSubPath theSubPath = theArray.get(i);
						if(theSubPath != null) {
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
	 * Runs an SR query for the relation's type from its source while the session's myGetSubPath is
	 * set, and clears the flag on normal return. Returns true when a query text was produced and
	 * sent.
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
	 * Static and synchronized, so only one check runs at a time across the whole class. Returns
	 * null when the thread's context has a last ticket, or when the no-check flag is set.
	 * Otherwise it invalidates the HTTP session and returns 400 with an invalid_grant body. Its
	 * auth URL is the session's UTF-8 passport URL plus ?service= and the raw request URL, or,
	 * when that is empty, a login URL built from the passport URL with the request URL
	 * form-encoded. In ODT mode, a fixed marker in theFullActionBackupForIncrement forces the 400
	 * path.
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
			theLastTicket = "iAmNotNull";
			}

		if(odt_mod == true && session.theFullActionBackupForIncrement.equals("%%%HereIsAValueForODTCoverageOnlyForgetIt%%%" )) {
			theLastTicket = null;
		}

		if ( theLastTicket == null) {
			String service_url = "";

			service_url = ENORelNavBaseServices.getLastURL(request);

			Response.ResponseBuilder rb = Response.status (400) ;
			String theX3DS_auth_url = session.myPassportURLUTF8;
			String theForUTF8="";
			byte [] strBytes = service_url.getBytes();
			try {
				theForUTF8= new String(strBytes, "UTF-8");
			} catch (Exception e) {
			}
			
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
			rb.entity("{\"error\":\"invalid_grant\","
					+ "\"error_description\":\"Invalid, expired or missing authenticated session. New service ticket required\","
					+ "\"x3ds_auth_url\": "+ "\"" + theX3DS_auth_url + "\"" 
					+ "}");
			res = rb.build();
			request.getSession().invalidate();
		}
		
		return res;
	}
	
	/**
	 * Builds an ENOMAPObject from string-valued keys only. Known ds6w and URL keys go to their
	 * fields, every other key goes to the dynamic attributes, and non-string values are skipped.
	 * Returns null when the JSON has no non-empty string value, so callers must expect null.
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

	

	/**
	 * For each SR that has a stamp, finds its parent relation and writes the stamp into myStatus
	 * at the rank of every matching SR definition in the relation's sub paths.
	 */
	public void postUpdateSynchroStatus(ENOSessionSingleton mySession,ENOStatusTOS theTOS)
			throws Exception {

		if (theTOS != null) {
			for (int i = 0;i<theTOS.getSRNbr();i++ ) {
				ENOStatusSRDefinition theSR = theTOS.getSR(i);
				if (theSR != null) {
					ENOMAPRelation theRel = mySession.getENOMAPRelation(theSR.myParentRelationId);
					if (theRel != null && theRel.myENOMAPSubPathArray != null && !theSR.myStampValue.isEmpty()) {
						for (int j = 0;j<theRel.myENOMAPSubPathArray.size();j++) {
							ENOMAPSubPath theSubPath = theRel.myENOMAPSubPathArray.get(j);
							if (theSubPath != null) {
								List<ENOStatusSRDefinition> theSRList = theSubPath.getSRDefinitions();
								if (theSRList != null) {
									for (int h = 0;h<theSRList.size(); h++) {
										if (theSR.isTheSameOne(theSRList.get(h)))
											theSubPath.myStatus.set(theSRList.get(h).myRankNumber, theSR.myStampValue);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Blanks every stamp in every relation's sub paths, keeping list sizes so the ranks stay
	 * valid.
	 */
	public void doCleanSynchroStatusCache(ENOSessionSingleton mySession) throws Exception {
		if (mySession != null) {
			
		Iterator<ENOMAPRelation> anIter = mySession.getRelationsIterator();
		while (anIter.hasNext()) {
			ENOMAPRelation theRel = anIter.next();
			if (theRel != null && theRel.myENOMAPSubPathArray != null && !theRel.myENOMAPSubPathArray.isEmpty()) {
				for (int i = 0,size = theRel.myENOMAPSubPathArray.size();i<size;i++) {
					List<String> theStampList = theRel.myENOMAPSubPathArray.get(i).myStatus;
					if (theStampList != null) {
						for (int j = 0;j<theStampList.size();j++) {
							theStampList.set(j, "");
						}
					}
				}
			}
		}
						
		}
	}

	/**
	 * Returns an empty key for a null relation.
	 */
	public String getExtensionKeyFromRelation(ENOMAPRelation theRel) {
		String aValue = "";
		if (theRel != null) {
			aValue = theRel.getExtendedCountKey();
		}
		return aValue;
	}

	/**
	 * Switches the TOS, removes every listed element, dissolves single counts and answers with
	 * both "New" and "old", or with null when responses are suppressed.
	 */
	public Response doRemove(ENOSessionSingleton mySession,ENOThreadSingleton theThread,HttpServletRequest request)throws Exception{
		
		Response theFinalResponse = null;
		
		mySession.switchTOS();
		JsonObject myNewJson;
		JsonObject myoldResult;
		for (int i=0;i<mySession.getNbPID();i++) {
			mySession.RemoveElement(mySession.getPID(i));
		}
		
		postCheckForSingleCount(mySession, theThread);
		mySession.CleanDeletedObjects();
		myNewJson = mySession.newToJSONResult(theThread);
		myoldResult = mySession.deletedToJSONResult(theThread);
		JsonObjectBuilder MyfinalNewMap = Json.createObjectBuilder();
		MyfinalNewMap.add("New", myNewJson);
		MyfinalNewMap.add("old", myoldResult);
		JsonObject myfinalJsonResult = MyfinalNewMap.build();
		String ch = myfinalJsonResult.toString();
		
		if (!forget_response_odt_mod) {
			theFinalResponse = Response.ok(ch, "application/json").build();
		}

		return theFinalResponse;

	};
	
	/**
	 * Caps the PID list at the base services' maximum, keeping the first items and parking the
	 * rest in the thread's remainingPIDArray, which is emptied on each call. For example, a
	 * maximum of 50 with 120 ids keeps 50 and parks 70.
	 */
	public boolean manageMaxItemInInput(ENOSessionSingleton mySession,ENOThreadSingleton theThread) {
		boolean isOK = true;
		
		int aNbInput = mySession.getNbPID();
		int aMax = finalBbaseServices.getNbMaxInputIntem();
		theThread.remainingPIDArray.clear();
		if (aNbInput > aMax) {
			ArrayList<String> aZoneArray = new ArrayList<String>();
			//keep the first aMax items
			for (int i=0;i<aMax;i++) {
				aZoneArray.add(mySession.getPID(i));
			}
			//store the other items in the thread
			for (int i=aMax;i<aNbInput;i++) {
				theThread.remainingPIDArray.add(mySession.getPID(i));
			}
			//replace the session PID list with the kept items
			mySession.setPIDArray(aZoneArray);
		}
		
		return isOK;
	}

	/**
	 * With super counts enabled, input ids that name count objects are replaced by the non-private
	 * objects hidden by that count or by one of its nested counts (myCountList). The thread
	 * records the count ids, their keys and which object came from which count, while ordinary ids
	 * keep their place. The list is rewritten only when a count was found, and
	 * myEcoSystemWithCountInput marks that case.
	 */
	public boolean manageCountInInput(ENOSessionSingleton mySession,
			ENOThreadSingleton theThread) {
		boolean isOK = true;
		
		
		if (mySession.myUseSuperCount) {
		
			mySession.myEcoSystemWithCountInput = false;
		
			int nbPID = mySession.getNbPID();
			boolean OneCount = false;
			theThread.inInputCountIDArray.clear();
			theThread.inInputCountUniqueKeyArray.clear();
			theThread.inInputNestedObjectArray.clear();
			theThread.myGlobalSourceID = "";
			
			// A splitCount command stops here: the count's last used source, or its source,
			// becomes the thread's global source id.
			if (theThread.myCurrentCommand.equals("splitCount")) {
				String aCurrentPID =  mySession.getTheCurrentPID();
			
				theThread.myGlobalSourceID = "";
				if (isACount(mySession, aCurrentPID, true)) {
					ENOMAPCountObject aCountObj = mySession.getENOMAPCountObject(aCurrentPID);
					if (aCountObj != null) {
						if (!aCountObj.myLastUsedSourceID.isEmpty()) {
							theThread.myGlobalSourceID = aCountObj.myLastUsedSourceID;
						}
						else {
							theThread.myGlobalSourceID = aCountObj.mySourceID;
						}
						
						theThread.myThreadMustUseGlobalSourceID = true;
					}
				}
				return true;
			}
			
			if (nbPID > 0) {
				List<String> aNewInInput = new ArrayList<String>();
				for (int i=0;i<nbPID;i++) {
					String aCurrentPID =  mySession.getPID(i);
					if (isACount(mySession, aCurrentPID, true)) {
						ENOMAPCountObject aCountObj = mySession.getENOMAPCountObject(aCurrentPID);
						if (aCountObj != null) {
							OneCount = true;
							String aUniqueKey = aCountObj.getUniqueKey();
							theThread.inInputCountIDArray.add(aCurrentPID);
							theThread.inInputCountUniqueKeyArray.add(aUniqueKey);
							//collect all object with same count id
							Set<String> aKeySet = mySession.getKeySetOntheMapObjectInSession();
							Iterator<String> anIter = aKeySet.iterator();
							while (anIter.hasNext()) {
								String aKeyObj = anIter.next();
								ENOMAPObject theobj = mySession.getENOMAPObject(aKeyObj);
								if (theobj != null) {
									
									// Private objects are skipped, so only non-private objects
									// replace the count in the input.
									if (theobj.myPrivateType == 0 && theobj.myCountUniqueKey.equals(aUniqueKey))  {
										aNewInInput.add(aKeyObj);
										theThread.inInputNestedObjectArray.put(theobj.myPhysicalId,aUniqueKey);
									}
									for (int j=0;j<aCountObj.myCountList.size();j++) {
										if (theobj.myPrivateType ==0 && theobj.myCountUniqueKey.equals(aCountObj.myCountList.get(j))) {
											aNewInInput.add(aKeyObj);
											theThread.inInputNestedObjectArray.put(theobj.myPhysicalId,aUniqueKey);
										}
									}
								}
							}
						}
					}
					else {
						aNewInInput.add(aCurrentPID);
					}
				}
				//merge list for next
				if (OneCount && !aNewInInput.isEmpty()) {
					mySession.ClearPIDArray();
					mySession.myEcoSystemWithCountInput = true;
					for (int i=0;i<aNewInInput.size();i++) {
						mySession.addAPID(aNewInInput.get(i));
					}
				}
			}
		}
		return isOK;
	}

	/**
	 * A text rule first: an id with at least one "_" whose first two parts are not both 32
	 * characters long may be a count. "x_3" may be one, while two 32-character ids joined by "_"
	 * are not. With inputCheck, the id must also exist as a count object in the session.
	 */
	public boolean isACount(ENOSessionSingleton mySession, String aPid,boolean inputCheck) {
		boolean aPotential = false;
		String [] anArray = aPid.split("_");
		if (anArray == null || anArray.length == 0 || anArray.length == 1)
			aPotential = false;
		else {
			if (anArray.length > 1) {
				String partA = anArray[0];
				String partB = anArray[1];
				//two physical ids joined by "_" are not a count
				int aSize = 32;
				if (partA.length() == aSize && partB.length() == aSize)
						aPotential = false;
				else aPotential = true;
			}
		}
			
		if (aPotential && inputCheck && mySession != null) {
			ENOMAPCountObject anObj = mySession.getENOMAPCountObject(aPid);
			if (anObj == null) 
				aPotential = false;
		}

		return aPotential;
	}

	/**
	 * Collects the distinct types of the listed objects and gets each type's hierarchy, from the
	 * taxonomy cache or the fetch service. It gathers the profile relations of every level, from
	 * the most specific up to All_Types. The result is de-duplicated (losing order) and stripped
	 * of excluded relations. With direction checking it is filtered by _from for "in", _to for
	 * "out", or "_" otherwise. Returns null when nothing was found.
	 */
	public ArrayList<String> getRelationByTypeFromInput(ENOSessionSingleton mySession,
			ENOThreadSingleton theThread) throws Exception {
		ArrayList<String> aRetour = null;
		ArrayList<String> aTypeCollector = new ArrayList<String>(); 
		for (int i=0;i<mySession.getNbPID();i++) {
			ENOMAPObject anObj = mySession.getENOMAPObject(mySession.getPID(i));
			if (anObj != null) {
				String aType = anObj.myType;
					if (!aType.isEmpty()) {
					if (!aTypeCollector.contains(aType)) 
						aTypeCollector.add(aType);				
				}	
				{
					// The first taxonomy entry, split on "/", is cached as the type's hierarchy,
					// so "A/B/C,X/Y" gives [A, B, C]. A type already in the cache is not
					// recomputed.
					String aTaxoList = anObj.gettaxonomies();
					if(!aTaxoList.isEmpty() && !aType.isEmpty()){
						if(!_map_type_from_Taxo_info.containsKey(aType)){
							{
								if (aTaxoList != null) {
									String[] stringPart = aTaxoList.split(",");
									if (stringPart != null && stringPart.length > 0) {
										String[] stringPath =stringPart[0].split("/");							
										int nbS = stringPath.length;
										ArrayList<String> typsss =new ArrayList<String>();
										for (int j=0; j<nbS; j++) {						
											typsss.add(stringPath[j]);
										}
										_map_type_from_Taxo_info.put(aType, typsss);
									} 
								}
							}
						}
					}
				}
			}
		}
				
				
		if (!aTypeCollector.isEmpty() && finalBbaseServices.GetProfileMap_by_type()!=null) {
			for (int i=0;i<aTypeCollector.size();i++) {
				Context ctx = theThread.getdbContext();
				String aType = aTypeCollector.get(i);
				List<String> aHierachy = null;
				if (_map_type_from_Taxo_info.containsKey(aType))
					aHierachy=_map_type_from_Taxo_info.get(aType);
				else
				 aHierachy = finalFetchService.getTypeHierarchy(ctx, aType);
				
				// All_Types is inserted at the head of the list that the cache holds, so the
				// cached entry keeps it for later calls.
				if (aHierachy != null) {

					//if it is not the topest we add the topest
					if (!aHierachy.contains("All_Types"))
						aHierachy.add(0,"All_Types");				
					boolean aStop = false;
					for (int j=aHierachy.size()-1;j>=0;j--) {
						if (!aStop) {
							String aCurrent = aHierachy.get(j);
							List<String> aRelArray =  finalBbaseServices.relationListFromProfileByType(aCurrent);
							if (aRelArray != null && !aRelArray.isEmpty()) {
								aStop = false;
								if (aRetour == null) 
									aRetour = new ArrayList<String>();
								aRetour.addAll(aRelArray);
							}
						}
					}	
				}
			}
		}
		if (aRetour != null && !aRetour.isEmpty()) {
			HashSet<String> uniqueData = new HashSet<String>(aRetour);
			aRetour = new ArrayList<String>(uniqueData);	
			// remove excluded relation by the session
			if (!mySession.myExcludedRelations.isEmpty()) {
				for (int i=0;i<mySession.myExcludedRelations.size();i++) {
					aRetour.remove(mySession.myExcludedRelations.get(i));
				}
			}
			
			//manage direction if any
			if (!theThread.myCurrentDirection.isEmpty()) {
				if (theThread.myDirectioncheck) {
					String aSubStr = "_";
					if (theThread.myCurrentDirection.equals("in")) aSubStr = "_from";
					else if (theThread.myCurrentDirection.equals("out")) aSubStr = "_to";
					ArrayList<String> aRetour2 = new ArrayList<String>(aRetour);
					aRetour = new ArrayList<String>();
					for (int i=0;i<aRetour2.size();i++) 
						if (aRetour2.get(i).contains(aSubStr)) aRetour.add(aRetour2.get(i));
				}
			}
			
		}
		return aRetour;
	}
	
	public Map<String,List<String>> getHirachyFromTaxo(){
		return _map_type_from_Taxo_info;
	}

	/**
	 * True only when both the object and the new attributes carry a cestamp and the two differ; a
	 * missing stamp on either side counts as unchanged.
	 */
	public boolean isModified(ENOSessionSingleton mySession,ENOMAPObject anObj, Map<String, String> anAttrMap) {
		boolean isModified = false;
		if (anObj != null && anAttrMap != null && !anAttrMap.isEmpty()) {
			String aStamp = anObj.myDynamicAttrributes.get("cestamp");
			String aCompStamp = anAttrMap.get("cestamp");
			if (aStamp != null && aCompStamp != null) {
				if (!aStamp.equals(aCompStamp)) isModified = true;
			}
		}
		return isModified;
	}

	public boolean doIncrementalUpdate(ENOSessionSingleton mySession, HttpServletRequest request) throws Exception {
		boolean aRetour;
		
		aRetour = mySession.applyIncrementalManagement();
		
		return aRetour;
	}

	/**
	 * A second navigation that fills in the private instance objects found by the first. The
	 * action becomes "#generic_structure_to#", or the single instance-management _to relation when
	 * it contains _structure_. Switch mode 11 keeps the current new list, and the PID list becomes
	 * the new objects whose private type is non-zero after checkType. The nested doNavigate runs
	 * with direction checking off and populate-only mode on, and its response is discarded. Action
	 * and switch mode are restored afterwards.
	 */
	public boolean postNavigateForNewInstances(ENOSessionSingleton mySession,ENOThreadSingleton theThread,HttpServletRequest request) throws Exception {
		int nbRel =0;
		String aCurrentFullAction = mySession.getFullAction();
		int aCurrentSwitchManagement = mySession.switchManagement;
		String aNeutralAction = "#generic_structure_to#";
		ArrayList<String> aRelArray =  finalBbaseServices.getRelationsNamesForInstanceManagement(aCurrentFullAction, "_to");
		//check if only one and if it is a structure then let's co to fetch it
		if (aRelArray != null && aRelArray.size() == 1) {
			String aValue = aRelArray.get(0);
			
			if (aValue.contains("_structure_"))
				aNeutralAction = aValue;
		}
		mySession.setFullAction(aNeutralAction);
		mySession.switchManagement = 11;
		mySession.ClearPIDArray();
		List<ENOMAPObject> aArrayRel = mySession.newObjectInTOS();
		int nbSize = aArrayRel.size();
		for (int i=0;i<nbSize;i++) {
			ENOMAPObject theObj = aArrayRel.get(i);
			if (theObj != null) {
				theObj.checkType();
				if (theObj.myPrivateType != 0) {
					mySession.addAPID(theObj.myPhysicalId);
				}
			}
		}
		mySession.myIsInInstancePopulateOnly = true;
		//we navigate but we are doing just "POPULATION" and no clean/update managed in the tenant.
		//re initialize the status of the direction check
		boolean theCurrentDirectionCheckStatus = theThread.myDirectioncheck;
		theThread.myDirectioncheck = false;
		doNavigate(mySession,theThread,request,false);
		theThread.myDirectioncheck = theCurrentDirectionCheckStatus;
		mySession.myIsInInstancePopulateOnly = false;
	
		mySession.setFullAction(aCurrentFullAction);
		mySession.switchManagement = aCurrentSwitchManagement;
		mySession.removeReferenceOnEquivanentRelationOnInstance();
		return true;
	}

	/**
	 * Runs when super counts and counting are on and the input contained counts. New relations and
	 * counts are keyed by type and direction, so rel_to with direction 2 gives "rel_to###2". For
	 * each key that occurs more than once, and for each input count id, a new super count is made
	 * on the real source, which is the input object's reference when it has one. It collects the
	 * uncounted relations and counts of that key whose last used source equals the input id.
	 * Returns false in every case.
	 */
	public boolean postCheckForSuperCount(ENOSessionSingleton mySession,ENOThreadSingleton theThread) {
		boolean operationDone = false;
		
		if (mySession.myUseSuperCount && mySession.coutManagement) {
			if (!theThread.inInputCountIDArray.isEmpty()) {
				//for all retrieve relation we do a specific check
				List<ENOMAPObject> aNewObjs = mySession.newObjectInTOS();
				List<ENOMAPRelation> aNewRels = mySession.newRelationInTOS();
				List<ENOMAPCountObject> aNewCountObj = mySession.newCountObjectInTOS();
			
				Set<String> dupRelArray= new HashSet<String>();
				List<String>  neoRelArray = new ArrayList<String>();
			
				//build relation duplicates
				for (int i=0;i<aNewRels.size();i++) {
					ENOMAPRelation theRel = aNewRels.get(i);
					String aTheKey = (aNewRels.get(i)).myType + "###" + String.valueOf(theRel.myDirection);
					neoRelArray.add(aTheKey);
					//force last used source id via the input count id list
					String aValue = theThread.inInputNestedObjectArray.get(theRel.mySource);
					// Members hidden by an input count take that count's key as last used source
					// when they have none.
					if (aValue != null && !aValue.isEmpty() && theRel.myLastUsedSourceID.isEmpty()) {
						theRel.myLastUsedSourceID = aValue;
					}
				}
				//build count object duplicates
				for (int i=0;i<aNewCountObj.size();i++) {
					String aTheKey = (aNewCountObj.get(i)).myName + "###" + String.valueOf((aNewCountObj.get(i)).myDirection);
					ENOMAPCountObject theCount = aNewCountObj.get(i);
					neoRelArray.add(aTheKey);
					String aValue = theThread.inInputNestedObjectArray.get(theCount.mySourceID);
					if (aValue != null && !aValue.isEmpty() && theCount.myLastUsedSourceID.isEmpty() ) {
						theCount.myLastUsedSourceID = aValue;
					}
				}
			
				for (int i=0;i<neoRelArray.size();i++){          
					String element = neoRelArray.get(i);
								
					//check for dup frequence present more than once
					if (Collections.frequency(neoRelArray, element) > 1){
						dupRelArray.add(element);
					}
				}
				Iterator<String> idupRel = dupRelArray.iterator();
				while (idupRel.hasNext()) {
					String theKeyDup = idupRel.next();
				
					String aSourcePart = "";
					String aSourcePID = "";
					String [] theSplitKeyDup = theKeyDup.split("###");
					if (theSplitKeyDup != null && theSplitKeyDup.length ==2) {
						aSourcePart = theSplitKeyDup[0];
						int aDirection_ = Integer.parseInt(theSplitKeyDup[1]);
						for (int j=0;j<theThread.inInputCountIDArray.size();j++) {

							aSourcePID =theThread.inInputCountIDArray.get(j);

							ENOMAPObject theTestObj_ = mySession.getENOMAPObject(aSourcePID);
							ENOMAPObject theReferenceObj = null;
							if (null != theTestObj_)
							 theReferenceObj = mySession.getReferenceObject(theTestObj_);

							String theRealPidSource = aSourcePID;
							if (null != theReferenceObj)
								theRealPidSource = theReferenceObj.myPhysicalId;
						
							// Each pair of duplicate key and input count id opens a new count id.
							mySession.currentCount++;
							ENOMAPCountObject aCountObj = mySession.AddAndGet(new ENOMAPCountObject(mySession.currentCount,aSourcePart, aSourcePart, aDirection_, theRealPidSource,"",""));
							if (aCountObj != null) {
								for(int i =0;i< aNewRels.size();i++ ) {
									ENOMAPRelation theAddedRel = aNewRels.get(i);
								
									String anInternTheKey = theAddedRel.myType + "###" + String.valueOf(theAddedRel.myDirection);
								
									if (theAddedRel.myCountUniqueKey.isEmpty()) {
	
										String mycomp = aSourcePID;
									
										if (theAddedRel.myLastUsedSourceID.equals(mycomp) && anInternTheKey.equals(theKeyDup)) {
											//Add relation UK to CO UK idx list
											aCountObj.addInList(theAddedRel.getKey());
											theAddedRel.count(aCountObj.myId);
											theAddedRel.myCountUniqueKey = aCountObj.getUniqueKey();
											//setCountKey on Target
											ENOMAPObject theTarget = mySession.getENOMAPObject(theAddedRel.myTarget);
											theTarget.myCountUniqueKey =aCountObj.getUniqueKey();
											if (theTarget.myPrivateType != 0 && !theTarget.myPrivateReferenceObject.isEmpty() ) {
												ENOMAPObject theTheR = mySession.getENOMAPObject(theTarget.myPrivateReferenceObject);
												if (theTheR != null) theTheR.myCountUniqueKey = aCountObj.getUniqueKey();
											}
										}
									}
								}
						
								for(int i =0;i< aNewCountObj.size();i++ ) {
									ENOMAPCountObject theAddedCountRel = aNewCountObj.get(i);
							
									String anInternTheKey = (aNewCountObj.get(i)).myName + "###" + String.valueOf((aNewCountObj.get(i)).myDirection);
							
									if (anInternTheKey.equals(theKeyDup) && theAddedCountRel.myLastUsedSourceID.equals(aSourcePID) ) {
									//Add count UK to CO UK idx list
										aCountObj.addInList(theAddedCountRel.getUniqueKey());
										theAddedCountRel.myCountUniqueKey = aCountObj.getUniqueKey();
									}
								}
							} //aCountObj != null
						}
					}
				}
			}
		}
		return operationDone;
	}
	
	/**
	 * Returns the "trueREST" flag, false when the key is absent or config is null.
	 */
	public boolean doGetRESTState(JsonObject ObjectChilds)   {
		boolean aREST = false;
		if (ObjectChilds == null)
			return aREST;
	    	  
	    	  try {
	    	  aREST=ObjectChilds.getBoolean("trueREST",false);
	    	  }
	    	  catch (Exception e) {
	    	
	    		  }	  
		
		return aREST;
	}
	/** 
	 * Returns false when the definition of the current relation type lists inputs to return
	 * and the input object has none of these taxonomies.
	 */
	public boolean postCheckForUnwantedRelations(ENOThreadSingleton myThreadData) {

		boolean res=true;
		if(odt_mod) {
			if(myThreadData.myObjInInput != null) {
				System.out.println("\npostCheckForUnwantedRelations I Id     : " +  myThreadData.myObjInInput.myPhysicalId );   
				System.out.println("postCheckForUnwantedRelations I taxo   : " +  myThreadData.myObjInInput.gettaxonomies() );
			}
			else {
				System.out.println("\npostCheckForUnwantedRelations Input is null " );   
			}
			System.out.println("postCheckForUnwantedRelations Rel Type : " +  myThreadData.myCurrentRelationType );
		}	
		ENOMAPRelationDefinition theCurrentRelationDefinition =null;
		if(odt_mod) {
			System.out.println("postCheckForUnwantedRelations theCurrentRelationDefinition getRelationDefinitionFromName Before: " );
		}	
		theCurrentRelationDefinition=ENORelNavBaseServices.getRelationDefinitionFromName(myThreadData.myCurrentRelationType);

		if(odt_mod) {
			if( theCurrentRelationDefinition  !=null) {
				System.out.println("postCheckForUnwantedRelations theCurrentRelationDefinition getRelationDefinitionFromName After : " +  theCurrentRelationDefinition.toString() );
			}
			else {
				System.out.println("postCheckForUnwantedRelations theCurrentRelationDefinition getRelationDefinitionFromName After : NULL" );
			}
		}	
		// Taxonomy matching is a substring test on the input object's taxonomy text, so inputs
		// ["A"] with taxonomies "X/A/Y" keep the relation. The input object must be set when the
		// definition lists inputs. Without a definition, or with one that lists no inputs, the
		// relation is kept.
		if(theCurrentRelationDefinition!=null) {
			if(theCurrentRelationDefinition.hasInputToReturn()) {
				ArrayList<String> lsofInputToReturn = theCurrentRelationDefinition.getInputToReturn() ;
				res=false;
				String one_taxo_to_return;
				for (int i=0; i < lsofInputToReturn.size(); i++) { 
					System.out.println("postCheckForUnwantedRelations i : " +  i  );
					one_taxo_to_return = lsofInputToReturn.get(i);
					if( myThreadData.myObjInInput.gettaxonomies().contains(one_taxo_to_return) ) {
						res=true;
					}
				}
			}
		}
		if(odt_mod) {
			System.out.println("postCheckForUnwantedRelations END : " );
		}

		return res;

	}
	
	/**
	 * Returns "testId", or ##Notest## when it is absent.
	 */
	public String doGetTestId(JsonObject jsonObject) {
		String res="##Notest##";
		if(jsonObject!=null) {
			try {
				res= jsonObject.getString("testId", res);
			}
			catch(Exception e) {
				ENORelNavSystemServices.doPrintln(" Error retrieving TestId method #1 : " + e.getMessage());
			}
		}
		return res;
	}
	
	public String updateActionWithOptions(String action, ENOSessionSingleton session, ENOThreadSingleton myThreadData) {

		// keep only the '#'-separated actions matching the current direction
		String newaction;
		newaction=action;

		// Example: "#a_to#b_from#" with direction "in" becomes "#b_from#", and with "out" it
		// becomes "#a_to#"; any other direction keeps the parts containing "_". The by-type
		// action, an empty direction, or direction checking off return the action unchanged.
		if(!newaction.equals("#use-auto-by-type-relations#")) {
			if(!myThreadData.myCurrentDirection.isEmpty()) {
				if(myThreadData.myDirectioncheck) {
					String suffix="_";
					if(myThreadData.myCurrentDirection.equals("in")) {
						suffix="_from";
					}
					else 	if(myThreadData.myCurrentDirection.equals("out")) {
						suffix="_to";
					}
					if(action!=null) {
						String[] parts=action.split("#");

						int length=parts.length;
						if(length > 0) {
							newaction="#";
							for(int j=0;j<length;j++) {
								if(parts[j]!=null&&!parts[j].isEmpty()) {
									if(parts[j].contains(suffix)) {
										newaction=newaction+parts[j]+"#";
									}
								}
							}	
						}
					}
				}
			}
		}
		return newaction;
	}
	
	/**
	 * Copies listed objects from the source session into the destination when the destination
	 * lacks them and they can be attached. An object attaches through an incoming relation whose
	 * source is in the destination, or through an incoming relation from an instance whose
	 * reference is in the destination; the instance is then copied and registered on that
	 * reference. It also attaches through a relation into one of its instances from a destination
	 * object. Attached objects bring their instances and reference, and with
	 * myaddEcosystemForextracted their ids join the destination PID list.
	 */
	public Response doRetrieveElementFromSidePanel(ArrayList<String> myobjectPIDsCollection,ENOSessionSingleton destSession, ENOThreadSingleton myThreadData,  ENOSessionSingleton sourceSession ) throws Exception {
		List<ENOMAPRelation> 	objectRelations=null;


		
		Response resp=null;
		boolean addEcosystemForextracted=myThreadData.myaddEcosystemForextracted;
		if(myobjectPIDsCollection!=null && !myobjectPIDsCollection.isEmpty() ) {

			for (int i=0; i<myobjectPIDsCollection.size();i++) {
				String curPid  =  myobjectPIDsCollection.get(i);
				boolean objectAdded=false;
				/*Check in destination, if it is a null, it needs to be added*/

				ENOMAPObject currentobject=sourceSession.getENOMAPObject(curPid);
				ENOMAPObject currentobjectInDest=destSession.getENOMAPObject(curPid);

				if(currentobject!=null && currentobjectInDest==null ) {	
					/* add inside all needed relations and also may be some of their instances */
					objectRelations=sourceSession.getENOMAPRelationFromTarget(curPid);

					if(objectRelations!=null && !objectRelations.isEmpty()) {
						for (int j=0; j< objectRelations.size();j++) {
							String sourcePID= objectRelations.get(j).mySource;
							ENOMAPObject considered=destSession.getENOMAPObject(sourcePID);
							if(considered !=null) {
								destSession.AddAndGet(objectRelations.get(j));	
								objectAdded=true;

							}
							else {
								/*Check if its reference is in the destination*/
								ENOMAPObject filsconsidered= sourceSession.getENOMAPObject(sourcePID);
								if(filsconsidered!=null&&!filsconsidered.myPrivateReferenceObject.isEmpty()) {
									ENOMAPObject refconsidered=destSession.getENOMAPObject(filsconsidered.myPrivateReferenceObject);
									if(refconsidered!=null) {
										destSession.AddAndGet(objectRelations.get(j));
										destSession.AddAndGet(filsconsidered);
										objectAdded=true;
										if(!refconsidered.myInstanceObjects.contains(filsconsidered.myPhysicalId)) {
											refconsidered.myInstanceObjects.add(filsconsidered.myPhysicalId);
											destSession.addInNewTOS(refconsidered);
											destSession.RemoveInPrevious(refconsidered);
										}

									}
								}
							}
						}

					}
					for (int j=0;j< currentobject.myInstanceObjects.size();j++) {
						String instpid= currentobject.myInstanceObjects.get(j);
						objectRelations=sourceSession.getENOMAPRelationFromTarget(instpid);

						if(objectRelations!=null&&!objectRelations.isEmpty()) {
							for (int k=0;k<objectRelations.size(); k++) {
								String sourcePID= objectRelations.get(k).mySource;
								ENOMAPObject considered=destSession.getENOMAPObject(sourcePID);
								if(considered!=null) {
									destSession.AddAndGet(objectRelations.get(k));	
									objectAdded=true;

								}
							}

						}
					}
				}

				if(objectAdded==true&&currentobject!=null) {
					destSession.AddAndGet(currentobject);

					if(addEcosystemForextracted) {
						destSession.addAPID(currentobject.myPhysicalId);
					}
					for (int j =0; j < currentobject.myInstanceObjects.size();j++) {
						ENOMAPObject currentInstObj = sourceSession.getENOMAPObject(currentobject.myInstanceObjects.get(j));
						if(currentInstObj!=null) {

							destSession.AddAndGet(currentInstObj);
							if(addEcosystemForextracted) {
								destSession.addAPID(currentInstObj.myPhysicalId);
							}
						}
					}
					if(currentobject.myPrivateType!=0&&!currentobject.myPrivateReferenceObject.isEmpty()) {
						ENOMAPObject currentRef= sourceSession.getENOMAPObject(currentobject.myPrivateReferenceObject);
						if(currentRef!=null) {
							destSession.AddAndGet(currentRef);
							if(addEcosystemForextracted) {

								destSession.addAPID(currentRef.myPhysicalId);
							}
						}
					}

				}

			}	
		}
		JsonObjectBuilder b = Json.createObjectBuilder().add("New", destSession.newToJSONResult(myThreadData));
		if (!destSession.mycountsOnly) b.add("old", destSession.deletedToJSONResult(myThreadData));
		resp = forget_response_odt_mod ? null : Response.ok(b.build().toString(), MediaType.APPLICATION_JSON).build();
		return resp;
	}
	
	/**
	 * Merges another session wholesale. Missing objects are added as new. For objects present in
	 * both, non-private ones gain any instance ids they lack and are re-sent if so, and counted
	 * ones are extracted. Relations and counts are added, but only those that were missing are
	 * marked new. Single counts are dissolved before the answer is built.
	 */
	public Response doRetrieveAllElementsFromOtherSessionSimple(ENOSessionSingleton session, ENOThreadSingleton myThreadData, ENOSessionSingleton otherSession) throws Exception {
		String mainresult;
		Response res=null;

		ENOMAPObject currentobjInRes, currentobjectInOutSession;
		JsonObjectBuilder builder;
		for(String pid: otherSession.getKeySetOntheMapObjectInSession()) {
			currentobjInRes  = otherSession.getENOMAPObject(pid);
			currentobjectInOutSession =session.getENOMAPObject(pid);
			if(currentobjInRes!=null) {
				int isprivate=currentobjInRes.myPrivateType;

				if(currentobjectInOutSession==null) {
					session.addInNewTOS(session.AddAndGet(currentobjInRes));
				}
				else
				{
					if(isprivate!=0) {
						session.AddAndGet(currentobjectInOutSession);
					}
					else
					{	
						if(!currentobjInRes.myInstanceObjects.isEmpty()) {
							boolean increment=false;
							for(int i=0; i < currentobjInRes.myInstanceObjects.size();i++) {
								if(!currentobjectInOutSession.myInstanceObjects.contains(currentobjInRes.myInstanceObjects.get(i))) {
									currentobjectInOutSession.myInstanceObjects.add(currentobjInRes.myInstanceObjects.get(i));
									increment=true;
								}

							}
							if(increment) {
								session.addInNewTOS(currentobjectInOutSession);	
							}
						}
						if(!currentobjectInOutSession.myCountUniqueKey.isEmpty()) {
							doExtractObject(pid, session);
							session.addInNewTOS(currentobjectInOutSession);	
						}

					}
				}
			}

		}

		for(String prid: otherSession.getKeySetOntheMapLinkInSession()) {
			ENOMAPRelation currentLink=otherSession.getENOMAPRelation(prid);

			boolean isnew=(session.getENOMAPRelation(prid)==null);
			if(currentLink!=null) {				
				ENOMAPRelation currentOne=session.AddAndGet(currentLink);
				if(isnew) {
					session.addInNewTOS(currentOne);
				}
			}
		}
		for(String cid: otherSession.getKeySetOntheMapCountInSession()) {
			ENOMAPCountObject currentCount=otherSession.getENOMAPCountObject(cid);

			boolean isnew=(session.getENOMAPCountObject(cid)==null);
			if(currentCount!=null) {				
				ENOMAPCountObject currentOne=session.AddAndGet(currentCount);
				if(isnew) {
					session.addInNewTOS(currentOne);
				}
			}
		}
		postCheckForSingleCount(session, myThreadData);
		session.CleanDeletedObjects();
		JsonObject newjsonobj = session.newToJSONResult(myThreadData);
		JsonObject oldjsonobj = session.deletedToJSONResult(myThreadData);
		builder = Json.createObjectBuilder();
		builder.add("New", newjsonobj);
		if(!session.mycountsOnly)
		{
			builder.add("old", oldjsonobj);
		}
		JsonObject result = builder.build();
		mainresult=result.toString();
		
		if (forget_response_odt_mod) {
			res=null;
		}
		else {
			res=Response.ok(mainresult, MediaType.APPLICATION_JSON).build();
		}
		return res;

	}
	
	/**
	 * Groups the other session's objects, relations and counts by myLocalTransactionID in the
	 * thread maps, so doRetrieveAllElementsFromOtherSessionStep can replay them one id at a time.
	 * The minimum starts at 99999, while the maximum is not reset and starts from the thread's
	 * current value.
	 */
	public boolean doRetrieveAllElementsFromOtherSessionInit(ENOSessionSingleton session, ENOThreadSingleton myThreadData, ENOSessionSingleton otherSession) throws Exception {
		myThreadData.myMinTransactionID = 99999;

		List<ENOMAPObject> myPreviousRes =null;
		for(String pid: otherSession.getKeySetOntheMapObjectInSession()) {
			ENOMAPObject currentobjInRes  = otherSession.getENOMAPObject(pid);
			if(currentobjInRes!=null) {

				Integer transactionID = currentobjInRes.myLocalTransactionID;
				if(myThreadData.transactionIDObjectMap.containsKey(transactionID)) {
					myPreviousRes = myThreadData.transactionIDObjectMap.get(transactionID);
					if(myPreviousRes != null) {
						myPreviousRes.add(currentobjInRes);
					}
				}
				else {
					myPreviousRes = new ArrayList<ENOMAPObject>();
					myPreviousRes.add(currentobjInRes);
					myThreadData.transactionIDObjectMap.put(transactionID,myPreviousRes);
					myThreadData.myMinTransactionID= Math.min(myThreadData.myMinTransactionID, transactionID);
					myThreadData.myMaxTransactionID= Math.max(myThreadData.myMaxTransactionID, transactionID);
				}
			}
		}
		List<ENOMAPRelation> myPreviousLinkRes =null;
		for(String prid: otherSession.getKeySetOntheMapLinkInSession()) {
			ENOMAPRelation curRel=otherSession.getENOMAPRelation(prid);
			if(curRel!=null) {
				Integer transactionID = curRel.myLocalTransactionID;
				if(myThreadData.transactionIDRelationMap.containsKey(transactionID)) {
					myPreviousLinkRes = myThreadData.transactionIDRelationMap.get(transactionID);
					if(myPreviousLinkRes != null) {
						myPreviousLinkRes.add(curRel);
					}
				}
				else {
					myPreviousLinkRes = new ArrayList<ENOMAPRelation>();
					myPreviousLinkRes.add(curRel);
					myThreadData.transactionIDRelationMap.put(transactionID,myPreviousLinkRes);
					myThreadData.myMinTransactionID= Math.min(myThreadData.myMinTransactionID, transactionID);
					myThreadData.myMaxTransactionID= Math.max(myThreadData.myMaxTransactionID, transactionID);
				}
			}
		}
		List<ENOMAPCountObject> myPreviousCountRes =null;
		for(String cid: otherSession.getKeySetOntheMapCountInSession()) {
			ENOMAPCountObject currentCount=otherSession.getENOMAPCountObject(cid);

			if(currentCount!=null) {	
				Integer transactionID = currentCount.myLocalTransactionID;
				if(myThreadData.transactionIDCountMap.containsKey(transactionID)) {
					myPreviousCountRes = myThreadData.transactionIDCountMap.get(transactionID);
					if(myPreviousCountRes != null) {
						myPreviousCountRes.add(currentCount);
					}
				}
				else {
					myPreviousCountRes = new ArrayList<ENOMAPCountObject>();
					myPreviousCountRes.add(currentCount);
					myThreadData.transactionIDCountMap.put(transactionID,myPreviousCountRes);
					myThreadData.myMinTransactionID= Math.min(myThreadData.myMinTransactionID, transactionID);
					myThreadData.myMaxTransactionID= Math.max(myThreadData.myMaxTransactionID, transactionID);
				}
			}
		}
		return true;
	}
	
	/**
	 * Merges into the session the elements of one transaction id, as grouped by doRetrieveAllElementsFromOtherSessionInit
	 * @return the new and old elements as JSON
	 */
	public JsonObject doRetrieveAllElementsFromOtherSessionStep(ENOSessionSingleton session, ENOThreadSingleton myThreadData, ENOSessionSingleton otherSession, int id) throws Exception {
		// myFullImportIsOn is set for the duration of the merge and restored only on a normal
		// return. Existing relations that are counted are extracted with doExtractRelation instead
		// of being re-added as new.
		JsonObject result = null;
		JsonObject newjsonobj;
		JsonObject oldjsonobj;
		JsonObjectBuilder builder;
		// save for restore later
		boolean origionalValueImport = session.myFullImportIsOn;
		session.myFullImportIsOn = true;

		ENOMAPObject currentobjInRes, currentobjectInOutSession;
		List<ENOMAPObject> myPreviousRes = myThreadData.transactionIDObjectMap.get(id);
		if(myPreviousRes != null) {
			for(int i =0;i<myPreviousRes.size();i++) {
				currentobjInRes  = myPreviousRes.get(i);
				String pid = currentobjInRes.getKey();
				currentobjectInOutSession =session.getENOMAPObject(pid);

				if(currentobjInRes!=null) {
					int transaction = currentobjInRes.myLocalTransactionID;
					System.out.println("\n TRansaction id  "+ pid + " value " +currentobjInRes.myLocalTransactionID);
					int isprivate=currentobjInRes.myPrivateType;

					if(currentobjectInOutSession==null) {
						session.addInNewTOS(session.AddAndGet(currentobjInRes));
					}
					else
					{
						if(isprivate!=0) {
							session.AddAndGet(currentobjectInOutSession);
						}
						else
						{	
							if(!currentobjInRes.myInstanceObjects.isEmpty()) {
								boolean increment=false;
								for(int z=0; z < currentobjInRes.myInstanceObjects.size();z++) {
									if(!currentobjectInOutSession.myInstanceObjects.contains(currentobjInRes.myInstanceObjects.get(z))) {
										currentobjectInOutSession.myInstanceObjects.add(currentobjInRes.myInstanceObjects.get(z));
										increment=true;
									}

								}
								if(increment) {
									session.addInNewTOS(currentobjectInOutSession);	
								}
							}
							if(!currentobjectInOutSession.myCountUniqueKey.isEmpty()) {
								doExtractObject(pid, session);
								session.addInNewTOS(currentobjectInOutSession);	

							}

						}
					}
				}
			}
		}
		List<ENOMAPRelation> myPreviousLinkRes = myThreadData.transactionIDRelationMap.get(id);
		if(myPreviousLinkRes != null) {
			for(int i =0;i<myPreviousLinkRes.size();i++) {
				ENOMAPRelation curRel = myPreviousLinkRes.get(i);
				String prid = curRel.getKey();

				boolean isnew=(session.getENOMAPRelation(prid)==null);
				if(curRel!=null) {
					ENOMAPRelation currentOne=session.AddAndGet(curRel);
					if(isnew) {
						session.addInNewTOS(currentOne);
					}
					else {
						if(currentOne!=null&&!currentOne.myCountUniqueKey.isEmpty()) {
							// the relation already exists: treat its count
							doExtractRelation(currentOne.getKey(), session,myThreadData);

						}
					}
				}
			}
		}
		List<ENOMAPCountObject> myPreviousCountRes = myThreadData.transactionIDCountMap.get(id);
		if(myPreviousCountRes != null) {
			for(int i =0;i<myPreviousCountRes.size();i++) {
				ENOMAPCountObject currentCount = myPreviousCountRes.get(i);
				String cid = currentCount.getUniqueKey();

				boolean isnew=(session.getENOMAPCountObject(cid)==null);
				if(currentCount!=null) {
					ENOMAPCountObject currentOne=session.AddAndGet(currentCount);
					if(isnew) {
						session.addInNewTOS(currentOne);
					}
				}
			}
		}

		// Take care of deleted objects
		session.CleanDeletedObjects();

		// Get diff of before and after for diagram update
		newjsonobj = session.newToJSONResult(myThreadData);
		oldjsonobj = session.deletedToJSONResult(myThreadData);

		builder = Json.createObjectBuilder();
		builder.add("New", newjsonobj);
		if(!session.mycountsOnly)
		{
			builder.add("old", oldjsonobj);
		}
		result = builder.build();

		// restore full import value
		session.myFullImportIsOn = origionalValueImport;
		return (result);

	}
	
	/**
	 * Hides the elements whose ids are given in the session: objects and their counts are removed,
	 * relations are hidden.
	 */
	public Response doHide(ENOSessionSingleton session, ENOThreadSingleton myThreadData, HttpServletRequest req ) throws Exception {
		// Hides the listed ids. Objects are collected and their counts removed, and ids naming
		// relations are folded into counts by doHideRelation. The collected objects then go to the
		// old list and are deleted unless doHideRelation marked them as not to be deleted, after
		// which those marks are cleared. The "old" part uses the collapse variant of the deleted
		// list.
		String mainresult;
		Response res=null;

		ENOMAPObject currentobject;

		JsonObjectBuilder builder;
		session.switchTOS();

		ArrayList<ENOMAPObject> myobjectToBeKept = new ArrayList<ENOMAPObject>();
		String pid;

		// Main part, here we look to the pids and set the snapshot content as old
		for (int i=0;i<session.getNbPID();i++) {
			pid = session.getPID(i);
			ArrayList<ENOMAPRelation> myrelationsTodispose=null;
			currentobject=session.getENOMAPObject(pid);
			if(currentobject!=null) {
				myobjectToBeKept.add(currentobject);

				List<ENOMAPCountObject> myCountObjects = session.getENOMAPCountFromSource(pid);
				if(myCountObjects!=null) {
					for (int v=0;v<myCountObjects.size();v++) {
						session.RemoveElement(myCountObjects.get(v).getUniqueKey());

					}
				}
			}
			// the pid may also be the one of a relation
			if(myrelationsTodispose==null||myrelationsTodispose.isEmpty()) {	
				ENOMAPRelation currentlinit = session.getENOMAPRelation(pid);
				if(currentlinit!=null)
				{
					myrelationsTodispose = new ArrayList<ENOMAPRelation>();
					myrelationsTodispose.add(currentlinit);
				}
			}
			if(myrelationsTodispose!=null)
			{	
				for(int k=0; k < myrelationsTodispose.size();k++) {
					doHideRelation(session,myThreadData,myrelationsTodispose.get(k));

				}
			}
		}
		// Objects marked as not to be deleted for collapse are kept
		for(int i=0;i<myobjectToBeKept.size();i++) {
			ENOMAPObject currentObject = myobjectToBeKept.get(i);
			session.addInOldTOS(currentObject);
			if (!(session.isNotDeleteForCollapse(currentObject.myPhysicalId))) {
				session.DeleteElement(currentObject.myPhysicalId);
			}
		}
		session.clearNotToBeDeleted();

		// Take care of deleted objects
		session.CleanDeletedObjects();

		// Get diff of before and after for diagram update
		JsonObject newjsonobj = session.newToJSONResult(myThreadData);
		JsonObject oldjsonobj = session.deletedToJSONResultForCollapse(myThreadData);

		builder = Json.createObjectBuilder();
		builder.add("New", newjsonobj);
		builder.add("old", oldjsonobj);

		JsonObject result = builder.build();
		mainresult=result.toString();
		if (forget_response_odt_mod) {
			res=null;
		}
		else {
			res=Response.ok(mainresult, MediaType.APPLICATION_JSON).build();
		}
		return res;



	}
	


	
	
	
	

    
    /**
     * Hides one relation behind a count on its source side. The count key is built from count id,
     * type, direction, source, extended key and the source's private reference, and an existing
     * count with that key is reused. When the source is an input and the target is not, the
     * reverse relation is counted from the target's side instead. The target and its reference are
     * hidden only if the target is an input. If both ends are inputs, the relation is deleted;
     * otherwise both ends and their references are marked as not to be deleted. Returns true when
     * a count took the relation.
     */
    public   boolean doHideRelation(  ENOSessionSingleton sessionSingleton, ENOThreadSingleton threadsingleton,  ENOMAPRelation relation   ) throws Exception {

    	boolean isHide = false ;
    	if ( relation != null ) {

			String relationName = relation.myType ;
			int direct = relation.myDirection ;
			String source = relation.mySource ;
			String target = relation.myTarget ;
			boolean isRelInputCmd =		  ( sessionSingleton.isInInputCmd(source) && sessionSingleton.isInInputCmd(target) ) ; // Source et target sont en input des requetes

						// La premiere étape consiste a calculer la cle de comptage unique 
						ENOMAPCountObject currentcountObject = null ; 
		
						ENOMAPObject targetObject = sessionSingleton.getENOMAPObject(target) ;
						ENOMAPObject sourceObject = sessionSingleton.getENOMAPObject(source) ;  // On va rechercher la source 
		
		
						String extendedKey = getExtensionKeyFromRelation(relation) ;	
		
						String privateParent = "" ;		
						if (sourceObject != null ) {
						
							if ( !  sourceObject.myPrivateReferenceObject.isEmpty()) {
								privateParent =  sourceObject.myPrivateReferenceObject ;
							}
						} // Fin sourceObject != null 							
		
						sessionSingleton.addInOldTOS(relation) ;
			
						if ( (targetObject != null) )
						{			
							boolean isNewCountObjectFail = false ;
							boolean isNeedReverseRel = false ;
							
							ENOMAPRelation reverseRelation = null ;
			
							ENOMAPCountObject reverseCountObject = null ;
			
							currentcountObject = new ENOMAPCountObject( sessionSingleton.currentCount , relationName , relationName,
								direct, source, extendedKey, privateParent)  ;
								
							String countUniqueKey = currentcountObject.getUniqueKey()  ; // La clé de cet objet compteur
							
							String reverseCountUniqueKey = "" ; 
			
							
							if ( sessionSingleton.isInInputCmd(source) && (!isRelInputCmd) ) {
			                // La source est en input : le comptage se fait sur la relation inverse
								isNeedReverseRel = true ;
			                
			                reverseRelation = ENOMAPRelation.getReverseRelation(relation) ;
				
						    String reverseExtendedKey = getExtensionKeyFromRelation(reverseRelation) ;							
									
						     privateParent = ""  ;
						    
						    if (targetObject != null ) {
						    								    
  		 						  if ( !  targetObject.myPrivateReferenceObject.isEmpty()) {
						    		
						    		privateParent =  targetObject.myPrivateReferenceObject ;
							    }
						    }
						    
													
							reverseCountObject = new ENOMAPCountObject( sessionSingleton.currentCount , reverseRelation.myType , reverseRelation.myType,
										reverseRelation.myDirection, reverseRelation.mySource, reverseExtendedKey, privateParent)  ;
								
							reverseCountUniqueKey = reverseCountObject.getUniqueKey()  ;
							
							
							}
								
							
							
							ENOMAPCountObject enomapCountObject = sessionSingleton.getENOMAPCountObject(countUniqueKey) ;
							if ( !reverseCountUniqueKey.isEmpty() ) {
								enomapCountObject = sessionSingleton.getENOMAPCountObject(reverseCountUniqueKey) ;
								currentcountObject = reverseCountObject ;
							}
							
							
							// No count is created when both ends are inputs, but an existing one
							// is still used.
							if ( (enomapCountObject == null) && (!isRelInputCmd)) { // 2 possibilités il existe déjà ce Count ou non
								// Si il n'existe pas ce count on l'ajoute
								enomapCountObject = sessionSingleton.AddAndGet(currentcountObject) ;
							}
							
							if (enomapCountObject != null ) {
										// Permet de dire que la target et la relation entrant est supprime
								// On ajoute le count dans la liste des compteurs parents
								isHide = true ;								
							
								ENOMAPRelation relationToAdd = relation ;
								ENOMAPRelation finalsrc = relation ;
								
								// In the reverse case, the reverse relation is stored and counted,
								// and the hidden relation itself goes to the old list.
								if (isNeedReverseRel ) {
									 relationToAdd = sessionSingleton.AddAndGet(reverseRelation) ; // il faut sauvegarder la relation en cours
									 sessionSingleton.addInOldTOS(finalsrc)  ;
								  
								}
			
								enomapCountObject.addInList(relationToAdd.getKey() ) ;						
								relationToAdd.count(enomapCountObject.myId) ;
								relationToAdd.myCountUniqueKey = enomapCountObject.getUniqueKey() ;
								relationToAdd.myIsExtracted = false ;
								
								boolean mustHide = true ;
							
								ENOMAPObject parentObj = null ;
								
								if ( ( targetObject.myPrivateType != 0 ) && ( !targetObject.myPrivateReferenceObject.isEmpty() ) )  { // Ce n'est pas une instance
									parentObj = sessionSingleton.getENOMAPObject(targetObject.myPrivateReferenceObject) ;
									
									mustHide = mustHideObjects( sessionSingleton,  threadsingleton, targetObject,  parentObj ) ;
									
									if ( (parentObj != null) && (mustHide)) {
										parentObj.myCountUniqueKey = enomapCountObject.getUniqueKey()  ;
										sessionSingleton.addInOldTOS(parentObj);
									}
								}
								else {	
									mustHide = mustHideObjects( sessionSingleton,  threadsingleton, targetObject,  parentObj ) ;
								}
								if ( mustHide ) {
									targetObject.myCountUniqueKey = enomapCountObject.getUniqueKey() ;										
									sessionSingleton.addInOldTOS(targetObject) ;
								} // Fin mustHide
							
								sessionSingleton.addInOldTOS(relationToAdd) ;
								sessionSingleton.addInNewTOS(enomapCountObject) ;
							} // Fin if enomapCountObject != null							
							if ( isRelInputCmd) {
							sessionSingleton.DeleteElement(relation.getKey()) ;
							
							if ( isNeedReverseRel ) {
								sessionSingleton.DeleteElement(reverseRelation.getKey()) ;
							
							}
									
								} // Fin  isRelInputCmd						
							else {
								// On ne doit pas effacer cette relation	
								sessionSingleton.addToNotToBeDeleted(source) ;
								sessionSingleton.addToNotToBeDeleted(target) ;
								
								 if ( ( targetObject.myPrivateType != 0 ) && ( !targetObject.myPrivateReferenceObject.isEmpty() ) )  { // Ce n'est pas une instance
								 	sessionSingleton.addToNotToBeDeleted(targetObject.myPrivateReferenceObject) ;				        		
								 }						
					
								 if ( ( sourceObject != null ) && ( sourceObject.myPrivateType != 0 ) && ( !sourceObject.myPrivateReferenceObject.isEmpty() ) )  { // Ce n'est pas une instance
							 		sessionSingleton.addToNotToBeDeleted(sourceObject.myPrivateReferenceObject) ;				        		
								 }
							} // Fin isRelInputCmd
						} // Fin if ( (targetObject != null))
				}// Fin if ( relation != null ) {
				
				return isHide ;
				}	
    
    /**
     * Cette fonction permet d'extraire d'un compteur qui correspond à une RelationKey
     * en gardant un objet de cette relation ( si il existe)
    */
	public  boolean doExtractRelation(String relationKey, ENOSessionSingleton sessionSingleton,  ENOThreadSingleton threadsingleton)   {
		// Permet de remettre dans la catalogue un objet précédemment compté
		boolean myIsExtract = false ;
		
		// Needs a relation that has a count key and whose count object exists. The relation is
		// removed from its count and re-sent with its target and the target's reference, and the
		// new ids are recorded in the thread. The count is retired when empty and re-sent
		// otherwise. Returns false in every case.
		if ( !(sessionSingleton == null ) && ( !relationKey.isEmpty() )) {
			  
			ENOMAPRelation enomapRelation =  sessionSingleton.getENOMAPRelation(relationKey) ;

		
			
			if ( enomapRelation != null ) {
				String coutID = enomapRelation.myCountUniqueKey ;
				if ( !coutID.isEmpty() ) {
					ENOMAPCountObject countObject = sessionSingleton.getENOMAPCountObject(coutID) ;
					
					// On  extract la relation en cours
					enomapRelation.myIsExtracted = true ;
					enomapRelation.myCountUniqueKey = "" ;
					enomapRelation.myMustUseGlobalSourceID = true ; // car si cet objet est absent il faut le reinstancier sur le Graphe
					

					ENOMAPObject objectToexctract =  sessionSingleton.getENOMAPObject(enomapRelation.myTarget) ;
					
					ENOMAPObject refExtractObject = null ;
					
					countObject.remove(enomapRelation.getKey()) ;
					int howManykCount = countObject.countNbr();
					
								
					sessionSingleton.addInNewTOS(enomapRelation) ;
							
					if (objectToexctract != null ) {															
						objectToexctract.myIsExtracted = true ;
						objectToexctract.myCountUniqueKey = "" ;
						sessionSingleton.addInNewTOS(objectToexctract) ;
						threadsingleton.myNewIDsInTOS.add(objectToexctract.myPhysicalId) ;
										
						ENOMAPObject refObjecyt = sessionSingleton.getReferenceObject(objectToexctract) ;
						
						if ( refObjecyt != null ) {
							refObjecyt.myIsExtracted = true ;
							refObjecyt.myCountUniqueKey = "" ;								
							
							sessionSingleton.addInNewTOS(refObjecyt) ;
							sessionSingleton.RemoveInPrevious(refObjecyt) ; 
							threadsingleton.myNewIDsInTOS.add(refObjecyt.myPhysicalId) ;
						}						
					}					
					
				
					if ( howManykCount  == 0 ) { // On ne peut enlever ce compteur de la liste des compteur que si c'est le dernier à 0 pour que cela marche en récursif
						sessionSingleton.addInOldTOS(countObject) ;
						// On le supprime du Store des countobject
						sessionSingleton.removeFromTOS(countObject) ;
					} 
					else if ( ( howManykCount  > 0 )   )  { 
						sessionSingleton.addInNewTOS(countObject) ;
					}
					
				} // Fin if ( !coutID.isEmpty() )

				
			} // Fin (enomapRelation != null )
		}
		
		
		return myIsExtract ;
	}
    
	/**
	 * Unless the old ODT variant is selected, folds one relation into a count on its source side
	 * when up is true and the relation is not extracted. The count is keyed by type (target type
	 * in object-type mode), direction, source and the source's private reference, with an empty
	 * extended key, and the target and its reference take the count key. A target that is an input
	 * of the command is extracted before and after, so it stays visible. Relations of input counts
	 * are left alone; otherwise a counted target is extracted and the relation's count data is
	 * cleared.
	 */
	public   boolean doCountManagement(ENOMAPRelation enomapRelation, ENOSessionSingleton sessionSingleton,  ENOThreadSingleton threadsingleton , boolean up  ) {
		boolean isDone = true ;
		if ( ( use_old_count_management_for_odt_mod ) && ( odt_mod )  ) {
			// Lance ici la version qui gère les Count
			isDone = doCountManagementOld(  enomapRelation, sessionSingleton,   threadsingleton ,   up  ) ;
		}

		else {
			boolean canCount = true ;
		

			if ( ( enomapRelation != null ) && (threadsingleton != null) ) {
				
				if ( threadsingleton.inInputCountUniqueKeyArray.contains(enomapRelation.myCountUniqueKey) ) {
					canCount = false ;
				}
				
			}

			if ( (enomapRelation != null) && ( canCount ) ) {

					if ( up && !  enomapRelation.myIsExtracted ) {
								String relationName = enomapRelation.myType ;
								int direct = enomapRelation.myDirection ;
								String source = enomapRelation.mySource ;
								String target = enomapRelation.myTarget ;
			
								ENOMAPObject targetObject = sessionSingleton.getENOMAPObject(target) ;
								ENOMAPObject sourceObject = sessionSingleton.getENOMAPObject(source) ;  // On va rechercher la source 
			
			
								String extendedKey = "" ;
			
								String privateParent = "" ;		
								if (sourceObject != null ) {
										if ( !  sourceObject.myPrivateReferenceObject.isEmpty()) {
										privateParent =  sourceObject.myPrivateReferenceObject ;
									}
								} // Fin sourceObject != null 	
			
								boolean isNeedExtract = sessionSingleton.isInInputCmd( target )  ;
			
								if ( isNeedExtract ) {
									doExtractObject( target, sessionSingleton)  ;
								}
			
			
			
								if ( (targetObject != null) ) 
								{
			
									if (enomapRelation.myCountUniqueKey.isEmpty() ) {
			
										extendedKey =  getExtensionKeyFromRelation(enomapRelation)  ;
			
										String countRel = relationName  ;
											if ( sessionSingleton.myUseObjectTypeModeOnCount  ) { 
												
												countRel = targetObject.getTypeForCount() ;
												extendedKey = "" ;
												
													
											}		
							
									// Le compteur est créé sans clé étendue
									ENOMAPCountObject currentcountObject = sessionSingleton.AddAndGet(new ENOMAPCountObject( sessionSingleton.currentCount , countRel , countRel,
										direct, source, "", privateParent))  ;
										// For example, relation S->T of type r, direction 2, with
										// S not private: the count (currentCount, r, r, 2, S, "",
										// "") receives the relation key, and T then carries that
										// count's key.
										if (  currentcountObject != null  ) {
											currentcountObject.addInList( enomapRelation.getKey() ) ;
			
												if ( sessionSingleton.myUseObjectTypeModeOnCount  ){
													// Dans ce cas les clé dynmiques sont vides
													currentcountObject.myDynamicAttrributes.clear();
												}
												else if ( enomapRelation.myDynamicAttrributes.size() > 0  ) {
													// On reprend les attributs dynamiques de la relation
													currentcountObject.myDynamicAttrributes.clear();
													currentcountObject.myDynamicAttrributes.putAll( enomapRelation.myDynamicAttrributes );				
												}
			
											sessionSingleton.addInNewTOS(currentcountObject) ;
										}
			
									enomapRelation.count(currentcountObject.myId) ;
									enomapRelation.myCountUniqueKey = currentcountObject.getUniqueKey()  ;
			
									targetObject.myCountUniqueKey = currentcountObject.getUniqueKey()  ;
			
									if ( ( targetObject.myPrivateType != 0 ) && ( !targetObject.myPrivateReferenceObject.isEmpty() ) )  { // Ce n'est pas une instance
										ENOMAPObject 	parentObj = sessionSingleton.getENOMAPObject(targetObject.myPrivateReferenceObject) ;
			
										if ( parentObj != null) {
											parentObj.myCountUniqueKey = currentcountObject.getUniqueKey()  ;
										}
									}
			
								} // fin enomapRelation.myCountUniqueKey.isEmpty() 
			
							} // Fin targetObject != null
			
			
			
							if ( sessionSingleton.isInInputCmd( target ) ) {
								doExtractObject( target, sessionSingleton)  ;
			}
			
			}
			
			else {
				if ( sessionSingleton.coutManagement ) {
		
					String target = enomapRelation.myTarget ;
					ENOMAPObject targetObject = sessionSingleton.getENOMAPObject(target) ; 
					if ( (targetObject != null) && (!targetObject.myCountUniqueKey.isEmpty()) ) {
						// L'objet cible est compté : on l'extrait
						doExtractObject(target, sessionSingleton)  ;									
					}
				}
					enomapRelation.count(0) ;
					enomapRelation.myCountUniqueKey = ""  ;
					
			} // Fin else
			
		}
	}
					
					
			return isDone ;
	}
	/**
	 * Permet de faire une verification Post Command sur les compteurs à 1 seul element
	 */
	public   boolean postCheckForMonoCount( ENOSessionSingleton sessionSingleton, ENOThreadSingleton threadsingleton ) {
		// Runs only when single counts are allowed, the case that postCheckForSingleCount leaves
		// out. A new count with one member gives up that member when a relation from its source
		// has the same type and extended key and points at a new, uncounted, non-input object.
		// That relation is shown, and the count is removed and set to 0; empty counts are only
		// removed.
		boolean done = true ;
		
		if ( ( !sessionSingleton.mycountsOnly ) && ( sessionSingleton.myAllowSingleCount )  ) { // Parcours tous les compteurs avec 1 seul count nbr
		
			List<ENOMAPCountObject> countsObj = sessionSingleton.newCountObjectInTOS()  ;
			int s = countsObj.size() ;
			
			for (int index = 0 ; index < s ; index ++ ) {
				
				ENOMAPCountObject countObj = countsObj.get(index) ;
				if (countObj != null ) {
					
					if ( countObj.countNbr() == 1 ) {

						String relationKey = "" ;
						String relationType = countObj.myName ;
						String  extendedCountID = countObj.myExtendedKey  ;
						String sourceID = countObj.mySourceID ;
	
	
						ENOMAPObject parentObj = null ;
						 sourceID = countObj.mySourceID ;
						
						parentObj = sessionSingleton.getENOMAPObject(sourceID) ;
						
						String pid = "" ;
						if (parentObj != null && parentObj.myPrivateType != 0 && !parentObj.myPrivateReferenceObject.isEmpty() ) {
							parentObj = sessionSingleton.getENOMAPObject(parentObj.myPrivateReferenceObject) ;
							
							if (parentObj != null )
								pid = parentObj.myPhysicalId ;
						}
	
						// On va parcourir tous les outrelation de cet objet

	
						final List<ENOMAPRelation> relationsFromOrigin = sessionSingleton.getENOMAPRelationFromSource(sourceID);
					    int size3 = relationsFromOrigin.size() ;
						for (int i = 0; i <  size3 ; i++ ) {
							boolean done2 = false ;
							ENOMAPRelation currentRelation = relationsFromOrigin.get(i) ;
							if (currentRelation != null) {
								
								if ( sessionSingleton.isInNewObjectTOS(currentRelation.myTarget ) ) {
									ENOMAPObject objectData = sessionSingleton.getENOMAPObject(currentRelation.myTarget) ;
									if (objectData != null) {
		
										String countUniqueKey = objectData.myCountUniqueKey ;
		
										if ( ( countUniqueKey.isEmpty() ) && ( ! sessionSingleton.isInInputCmd(objectData.myPhysicalId) ) ) { // Il faut le extraire
											// Si ce n'est pas un root
											String relationType2 = currentRelation.myType ;
											String extendedCountId2 = currentRelation.getExtendedCountKey() ;
		
											if ( (relationType2.equals(relationType)) && (extendedCountId2.equals(extendedCountID)) ) {
												// On extract son compteur
												currentRelation.myIsExtracted = true ;
												currentRelation.myCountUniqueKey = ""  ;
												countObj.remove( currentRelation.getKey()  );
											
												sessionSingleton.addInNewTOS(currentRelation) ;
												done2 = true ;
											} // fin ( (relationType2.equals(relationType)) && (extendedCountId2.equals(extendedCountID)) )
		
		
										}// fin if ( ( countUniqueKey.isEmpty() ) && ( ! isInInputCmd ) )
		
									} // Fin if (objectData != null)
		
								} // Fin  if ( sessionSingleton.isInNewObjectTOS) 
		
							} // Fin if (currentRelation != null) 

							// done2 is checked inside the relation loop, so the count is removed
							// as soon as one relation has been pulled out.
							if (done2) {
								sessionSingleton.removeFromTOS(countObj) ;
								countObj.count(0)  ;
							}
						} // Fin  for ( i = 0 ; i < size3 ; i++ ) 

					} // Fin if ( countObj.countNbr() == 1 )
					else if ( countObj.countNbr() == 0 ) { // il faut le supprimer du Store
						sessionSingleton.removeFromTOS(countObj) ;
					}
				} // Fin countObj  != null 
				
	
	
			}
		}
		return done ;
	}

	
    
	/**
	 * Returns true only when the object is an input of the current command.
	 */
	public   boolean mustHideObjects(ENOSessionSingleton sessionSingleton, ENOThreadSingleton threadsingleton, ENOMAPObject objectToHide, ENOMAPObject physicalObject  ) {
		boolean must = false ;
	
		if ( sessionSingleton.isInInputCmd(objectToHide.myPhysicalId))
			must = true ;
		
		return must ;
	}

	/**
	 * Moves the relations found on the base services' not-managed list from queryRelation to
	 * externalQueryRelation, walking backwards so that removal does not skip entries. For example,
	 * [a, b, c] with b listed leaves [a, c] and adds b.
	 */
	public boolean UpdateListOfRelations(ENOSessionSingleton sessionSingleton, ENOThreadSingleton threadsingleton, List<String> queryRelation, List<String> externalQueryRelation) {
		boolean is = true ;
		 int s = queryRelation.size() ;


		 ArrayList<String> relationNotManagedByEXALEADlist =finalBbaseServices.GetNewNotExaleadGenericMap_Name() ;
			
		// Les relations non gérées par EXALEAD passent dans la liste des relations externes
	     for  (int o = (s-1) ; o >= 0 ;  o--) {
				if ( relationNotManagedByEXALEADlist.contains(queryRelation.get(o)) ) {
				externalQueryRelation.add(queryRelation.get(o)) ;
				queryRelation.remove(o) ;	
			}

		}

		return is ;
	}

	  /**
	   * Splits the relations by their definition's mydbsource. "change" ones run through
	   * callGenericInternalQuery, the other recognised source runs through
	   * callGenericExternalQuery, and any other source is not queried. LastresolveDataQuery first
	   * gets a summary of names and query texts, then the text of each query run. Returns true in
	   * every case.
	   */
	  public   boolean callNoEQuery(ENORelNavContext context,  ENOSessionSingleton sessionSingleton,  ENOThreadSingleton threadsingleton, List<String> externalQueryRelation,  ENORelNavThreadContext relNavThreadContext) throws Exception {
			
		boolean ok = true ;
			
			 if (externalQueryRelation!=null) {
				 
				 ArrayList<ENOMAPRelationDefinition> changeQueryDef= new ArrayList<ENOMAPRelationDefinition>();
				 ArrayList<ENOMAPRelationDefinition> portfolioQueryDef= new ArrayList<ENOMAPRelationDefinition>();

				 ArrayList<String> changeQueryName = new ArrayList<String>();
				 ArrayList<String> portfolioQueryName= new ArrayList<String>();
			     
				 String pid = sessionSingleton.getTheWholePID() ;
     for (int i = 0; i < externalQueryRelation.size(); i++ ) {

     	ENOMAPRelationDefinition relationDef ;
			
			// Retrieve query definition for current query name
			relationDef  = finalBbaseServices.getRelationDefinitionFromName(externalQueryRelation.get(i)) ;			
			if ( relationDef  != null)
			{
				
				if (relationDef.mydbsource.equals("change"))
				{
				   changeQueryDef.add(relationDef);
				   changeQueryName.add(externalQueryRelation.get(i));
				}
				else if (relationDef.mydbsource.equals("3dportfolio"))
				{
				   portfolioQueryDef.add(relationDef);
				   portfolioQueryName.add(externalQueryRelation.get(i)); 
				}
			}
     }

    	sessionSingleton.LastresolveDataQuery = changeQueryName.toString() + " ## " ;
     	sessionSingleton.LastresolveDataQuery += portfolioQueryName.toString() ;
    	List <String> changequery = finalBbaseServices.getCompletDataForGenericSRQueryJSONList(changeQueryName, pid, sessionSingleton, false) ;
    	List <String> portfolioquery = finalBbaseServices.getCompletDataForGenericSRQueryJSONList(portfolioQueryName,pid, sessionSingleton, false) ;
    	sessionSingleton.LastresolveDataQuery += "\n  ### " ;
        sessionSingleton.LastresolveDataQuery += changequery.toString() + " ## " ;
     	sessionSingleton.LastresolveDataQuery += portfolioquery.toString() ;
         
		for (int x=0 ; x < changequery.size() ; ++x) {
			if ( changequery.get(x) != null && !changequery.get(x).isEmpty() ) {
				sessionSingleton.resolveDataQuery = changequery.get(x) ;
				sessionSingleton.LastresolveDataQuery = sessionSingleton.resolveDataQuery ;
				sessionSingleton.whereUsedFormat = "" ;
				relNavThreadContext.myDataForQuery = changequery.get(x) ;
				
		        callGenericInternalQuery(context,   sessionSingleton,  threadsingleton,  false, relNavThreadContext ) ;			
			}
			else {
				ENORelNavSystemServices.doPrintln("ERROR - getCompletDataForGenericSRQueryreturn empty String  ");
			}
			
			 
		}  
			for (int x=0 ; x < portfolioquery.size() ; ++x) {
				if ( portfolioquery.get(x) != null && !portfolioquery.get(x).isEmpty() ) {
					sessionSingleton.resolveDataQuery = portfolioquery.get(x) ;
					sessionSingleton.LastresolveDataQuery = sessionSingleton.resolveDataQuery ;
					sessionSingleton.whereUsedFormat = "" ;
					relNavThreadContext.myDataForQuery = portfolioquery.get(x) ;
					
					callGenericExternalQuery( context,  sessionSingleton,  threadsingleton,  false, relNavThreadContext );
				}
				else {
					ENORelNavSystemServices.doPrintln("ERROR - getCompletDataForGenericSRQueryreturn empty String  ");
				}
				
			}

			} // Fin externalQueryRelation != null
			
		return ok;
		}

/**
 * Logs and times the step, then passes its local json to reFormatV100 with isSubLocalQuery as the
 * compute flag. Returns true only when reFormatV100 returns normally.
 */
private boolean callGenericInternalQuery(ENORelNavContext context,   ENOSessionSingleton sessionSingleton,  ENOThreadSingleton threadsingleton, boolean isSubLocalQuery, ENORelNavThreadContext relNavThreadContext ) {
    
	System.out.println("\n callGenericInternalQuery : " + relNavThreadContext.myDataForQuery);

	boolean done = false ;
	JsonObject json = null ;

    sessionSingleton.currentTime("callGenericInternalQuery Debut with " + sessionSingleton.getNbPID() + " IDs : " )	;
	String batchPID = sessionSingleton.getTheWholePID()	;	

     sessionSingleton.currentTime(" RIPE Step 1 avant call Navigate  : ")	;

    sessionSingleton.currentTime(" RIPE Step 2 apres call Navigate , avant Format  : ")	;
   
		try {
			ENORelNavServices reNavServices = new ENORelNavServices() ;

			reNavServices.reFormatV100(json,     sessionSingleton,  threadsingleton,  isSubLocalQuery  ) ;
			done = true ;
		} catch (Exception e1) {
			ENORelNavSystemServices.doPrintln("ERROR while calling the reFormat Java API.") ;
			e1.printStackTrace();
		
		}
		
		   sessionSingleton.currentTime(" RIPE Step 3 apres Format  : ")	;

          sessionSingleton.currentTime("callGenericInternalQuery Fin  : ")	;
		      	
	return done ;
}


/**
 * Same sequence as callGenericInternalQuery, logged under its own name.
 */
private boolean callGenericExternalQuery(ENORelNavContext context,   ENOSessionSingleton sessionSingleton,  ENOThreadSingleton threadsingleton, boolean isSubLocalQuery, ENORelNavThreadContext relNavThreadContext  ) {
    
	System.out.println("\n callGenericExternalQuery : " + relNavThreadContext.myDataForQuery);

	
	boolean done = false ;
	JsonObject json = null ;

    sessionSingleton.currentTime("callGenericExternalQuery Debut with " + sessionSingleton.getNbPID() + " IDs : " )	;
	String batchPID = sessionSingleton.getTheWholePID()	;	

     sessionSingleton.currentTime(" RIPE Step 1 avant call Navigate  : ")	;

    sessionSingleton.currentTime(" RIPE Step 2 apres call Navigate , avant Format  : ")	;
   
		try {
			ENORelNavServices reNavServices = new ENORelNavServices() ;

			reNavServices.reFormatV100(json,     sessionSingleton,  threadsingleton,  isSubLocalQuery ) ;
			done = true ;
		} catch (Exception e1) {
			ENORelNavSystemServices.doPrintln("ERROR while calling the reFormat Java API.") ;
			e1.printStackTrace();
		
		}
		
		   sessionSingleton.currentTime(" RIPE Step 3 apres Format  : ")	;

          sessionSingleton.currentTime("callGenericExternalQuery Fin  : ")	;
		      	
	return done ;
}

	/**
	 * Switches the TOS, passes each listed id to excludedObject, and answers with "New" and "old"
	 * (included even in counts-only mode), or with null when responses are suppressed.
	 */
	public  Response doExcludeElements(ENOSessionSingleton sessionSingleton,  ENOThreadSingleton threadsingleton, HttpServletRequest request) throws Exception {
		Response response = null  ;

		sessionSingleton.switchTOS() ;

		JsonObject newJsonResult = null ;
		JsonObject oldJsonResult = null  ;

		 // Exclude elements dépendant du Count
            for(int index = 0 ; index < sessionSingleton.getNbPID() ;  ++index) {
            	String ID = sessionSingleton.getPID(index) ; 
            	sessionSingleton.excludedObject( ID , null) ;                    
            }
		  sessionSingleton.CleanDeletedObjects() ;
		  newJsonResult = sessionSingleton.newToJSONResult(threadsingleton) ;
		  oldJsonResult = sessionSingleton.deletedToJSONResult(threadsingleton) ;

  		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
				
  		jsonBuilder.add("New", newJsonResult);
  		jsonBuilder.add("old", oldJsonResult);
		String result   = jsonBuilder.build().toString();
		
		 if ( forget_response_odt_mod  )
				response = null ;
		 else
		response = Response.ok(result, "application/json").build();
		        
				
		return response ;
	}

}
