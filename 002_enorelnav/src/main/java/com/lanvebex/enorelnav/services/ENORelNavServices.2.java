package com.lanvebex.enorelnav.services;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ENORelNavServices {

	private final Logger _log = Logger.getLogger("com.lanvebex.enorelnav.services");

	/**
	 * These keys are excluded from the dynamic attribute tables. owner and cestamp are not listed,
	 * so they are read into fields and also copied as dynamic attributes.
	 */
	private final static List<String> theKnownAttributes = Arrays.asList("matches","physicalid","ds6w:label","ds6w:type", "ds6w:responsible",
			"type_icon_url","ds6w:identifier", "preview_url", "ds6w:modified", "ds6w:globaltype","to","from","paths",
			"ghost");

	
	
	/**
	 * This walks every expand result, registers the input objects, and, per output key and record,
	 * either builds objects and relations (display calls) or fills the instance stack (compute
	 * calls).
	 */
	public  JsonObject  reFormatV100 (JsonObject input,ENOSessionSingleton mySessionSingleton,ENOThreadSingleton myThreadSingleton,boolean iscomputeCall) throws Exception
	{
		_log.entering(getClass().getName(), "reFormatWU");
		// The input is returned unchanged. The work of this method is what it records in the
		// session and thread singletons.
		JsonObject result = input;
		long theStartTime = System.nanoTime();
		ENORelNavBaseServices theSubChunkUtils = new ENORelNavBaseServices();
		mySessionSingleton.setFetchDone(false);
		int debugString = 0;
		mySessionSingleton.debugMode();

		String currentType = "Is Part Of";
		// A non-empty whereUsedName replaces the default type. Records whose resolved type is
		// still "Is Part Of" create no object or relation below.
		if(!mySessionSingleton.whereUsedName.isEmpty()) {
			currentType=	mySessionSingleton.whereUsedName;
		}
		// Direction codes: 1 = from, 2 = to, 3 = implementing, 4 = implementedby, 5 = unknown
		int currentDirection = 2;
		String currentDirectionString = "";
		// "_to" is tested first, so a name containing both markers resolves to direction 2.
		if(currentType.contains("_to")) {
			currentDirection= 2;
			currentDirectionString = "to";
		}else if(currentType.contains("_from")) {
			currentDirection= 1;
			currentDirectionString = "from";

		}

		List<String> AllPids =new ArrayList<String>();
		if(iscomputeCall) {
			// The path ids are loaded only for compute calls and are read only in the
			// JSON-relations branch.
			AllPids = mySessionSingleton.getAllPIDsFromAllPaths();
		}

		
		if(null!=input) {
			ENORelNavSystemServices.doPrintln("input : "+input.toString());
		}
		if((null!=input) && (debugString != 0)) {
			System.out.println("inputfordebug : "+input.toString());
		}
		
		// An error only sets the session status; any result array is still processed.
		JsonObject error = input.getJsonObject("error");
		if(null!=error) {
			mySessionSingleton.myCurrentStatus = ENOSeverity.Error ; 
			System.out.println("\n ERROR ENOREL return Error in Navigate call : \n"+error.toString()+"\n");
		}
		JsonArray myResultForExpand  =   input.getJsonArray("result");

		if(null!=myResultForExpand) {
			int myResultForExpandSize = myResultForExpand.size();
			Map<String, String> myTableAttrs =  new HashMap<String, String>();
			Map<String, String> myTableRelAttrs =  new HashMap<String, String>();
			for(int i =0;i<myResultForExpandSize;i++) {
				JsonObject aResult = myResultForExpand.getJsonObject(i); 
				JsonObject anOutputs = aResult.getJsonObject("outputs");
				JsonObject theSrcObject = aResult.getJsonObject("input_object");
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
				

				myTableAttrs.clear();
				Set<String> aSetAttr = theSrcObject.keySet();
				// Attributes outside the known list are flattened to text. A string is kept as it
				// is, and an array of strings is joined with commas, e.g. ["a","b"] becomes "a,b".
				// Empty names and empty values are not stored.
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
				
				// An existing session object is updated in place, and a new one is created and
				// added otherwise. An empty pid leaves theMapObj null.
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
					for (String tmp : aSet) {
						boolean complete = false;
						String [] t = getRelationFromKey(tmp);
						ENOMAPRelationDefinition theCurrentRel = null;
						String theCurrentRelString= "";
						String theCurrentDirection= "";
						// Only a key that splits into exactly a name and a direction is parsed. A
						// known relation definition sets complete, which skips the pattern lookups
						// driven by "matches". Its compute path checks "from" before "to", and 5
						// is used when neither is present.
						if((null!=t)&&(t.length==2)){
							theCurrentRelString=t[0];
							currentType =theCurrentRelString;
							theCurrentDirection=t[1];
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
						// Precedence runs as follows: the direction parsed from the key, then the
						// GENERIC_ suffixes, then any _FROM or _TO. Only the suffix branches also
						// change currentDirection. A key matching none keeps the values left by
						// the previous key.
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
						JsonObject aNumber=null;
						int theNbrOnly =0;
						// In counts-only mode, the key's value is read as an object holding
						// "count". An array value makes getJsonObject throw, which is caught and
						// leaves the count at 0.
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

						// The count advances once per output key, and only outside compute calls.
						if(mySessionSingleton.coutManagement) {
							if(!iscomputeCall) {
								doCountManagement =true;
								mySessionSingleton.currentCount++;
							}
						}
						// These record values are declared once per output key, not once per
						// record. A record lacking a field keeps the previous record's value, and
						// isDone stays true after any record had a physicalid until the
						// wanted-check below resets it.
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

						// This adds the value just read to whatever count the returned object
						// already holds. For example, a held count of 3 plus a read count of 4
						// gives 7, so repeated keys for the same count object accumulate.
						if((numberOfObj ==0) && (mySessionSingleton.mycountsOnly)){
							ENOMAPCountObject obj = mySessionSingleton.AddAndGet(new ENOMAPCountObject( mySessionSingleton.currentCount,currentType,recordType2,recordDirection2,recordSourcePublicId,recordTargetPublicId,recordTargetName));
							obj.count(theNbrOnly+obj.countNbr());
						}
						for (int rel =0;rel < numberOfObj;rel++) {
							JsonObject result2 = aRelElement.getJsonObject(rel); 
							JsonValue res = result2.get("physicalid");
							if(null != res) {
								// JsonValue.toString keeps the surrounding quotes of a JSON
								// string, so recordKey holds the quoted id.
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
							// getJsonArray throws ClassCastException when ds6w:type is a plain
							// string. That exception is caught here, leaving oArrayTemp null so
							// the string value read above is used.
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
							// ds6w:label overrides the plain label. A non-empty label also becomes
							// the relation display name, replacing the external id.
							if(null != oLabel) {
								recordDisplayName = oLabel.toString().replaceAll("\"","");
								if(!recordDisplayName.isEmpty()) {
									recordTargetName = recordDisplayName;
								}
								mySessionSingleton.setFetchDone(true);
							}

							// With a single element, that element is taken whole as a JSON object.
							// With several, GetBestOne folds each name into the current choice,
							// starting from the string type.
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
							// A match with rel_type adds one entry at index nmax, and a match with
							// role or type adds another at the same index, shifting the first one
							// right. A match carrying both therefore leaves the role entry ahead
							// of the rel_type entry, and the lists end up longer than maxmatches.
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
												// The generic direction overrides the _to/_from
												// guess above. Quotes and spaces are stripped first,
												// so "\" to\"" becomes "to". The mapping is to=2,
												// from=1, implementing=3, implementedby=4, and
												// anything else 5.
												String pattercCTrl = theSubChunkUtils.getDataForGenericQuery(recordType2,ENORelNavBaseServices.genericDirectionForCompute);
												if(null != pattercCTrl) {
													String myGenericDirection = pattercCTrl.replaceAll("\"","").replaceAll(" ","");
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
									// When "role" is absent, "type" is used as the role.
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
												String pattercCTrl = theSubChunkUtils.getDataForGenericQuery(recordType2,ENORelNavBaseServices.genericDirectionForCompute);
												if(null != pattercCTrl) {
													String myGenericDirection = pattercCTrl.replaceAll("\"","").replaceAll(" ","");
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
								// With more than one match, the whole set is resolved in one
								// lookup. This happens only when the key named no known relation.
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
									String pattercCTrl = theSubChunkUtils.getDataForGenericQuery(recordType2,ENORelNavBaseServices.genericDirectionForCompute);
									if(null != pattercCTrl) {
										String myGenericDirection = pattercCTrl.replaceAll("\"","").replaceAll(" ","");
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
											// Path elements carrying a physicalid become nodes of
											// the history. Elements without one but with a
											// primitive describe a step, and navigate_from_ or
											// navigate_to_ in that primitive gives the step's
											// side.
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
										// The record itself is appended as the last node of every
										// path. The parent relation id stays "Unknown" until a
										// relation is registered below.
										historyTmp.add(recordKey.replaceAll("\"",""));
										labelTmp.add(recordDisplayName.replaceAll("\"",""));
										ENOMAPSubPath aSubSubPath = new ENOMAPSubPath(historyTmp,labelTmp,specificInformationType,specificInformationMdlType,specificInformationRole,specificInformationMdlRole,specificInformationMdlSide,specificInformationMdlCard);
										aSubSubPath.myParentRelationId = "Unknown";
										aSubSubPath.myParentRelationType = recordType2;
										mySubPathArray.add(aSubSubPath);
										historyTmp.clear();
										labelTmp.clear();

									}

								}

							}
							boolean theAnIsOnLocalInstanceMode = myThreadSingleton.myIsLocalInstanceComputation;
							ENOMAPObject theStartObject = null;
							ENOMAPObject theEndObject = null;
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

							// The thread singleton must hold the input object and the relation
							// type before the check. An unwanted relation clears isDone, so
							// nothing is registered for this record.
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
								// The start object is registered only when the session is not
								// limited to populating instances.
								if(null!= theStartObject) {
									if(!mySessionSingleton.myIsInInstancePopulateOnly) {	
										if(!theAnIsOnLocalInstanceMode)
										    theStartObject = mySessionSingleton.AddAndGet(theStartObject);
									}
								}
							}
							boolean isInstance =false;
							ENOMAPObject anInstance = null ;
							ENOMAPObject theInstanceObjecect= null;
							if( isDone && (!iscomputeCall)){
								if((null!= theStartObject)&&(null!=theEndObject)) {

										// The end that does not match the source pid becomes the
										// target. If neither end matches, isInstance is still set
										// but anInstance stays null, and a new object is built
										// from the record below.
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
							boolean theReAlLInstance = false;
							if(mySessionSingleton.myIsInInstanceMode) {
								if((isInstance)&&(!iscomputeCall)) {
									if(null!=theInstanceObjecect) {
										theReAlLInstance= true;
									}
									
								}
							}

							// The public ids are stored with their JSON quotes. They are stripped
							// here so the equality checks and relation ends below compare bare
							// ids.
							recordTargetPublicId =   recordTargetPublicId.replaceAll("\"","");
							recordSourcePublicId =   recordSourcePublicId.replaceAll("\"","");

							// A relation definition that opts out of instance management turns the
							// record back into a plain relation.
							if(theReAlLInstance) {
								ENOMAPRelationDefinition currentRelation = ENORelNavBaseServices.getRelationDefinitionFromName(theCurrentRelString);
								if(null!=currentRelation) {
									if(!currentRelation.GetUseInstanceManagement()) theReAlLInstance = false;
								}
							}
							
							if(isDone &&(!iscomputeCall)){
								if( (IsDesirable(recordType,recordGobalType))&&(!recordType2.equals("Is Part Of"))) {

									ENOMAPObject theCurrentObject=null;
									if(null!=anInstance)
									{
										theCurrentObject = anInstance;
									}else {
										theCurrentObject = new ENOMAPObject(recordKey,recordDisplayName,recordTypeName,recordIcon_url,recordType,recordPreview_url);
										if(theCurrentObject!=null) {
											theCurrentObject.myIdentifier = recordIdentifier;
											theCurrentObject.myModified = recordModified;
											theCurrentObject.myResponsible = recordResponsible;
										}
									}
									// In local instance mode, the object is not registered in the
									// session.
									if(!theAnIsOnLocalInstanceMode)
										theCurrentObject= mySessionSingleton.AddAndGet(theCurrentObject,recordCestamp);
									if(null!= theCurrentObject) {
										theCurrentObject.setIsGhost(RecordObjIsGhost);
									}
									ENOMAPRelation mynoderelation = null;

									if(theReAlLInstance) {

										if(null== theInstanceObjecect) {
											ENORelNavSystemServices.forcePrintln("     ERROR IsOnLocalInstanceMode with no instance Object ");
											theReAlLInstance = false;
										}
									}


									if(theReAlLInstance) {

										// The instance object replaces one end of the relation.
										// For direction 1 it becomes the source and the original
										// source is kept as myReferenceSource. Otherwise it
										// becomes the target and the original target is kept as
										// myReferenceTarget.
										if((!recordTargetPublicId.equals(recordSourcePublicId))&&(!theAnIsOnLocalInstanceMode)){

											ENOMAPObject theTransformedINstanceObj= mySessionSingleton.AddAndGet(theInstanceObjecect);
											ENOMAPObject theEndONodeBjec = mySessionSingleton.AddAndGet(theEndObject);
											mySessionSingleton.AddAndGet(theStartObject);
											theTransformedINstanceObj.myPrivateType =1;
											theTransformedINstanceObj.myPrivateReferenceObject = theEndONodeBjec.myPhysicalId;

											// The generic structure patterns attach the instance
											// to its end node but create no relation.
											if( (recordType2.equals("generic_structure_from"))
													||(recordType2.equals("generic_structure_to")) ) {
												mynoderelation = null;
											}else if(currentDirection ==1)	
											{
												mynoderelation = new ENOMAPRelation(theCurrentRelString,recordRole,recordDisplayRole,recordType2,recordSemantics,theTransformedINstanceObj.myPhysicalId,recordTargetPublicId,currentDirection);
												mynoderelation.myReferenceSource = recordSourcePublicId;
											}else
											{
												mynoderelation = new ENOMAPRelation(theCurrentRelString,recordRole,recordDisplayRole,recordType2,recordSemantics,recordSourcePublicId,theTransformedINstanceObj.myPhysicalId,currentDirection);
												mynoderelation.myReferenceTarget = recordTargetPublicId;
											}
											// A non-reflexive relation whose two ends are the same
											// id is dropped.
											if(theCurrentRel != null) {
												if(!theCurrentRel.isReflexive()) {
													if(recordSourcePublicId.equals(recordTargetPublicId)) {
														mynoderelation  = null;
													}
												}
											}
											
											// Outside publications mode, a relation is dropped
											// when any of its ends or reference ends is a
											// publication.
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
											// The instance id is attached to the end node only
											// once. Because of this, a repeated record does not
											// queue the node in the new TOS again.
											if (!theEndONodeBjec.myInstanceObjects.contains(theTransformedINstanceObj.myPhysicalId)) {
												theEndONodeBjec.myInstanceObjects.add(theTransformedINstanceObj.myPhysicalId);
												mySessionSingleton.addInNewTOS(theEndONodeBjec);
												mySessionSingleton.RemoveInPrevious(theEndONodeBjec);
											}
											if( (isInstance)&&(!myTableRelAttrs.isEmpty())&&(null!=mynoderelation)) {
												mynoderelation.myDynamicAttrributes.putAll(myTableRelAttrs);											
											}
										}else {

											ENOMAPObject theTransformedINstanceObj= mySessionSingleton.AddAndGet(theInstanceObjecect);
											ENOMAPObject theEndONodeBjec = mySessionSingleton.AddAndGet(theEndObject);
											theTransformedINstanceObj.myPrivateType =1;
											theTransformedINstanceObj.myPrivateReferenceObject = theEndONodeBjec.myPhysicalId;
											if (!theEndONodeBjec.myInstanceObjects.contains(theTransformedINstanceObj.myPhysicalId)) {
												theEndONodeBjec.myInstanceObjects.add(theTransformedINstanceObj.myPhysicalId);
												mySessionSingleton.addInNewTOS(theEndONodeBjec);
												mySessionSingleton.RemoveInPrevious(theEndONodeBjec);
											}

										}

									}else {
										// The plain relation is named after the last rel_type,
										// role or type read from the matches.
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
										// Each sub path gets the key of the registered relation,
										// and the relation receives a copy of the list.
										if((mynoderelation != null) && (mySubPathArray!= null)) {
											for(int nmax3  =0;nmax3<mySubPathArray.size();nmax3++) {
												mySubPathArray.get(nmax3).myParentRelationId =mynoderelation.getKey();
											}
											mynoderelation.myENOMAPSubPathArray = new ArrayList<>(mySubPathArray);

										}
									}
									doCountManagement(mynoderelation,mySessionSingleton,myThreadSingleton,doCountManagement);
									if(null!=mynoderelation) {
										if(!recordTargetName.isEmpty())
										mynoderelation.myDisplayName = recordTargetName;
									}



								}

							}else if(isDone &&(iscomputeCall)){
								String aType = "";
								recordTargetPhysicalId = recordTargetPhysicalId.replaceAll("\"","");
								recordSourcePhysicalId =   recordSourcePhysicalId.replaceAll("\"","");
								
								{
									boolean LtoF = mySessionSingleton.getLastComputeDirection();
									mySessionSingleton.getComputeBothDirection();
									if(!ENORelNavSystemServices.doUseJSONRelations()) {
										// The relation type is looked up target-to-source first.
										// If it is found only the other way round, LtoF is
										// inverted so that the stack entry keeps the orientation
										// of the stored relation.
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
										// Both ends must lie on the computed paths. Relations are
										// collected in both orientations. aConv is flipped when
										// the record's source is not the stored relation's source,
										// and then compared with the definition's compute path to
										// choose which id goes first.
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
		// Integer division truncates to whole milliseconds. For example, 2,500,000 ns adds 2 ms,
		// and a run under 1 ms adds nothing.
		long delta = (theEndTime - theStartTime )/1000000;
		mySessionSingleton.myFormatTime += delta;
		_log.exiting(getClass().getName(), "reFormat Where Used");
		return  result;
	}

}
