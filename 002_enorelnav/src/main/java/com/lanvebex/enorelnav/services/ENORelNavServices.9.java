package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.List;

public class ENORelNavServices {

	/**
	 * These switches are read once at class load; setting the variable to any value turns the mode
	 * on.
	 */
	static boolean forget_response_odt_mod = (System.getenv("MAP_FORGET_RESPONSE_FOR_ODT") != null ) ;

	
	static boolean use_old_count_management_for_odt_mod = (System.getenv("MAP_USE_OLD_COUNT_MANAGEMENT_ODT") != null ) ;
	
   final static boolean  odt_mod = (System.getenv("ADL_ODT_IN") != null) ;
	
	
    /**
     * One base services instance is shared by every ENORelNavServices object.
     */
    private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();

    
    /**
     * Returns true only when the relation was attached to a counter, existing or new; a null
     * relation or an unknown target gives false.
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
		
						// The relation goes to the old TOS before the target is checked, so it is
						// recorded even when the target is unknown and nothing is counted.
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
			
							
							// When only the source is in the input, counting is done on the
							// reverse relation, keyed from the target side and using the target's
							// private reference as parent.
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
								
							reverseCountUniqueKey = currentcountObject.getUniqueKey()  ;
							
							
							}
								
							
							
							// When a reverse key was set, the lookup uses it and the reverse
							// counter replaces the forward one as the object to add.
							ENOMAPCountObject enomapCountObject = sessionSingleton.getENOMAPCountObject(countUniqueKey) ;
							if ( !reverseCountUniqueKey.isEmpty() ) {
								enomapCountObject = sessionSingleton.getENOMAPCountObject(reverseCountUniqueKey) ;
								currentcountObject = reverseCountObject ;
							}
							
							
							// A new counter is created only for relations not fully inside the
							// input; a relation with both ends in the input is hidden only under a
							// counter that already exists.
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
								
								if (isNeedReverseRel ) {
									 relationToAdd = sessionSingleton.AddAndGet(reverseRelation) ; // il faut sauvegarder la relation en cours
									 sessionSingleton.addInOldTOS(finalsrc)  ;
								  
								}
			
								// Link both ways: the counter lists the relation key and the
								// relation carries the counter id and unique key; clearing
								// myIsExtracted marks it as counted again.
								enomapCountObject.addInList(relationToAdd.getKey() ) ;						
								relationToAdd.count(enomapCountObject.myId) ;
								relationToAdd.myCountUniqueKey = enomapCountObject.getUniqueKey() ;
								relationToAdd.myIsExtracted = false ;
								
								boolean mustHide = true ;
							
								ENOMAPObject parentObj = null ;
								
								// A non-zero private type with a reference means the target is not
								// an instance, so its reference object also receives the counter
								// key when it must be hidden.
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
							// A relation with both ends in the input is deleted from the session;
							// otherwise both ends and their private references are pinned so they
							// are not deleted.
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
		
		// A null session or an empty key leaves everything unchanged; a relation without a counter
		// key is also left as is.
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
					
					// The relation is removed before counting so that howManykCount is the number
					// of relations still hidden by this counter.
					countObject.remove(enomapRelation.getKey()) ;
					int howManykCount = countObject.countNbr();
					
								
					sessionSingleton.addInNewTOS(enomapRelation) ;
							
					if (objectToexctract != null ) {															
						objectToexctract.myIsExtracted = true ;
						objectToexctract.myCountUniqueKey = "" ;
						sessionSingleton.addInNewTOS(objectToexctract) ;
						// The physical ids are recorded so the thread knows which objects reappear
						// in the new TOS.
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
						// A counter that still hides relations is republished with its reduced
						// count.
						sessionSingleton.addInNewTOS(countObject) ;
					}
					
				} // Fin if ( !coutID.isEmpty() )

				
			} // Fin (enomapRelation != null )
		}
		
		
		return myIsExtract ;
	}
    
	public   boolean doCountManagement(ENOMAPRelation enomapRelation, ENOSessionSingleton sessionSingleton,  ENOThreadSingleton threadsingleton , boolean up  ) {
		boolean isDone = true ;
		// The old count management runs only when both MAP_USE_OLD_COUNT_MANAGEMENT_ODT and
		// ADL_ODT_IN are set.
		if ( ( use_old_count_management_for_odt_mod ) && ( odt_mod )  ) {
			// Lance ici la version qui gère les Count
			isDone = doCountManagementOld(  enomapRelation, sessionSingleton,   threadsingleton ,   up  ) ;
		}

		else {
			boolean canCount = true ;
		

			if ( ( enomapRelation != null ) && (threadsingleton != null) ) {
				
				// A relation whose counter key is among the thread's input counter keys is neither
				// counted nor uncounted here.
				if ( threadsingleton.inInputCountUniqueKeyArray.contains(enomapRelation.myCountUniqueKey) ) {
					canCount = false ;
				}
				
			}

			if ( (enomapRelation != null) && ( canCount ) ) {

					// Counting up only applies to relations that are not extracted; any other call
					// undoes the counting and resets the relation to count 0 with no key.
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
			
									// Only a relation without a counter key gets one, so repeated
									// calls do not add the same relation to a counter twice.
									if (enomapRelation.myCountUniqueKey.isEmpty() ) {
			
										extendedKey =  getExtensionKeyFromRelation(enomapRelation)  ;
			
										String countRel = relationName  ;
											// In object type mode the counter is named after the
											// target's type instead of the relation type, and its
											// dynamic attributes are emptied below.
											if ( sessionSingleton.myUseObjectTypeModeOnCount  ) { 
												
												countRel = targetObject.getTypeForCount() ;
												extendedKey = "" ;
												
													
											}		
							
									// Le compteur est créé sans clé étendue
									ENOMAPCountObject currentcountObject = sessionSingleton.AddAndGet(new ENOMAPCountObject( sessionSingleton.currentCount , countRel , countRel,
										direct, source, "", privateParent))  ;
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
			
									// As in doHideRelation, a non-instance target passes the
									// counter key on to its reference object.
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
		boolean done = true ;
		
		// Runs only when the session is not in counts-only mode and single counts are allowed.
		if ( ( !sessionSingleton.mycountsOnly ) && ( sessionSingleton.myAllowSingleCount )  ) { // Parcours tous les compteurs avec 1 seul count nbr
		
			// The size is read once, so the loop covers the counters present at this point.
			List<ENOMAPCountObject> countsObj = sessionSingleton.newCountObjectInTOS()  ;
			int s = countsObj.size() ;
			
			for (int index = 0 ; index < s ; index ++ ) {
				
				ENOMAPCountObject countObj = countsObj.get(index) ;
				if (countObj != null ) {
					
					// For a counter hiding one relation, an outgoing relation of the same source
					// with the same type and extended key, whose target is new, not counted and
					// not in the input, is extracted from it.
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

							// Each extracted relation drops the counter from the TOS and sets its
							// count to 0.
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
	 * Only objects that are in the input command are hidden; threadsingleton and physicalObject
	 * are not read.
	 */
	public   boolean mustHideObjects(ENOSessionSingleton sessionSingleton, ENOThreadSingleton threadsingleton, ENOMAPObject objectToHide, ENOMAPObject physicalObject  ) {
		boolean must = false ;
	
		if ( sessionSingleton.isInInputCmd(objectToHide.myPhysicalId))
			must = true ;
		
		return must ;
	}

	/**
	 * Moves every name found in the not-Exalead list from queryRelation to externalQueryRelation;
	 * both lists are changed and the result is always true.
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
	   * Names are split by the data source of their definition: "change" queries run through the
	   * internal call, "3dportfolio" through the external one, and other or unknown names are
	   * dropped. A null list does nothing, and the result is always true.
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

    	// Summary such as "[a, b] ## [c]", followed by the built query data; each query that is
    	// run below overwrites it with its own text.
    	sessionSingleton.LastresolveDataQuery = changeQueryName.toString() + " ## " ;
     	sessionSingleton.LastresolveDataQuery += portfolioQueryName.toString() ;
    	List <String> changequery = finalBbaseServices.getCompletDataForGenericSRQueryJSONList(changeQueryName, pid, sessionSingleton, false) ;
    	List <String> portfolioquery = finalBbaseServices.getCompletDataForGenericSRQueryJSONList(portfolioQueryName,pid, sessionSingleton, false) ;
    	sessionSingleton.LastresolveDataQuery += "\n  ### " ;
        sessionSingleton.LastresolveDataQuery += changequery.toString() + " ## " ;
     	sessionSingleton.LastresolveDataQuery += portfolioquery.toString() ;
         
		for (int x=0 ; x < changequery.size() ; ++x) {
			// Null or empty query data is logged and skipped.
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
 * Returns true only when reFormatV100 returns without throwing; any exception is logged and
 * swallowed.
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
 * Same steps as callGenericInternalQuery; returns true only when reFormatV100 does not throw.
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

	public  Response doExcludeElements(ENOSessionSingleton sessionSingleton,  ENOThreadSingleton threadsingleton, HttpServletRequest request) throws Exception {
		Response response = null  ;

		// The TOS is switched first, so the new and old results built below reflect only the
		// exclusions made here.
		sessionSingleton.switchTOS() ;

		JsonObject newJsonResult = null ;
		JsonObject oldJsonResult = null  ;

		 // Exclude elements dépendant du Count
            for(int index = 0 ; index < sessionSingleton.getNbPID() ;  ++index) {
            	String ID = sessionSingleton.getPID(index) ; 
            	sessionSingleton.excludedObject( ID , null) ;                    
            }
		  // Deleted objects are cleaned after all exclusions and before the JSON is built, so both
		  // results see the final state.
		  sessionSingleton.CleanDeletedObjects() ;
		  newJsonResult = sessionSingleton.newToJSONResult(threadsingleton) ;
		  oldJsonResult = sessionSingleton.deletedToJSONResult(threadsingleton) ;

  		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
				
  		// The key "New" is capitalised and "old" is not; readers of the response depend on this
  		// exact case.
  		jsonBuilder.add("New", newJsonResult);
  		jsonBuilder.add("old", oldJsonResult);
		String result   = jsonBuilder.build().toString();
		
		 // With MAP_FORGET_RESPONSE_FOR_ODT set, the result is still computed but the caller
		 // receives a null Response.
		 if ( forget_response_odt_mod  )
				response = null ;
		 else
		response = Response.ok(result, "application/json").build();
		        
				
		return response ;
	}

}
