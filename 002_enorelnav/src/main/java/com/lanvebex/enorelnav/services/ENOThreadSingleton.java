package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/*
 * 
 * This class is used to have a specific instance per Thread
 * 
 */

public class ENOThreadSingleton {
	

	// Current command executed
	public String myCurrentCommand ="";
	
	
	/*
	 * 
	 * Remaining elements to be expanded from the inputs of the global query (ID of the subgraph)
	 * 
	 */
	public List<String> remainingPIDArray = new ArrayList<String>();
	
	/*
	 * 
	 * inInputCountIDArray : list of the count between the first inputs. This list is dealed in the same order than remainingPIDArray
	 * inInputCountUniqueKeyArray : list of the keys associated to the items in inInputCountIDArray to be able to check if this item has already been expanded
	 * 
	 */
	
	public List<String> inInputCountIDArray = new ArrayList<String>();
	public List<String> inInputCountUniqueKeyArray = new ArrayList<String>();
	
	/*
	 * 
	 * inInputNestedObjectArray : Map with the ID and level of the nested objects
	 * 
	 */
	
	public HashMap<String, String> inInputNestedObjectArray = new HashMap<String, String>();
	
	/*
	 * 
	 * myGlobalSourceID : the current ID extracted
	 * 
	 */
	
	public String myGlobalSourceID = "";
	
	/*
	 * 
	 * myThreadMustUseGlobalSourceID : set if the extraction must start from an ID which is not the first item in remaining PIDArray list
	 * 
	 */
	
	public boolean myThreadMustUseGlobalSourceID = false;
	
	/*
	 * 
	 * myIsLocalInstanceComputation : set for a computation on the local instance
	*/
	
	public boolean myIsLocalInstanceComputation = false;
	
	/*
	 * 
	 * myObjInInput : the sourceID object in input if the extraction is not extracted from the main entry
	 * 
	 */
	
	public ENOMAPObject myObjInInput = null;
	
	/*
	 * 
	 * myCurrentRelationType : the current RelationType filter (internal code) extracted
	 * 
	 */
	
	public String myCurrentRelationType = "";
	
	/*
	 * 
	 * myCurrentDirection : the current Direction filter extracted	 
	 */
	
	public String myCurrentDirection = "";

	/*
	 * 
	 * myDirectioncheck : the check on myCurrentDirection	 
	 */
	
	public boolean myDirectioncheck = true;

	/*
	 * 
	 * myaddEcosystemForextracted : to be part of the IR, the ecosystem of the object need to be extracted as well
	 * myNewIDsInTOS : the list of new IDs which have not the Application or Role filters checked
	 * 
	 */
	
	public boolean myaddEcosystemForextracted = true;
	
	public List<String>  myNewIDsInTOS = new ArrayList<String>();

	/*
	 * 
	 * transactionIDObjectMap : Map between the TransactionID and the list of Extracted elements in the scope of the session
	 * transactionIDCountMap : Map between the TransactionID and the list of Count pending elements in the scope of the session
	 * transactionIDRelationMap : Map between the TransactionID and the list of Relation extracted in the scope of the session
	 * myMinTransactionID and myMaxTransactionID : to delimitate the scope of the transactionIDs created in this session	 
	 */
	
	public Map<Integer,List<ENOMAPObject>> transactionIDObjectMap = new HashMap<Integer,List<ENOMAPObject>>();
	public Map<Integer,List<ENOMAPCountObject>> transactionIDCountMap = new HashMap<Integer,List<ENOMAPCountObject>>();
	public Map<Integer,List<ENOMAPRelation>> transactionIDRelationMap = new HashMap<Integer,List<ENOMAPRelation>>();
	
	public int myMinTransactionID = 0;
	public int myMaxTransactionID = 0;

	// ENORelNavContext to be used in a MultiThread extraction session
	public ENORelNavContext myCurrentContext = null;
	
	/**
	 * Lists remainingPIDArray in order under "Objects", so ["A","B"] gives {"Objects":["A","B"]}.
	 * It returns null, not an empty object, when nothing remains.
	 */
	public JsonObject remainingItems() throws Exception{
		
		//convert the remaining items
		JsonObject JSONResponse = null;
		int listSize = remainingPIDArray.size();
		if (listSize > 0){
			JsonArrayBuilder theJSONArray = Json.createArrayBuilder();
		 	for (int i=0; i < listSize ; i++){
		 		theJSONArray.add(remainingPIDArray.get(i));
		 	}//for (int i=0; i < listSize ; i++)
		 	
		 	JsonObjectBuilder JSONBuilder = Json.createObjectBuilder();
		 	JSONBuilder.add("Objects", theJSONArray);	

		 	JSONResponse = JSONBuilder.build();
		}//if (listSize > 0)
		
		return JSONResponse;
	}
	 
	
	public Context getdbContext(){
		
		// Null while myCurrentContext is unset; otherwise the call goes to that context.
		if (myCurrentContext == null)
			return null;
		
		return myCurrentContext.getdbContext();
	}
}
