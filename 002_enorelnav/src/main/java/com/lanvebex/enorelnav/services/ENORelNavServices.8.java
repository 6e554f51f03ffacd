package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.List;

public class ENORelNavServices {
	/* 
	 * Set to true when System env variable ADL_ODT_IN is defined
	 */
	static final boolean odt_mod=(System.getenv("ADL_ODT_IN")!=null);
	/*
	 * Set to true when System env variable MAP_FORGET_RESPONSE_FOR_ODT is defined
	 * In that case the regular work is still done but no response is returned
	 */
	static boolean forget_response_odt_mod = (System.getenv("MAP_FORGET_RESPONSE_FOR_ODT") != null);
	/** 
	 * Returns false when the definition of the current relation type lists inputs to return
	 * and the input object has none of these taxonomies.
	 */
	public boolean postCheckForUnwantedRelations(ENOThreadSingleton myThreadData) {

		// A relation with no definition, or whose definition lists no inputs to return, is kept.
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
		if(theCurrentRelationDefinition!=null) {
			if(theCurrentRelationDefinition.hasInputToReturn()) {
				ArrayList<String> lsofInputToReturn = theCurrentRelationDefinition.getInputToReturn() ;
				// Once inputs to return are listed, the relation is rejected unless at least one
				// listed taxonomy is in the input's taxonomies. The loop does not stop at the
				// first match, so the order of the list does not matter.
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
	
	public String doGetTestId(JsonObject jsonObject) {
		// This default is returned when the object is null, has no testId, or reading it fails; a
		// failure is only logged.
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

		// The auto-by-type action passes through unchanged, as does any action when the direction
		// is empty or the direction check is off. Example: direction "in" gives suffix "_from", so
		// "#a_from#b_to#" becomes "#a_from#". A direction other than in or out keeps every part
		// that holds "_".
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
							// Restarting from "#" means the result is "#" when no part matches.
							// The empty part produced by a leading "#" is skipped below.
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
	
	public Response doRetrieveElementFromSidePanel(ArrayList<String> myobjectPIDsCollection,ENOSessionSingleton destSession, ENOThreadSingleton myThreadData,  ENOSessionSingleton sourceSession ) {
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

				// Only pids known to the source session and not yet in the destination are
				// handled.
				if(currentobject!=null && currentobjectInDest==null ) {	
					/* add inside all needed relations and also may be some of their instances */
					objectRelations=sourceSession.getENOMAPRelationFromSource(curPid);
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
					// Relations that target the object's instances are copied only when their
					// source is already in the destination; no private-reference lookup is made
					// here.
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

				// The object, its instances and its private reference (when myPrivateType is
				// nonzero) are copied only if at least one relation was attached. Otherwise
				// nothing of it reaches the destination.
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
		return resp;
	}
	
	/**
	 * Merges the whole other session in one pass. An absent object is added and marked new. For a
	 * present private object, the session's own copy is passed to AddAndGet again. A present
	 * public object gets the union of both instance lists and is marked new if that list grew; if
	 * it holds a count key, it is extracted and marked new. Relations and counts are always passed
	 * to AddAndGet, but only the previously absent ones are marked new.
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

			// isnew must be read before AddAndGet; once the relation is added, the lookup would
			// always find it.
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
		// The single-count check and the cleanup of deleted objects run before the JSON is built,
		// so the returned diff reflects both.
		postCheckForSingleCount(session, myThreadData);
		session.CleanDeletedObjects();
		JsonObject newjsonobj = session.newToJSONResult(myThreadData);
		JsonObject oldjsonobj = session.deletedToJSONResult(myThreadData);
		builder = Json.createObjectBuilder();
		builder.add("New", newjsonobj);
		// When the session handles counts only, the "old" part is left out.
		if(!session.mycountsOnly)
		{
			builder.add("old", oldjsonobj);
		}
		JsonObject result = builder.build();
		mainresult=result.toString();
		
		// In this mode the merge is still done, but the caller gets a null response.
		if (forget_response_odt_mod) {
			res=null;
		}
		else {
			res=Response.ok(mainresult, MediaType.APPLICATION_JSON).build();
		}
		return res;

	}
	
	/**
	 * Groups every object, relation and count of the other session by myLocalTransactionID into
	 * the thread maps, so that doRetrieveAllElementsFromOtherSessionStep can merge them one
	 * transaction id at a time. Only the minimum is reset here; the maps and myMaxTransactionID
	 * keep whatever they held before the call.
	 */
	public boolean doRetrieveAllElementsFromOtherSessionInit(ENOSessionSingleton session, ENOThreadSingleton myThreadData, ENOSessionSingleton otherSession) throws Exception {
		// Any id below 99999 replaces this start value. If every id is 99999 or more, the minimum
		// stays 99999.
		myThreadData.myMinTransactionID = 99999;

		ArrayList<ENOMAPObject> myPreviousRes =null;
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
					// The minimum and maximum only change when an id is first seen. Later elements
					// with the same id are just appended to that id's list.
					myThreadData.myMinTransactionID= Math.min(myThreadData.myMinTransactionID, transactionID);
					myThreadData.myMaxTransactionID= Math.max(myThreadData.myMaxTransactionID, transactionID);
				}
			}
		}
		ArrayList<ENOMAPRelation> myPreviousLinkRes =null;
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
		ArrayList<ENOMAPCountObject> myPreviousCountRes =null;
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
		JsonObject result = null;
		JsonObject newjsonobj;
		JsonObject oldjsonobj;
		JsonObjectBuilder builder;
		// save for restore later
		boolean origionalValueImport = session.myFullImportIsOn;
		// Full import is forced on while this transaction is merged and put back just before
		// returning. An exception thrown in between leaves it on.
		session.myFullImportIsOn = true;

		ENOMAPObject currentobjInRes, currentobjectInOutSession;
		// An id with no group skips that part. The JSON is still built from what the session
		// reports as new and deleted.
		ArrayList<ENOMAPObject> myPreviousRes = myThreadData.transactionIDObjectMap.get(id);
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
		ArrayList<ENOMAPRelation> myPreviousLinkRes = myThreadData.transactionIDRelationMap.get(id);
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
						// Unlike the single-pass merge, a relation that already exists and carries
						// a count key has its count treated again.
						if(currentOne!=null&&!currentOne.myCountUniqueKey.isEmpty()) {
							// the relation already exists: treat its count
							doExtractRelation(currentOne.getKey(), session,myThreadData);

						}
					}
				}
			}
		}
		ArrayList<ENOMAPCountObject> myPreviousCountRes = myThreadData.transactionIDCountMap.get(id);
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
		// The collapse variant of the deleted list is used, and "old" is always included here,
		// even for a counts-only session.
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
	
}
