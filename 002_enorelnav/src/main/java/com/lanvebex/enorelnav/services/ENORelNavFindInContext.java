package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds paths between objects of the session graph by depth-first search and turns the collected
 * paths into JSON.
 */
public class ENORelNavFindInContext{

	private final String ENORELNAV_GMA_DATA = "ENORelNav_PostData.properties";
	private Map<String, String> _post_data_map = null;

	// always returns true
	public boolean ComputePath(ENOSessionSingleton session, String fromObject, String aTo, boolean from){
		// Walks from fromObject towards aTo along the from or to lists, while theCurrentPath holds
		// the objects of the branch being explored.
		ENOMAPObject fIndex = null;
		ENOMAPObject currentObj = null;
		List<String> constructedListLevel1 = null;

		fIndex = session.getENOMAPObject(fromObject);
		currentObj = session.getReferenceObject(fIndex);

		if (currentObj != null){

			session.theCurrentPath.addInList(fromObject, currentObj.myName, currentObj.myIcon, currentObj.myThumbnail);

			String excludeObject = session.getTheCurrentPID();

			// current object - recursive call

			if(from){
				constructedListLevel1 = currentObj.getFromObjectCopy();
			}
			else{
				constructedListLevel1 = currentObj.getToObjectCopy();
			}

			// check against a loop back to the current PID
			if (constructedListLevel1 != null){
				// Dropping the current PID keeps the search from stepping straight back to where
				// it came from.
				if (constructedListLevel1.contains(excludeObject)){
					ENORelNavSystemServices.doPrintln("\n ###  WARNING : Loop detected in ComputePath no 1 : STOP the path ### \n");

					// remove from the local array of children for the next loop
					constructedListLevel1.remove(excludeObject);
				}
			}

			String stopObject = aTo;

			if (constructedListLevel1 != null){
				// The destination is recorded through the session, then removed from the list so
				// the search never expands past it.
				if (constructedListLevel1.contains(aTo)){
					fIndex = session.getENOMAPObject(stopObject);
					ENOMAPObject stopPointObj = session.getReferenceObject(fIndex);

					if (stopPointObj != null){
						// add the destination in the path
						session.addInPathList(stopObject, stopPointObj.myName, stopPointObj.myIcon, stopPointObj.myThumbnail);
					}

					// remove from the local array of children for the next loop
					constructedListLevel1.remove(stopObject);
				}
			}

			// extra check against loop if the current path contains reference to any of the element to be analyzed
			if (constructedListLevel1 != null){
				// Removal goes through the iterator, because calling remove on the list inside
				// this loop would throw ConcurrentModificationException.
				Iterator<String> itr = constructedListLevel1.iterator();
				String currID = null;
				while(itr.hasNext()) {
					currID = itr.next();

					// A child already on the current path would close a cycle, so it is not
					// explored.
					if (session.theCurrentPath.Contains(currID)){
						ENORelNavSystemServices.doPrintln("\n ###  WARNING : Loop detected in ComputePath no 2 : STOP the path ### \n");

						// remove from the local array of children for the next loop
						itr.remove();					
					}
				}	
				// end  extra loop check
			}


			if (constructedListLevel1  != null){
				int listSize = constructedListLevel1.size();

				for (int i=0;i<listSize;i++) {
					ComputePath(session, constructedListLevel1.get(i), aTo, from);
				}//for
			}//if


			// Pops the object pushed above only after every child is explored, so sibling branches
			// share the same path prefix.
			session.theCurrentPath.removeLast();
		}//if

		return true;
	}// ComputePath

	/**
	 * Merges the entries of every stored path into one "paths" array and skips null parts. Paths
	 * of 2 and 3 entries give 5 entries, and no paths give {"paths":[]}.
	 */
	public JsonObject reFormat(ENOSessionSingleton session) throws Exception {

		JsonObject JSONpaths = null;

		List<ENOMAPPath> listWithStructure = session.theListOfPath;
		JsonArrayBuilder pathsArray = Json.createArrayBuilder();

		int listPathSize = listWithStructure.size();
		for (int i=0;i<listPathSize;i++) {
			JsonArray aPath = listWithStructure.get(i).getJSONPart();
			if (aPath != null){
				int pathSize = aPath.size();

				for (int j=0; j<pathSize;j++){
					pathsArray.add(aPath.get(j));
				}
			}
		}//for (int i=0;i< listPathSize;i++)

		JsonObjectBuilder JSONBuilder = Json.createObjectBuilder();
		JSONBuilder.add("paths", pathsArray);	

		JSONpaths = JSONBuilder.build();

		return JSONpaths;

	}//reFormat

}
