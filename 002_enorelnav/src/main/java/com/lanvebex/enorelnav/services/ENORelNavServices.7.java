package com.lanvebex.enorelnav.services;

import com.lanvebex.enorelstatus.services.ENOStatusSRDefinition;
import com.lanvebex.enorelstatus.services.ENOStatusTOS;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class ENORelNavServices {
	
	private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();
	/**
	 * Read once when the class loads. Any value of the variable, even an empty one, turns it on.
	 */
	static boolean forget_response_odt_mod  = (System.getenv("MAP_FORGET_RESPONSE_FOR_ODT") != null);
	static ENORelNavFetch finalFetchService =new ENORelNavFetch();
	/**
	 * Type-to-taxonomy-path cache. It is static, so it is shared by all instances and kept for the
	 * life of the class.
	 */
	private static Map<String,List<String>>_map_type_from_Taxo_info=null;

	public void postUpdateSynchroStatus(ENOSessionSingleton mySession,ENOStatusTOS theTOS)
			throws Exception {

		if (theTOS != null) {
			for (int i = 0;i<theTOS.getSRNbr();i++ ) {
				ENOStatusSRDefinition theSR = theTOS.getSR(i);
				if (theSR != null) {
					ENOMAPRelation theRel = mySession.getENOMAPRelation(theSR.myParentRelationId);
					// Empty stamps are skipped so they never overwrite a status already stored.
					if (theRel != null && theRel.myENOMAPSubPathArray != null && !theSR.myStampValue.isEmpty()) {
						for (int j = 0;j<theRel.myENOMAPSubPathArray.size();j++) {
							ENOMAPSubPath theSubPath = theRel.myENOMAPSubPathArray.get(j);
							if (theSubPath != null) {
								List<ENOStatusSRDefinition> theSRList = theSubPath.getSRDefinitions();
								if (theSRList != null) {
									for (int h = 0;h<theSRList.size(); h++) {
										// The stamp is written at the rank number of the matching
										// definition, so myStatus must already be at least that
										// long.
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
							// Stamps are blanked rather than removed, so list sizes and rank
							// positions stay valid for later updates.
							theStampList.set(j, "");
						}
					}
				}
			}
		}
						
		}
	}

	public String getExtensionKeyFromRelation(ENOMAPRelation theRel) {
		String aValue = "";
		// A null relation gives an empty key.
		if (theRel != null) {
			aValue = theRel.getExtendedCountKey();
		}
		return aValue;
	}

	public Response doRemove(ENOSessionSingleton mySession,ENOThreadSingleton theThread,HttpServletRequest request)throws Exception{
		
		Response theFinalResponse = null;
		
		// switchTOS runs before the removals. The single-count check runs before deleted objects
		// are cleaned, so it still sees them.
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
		
		// When the environment flag is set, this method returns null instead of a response.
		if (!forget_response_odt_mod) {
			theFinalResponse = Response.ok(ch, "application/json").build();
		}

		return theFinalResponse;

	};
	
	/**
	 * Example: with a maximum of 100 and 130 PIDs, the first 100 stay in the session and the other
	 * 30 go to remainingPIDArray. That list is cleared first so leftovers from a previous call are
	 * never reused.
	 */
	public boolean manageMaxItemInInput(ENOSessionSingleton mySession,ENOThreadSingleton theThread) {
		boolean isOK = true;
		
		int aNbInput = mySession.getNbPID();
		int aMax = finalBbaseServices.getNbMaxInputIntem();
		theThread.remainingPIDArray.clear();
		if (aNbInput > aMax) {
			List<String> aZoneArray = new ArrayList<String>();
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

	public boolean manageCountInInput(ENOSessionSingleton mySession,
			ENOThreadSingleton theThread) {
		boolean isOK = true;
		
		
		// Count expansion runs only in super-count mode. The per-thread input count arrays are
		// reset on every call, so values from an earlier request never leak into this one.
		if (mySession.myUseSuperCount) {
		
			mySession.myEcoSystemWithCountInput = false;
		
			int nbPID = mySession.getNbPID();
			boolean OneCount = false;
			theThread.inInputCountIDArray.clear();
			theThread.inInputCountUniqueKeyArray.clear();
			theThread.inInputNestedObjectArray.clear();
			theThread.myGlobalSourceID = "";
			
			// For "splitCount" the PID list is left untouched. Only the global source id is set,
			// preferring the count's last used source over its original source.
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
					// A count PID is replaced by every session object of private type 0 whose
					// count unique key is the count's own key or one of its myCountList keys.
					// Non-count PIDs pass through unchanged.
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
	 * A PID counts as a possible count id only when splitting on "_" gives at least two parts. If
	 * the first two parts are both 32 characters long, it is taken as two physical ids joined by
	 * "_" and is not a count. For example "ab_3" qualifies, but two 32-character ids joined by "_"
	 * do not. With inputCheck set and a session given, the id must also resolve to a count object
	 * in the session.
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

	public ArrayList<String> getRelationByTypeFromInput(ENOSessionSingleton mySession,
			ENOThreadSingleton theThread) throws Exception {
		ArrayList<String> aRetour = null;
		ArrayList<String> aTypeCollector = new ArrayList<String>(); 
		if(null==_map_type_from_Taxo_info) _map_type_from_Taxo_info= new HashMap<String,List<String>>();
		for (int i=0;i<mySession.getNbPID();i++) {
			ENOMAPObject anObj = mySession.getENOMAPObject(mySession.getPID(i));
			if (anObj != null) {
				String aType = anObj.myType;
					if (!aType.isEmpty()) {
					if (!aTypeCollector.contains(aType)) 
						aTypeCollector.add(aType);				
				}	
				{
					// Only the first taxonomy path is cached, and only the first time a type is
					// seen. For example "A/B/C,D/E" caches [A, B, C].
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
				
				if (aHierachy != null) {

					//if it is not the topest we add the topest
					if (!aHierachy.contains("All_Types"))
						aHierachy.add(0,"All_Types");				
					boolean aStop = false;
					// Walks from the most specific type up to "All_Types" and gathers the
					// relations of every level.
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
			// Going through a HashSet drops duplicates, but the resulting order is not defined.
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
				// "in" keeps names containing "_from" and "out" keeps names containing "_to". Any
				// other non-empty direction keeps names containing "_".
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
		// Returns null, not an empty list, when no relation was found.
		return aRetour;
	}
	
	public Map<String,List<String>> getHirachyFromTaxo(){
		return _map_type_from_Taxo_info;
	}

	public boolean isModified(ENOSessionSingleton mySession,ENOMAPObject anObj, Map<String, String> anAttrMap) {
		boolean isModified = false;
		if (anObj != null && anAttrMap != null && !anAttrMap.isEmpty()) {
			String aStamp = anObj.myDynamicAttrributes.get("cestamp");
			String aCompStamp = anAttrMap.get("cestamp");
			// An object counts as modified only when both stamps exist and differ. A missing stamp
			// on either side gives false.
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
	 * Temporarily switches the session to a populate-only navigation over the new instance
	 * objects, then restores the action, switch mode and direction check.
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
				// Only objects with a non-zero private type become PIDs for this navigation.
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
	 * Groups the new relations and count objects by "type###direction". Every key seen more than
	 * once gets one new count object per input count id. Each new count object takes the matching
	 * uncounted relations and count objects whose last used source is that input id. This method
	 * always returns false.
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
					String theKeyDup = (String) idupRel.next();
				
					String aSourcePart = "";
					String aSourcePID = "";
					String [] theSplitKeyDup = theKeyDup.split("###");
					// The direction is parsed back from the key built above. A type or name that
					// itself contains "###" gives more than two parts and the key is skipped.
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
						
							// The session counter is bumped before each new count object, so each
							// one gets its own id.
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
	
	public boolean doGetRESTState(JsonObject ObjectChilds)   {
		boolean aREST = false;
		if (ObjectChilds == null)
			return aREST;
	    	  
	    	  try {
	    	  // An absent or non-boolean "trueREST" yields false.
	    	  aREST=ObjectChilds.getBoolean("trueREST",false);
	    	  }
	    	  catch (Exception e) {
	    	
	    		  }	  
		
		return aREST;
	}
}
