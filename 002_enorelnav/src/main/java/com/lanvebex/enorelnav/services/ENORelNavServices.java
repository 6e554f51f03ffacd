package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Turns navigation and where-used JSON into ENOMAPObject nodes and ENOMAPRelation links stored in
 * the session, and counts them.
 */
public class ENORelNavServices {

	private final Logger				_log						= Logger.getLogger("com.lanvebex.enorelnav.services");
	private String						_serviceid					= "PADNavigate";
	private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();
	private static final List<String>	theKnownAttributes			= Arrays.asList(new String[] { "matches", "physicalid",
			"ds6w:label", "ds6w:type", "ds6w:responsible", "type_icon_url", "ds6w:identifier", "preview_url",
			"ds6w:modified", "ds6w:globaltype", "to", "from", "paths", "ghost" });
	static String						myLastFullAction			= "";
	/**
	 * These flags depend only on whether the variable is set. They are read once when the class
	 * loads, so changing the environment later has no effect.
	 */
	static boolean						forget_response_odt_mod		= System.getenv("MAP_FORGET_RESPONSE_FOR_ODT") != null;
	static boolean						forget_test_ticket_odt_mod	= System.getenv("MAP_NO_CHECK_TICKET") != null;
	static boolean						use_old_count_management_for_odt_mod = System.getenv("MAP_USE_OLD_COUNT_MANAGEMENT_ODT") != null;
	static ENORelNavFetch				finalFetchService			= new ENORelNavFetch();
	static final boolean				odt_mod						= System.getenv("ADL_ODT_IN") != null;
	static final String					theRefStampAttribut			= "cestamp";

	private static Map<String, List<String>> _map_type_from_Taxo_info	= null;

	// put on or of the default ON displaytime status of the MAP cockpit (DISPLAYTIME
	// Add a export variable on server MAP_DISPLAY_TIME_TRUE=Yes
	static final boolean				defaulDisplaytimeEnv		= System.getenv("MAP_DISPLAY_TIME_TRUE") != null;

	//
	// reFormat the navigation json to the rest node and Link Json
	//
	public JsonObject reFormat(JsonObject jsonObject, ENOSessionSingleton currsession, ENOThreadSingleton currthread) throws Exception {

		_log.entering(this.getClass().getName(), "reFormat");

		// The input is returned unchanged. The converted Objects/Links result is only published
		// through currsession.theCurrenrResult.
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
		HashMap<String, String> iHashID = new HashMap<String, String>();

		boolean iFoundAttribut = false;
		boolean iFoundID = false;									// in the case it was not in the list the Connection will ne beigng established

		if (jsonObject != null) ENORelNavSystemServices.doPrintln("input : " + jsonObject.toString());

		// attributes and pathmanagement
		JsonArray iResults = jsonObject.getJsonArray("results");

		if (iResults != null) {
			int results_size = iResults.size();
			JsonArrayBuilder ObjectArrayBuilder = Json.createArrayBuilder();

			JsonArrayBuilder LinkArrayBuilder = Json.createArrayBuilder();

			for (int iIndex = 0; iIndex < iResults.size(); iIndex++) {

				JsonObject jobj = iResults.getJsonObject(iIndex);
				JsonArray jattr = jobj.getJsonArray("attributes");
				JsonArray jpath = jobj.getJsonArray("path");
				JsonObjectBuilder ObjectBuilder = Json.createObjectBuilder();

				if (jattr != null) {

					int length = jattr.size();
					// icounted is never reset inside the loop. Once one result is counted, every
					// later node and relation in this call is also counted.
					if (length > 1 && currsession.coutManagement) {

						// corresponds so at the end of a path
						currsession.currentCount++;
						icounted = true;
					}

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
						JsonValue jValueid = jattrobj.get("physicalid");

						if (jValueid != null) {
							iObjectid = itemValue = jValueid.toString();

							// If a named physicalid attribute follows, its "Id" replaces this one,
							// because JsonObjectBuilder keeps the last value added for a name.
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

						if (jValuename != null) {
							iname = jValuename.toString();
							// Every attribute carrying "name" must also carry "value", or
							// toString() fails on null.
							ivalue = jValuevalue.toString();

							// The checks use substring matching, so their order decides the
							// mapping. "icon" is tested first, so "type_icon_url" becomes icon_url
							// and never reaches the type branch.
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

					// A node is emitted only if a "name" attribute containing "physicalid" was
					// seen. A bare "physicalid" key adds Id and model_type but does not set
					// iFoundID.
					if (iFoundAttribut && iFoundID) {
						JsonObject theNode = ObjectBuilder.build();

						currsession.addInobjectInSessionList(theNode);
						ObjectArrayBuilder.add(theNode);

						ENORelNavSystemServices.doPrintln("\n\n current item  : " + theNode.toString());
						ENORelNavSystemServices.doPrintln("\n\n END current item  ");

						// in some configuration the link provide dids...
						// so this stack must be used to recognize those cases

						if (!iDid.isEmpty() && !iObjectid.isEmpty()) {
							// JsonValue.toString() keeps the JSON quotes of a string, so they are
							// stripped before the did-to-physicalid pair is stored in iHashID.
							iDid = iDid.replaceAll("\"", "");
							iObjectid = iObjectid.replaceAll("\"", "");
							iHashID.put(iDid, iObjectid);
						}

						ENOMAPObject oobject = new ENOMAPObject(iObjectid, iLabel, iDid, iIcon, iType, iRefidNode);

						if (oobject != null) {
							oobject.myIdentifier = iIdentifier;
							oobject.myModified = iModified;
							oobject.myResponsible = iResponsible;
						}
						// The object gets the running session count as it stands after this result
						// was counted.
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

					iRefidNode = "";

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

						// When the start entry has length 5, both ends are replaced by the ids
						// recorded in iHashID for this call. An end whose key was never recorded
						// becomes null.
						if (iRefstart.length() == 5) {
							iRefstart = iHashID.get(iRefstart);
							ilinkendid = iHashID.get(ilinkendid);
						}
						ENOMAPRelation oRelation = currsession.AddAndGet(new ENOMAPRelation(ilinklabel, ilinkdid, ilinkicon, ilinktype, ilinkrefid, iRefstart, ilinkendid,
								(imapgarbage ? 1 : 0)));

						this.doCountManagement(oRelation, currsession, currthread, icounted);

					}

					JsonObject LinkObject = null;

					LinkObject = PathBuilder.build();

					// The link JSON is recorded and returned for every path, even when no relation
					// was created.
					currsession.addInlinkInSessionList(LinkObject);

					LinkArrayBuilder.add(LinkObject);
				}
			}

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
		// Only a name containing "_from" selects direction 1. "_to" and every other name keep the
		// default 2.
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
				// In debug mode input_object must be an object with a string physicalid, and
				// output_object entries must be objects. Otherwise both must be plain strings, or
				// getString throws.
				String iInputRefidNode = (debug) ? jobj.getJsonObject("input_object").getString("physicalid") : jobj.getString("input_object");

				JsonObjectBuilder ObjectBuilder = Json.createObjectBuilder();

				if (jattr != null) {
					int length = jattr.size();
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

						if (debug) // debug
						{
							JsonObject jattrobj = jattr.getJsonObject(iIndexAttr);

							JsonValue jValueid = jattrobj.get("physicalid");

							if (jValueid != null) {
								// In debug mode ids come from toString(), so they keep their JSON
								// quotes, unlike the getString() ids of the other branch.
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
							iObjectid = jattr.getString(iIndexAttr);
							iRefidNode = iObjectid;
							iFoundAttribut = true;
						}

						// iFoundAttribut is not reset between entries. A later debug entry without
						// physicalid reuses the previous id.
						if (iFoundAttribut) {

							ENOMAPObject otarget = new ENOMAPObject(iObjectid, iLabel, iDid, iIcon, iType, igarbage);

							currsession.AddAndGet(otarget);

							ilinkstartid = iInputRefidNode;
							ilinkendid = iObjectid;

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
	 * Delegates with a new ENOThreadSingleton, so no caller thread state is passed on.
	 */
	public JsonObject reFormatV100(JsonObject jsonObject, ENOSessionSingleton currsession, boolean z) throws Exception {
		return reFormatV100(jsonObject, currsession, new ENOThreadSingleton(), z);
	}

}
