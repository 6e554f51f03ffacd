/*
 * Runs one navigation request and returns its JSON answer. SendRequest picks the query payload
 * from three sources, builds it through getDataForQuery only when the session holds none, then
 * calls CVNavigate with the thread context's Context when one is present, or answers with an empty
 * result when the session has no input PID. It then adds the elapsed time and call count to the
 * session and appends this call's PID count and duration to two " # "-separated history strings.
 */
package com.lanvebex.enorelnav.services;

import com.lanvebex.cv.query.navigation.CVNavigate;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import matrix.db.Context;

public class ENORelNavConnection {

	// methode call navigate
	public JsonObject SendRequest(Context context, ENOSessionSingleton usersession, String inputStr, ENORelNavThreadContext pMyThreadContext) throws Exception {

		// get information from Session Singleton usersession
		JsonObject response = null;

		usersession.debugMode();

		usersession.currentTime(" RIPE Step 1.1 SendRequest debut  : ");

		long startTimeNanos = System.nanoTime();

		JsonObject batchOutputObject = Json.createObjectBuilder().build();

		InputStream navigateInputStream = null;

		String resolveDataQuery = "";
		String warpperForPRD = "";
		String inputStr2 = inputStr;

		String typeForExpand = "";

		// RECUPERATION DES DATA POUR LA JQL avec optimisation ultime
		if (usersession.resolveDataQuery.isEmpty()) {

			// Default query format used when the session gives no where-used format of its own.
			typeForExpand = "ENORELNAV_WHERE_USED";  

			if (!usersession.whereUsedFormat.isEmpty()) {
				typeForExpand = usersession.whereUsedFormat;
			}

			warpperForPRD = getDataForQuery(typeForExpand, inputStr2);
		} else {
			warpperForPRD = usersession.resolveDataQuery;
		}

		// query data of the thread context takes precedence
		if (pMyThreadContext != null) {
			// A non-empty payload on the thread context overrides both the session payload and the
			// one built above.
			if (!pMyThreadContext.myDataForQuery.isEmpty()) {
				warpperForPRD = pMyThreadContext.myDataForQuery;
			}

		}


		ENORelNavSystemServices.doPrintln("\n\n getDataForQuery   : \n\n" + warpperForPRD + "\n\n");


		// The payload goes to the navigation service as a byte stream encoded with the platform
		// default charset.
		navigateInputStream = new ByteArrayInputStream(warpperForPRD.getBytes());

		usersession.currentTime(" RIPE Step 1.2 SendRequest avant call  navigation : ");

		JsonReader navResponse = null;

		JsonObject navigateOut = null;

		
		boolean doCallenavigate = true;

		// nothing to navigate when there is no input PID

		if (usersession.getNbPID() == 0) {
			doCallenavigate = false;
		}

		long startTimeNanosNavigate = System.nanoTime();

		if (doCallenavigate) {

			String navigateresponse = "";
			Context contextCall = context;

			// The thread context's Context, when set, is used instead of the method's context
			// argument.
			if (pMyThreadContext != null) {

				if (pMyThreadContext.myContext != null) {
					contextCall = pMyThreadContext.myContext;
				}
			}

			CVNavigate compassNavService = new CVNavigate(contextCall);
			navigateresponse = compassNavService.run(navigateInputStream);

			// The service returns text, which is parsed back into a JsonObject; text that is not a
			// JSON object makes readObject throw.
			navigateInputStream = new ByteArrayInputStream(navigateresponse.getBytes());
			navResponse = Json.createReader(navigateInputStream);

			navigateOut = null;
			navigateOut = navResponse.readObject();

		} else {
			JsonObjectBuilder builderTmp = Json.createObjectBuilder();
			JsonArrayBuilder arrBuilderNavigateResult = Json.createArrayBuilder();
			JsonArray arrNavigateResult = arrBuilderNavigateResult.build();
			builderTmp.add("result", arrNavigateResult);
			builderTmp.add("version", 3);
			JsonObject content = builderTmp.build();
			navigateOut = content;

		} // not doCallenavigate

		usersession.currentTime(" RIPE Step 1.3 SendRequest apres call navigation : ");

		response = navigateOut;

		usersession.currentTime(" RIPE Step 1.4 SendRequest fin  : ");

		if (response == null) {
			ENORelNavSystemServices.doPrintln(" \n GMA response  : NULL");
		}

		ENORelNavSystemServices.doPrintln(" \n");

		long endTimeNanosNavigate = System.nanoTime();
		long elapsedTimeNanosNavigate = endTimeNanosNavigate - startTimeNanosNavigate;

		// Converts nanoseconds to whole milliseconds by integer division, so 2,500,000 ns counts
		// as 2 ms and anything under 1 ms as 0; the count also covers the logging done after the
		// call.
		elapsedTimeNanosNavigate = elapsedTimeNanosNavigate / 1000000;

		usersession.myNavigateTime = usersession.myNavigateTime + elapsedTimeNanosNavigate;
		usersession.myNbNavigateCall++;

		String myInput = String.valueOf(usersession.getNbPID());
		String myTime = String.valueOf(elapsedTimeNanosNavigate);

		// Builds a per-call history: after calls with 3 and 5 PIDs the string reads "3 # 5", and
		// the duration string follows the same pattern.
		if (usersession.myNbInputByNavigateCall.isEmpty()) {
			usersession.myNbInputByNavigateCall = myInput;
		} else {
			usersession.myNbInputByNavigateCall = usersession.myNbInputByNavigateCall + " # " + myInput;
		}

		if (usersession.myDurationByNavigateCall.isEmpty()) {
			usersession.myDurationByNavigateCall = myTime;
		} else {
			usersession.myDurationByNavigateCall = usersession.myDurationByNavigateCall + " # " + myTime;
		}

		return response;

	} // SendRequest

	// methode call getDataForQuery
	public String getDataForQuery(String SQLStrResolve, String inputStr) throws Exception {

		String outPutStrResolve = "";

		ENORelNavBaseServices myenorelnavservice = new ENORelNavBaseServices();

		outPutStrResolve = "Error";

		if (myenorelnavservice != null) {
			// Delegates to a new ENORelNavBaseServices each time, returning its result for the
			// given format and input.
			outPutStrResolve = myenorelnavservice.getDataForQuery(SQLStrResolve, inputStr);
		}

		return outPutStrResolve;

	} // getDataForQuery

} // ENORelNavConnection
