package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Core class which expose all the available methods for resolving the queries.
 */
public class ENORelNavServices {

	/**
	 * A shared instance used for computed-path lookups; doGetInstances also creates its own
	 * instance for getDataForQuery.
	 */
	private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();
	private final Logger _log = Logger.getLogger("com.lanvebex.enorelnav.services");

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
				// Counting is used only when the result has more than two entries. currentCount is
				// increased once per call, so every object and relation added by this call shares
				// that count id.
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
				// In debug mode each output entry is an object with physicalid and label.
				// Otherwise it is a plain id string. In debug mode input_object is never read from
				// the entry, so target and the self-link check keep its initial value.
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
					// Each output object is linked to the input object by an "Implement" relation
					// at level 3, with the output as source; the other relation fields stay empty.
					String destination = "Implement";
					String source = "";
					int level = 3;
					String target = input_object;
					for (int j = 0; j < jsonArrayForOutput.size(); j++) {
						if (b_extraCheck) {

							JsonObject joboutput = jsonArrayForOutput.getJsonObject(j);
							JsonValue name_outputValue = joboutput.get("physicalid");
							if (name_outputValue != null) {
								// toString() gives the JSON text, so a string value keeps its
								// surrounding quotes.
								id = name_outputValue.toString();
								source = id;
								// Once set, nNewObject stays 1 for the rest of the array. A later
								// entry without physicalid therefore reuses the previous id.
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

						// Self-links, where the output equals the input, are skipped.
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

		// The input is returned as is; the results are stored in the singleton.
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
		boolean bFound = false;
		boolean AllowNewCount = true;

		/**
		 * Check if key already exists in previous search => prevent from re-do the
		 * count on existed area from input
		 **/

		if (null != current_relation && threadSingleton != null) {
			// Relations whose count key was already in this thread's input are left untouched:
			// they are neither recounted nor reset.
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

				// Objects named in the input command are extracted both before and after counting.
				// This step clears any earlier count key, and the step after counting undoes any
				// grouping applied below, so these objects never end up hidden in a group.
				if (singleton.isInInputCmd(targetforcount)) {
					doExtractObject(targetforcount, singleton);
				}

				// Group only when the target is not already in a count and has fewer than two
				// relations in total.
				if (future_target_object != null && future_target_object.myCountUniqueKey.isEmpty() && nNbSource < 2) {
					String sub_group = getExtensionKeyFromRelation(current_relation);

					/**
					 * Count by TYPE object instead by destination ?
					 **/
					if (singleton.myUseObjectTypeModeOnCount) {
						// In type mode the group key is the target object's type with no
						// sub-group, and dynamic attributes are dropped from the group.
						firstTouch_type = future_target_object.getTypeForCount();
						sub_group = "";
					}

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
					future_target_object.myCountUniqueKey = existing_count.getUniqueKey();
					// The count key is also copied to the private reference object, so both sit
					// under the same group.
					if (future_target_object.myPrivateType != 0) {
						if (!future_target_object.myPrivateReferenceObject.isEmpty()) {
							ENOMAPObject future_target_object_ref = singleton.getENOMAPObject(future_target_object.myPrivateReferenceObject);
							if (future_target_object_ref != null) {
								future_target_object_ref.myCountUniqueKey = existing_count.getUniqueKey();
							}
						}
					}

				} else {
					// Reached when the target is already counted or has two or more relations;
					// only the second case extracts it.
					if (nNbSource > 1) {
						doExtractObject(targetforcount, singleton);
					}
				}
				if (singleton.isInInputCmd(targetforcount)) {
					doExtractObject(targetforcount, singleton);
				}
			} else {
				// This is the uncounted path. A target that was grouped earlier is extracted so it
				// shows again, and then the relation's count is reset.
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
		// Always returns true.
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
		boolean bFindAndCompute = false;
		boolean doExtract = true;
		// An empty id does nothing, and the method returns false.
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
				// A private reference object is extracted with its owner and removed from the
				// previous set.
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
				// Every relation whose target is this object is extracted and leaves its count
				// group.
				List input_relations_list = singleton.getENOMAPRelationFromTarget(idObject);
				int nSize = input_relations_list.size();
				for (int it = 0; it < nSize; it++) {
					ENOMAPRelation temp_relation = (ENOMAPRelation) input_relations_list.get(it);
					if (null != temp_relation) {
						// Read the count key before it is cleared a few lines below; it is needed
						// to find the group this relation leaves.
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

						if (count != null) {
							ENOMAPCountObject useCount = count;
							// When the group belongs to a super count, the last-used source is
							// taken from that super group rather than from the group itself.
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
							// The last member has gone, so the group moves to the old TOS.
							if (0 == nbDedans) {
								singleton.addInOldTOS(count); // add count in Count Old
								singleton.removeFromTOS(count); // remove count from Count TOS
							} else if (singleton.myAllowSingleCount) // count Cp is still active even if we have only
																		// one output for the side
							{
								singleton.addInNewTOS(count); // Add group back to TOS
							} else {
								// Without single counts, a group left with one member is
								// dissolved. Its last relation and that relation's target, with
								// any private reference, are extracted, and the group is retired.
								// For example, a group of 3 losing one member keeps 2 and stays
								// shown; a group of 2 losing one is dissolved.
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
		// Builds a comma-separated list of quoted ids and skips empty ones. For example, A and B
		// give "A","B". HashSet order is unspecified, so the id order varies.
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

		// With no ids there is nothing to query, and the call counts as a success.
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
					if (!list_of_rel_types.isEmpty()) {
						// Builds a JSON-style array of relationship types, for example
						// ["T1","T2"], and switches to the generic query. An empty list replaces
						// the placeholder with an empty string.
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
				// These session fields are set before callGenericQuery, which receives the
				// singleton.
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
}
