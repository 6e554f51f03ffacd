package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ENORelNavServices {
	
	private final Logger _log = Logger.getLogger("com.lanvebex.enorelnav.services");

	/**
	 * Static, so the fallback action is shared by all requests in the JVM.
	 */
	static String myLastFullAction="";

	/**
	 * When this variable is set, doNavigate builds the JSON but returns a null Response.
	 */
	static boolean forget_response_odt_mod = (System.getenv("MAP_FORGET_RESPONSE_FOR_ODT") != null);;

	/**
	 * When this variable is set, the relation list is sorted and the separate from/to queries can
	 * run.
	 */
	static final boolean odt_mod = (System.getenv("ADL_ODT_IN") != null);

	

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

		sessionObj.currentDeltaTime("Time doNavigate Start : ");

		ENORelNavBaseServices postServices = new ENORelNavBaseServices();
		sessionObj.getTheWholePID();

		int switchTOS=sessionObj.switchManagement;
		boolean countOnly=sessionObj.coutManagement;
		String theAction =sessionObj.getFullAction();

		// "#" or an empty action reuses the shared static fallback.
		if(theAction.equals("#") || theAction.isEmpty())
			theAction=myLastFullAction;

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
			
			// switchTOS codes: 2 switches and cleans, 1 only switches, 3 cleans all, and 10 or 11
			// is refresh mode with no switch.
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

		if( !countOnly && sessionObj!=null)
			sessionObj.cleanCountTOS();

		// In refresh mode the new TOS is kept, so earlier new items stay in the answer.
		if( sessionObj!=null && switchTOS!=10 && switchTOS!=11 )
			sessionObj.cleanNewTOS();

		ENORelNavContext context = null;
		// Without ecosystem detail, the context is created up front only when the thread has no
		// database context yet.
		if (!sessionObj.myEcoSystemWithDetail) {
			if (_threadObj.getdbContext()==null) {
				ENORelNavSystemServices.doPrintln("Creating the context.");
				context = getOrCreateContext(request, sessionObj, _threadObj);
			}
			
			callWhereUsedaddFirstOne(sessionObj,_threadObj); // set the first object to current for the Singleton

		}

		boolean doInfraQuery =true;
		boolean doInfraFlowsQuery =false;


		// These are plain substring tests, so any action text containing "_to" or "_from" triggers
		// the relation queries.
		if(theAction.contains("_to"))
			doInfraFlowsQuery =true;

		if(theAction.contains("_from"))
			doInfraFlowsQuery=true;
		
		if(theAction.contains("use-auto-by-type-relations"))
			doInfraFlowsQuery=true;

		
		// Refresh code 10 disables the relation queries, even when the action asks for them.
		if(switchTOS==10)
		{
			doInfraFlowsQuery=false;
		}

		sessionObj.currentDeltaTime("Time getOrCreateContext Start : ");

		// Any path that has not created a context yet creates one here.
		if ( context==null)
		{
			ENORelNavSystemServices.doPrintln("Creating the context.");
			context = getOrCreateContext(request, sessionObj, _threadObj);
		}

		ENORelNavThreadContext callContext= new ENORelNavThreadContext();
		// The call context takes the thread's database context, not the local context.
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

		// Level 2 keeps the _OLD query names. Level 1 switches to the non-OLD names and forces
		// myVersion to 1. Any other level runs one where-used call per relation named in the
		// action.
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
							// A null list from the payload becomes empty. List.remove drops only
							// the first occurrence, so a duplicated relation survives a single
							// exclusion.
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

								// A relation key matches only between # delimiters. For example,
								// action "#A#B#" selects A and B, but not AB.
								if(theAction.contains("#"+e.getKey()+"#"))
								{
									// In JSON-relations mode, every matched key goes to the SR
									// list, skipping the specific and generic checks.
									if(ENORelNavSystemServices.doUseJSONRelations())
									{
										listeOfListRelations.add(e.getKey());
										continue;
									}

									String whereTo = postServices.getDataForGenericQuery(e.getKey(),ENORelNavBaseServices.genericDirection);
									String theType = postServices.getDataForGenericQuery(e.getKey(),ENORelNavBaseServices.genericRelationship);

									boolean specificQuery= postServices.isSpecificQuery(e.getKey());
									boolean extreacteRelation=postServices.isGenericSRQuery(e.getKey());

									// The order is: specific query first, then the SR list, then a
									// generic type with a direction. A key with no direction or no
									// type is dropped silently.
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
												// In old-only mode, types are joined per direction.
												// For example, "from" types T1 and T2 give "T1,T2".
												// Any direction other than "from" goes to the to
												// list.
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

						// Natural sort order makes the SR queries run in the same order on every
						// call.
						if(odt_mod)
							listeOfListRelations.sort(null);
						
						// API check the relation
						UpdateListOfRelations(sessionObj,_threadObj,listeOfListRelations,postQueryListNews);

						// query the new relations
						if(!postQueryListNews.isEmpty())
						{
							System.out.println("\n UpdateListOfRelations new relations  : " + postQueryListNews.toString());

							callNoEQuery(context,  sessionObj,  _threadObj, postQueryListNews, callContext);
						}

						if(!listeOfListRelations.isEmpty())
						{
							// Each returned string is one query. Null or empty entries are logged
							// and skipped.
							List<String> postQueryListSRs = postServices.getCompletDataForGenericSRQueryJSONList(listeOfListRelations,pid,sessionObj,false);

							for (int i=0;i<postQueryListSRs.size();i++)
							{
								String postQuerySRs = postQueryListSRs.get(i);

								if(postQuerySRs !=null && !postQuerySRs.isEmpty())
								{
									// Both query fields are set and the format is cleared before
									// each call. Only this call passes callContext.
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

						if(!listeOfExcludedRelations.isEmpty())
						{
							for (int i=0;i<listeOfExcludedRelations.size();i++)
							{
								String theRelation=	listeOfExcludedRelations.get(i);
								// A specific relation maps to a query definition name, which is
								// resolved against the pid. whereUsedName records the relation.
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
							// The combined from-and-to query runs only when both type lists are
							// non-empty, so the two checks below always pass here. replaceAll
							// reads the replacement as a regex replacement string, so a type name
							// holding $ or \ is treated as a group reference or escape.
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
							// Without odt_mod, a single non-empty direction list gets no query at
							// all. In odt_mod, each non-empty list gets its own query using the
							// _OLD names, or the level-1 names.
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

						// Only the current query is cleared. LastresolveDataQuery keeps the last
						// one sent.
						sessionObj.resolveDataQuery="";
					}	
				}
				else
					if ( postServices!=null )
					{
						// where used on each relation named in the action
						try
						{
							// Any exception stops the remaining relations and is only logged.
							for (Map.Entry<String, String> e: postServices.getRelations().entrySet()) 
							{
								String theKey = e.getKey();
								String theFormat = e.getValue();

								// Here the key is matched as a bare substring, so a key contained
								// in another key's name also matches.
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

		// This runs even when no relation query ran.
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

		// A fetch already done during the queries is not repeated.
		if(sessionObj.getFetchDone())
			doInfraQuery=false;

		if (doInfraQuery)
		{
			ENORelNavFetch fetch= new ENORelNavFetch();

			boolean doPostCall=true;

			// In tolerant ODT mode, a missing context skips the fetch instead of passing null.
			if(ENORelNavSystemServices.doUseTolerantODTMode())
			{
				if(context==null)
					doPostCall=false;
			}

			if(doPostCall)
				fetch.postFetch(context,  sessionObj,  null);
		}

		sessionObj.currentDeltaTime("Time postFetch End : ");

		if(isExpand)
		{
			postNavigateForNewInstances(sessionObj, _threadObj,request  );
		}

		// ONly on Count on expanded objects 
		if(isExpand)
			postCheckForSuperCount(sessionObj,_threadObj);

		// The mono count also runs for the "extract" command, not just for expand.
		if(isExpand || _threadObj.myCurrentCommand.equals("extract"))
			postCheckForMonoCount( sessionObj,  _threadObj);

		// Excluded elements leave the new objects before the JSON is built.
		if(sessionObj.HaveExcludedElements())
		{
			sessionObj.removeAllExcludedElementsFromNewObjects();
		}

		sessionObj.currentDeltaTime("Time resultItemBuilder Start : ");
		long theMilli =  System.nanoTime() ;
		Response response =null;

		if(sessionObj!=null && !sessionObj.myEcoSystemWithDetail )
		{
			String result="";
			sessionObj.CleanDeletedObjects();
			JsonObject theJSONnew = sessionObj.newToJSONResult(_threadObj);
			JsonObject theJSONold = sessionObj.deletedToJSONResult(_threadObj);

			JsonObjectBuilder bJson=  Json.createObjectBuilder();

			bJson.add("New",theJSONnew);
			// Count-only answers omit the "old" section.
			if(!sessionObj.mycountsOnly)
				bJson.add("old", theJSONold);

			long theMilliEnd =  System.nanoTime() ;
			// Nanoseconds to milliseconds, truncated. For example, 2,500,000 ns gives 2.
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
			// With ecosystem detail, the body is always the fixed KO status.
			ENORelNavSystemServices.doPrintln("\n\n USE OF FAKE ANSWER   : \n\n");

			response =  Response.ok(theBasicAnswer).build();	
		}
		sessionObj.currentTime("Time resultItemBuilder End : ");

		// The exit is logged under "expand" whatever isExpand is.
		_log.exiting(this.getClass().getName(), "expand");

		return response;
	}

	/**
	 * 
	 * 	Add the objects to dump if a new relations is find
	 */
	public boolean postCheckForMissingObjects(ENOSessionSingleton sessionSingleton)
	{

		// Skipped in count-only mode. A new relation that is not itself counted, but whose target
		// was a count object, promotes that target to a real new element. Its private reference
		// object and the targets of both their outgoing relations are extracted too. Always
		// returns true.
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

		// Skipped in count-only mode or when single counts are allowed. A count of exactly one is
		// replaced by the relation and target it stands for, and a count of zero is dropped.
		// Missing objects are checked afterwards. Always returns true.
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

					// The source is marked extracted but is not added to the new TOS here; only
					// its private reference object is.
					if( theObj!=null)
					{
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

							// A relation belongs to this count only when both its type and its
							// extended key match the count.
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

					// The count object leaves the TOS once its relation has been promoted.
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
	
}
