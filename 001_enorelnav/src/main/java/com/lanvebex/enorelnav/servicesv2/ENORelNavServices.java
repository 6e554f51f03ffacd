package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateCSL;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequest;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavProfilesProfile;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavProfilesRelation;
import com.lanvebex.enorelnav.servicesv2.JSON.restRequests.ENORelNavItem;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavFullImportResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetEcosystemObjectsAndLinksResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetEcosystemObjectsByPatternsResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetEcosystemResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetRelationCount;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetRelationCountResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapCSLObject;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapObject;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapRelation;
import com.lanvebex.enorelstatus.services.ENOStatusSRDefinition;
import com.lanvebex.enorelstatus.services.ENOStatusServices;
import com.lanvebex.enorelstatus.services.ENOStatusTOS;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

/**
 * Each public call builds its own ENOMapSession, fills it through navigate, fetch and search
 * requests, and turns its content into response objects. Nothing is kept between calls.
 */
public class ENORelNavServices {

/**
 * Response format selecting the by-pattern layout. Any other non-null value gives the
 * objects-and-links layout.
 */
private final String OBJECTS_BY_PATTERNS_GETECO_FORMAT = "objectsByPatterns";

/**
 * Navigates 3DSpace items and searches the CSL links of URI items, then builds the response in the
 * requested format. Throws on null preferences, context or label, or on null or empty items. Null
 * flags fall back to the preferences, and the option flag defaults to false.
 */
public ENORelNavGetEcosystemResponse getEcosystem(ENOMapSessionPreferences sessionPreferences, Context context, String label, List<ENORelNavItem> relNavItems, Boolean isComputedWithInstances, Boolean isPublicationsMode, Boolean isGhostMode, Boolean isOptionFlagEnabled, String treeDirection, List<String> relations, List<String> excludedRelations, List<String> attributesForView, String responseFormat, ENOMapStepList fullImportSteps) throws Exception
{
	// initializations
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	ENOMapSession myMapSession = new ENOMapSession();
	int nbOfRetries = 1;
	int pageSize = 1;
	int skipCount = 1;
	boolean isOptionFlagEnabled_ = false;
	String myTreeDirection = "both";
	List<String> relationsList = new ArrayList<>();
	List<String> excludedRelationsList = new ArrayList<>();
	List<String> attributesList = null;
	Set<String> notIndexedObject = new HashSet<>();
	Set<String> ids = new HashSet<>();	

	// arguments validation
	if (sessionPreferences == null) 
	{
		throw new Exception("Session preferences can not be null");
	}
	if (context == null) 
	{
		throw new Exception("Context can not be null");
	}
	if (label == null) 
	{
		throw new Exception("Label can not be null");
	}
	if (relNavItems == null || relNavItems.isEmpty()) 
	{
		throw new Exception("items can not be null or empty");
	}
	// A null flag means the value stored in the session preferences is used.
	boolean isComputedWithInstances_ = (isComputedWithInstances != null) ? isComputedWithInstances : sessionPreferences.isComputedWithInstances();
	boolean isPublicationsMode_ = (isPublicationsMode != null) ? isPublicationsMode : sessionPreferences.isPublicationsMode();
	boolean isGhostMode_ = (isGhostMode != null) ? isGhostMode : sessionPreferences.isGhostMode();
	isOptionFlagEnabled_ = (isOptionFlagEnabled != null) ? isOptionFlagEnabled : isOptionFlagEnabled_;
	// "in" maps to "from" and "out" to "to". Any other value, or null, keeps "both".
	if (treeDirection != null) 
	{
		if (treeDirection.equals("in"))
		{
			myTreeDirection = "from";
		}
		else if (treeDirection.equals("out")) 
		{
			myTreeDirection = "to";
		}
	}
	// When relations are not given in the request, the session preferences supply them.
	relationsList = (relations != null) ? relations : sessionPreferences.getRelations();
	// A copy: the later addAll must not extend the request's or the session's list.
	excludedRelationsList = new ArrayList<>((excludedRelations != null) ? excludedRelations : sessionPreferences.getExcludedRelations());
	
	Set<String> allRelationsSet = new HashSet<>(relationsList);
	
	// The auto marker overrides any explicit relations: {"A_from", "use-auto-by-type-relations"}
	// becomes {"use-auto-by-type-relations"}. The navigation helpers recognise the marker only
	// when it is the single relation, which this reduction guarantees.
	if (allRelationsSet.contains("use-auto-by-type-relations"))
	{
		String[] array = {"use-auto-by-type-relations"};
		allRelationsSet = new HashSet<>(Arrays.asList(array));
	}
	
	if (sessionPreferences.isAllRelationsMode()) 
	{
		excludedRelationsList.addAll(myBaseServices.getExcludedRelationsInAllRelationMode());
	}	
	// If this empties the set, for instance because the marker itself is excluded, nothing is
	// navigated. The response is then built from an empty id set and the original relationsList.
	allRelationsSet.removeAll(excludedRelationsList);

	// navigate if there are minimum one relation provided
	if (allRelationsSet.size() > 0)
	{
		// convert set to array
		relationsList = new ArrayList<>(allRelationsSet);
	
		// get attributes
		List<String> defaultAttributesList = myBaseServices.getDefaultAttributeList();
		// The default attributes come first; extra ones are appended in order without duplicates.
		Set<String> attributesSet = new LinkedHashSet<>(defaultAttributesList);
		
		// combine attributes from session preferences and service parameters
		if (attributesForView != null) 
		{
			attributesSet.addAll(attributesForView);
		} 
		else 
		{
			attributesSet.addAll(sessionPreferences.getAttributesForView());
		}
		attributesList = new ArrayList<>(attributesSet);
	
		// get initial nodes via Fetch API
		label = (label == null || label.isEmpty()) ? label : label + "_getEcosystem";
		// Only items whose service is "3DSpace" are fetched. The returned ids include their
		// payload instances.
		List<String> extractItems3DSpace = extractItemsAndDoFetchIfNeeded(extract3DSpaceItems(relNavItems), myMapSession, context, label, attributesList);

		// identify not indexed objects (version)
		Iterator<String> iterator = extractItems3DSpace.iterator();
		// Ids with no session object after the fetch are removed and reported as unindexed.
		// Removing through the iterator avoids a ConcurrentModificationException.
		while (iterator.hasNext()) {
		    String currentObjectId = iterator.next();
		    ENOMapObject currentObject = myMapSession.getMapObject(currentObjectId);
		    if (currentObject == null) {
		    	iterator.remove(); // Remove the item from the original list
		    	notIndexedObject.add(currentObjectId); // Add the item to the notIndexedObject list
		    }
		}    
    
		// 1. get ecosystem through navigate request for all un dupliacted Ids in payload
		Map<String, List<String>> relationsByPattern_ = null;
		Map<String, List<String>> idsByPattern_ = null;
	
		// before navigate, if 3dspace objects has instances, we need to keep links
		Set<String> instancesBeforeNavigateSet = new HashSet<>();
		
		// Payload instances are linked to their references before navigation. Their ids are kept
		// so the missing-reference pass below does not ask again for references the payload
		// already provided.
		for (ENORelNavItem relNavItem : relNavItems)
		{
			ENOMapObject sourceObject = myMapSession.getMapObject(relNavItem.getPhysicalId());
			
			// referenceObject can be equal to null if it's a DS35 instance object
			if (sourceObject != null)
			{
				List<ENORelNavItem> instanceObjects = relNavItem.getInstances();
				
				// retrieve instances and add mapobjects to the maprelations
				if (instanceObjects != null)
				{
					for (ENORelNavItem instances : instanceObjects)
					{
						ENOMapObject instanceObject = myMapSession.getMapObject(instances.getPhysicalId());;
						
						// instanceObject can be equal to null if it's a DS35 parent object
						if (instanceObject != null)
						{
							// add instance
							sourceObject.addInstance(instances.getPhysicalId(), null);
							
							// set referencship
							instanceObject.setReference(sourceObject.getPhysicalId());
											
							// keep link
							instancesBeforeNavigateSet.add(instances.getPhysicalId());
						}
					}
				}
			}
		}
		
		// The returned ids, the start ids plus any instances, are what the response is built from.
		ids = navigate(myMapSession, context, label, extractItems3DSpace, isComputedWithInstances_, isOptionFlagEnabled_, isGhostMode_, myTreeDirection, relationsList, attributesList);
		
		// when instances exist, we need to compute them in the following classic function most of time
		if (isComputedWithInstances_)
		{
			// This runs after navigate so that references brought into the session by navigation
			// are covered as well. It reuses the same label as navigate.
			navigateForGetInstances(myMapSession, context, label, new ArrayList<> (myMapSession.getReferencesToComputeInstances()), attributesList);
		}	
	
		// 2. compute missign references
		Set<String> referencesSourceToNavigateSet = new HashSet<>();
		Set<String> referencesRelTypesToNavigateSet = new HashSet<>();
		String relTypeIfReferenceNeeded = null;
		// This pass collects non-ghost objects that need a reference, have none yet and were not
		// linked from the payload. Their relation types are merged into one set so a single
		// request covers all of them.
		for (ENOMapObject myMapObject : myMapSession.getMapObjects().values())
		{
			if (myMapObject != null && !myMapObject.isGhost())
			{
				// get the relationship to enrich the reference.
				relTypeIfReferenceNeeded = myBaseServices.getObjectRelTypeIfReferenceNeeded(myMapObject);

				if (relTypeIfReferenceNeeded != null
						&& myMapObject.getReference() == null
						&& !instancesBeforeNavigateSet.contains(myMapObject.getPhysicalId()))
				{
					referencesSourceToNavigateSet.add(myMapObject.getPhysicalId());
					referencesRelTypesToNavigateSet.add(relTypeIfReferenceNeeded);
				}
			}
		}
	
		// launch navigate through navigate API to compute references
		label = label + "_getReferences";
		// The label accumulates suffixes. With "nav" it is "nav_getEcosystem_getReferences" here
		// and "nav_getEcosystem_getReferences_searchCSL" for the CSL search. No request is sent
		// when the set is empty.
		navigateForGetReferences(myMapSession, context, label, new ArrayList<> (referencesSourceToNavigateSet), attributesList, referencesRelTypesToNavigateSet);	

		// 2. get ecosystem through searchCSL request
		label = (label == null || label.isEmpty()) ? label : label + "_searchCSL";
		// URI items are resolved against the session, and their ids are added so they appear in
		// the response.
		List<ENORelNavItem> uriObjects = extractURIItems(relNavItems, myMapSession);
		searchCSL(myMapSession, context, label, uriObjects, relationsList, attributesList, myBaseServices);
		ids.addAll(uriObjects.stream().map(ENORelNavItem::getPhysicalId).collect(Collectors.toSet()));
	}

	// 3. Build response/payload
	ENORelNavGetEcosystemResponse getEcoResponse = null;
	// A null responseFormat gives the objects-and-links response.
	if (OBJECTS_BY_PATTERNS_GETECO_FORMAT.equals(responseFormat))
	{
		getEcoResponse = buildGetEcosystemObjectsByPatternsResponse(ids,  myMapSession, isOptionFlagEnabled_, isPublicationsMode_, isGhostMode_, myTreeDirection, relationsList, excludedRelationsList);
	}
	else 
	{
		getEcoResponse = buildGetEcosystemObjectsAndLinksResponse(ids, myMapSession, isComputedWithInstances_, isOptionFlagEnabled_, isPublicationsMode_, isGhostMode_, myTreeDirection, relationsList, excludedRelationsList, fullImportSteps);  		
	}
	getEcoResponse.setUnindexedObjects(notIndexedObject);
	return getEcoResponse;
}


/**
 * Exact, case-sensitive match on "3DSpace". Every item must have a non-null service id.
 */
private List<ENORelNavItem> extract3DSpaceItems(List<ENORelNavItem> relNavItems) 
{
	List<ENORelNavItem> result = new ArrayList<>();
	for (ENORelNavItem item : relNavItems) 
	{
		if (item.getServiceId().equals("3DSpace")) 
		{
			result.add(item);
		}
	}
	return result;
}



/**
 * Like getEcosystem, but it only counts relations. Publication patterns are excluded when
 * publications mode is off. The option flag is always false, and the response has one entry per
 * reference and pattern.
 */
public ENORelNavGetRelationCountResponse getRelationCount(ENOMapSessionPreferences sessionPreferences, Context context, String label, List<ENORelNavItem> relNavItems, Boolean isComputedWithInstances,  Boolean isPublicationsMode,  Boolean isGhostMode, String treeDirection, List<String> relations, List<String> excludedRelations)  throws Exception
{
	// initializations
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	ENOMapSession myMapSession = new ENOMapSession();
	boolean isComputedWithInstances_ = false;
	boolean isPublicationsMode_ = false;
	boolean isGhostMode_ = false;
	boolean isOptionFlagEnabled_ = false;
	String myTreeDirection = "both";
	List<String> relationsList = new ArrayList<>();
	List<String> excludedRelationsList = new ArrayList<>();
	List<ENOMapObject> navigatedObjects = new ArrayList<>();
	Set<String> notIndexedObject = new HashSet<>();

	// arguments validation
	if (sessionPreferences == null) 
	{
		throw new Exception("Session preferences can not be null");
	}
	if (context == null) 
	{
		throw new Exception("Context can not be null");
	}
	if (label == null) 
	{
		throw new Exception("Label can not be null");
	}
	if (relNavItems == null || relNavItems.isEmpty()) 
	{
		throw new Exception("items can not be null or empty");
	}
	isComputedWithInstances_ = (isComputedWithInstances != null) ? isComputedWithInstances : sessionPreferences.isComputedWithInstances();
	isPublicationsMode_ = (isPublicationsMode != null) ? isPublicationsMode : sessionPreferences.isPublicationsMode();
	isGhostMode_ = (isGhostMode != null) ? isGhostMode : sessionPreferences.isGhostMode();
	if (treeDirection != null) 
	{
		if (treeDirection.equals("in"))
		{
			myTreeDirection = "from";
		}
		else if (treeDirection.equals("out")) 
		{
			myTreeDirection = "to";
		}
	}
	relationsList = (relations != null) ? relations : sessionPreferences.getRelations();
	excludedRelationsList = new ArrayList<>((excludedRelations != null) ? excludedRelations : sessionPreferences.getExcludedRelations());

	// exclude publications
	if(!isPublicationsMode_)
	{
		// These patterns block navigation here and are also filtered out of the returned counts.
		excludedRelationsList.addAll(myBaseServices.getPublicationsPatterns());
	}
	
	Set<String> allRelationsSet = new HashSet<>(relationsList);
	if (allRelationsSet.contains("use-auto-by-type-relations"))
	{
		String[] array = {"use-auto-by-type-relations"};
		allRelationsSet = new HashSet<>(Arrays.asList(array));
	}
	if (sessionPreferences.isAllRelationsMode()) 
	{
		excludedRelationsList.addAll(myBaseServices.getExcludedRelationsInAllRelationMode());
	}	
	allRelationsSet.removeAll(excludedRelationsList);
	

	// navigate if there are minimum one relation provided
	if (allRelationsSet.size() > 0)
	{
		// convert set to array
		relationsList = new ArrayList<>(allRelationsSet);
		
		// get attributes
		List<String> attributesList = Arrays.asList("taxonomies", "ds6w:type", "ds6w:i3dx");

		// get initial objects -> fetch request
		label = (label == null || label.isEmpty()) ? label : label + "_getRelationCount";
		List<String> extractItems3DSpace = extractItemsAndDoFetchIfNeeded(extract3DSpaceItems(relNavItems), myMapSession, context, label, attributesList);

		// identify not indexed objects
		Iterator<String> iterator = extractItems3DSpace.iterator();
		while (iterator.hasNext()) {
		    String currentObjectId = iterator.next();
		    ENOMapObject currentObject = myMapSession.getMapObject(currentObjectId);
		    if (currentObject == null) {
		    	iterator.remove(); // Remove the item from the original list
		    	notIndexedObject.add(currentObjectId); // Add the item to the notIndexedObject list
		    }
		}    		

		// 1. get relation counts through navigate request 
		Set<String> ids = navigateForGetRelationCount(myMapSession, context, label, extractItems3DSpace, isComputedWithInstances_, isOptionFlagEnabled_, isGhostMode_, myTreeDirection, relationsList);

		// 2. Add instances
	
		// fillRelations with the references
		ENOMapObject sourceObject = null;
		ENOMapObject instanceObject = null;
		
		// Instances are linked after counting. The links are needed for getReference below and for
		// summing instance counts into their reference.
		for (ENORelNavItem relNavItem : relNavItems)
		{
			sourceObject = myMapSession.getMapObject(relNavItem.getPhysicalId());
			
			// referenceObject can be equal to null if it's a DS35 instance object
			if (sourceObject != null)
			{
				List<ENORelNavItem> instanceObjects = relNavItem.getInstances();
				
				// retrieve instances and add mapobjects to the maprelations
				if (instanceObjects != null)
				{
					for (ENORelNavItem instances : instanceObjects)
					{
						instanceObject = myMapSession.getMapObject(instances.getPhysicalId());;
						// instanceObject can be equal to null if it's a DS35 parent object
						if (instanceObject != null)
						{
							// add instance
							sourceObject.addInstance(instances.getPhysicalId(), null);
							
							// set reference
							instanceObject.setReference(sourceObject.getPhysicalId());						
						}
					}
				}
			}
		}	

		// 3. get relation counts through search CSL request 
		label = (label == null || label.isEmpty()) ? label : label + "_searchCSL";
		List<ENORelNavItem> uriObjects = extractURIItems(relNavItems, myMapSession);
		searchCSLCountsOnly(myMapSession, context, label, uriObjects, relationsList, myBaseServices); 
                ids.addAll(uriObjects.stream().map(ENORelNavItem::getPhysicalId).collect(Collectors.toSet()));


		// get only 3DSpace objects and delete all duplicated physicalids
		Set<String> knownIds = new HashSet<>();
		// Instances collapse onto their reference, which is listed once, and filtering uses the
		// reference's flags.
		for (ENOMapObject myMapObject : myMapSession.getMapObjects(ids))
		{	
			
			// get objects only from 3DSpace - DS35 instances are filtered
			ENOMapObject referenceObject = myMapSession.getReference(myMapObject);
			
			if ((isPublicationsMode_ || !referenceObject.isPublication()) && (isGhostMode_ || !referenceObject.isGhost()))
			{
				String physicalId = referenceObject.getPhysicalId();
				if (knownIds.contains(physicalId)) continue;
				
				navigatedObjects.add(referenceObject);
				knownIds.add(physicalId);
			}
		}
	}

	// now we got the relation counts and all taxonomies/business types for each object
	ENORelNavGetRelationCountResponse relCount = buildGetRelationCountResponse(navigatedObjects, myMapSession, excludedRelationsList);
	relCount.setUnindexedObjects(notIndexedObject);
	return relCount;
}



/**
 * Only the CSL links of URI items are searched; no 3DSpace navigation or fetch happens.
 */
public ENORelNavGetEcosystemResponse getURIsEcosystem(ENOMapSessionPreferences sessionPreferences, Context context, String label, List<ENORelNavItem> uriItems, String treeDirection, List<String> relations, List<String> excludedRelations, List<String> attributesForView, String responseFormat) throws Exception
{
	// initializations
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	ENOMapSession myMapSession = new ENOMapSession();
	String myTreeDirection = "both";
	List<String> relationsList = new ArrayList<>();
	List<String> excludedRelationsList = new ArrayList<>();
	List<String> attributesList = null;
	

	// arguments validation
	if (sessionPreferences == null) 
	{
		throw new Exception("Session preferences can not be null");
	}
	if (context == null) 
	{
		throw new Exception("Context can not be null");
	}
	if (label == null) 
	{
		throw new Exception("Label can not be null");
	}
	if (uriItems == null || uriItems.isEmpty()) 
	{
		throw new Exception("items can not be null or empty");
	}
	if (treeDirection != null) 
	{
		if (treeDirection.equals("in"))
		{
			myTreeDirection = "from";
		}
		else if (treeDirection.equals("out")) 
		{
			myTreeDirection = "to";
		}
	}
	relationsList = (relations != null) ? relations : sessionPreferences.getRelations();
	excludedRelationsList = new ArrayList<>((excludedRelations != null) ? excludedRelations : sessionPreferences.getExcludedRelations());
	Set<String> allRelationsSet = new HashSet<>(relationsList);
	if (allRelationsSet.contains("use-auto-by-type-relations"))
	{
		String[] array = {"use-auto-by-type-relations"};
		allRelationsSet = new HashSet<>(Arrays.asList(array));
	}
	if (sessionPreferences.isAllRelationsMode()) 
	{
		excludedRelationsList.addAll(myBaseServices.getExcludedRelationsInAllRelationMode());
	}	
	allRelationsSet.removeAll(excludedRelationsList);

	// navigate if there are minimum one relation provided
	Set<String> ids = new HashSet<>();
	if (allRelationsSet.size() > 0)
	{
		// convert set to array
		relationsList = new ArrayList<>(allRelationsSet);
	
		// get attributes
		List<String> defaultAttributesList = myBaseServices.getDefaultAttributeList();
		Set<String> attributesSet = new LinkedHashSet<>(defaultAttributesList);
		
		// combine attributes from session preferences and service parameters
		if (attributesForView != null) 
		{
			attributesSet.addAll(attributesForView);
		} 
		else 
		{
			attributesSet.addAll(sessionPreferences.getAttributesForView());
		}
		attributesList = new ArrayList<>(attributesSet);

		// 1. get ecosystem through searchCSL request
		label = (label == null || label.isEmpty()) ? label : label + "_getURIsEcosystem";
		List<ENORelNavItem> uriObjects = extractURIItems(uriItems, myMapSession);
		searchCSL(myMapSession, context, label, uriObjects, relationsList, attributesList, myBaseServices);
		ids.addAll(uriObjects.stream().map(ENORelNavItem::getPhysicalId).collect(Collectors.toSet()));
	}

	// 2. Build response/payload
	ENORelNavGetEcosystemResponse getEcoResponse = null;
	if (OBJECTS_BY_PATTERNS_GETECO_FORMAT.equals(responseFormat))
	{
		// Option, publications and ghost flags are all false, so publications and ghosts are left
		// out.
		getEcoResponse = buildGetEcosystemObjectsByPatternsResponse(ids,  myMapSession, false, false, false, myTreeDirection, relationsList, excludedRelationsList);
	}
	else 
	{
		getEcoResponse = buildURIsGetEcosystemObjectsAndLinksResponse(ids, myMapSession, myTreeDirection, relationsList, excludedRelationsList);  
	}
	return getEcoResponse;
}

/**
 * Counts the CSL links of URI items only. With no relation left after exclusion, the response has
 * no counts.
 */
public ENORelNavGetRelationCountResponse getURIsRelationCount(ENOMapSessionPreferences sessionPreferences, Context context, String label, List<ENORelNavItem> uriItems, String treeDirection, List<String> relations, List<String> excludedRelations)  throws Exception
{
	// initializations
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	ENOMapSession myMapSession = new ENOMapSession();
	String myTreeDirection = "both";
	List<String> relationsList = new ArrayList<>();
	List<String> excludedRelationsList = new ArrayList<>();
	

	// arguments validation
	if (sessionPreferences == null) 
	{
		throw new Exception("Session preferences can not be null");
	}
	if (context == null) 
	{
		throw new Exception("Context can not be null");
	}
	if (label == null) 
	{
		throw new Exception("Label can not be null");
	}
	if (uriItems == null || uriItems.isEmpty()) 
	{
		throw new Exception("items can not be null or empty");
	}
	if (treeDirection != null) 
	{
		if (treeDirection.equals("in"))
		{
			myTreeDirection = "from";
		}
		else if (treeDirection.equals("out")) 
		{
			myTreeDirection = "to";
		}
	}
	relationsList = (relations != null) ? relations : sessionPreferences.getRelations();
	excludedRelationsList = new ArrayList<>((excludedRelations != null) ? excludedRelations : sessionPreferences.getExcludedRelations());
	Set<String> allRelationsSet = new HashSet<>(relationsList);
	if (allRelationsSet.contains("use-auto-by-type-relations"))
	{
		String[] array = {"use-auto-by-type-relations"};
		allRelationsSet = new HashSet<>(Arrays.asList(array));
	}
	if (sessionPreferences.isAllRelationsMode()) 
	{
		excludedRelationsList.addAll(myBaseServices.getExcludedRelationsInAllRelationMode());
	}	
	allRelationsSet.removeAll(excludedRelationsList);

	// navigate if there are minimum one relation provided
	Set<String> ids = new HashSet<>();
	if (allRelationsSet.size() > 0)
	{
		// convert set to array
		relationsList = new ArrayList<>(allRelationsSet);

		// 1. get relation counts through search CSL request 
		label = (label == null || label.isEmpty()) ? label : label + "_getURIsRelationCount";
		List<ENORelNavItem> uriObjects = extractURIItems(uriItems, myMapSession);
		searchCSLCountsOnly(myMapSession, context, label, uriObjects, relationsList, myBaseServices);
		ids.addAll(uriObjects.stream().map(ENORelNavItem::getPhysicalId).collect(Collectors.toSet()));
	}
	// now we got the relation counts and all taxonomies/business types for each object
	Collection<ENOMapObject> objects = myMapSession.getMapObjects(ids);
	// An empty id set gives an empty count list.
	return buildGetRelationCountResponse(objects, myMapSession, excludedRelationsList);
}



/**
 * A null argument means only non-excluded patterns. The output looks like
 * {"patterns":[{"name":...}]}.
 */
public String getPatterns(Boolean includeAllPatterns) throws Exception
{
	boolean includeAllPatterns_ = false;

	// arguments validation
	if (includeAllPatterns != null) 
	{
		includeAllPatterns_ = includeAllPatterns;
	}
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	List<ENORelNavProfilesRelation> patterns = new ArrayList<>();
	if (includeAllPatterns_)
	{
		patterns = myBaseServices.getPatternsFromByTypeProfiles(); 
	}
	else
	{
		patterns = myBaseServices.getPatternsFromByTypeProfilesWithoutExcludedPatterns();
	}
	JsonObjectBuilder builder = Json.createObjectBuilder();
	JsonArrayBuilder patternsObjectsArrayBuilder = Json.createArrayBuilder();	
	for (ENORelNavProfilesRelation pattern : patterns) 
	{
	    JsonObjectBuilder patternObjectBuilder = Json.createObjectBuilder();
	    patternObjectBuilder.add("name", pattern.getName());
	    patternsObjectsArrayBuilder.add(patternObjectBuilder);
	}
	builder.add("patterns", patternsObjectsArrayBuilder);
	return builder.build().toString();
}



/**
 * Output: {"profiles":[{"name":..,"relations":[{"name":..,"showdetail":[..]}]}]}. "showdetail" is
 * left out when the list is empty, and that list must be non-null.
 */
public String getProfiles(List<String> roles, String type) throws Exception 
{
	// initialization
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	
	List<ENORelNavProfilesProfile> profiles = myBaseServices.getProfilesByRoles(roles);
	
	JsonObjectBuilder builder = Json.createObjectBuilder();
	JsonArrayBuilder profilesObjectsArrayBuilder = Json.createArrayBuilder();	
	for (ENORelNavProfilesProfile profile : profiles) 
	{
	    JsonObjectBuilder profileObjectBuilder = Json.createObjectBuilder();
	    profileObjectBuilder.add("name", profile.getName());
	    	    
	    JsonArrayBuilder patternsObjectsArrayBuilder = Json.createArrayBuilder();
	    for (ENORelNavProfilesRelation relation : profile.getRelations())
	    {
	    	JsonObjectBuilder patternObjectBuilder = Json.createObjectBuilder();
		    patternObjectBuilder.add("name", relation.getName());
		    List<String> showdetails = relation.getShowDetail();
		    if (showdetails.size() > 0)
		    {
		    	JsonArrayBuilder showdetailsObjectsArrayBuilder = Json.createArrayBuilder();
			    for (String showdetail : showdetails) 
			    {
			    	showdetailsObjectsArrayBuilder.add(showdetail);
			    }
			    patternObjectBuilder.add("showdetail", showdetailsObjectsArrayBuilder);
		    }
	    	patternsObjectsArrayBuilder.add(patternObjectBuilder);
	    }
	    profileObjectBuilder.add("relations", patternsObjectsArrayBuilder);
	    profilesObjectsArrayBuilder.add(profileObjectBuilder);
	}
	builder.add("profiles", profilesObjectsArrayBuilder);
	return builder.build().toString();
}
	
	
/**
 * Turns each recorded step into one objects-and-links response, keeping step order. Throws when
 * steps is null.
 */
public ENORelNavFullImportResponse fullImport(ENOMapStepList fullImportSteps) throws Exception
{
	ENORelNavFullImportResponse response = new ENORelNavFullImportResponse();
	List<ENORelNavGetEcosystemObjectsAndLinksResponse> fullImportResponses = new ArrayList<>();

	if (fullImportSteps == null)
	{
		throw new Exception("Full import steps can not be null");
	}
	List<ENOMapStep> steps = fullImportSteps.getFullImportSteps();
	
	List<Set<ENORelNavMapObject>> objects = null;
	List<Set<ENORelNavMapRelation>> links = null;
	List<Set<ENORelNavMapCSLObject>> cslObjects = null;
	List<Set<ENORelNavMapRelation>> cslRelations = null;
	
	objects = new ArrayList<>();
	links = new ArrayList<>();
	cslObjects = new ArrayList<>();
	cslRelations = new ArrayList<>();
	
	int nbOfSteps = steps.size();
	for (int i = 0; i < nbOfSteps;  i++)
	{
		ENOMapStep currentStep = steps.get(i);
		List<ENORelNavMapObject> currentStepObjects = currentStep.getStepObjects();
		List<ENORelNavMapRelation> currentStepLinks = currentStep.getStepLinks();
		List<ENORelNavMapCSLObject> currentStepCSLObjects = currentStep.getStepCSLObjects();
		List<ENORelNavMapRelation> currentStepCSLRelations = currentStep.getStepCSLLinks();

		ENORelNavGetEcosystemObjectsAndLinksResponse currentStepResponse = new ENORelNavGetEcosystemObjectsAndLinksResponse();
		currentStepResponse.setObjects(currentStepObjects);
		currentStepResponse.setLinks(currentStepLinks);
		currentStepResponse.setCSLObjects(currentStepCSLObjects);
		currentStepResponse.setCSLLinks(currentStepCSLRelations);
		fullImportResponses.add(currentStepResponse);

	}			
	response.setObjectsAndLinksBySteps(fullImportResponses);
	return response;
}
	

/**
* This method provides synchro status of a given set of relations.  
* @param myContext, the context of the current user  
* @param myLabel, the label indicate the api name  
* @param nodes, unique ids of the relations  
* @return Response, the result of the synchro status service  
* @throws Exception when error  
**/
public Response getSynchroStatusWithoutSession(Context myContext , String myLabel, List<String> nodes) throws Exception
{ 		
	// Throws on a null context or label, or on null or empty nodes. Duplicate nodes are processed
	// once.
	ENOStatusTOS myTOS = null;
	
	//MANADATORY PARAMETER MANAGEMENT
	if(myContext == null) 
	{
		throw new Exception("Context can not be null");
	}
		
	if(myLabel == null) 
	{
		throw new Exception("Label can not be null");
	}
	
	if(nodes == null || nodes.isEmpty())
	{	
		throw new Exception("ids can not be null or empty");
	}
	
	// get initial nodes/objects via cvsearch/fetch requests
	ENOMapSession myMapSession = new ENOMapSession();
	myTOS = new ENOStatusTOS();
	myTOS.myContext = myContext;
	
	// roles for which the stamp value is forced to unknown
	List<String> regulatPrivsList = new ArrayList<String>(Arrays.asList(new String[0]));
	
	// retrieve ids and patterns
	int lastUnderscoreIndex = 0;
	int secondToLastUnderscoreIndex = 0;
	
	Set <String> nodesSet = new HashSet<>(nodes);
	
	Set<String> ids = new HashSet<>();
	Set<String> patterns = new HashSet<>(); 
	// The id is the text before the first underscore and the pattern is everything after the
	// second. For example, "abc_def_ghi_from" gives id "abc" and pattern "ghi_from". With fewer
	// than two underscores indexOf returns -1, and the pattern becomes the whole node string.
	for (String relId : nodesSet)
	{
		// the id is the text before the first underscore, the pattern the text after the second one
		lastUnderscoreIndex = relId.indexOf('_');
		ids.add(relId.split("_")[0]);
		secondToLastUnderscoreIndex = relId.indexOf('_', lastUnderscoreIndex + 1);
		patterns.add(relId.substring(secondToLastUnderscoreIndex + 1));
	}
	
	// 1. get synchro status through fetch/synchrostatus request if patterns exist
	if (patterns.size() > 0)
	{
		navigateForGetSynchroStatus(myMapSession, myContext, myLabel, new ArrayList<> (ids), new ArrayList<> (patterns));
	}

	// 2. prepare data to call SS
	ENOMapRelation myRelation = null;
	// Relations are looked up by the full node string as received, not by the parsed id.
	Iterator<String> it = nodesSet.iterator();
	int subPathIdx = 0;
	int seqNumber = 0;

	// we navigate the last relation of the sequence
	while(it.hasNext())
	{
		String uniqueId = it.next();
		
		// get last relation from uniqueid which have been send in inputparameter
		myRelation = myMapSession.getRelation(uniqueId);

		// get list of paths and patch names
		if (myRelation != null && myRelation.getSubPathList() != null)
		{
			List<ENOMAPSubPath> mySubPathList = myRelation.getSubPathList();
			
			int subPathLst = mySubPathList.size();
			if (subPathLst > 0)
			{
				// for each sub (path) we call ss when there are srs related to
				for (int i = 0; i < subPathLst;  i++)
				{
					ENOMAPSubPath myPath = mySubPathList.get(i);
					// Sub path and sequence numbers are 1-based positions. The second SR of the
					// first sub path gets sub path 1 and sequence 2. A null entry still uses up
					// its position.
					subPathIdx = i + 1;
					// after navigation, subpath contains siblings
					if (myPath != null)
					{
						List<ENOStatusSRDefinition> childSRList = myPath.getSRDefinitions();
						if (childSRList != null)
						{
							int sRsLst = childSRList.size();
							// call ss for all SRs
							for (int j = 0; j < sRsLst;  j++)
							{
								seqNumber = j + 1;
								ENOStatusSRDefinition srDef = childSRList.get(j);
								if (srDef != null)
								{
									srDef.mySubPathNumber = subPathIdx;
									srDef.mySeqNumber = seqNumber;
									// Set SR stamp info regarding regulatPrivsList
									if (regulatPrivsList.contains(srDef.myRole)) 
									{
										srDef.myStampValue = "unknown";
									}
									// SRs from all relations go into one status request, which is
									// sent once below.
									myTOS.addSR(srDef);
								}
							}
						}
					}	            
				} 
			}
		}
	}
	
	// 3. call service
	Response rep = ENOStatusServices.doFullSS(myTOS);
	// A null result is turned into a 500 response carrying a fixed error text.
	if (rep == null) 
	{
		rep = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error in ENORelNavigate::ENORelNavServices : Error").build();
	}
	return rep;
}



/**
 * Navigates the start ids, grouped by taxonomy key, with the relations allowed for each group. It
 * then resolves CSL links into relations in the session. It returns the start ids plus, when
 * instances are computed, the instance ids found.
 */
private Set<String> navigate(ENOMapSession myMapSession, Context context, String label,List<String> ids, boolean isComputedWithInstances, boolean isOptionFlagEnabled, boolean isGhostMode, String treeDirection, List<String> relations, List<String> attributes) throws Exception
{
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	ENORelNavCVServlet myCVServlet = new ENORelNavCVServlet();
	Set<String> idsToNavigate = new HashSet<>();
	List<String> tmpAttributes = attributes;

	// compute instance: we dont known compute instances at start moment because reference can change from a session to another
	if(isComputedWithInstances)
	{	
		idsToNavigate = navigateForGetInstances(myMapSession, context, label, ids, tmpAttributes);
	}
	// add ids which always be navigated
	idsToNavigate.addAll(ids);
	
	Map<String, List<String>> objectsMap = new HashMap<>();
	// add them to mapSession and taxonomies
	for(String id : idsToNavigate)
	{
		// Objects sharing the same taxonomy key are grouped so one navigate request is built per
		// group. For example, three ids with keys A, A and B give two requests.
		ENOMapObject object = myMapSession.getMapObject(id);
		
		// if object is null that means the object was fetched during checking if it has interface
		// we don't keep this type of object because it can be instance because ds6wi:parentid or plm businness objects	
		if(object != null)
		{
			String patternKey = object.getRelTypesTaxonomies();
			if(objectsMap.containsKey(patternKey))
			{
				List<String> myIdsByPattern = objectsMap.get(patternKey);
				myIdsByPattern.add(object.getPhysicalId());
				objectsMap.put(patternKey, myIdsByPattern);
			}
			else 
			{
				objectsMap.put(patternKey, new ArrayList<>(Arrays.asList(object.getPhysicalId())));
			}
			// after if we want to navigate with all relations in taxonomies each object is added minimum with this attributes
			myMapSession.addAndGetMapObject(object.getPhysicalId(), object.getCustomAttributes(), false);
		}
	}

	// the following case of options flag is not concerned navigation and search is not needed
	if (isOptionFlagEnabled && ids.size() == 1)
	{
		// With the option flag and a single start id, nothing is navigated and CSL resolution is
		// skipped. Only the start id and its instances are returned.
		return idsToNavigate;
	}	

	// In relnav, the use-auto-by-type-relations is used to ask a navigating with taxonomies without excluding pattern. We use this solution to avoid sending this option each time per session prefrences (if all relations) in cvnavigate API.
	int nbOfRelationPerCVNavigate = relations.size();
	// The marker is honoured only when it is the sole relation. Then every taxonomy relation is
	// used except the all-relations-mode exclusions.
	boolean hasAutoTaxonomieRelation = (nbOfRelationPerCVNavigate == 1 && relations.get(0).equals("use-auto-by-type-relations")) ?  true : false;
		
	List<String> navigateObjectsByTaxonomies;
	// compute objects by pattern
	for (Map.Entry<String, List<String>> patternEntry: objectsMap.entrySet()) 
	{
		List<CVNavigateRequest> cvNavigateRequestsByTaxonomie = new ArrayList<>();
		// construct a initial list
		List<String> relationsByTaxonomie = myBaseServices.getRelationsByTaxonomie(patternEntry.getKey()); // init relations by taxonomie
		Collection<String> initialRelationsSet = new HashSet<>();

		// override with relations send in paramaters
		if (hasAutoTaxonomieRelation)
		{ 
			// use auto taxonomies relationships
			initialRelationsSet = new HashSet<>(relationsByTaxonomie);
			
			// remove excluded relations returned by taxonomies
			initialRelationsSet.removeAll(myBaseServices.getExcludedRelationsInAllRelationMode());
		}
		else if (nbOfRelationPerCVNavigate > 0) 
		{ 
			// Force use of provided relations
			// extract relation from taxonomie and selecte only those which are on payload
			initialRelationsSet = relationsByTaxonomie.stream()
				                                      .distinct()
				                                      .filter(relations::contains)
				                                      .collect(Collectors.toSet());
		}
		
		// filter on relation direction		
		if (treeDirection != null && (treeDirection.equals("from") || treeDirection.equals("to")))
		{
			// The direction filter is a substring match: "from" (mapped from "in") keeps any
			// relation name containing "from". A name containing both substrings passes either
			// filter.
			initialRelationsSet = initialRelationsSet.stream()
                                                     .filter(rel -> rel.contains(treeDirection))
                                                     .collect(Collectors.toSet());
		}			
		navigateObjectsByTaxonomies = patternEntry.getValue();

		// build cvnavigate prepare request
		CVNavigateRequest cvnavigateRequest = myBaseServices.buildCVNavigateRequest(navigateObjectsByTaxonomies, new ArrayList<>(initialRelationsSet), tmpAttributes, "returnMatches", isGhostMode);
		// cutCVNavigateRequest may split one request into several pieces. The CSL selection of the
		// original is copied onto the first piece only, so it is sent once per group and not once
		// per piece.
		cvNavigateRequestsByTaxonomie.addAll(myBaseServices.cutCVNavigateRequest(cvnavigateRequest));
		
		// avoid send a request to cvservlet if design id of ids and relations are unknown by synchro cvclient server
		if (cvNavigateRequestsByTaxonomie.size() > 0)
		{
			List<String> selectCSL = cvnavigateRequest.getSelectCSLs();
			if (selectCSL.size() > 0)
			{
				// When the cut yields no pieces but the original still selects CSLs, the branch
				// below fetches by design ids instead, so CSL links are still found.
				cvNavigateRequestsByTaxonomie.get(0).setSelectCSLs(cvnavigateRequest.getSelectCSLs());
			}
			
			// iterate and run navigate per request
			for (CVNavigateRequest navigateRequest : cvNavigateRequestsByTaxonomie)
			{
				// feed mapsession
				myBaseServices.updateSessionWithNavigateResponse(myMapSession, myCVServlet.SendCVNavigateRequest(navigateRequest, context, label));
			}
		}
		// the current designid is unknown and we need to launch a fetch request, e.g. paragon / validation datasets                                               
		else if (cvnavigateRequest.getSelectCSLs().size() > 0)
		{
			// get collaborative server objects by design ids
			List<String> selectCSL = cvnavigateRequest.getSelectCSLs();
			List<JSONHit> hits = myCVServlet.SendCVFetchRequestSelectCSL(new ArrayList<> (navigateObjectsByTaxonomies), selectCSL, context, label).results;
			ENOMapObject myMapObject = null;
			String attrName = null;
			String attrValue = null;
			Map<String, Object> mapObjectAttributes;
			ENOMapObject myTarget;
			for (JSONHit hit : hits)
			{
				// Hit parsing: "physicalid" or "resourceid" sets the id and is not stored as an
				// attribute, and the last one read wins. A repeated attribute name is joined with
				// ";", so "a" then "b" gives "a;b". Hits without an id are skipped.
				myMapObject = new ENOMapObject();
				
				// 1. add attributes in mapobjects
				for (JSONHit.HitAttribute hitAttr : hit.attributes)
				{
					attrName = hitAttr.getName();
					attrValue = hitAttr.getValue();
					
					mapObjectAttributes = myMapObject.getCustomAttributes();
					
					// case 1: attributes for mapobject
					if (attrName.equals("physicalid") || attrName.equals("resourceid"))
					{
						myMapObject.setPhysicalId(attrValue);
						continue;
					}
					
					// case 2: attributes values gather in the same string. Separator ;
					if (mapObjectAttributes.containsKey(attrName))
					{
						String currentAttr = String.valueOf(mapObjectAttributes.get(attrName));
						attrValue = currentAttr + ";" + attrValue;
					}
					myMapObject.setCustomAttribute(attrName, attrValue);
				}
				
				if(myMapObject.getPhysicalId() == null)
				{
					continue;
				}
				myTarget = myMapSession.addAndGetMapObject(myMapObject.getPhysicalId(), myMapObject.getCustomAttributes(), false);
								
				// 2. add csls in mapobjects
				for (JSONHit.CSL hitCSL : hit.csls)
				{
					// Only URIs starting with "i3dx:" become CSL relations. Their service is left
					// null here and is filled from the i3dx domain once all groups are done.
					CVNavigateCSL cvcsl = new CVNavigateCSL();
					cvcsl.setService(null);
					cvcsl.setId(hitCSL.id);
					cvcsl.setURI(hitCSL.URI); 
					cvcsl.setType(hitCSL.type);
					
					// Now crete reated maprelations for uris
					if (hitCSL.URI != null && !hitCSL.URI.isEmpty() && hitCSL.URI.startsWith("i3dx:"))
					{
						// We need to keep the type of the CSL
						// The name of the relation will be concatenated like this CSLType_Target to be unique
						ENOMapCSLRelation result = new ENOMapCSLRelation(myTarget.getPhysicalId(), cvcsl);
						myMapSession.addCSLRelation(result);
					}				
				}
			}
		}
	}

	Set<String> extractedPhysicalIds = new HashSet<>();
	Set<String> extractedServices = new HashSet<>();
	// get CSLRelations and iterate over each item to get URIs and services
	List<ENOMapCSLRelation> cslRelations = myMapSession.getCSLRelations();
	// CSL relations from every group are resolved together after the loop, so the 3DSpace fetch
	// below is sent at most once.
	if (cslRelations.size() > 0)
	{
		ENOMapCSLRelation myCSLRelation = null;
		CVNavigateCSL cslTarget = null;
		String type = null;
		String service = null;
		String relName = null;
		ENOMapObject myTarget = null;
		ENOMapObject myMapObject = null;
		
		// fill service name using i3dx
		myBaseServices.updateCSLRelationsServicesFromi3DXDomain(cslRelations);

		// call API fetch on 3Dspace objects to retrieve their physicalids
		for (int i = 0 ; i < cslRelations.size(); i++)
		{
			myCSLRelation = cslRelations.get(i);
			cslTarget = myCSLRelation.getCSLTarget();
			
			// The service comparison is case-insensitive. Only 3DSpace targets are fetched to get
			// physical ids; the others stay URI-based.
			service = cslTarget.getService();

			// in case of 3Dspace are indexed in i3DExperience, we need to got their physicals ids by fetching during the deeptraversal
			if (service != null && service.toLowerCase().equals("3dspace"))
			{
				extractedPhysicalIds.add(cslTarget.getURI());	
				extractedServices.add(cslTarget.getService());	
				continue;
			}
		}
		
		if (null != extractedPhysicalIds && !extractedPhysicalIds.isEmpty())
		{
			List<JSONHit> hits = myCVServlet.SendCVSearchToFetchURIs(new ArrayList<> (extractedPhysicalIds), new ArrayList<> (extractedServices), attributes, context).results;
			for (JSONHit hit : hits)
			{
				myMapObject = new ENOMapObject();
				for (JSONHit.HitAttribute hitAttr : hit.attributes)
				{
					String attrName = hitAttr.getName();
					String attrValue = hitAttr.getValue();
					
					Map<String, Object> mapObjectAttributes = myMapObject.getCustomAttributes();
					
					// case 1: attributes for mapobject
					if (attrName.equals("physicalid") || attrName.equals("resourceid"))
					{
						myMapObject.setPhysicalId(attrValue);
						continue;
					}
					
					// case 2: attributes values gather in the same string. Separator ;
					if (mapObjectAttributes.containsKey(attrName))
					{
						String currentAttr = String.valueOf(mapObjectAttributes.get(attrName));
						attrValue = currentAttr + ";" + attrValue;
					}
					myMapObject.setCustomAttribute(attrName, attrValue);
				}		
				// create pattern between each family in mapobjects with the same service
				if(myMapObject.getPhysicalId() != null && myMapObject.getCustomAttributes().size() > 0 && myMapObject.getURI() != null)
				{
					// A fetched object is added only with a physical id, at least one attribute
					// and a URI, because links to it are looked up by URI below.
					myMapSession.addAndGetMapObject(myMapObject);
				}	
			}
		}
		

		// now we have physical ids of all csl objects associated to the current selected relation (all taxonomies contained in pattern exclued or not in that case)
		// Create pattern to each uri
		for (int i = 0 ; i < cslRelations.size(); i++)
		{
			myCSLRelation = cslRelations.get(i);
			myMapObject = myMapSession.getMapObject(myCSLRelation.getSource());
			cslTarget = myCSLRelation.getCSLTarget();
			if(cslTarget != null && cslTarget.getService() != null && cslTarget.getType() != null)
			{
				type = cslTarget.getType();
				service = cslTarget.getService();
				// Only the first pattern returned for the CSL type is used, with direction "to".
				List<String> patternsFromSource = myBaseServices.getCSLPatternsFromSource(type, myMapObject, "to");
				
				if(patternsFromSource.size() > 0)
				{
					// get relation object
					relName = patternsFromSource.get(0);

					// detect service
					ENOMapObject addedObject = new ENOMapObject();
					addedObject.setURI(cslTarget.getURI());
					addedObject.setCSLType(type);
					addedObject.setService(cslTarget.getService());							
					
					ENOMapRelation mapRelation = null ;
					// 3DSpace targets were resolved to physical ids by the fetch above and are
					// linked by physical id. Every other target stays keyed by its URI and is
					// flagged as CSL, which is why the response builders look CSL targets up with
					// getMapObjectByURI.
					if (extractedPhysicalIds.contains(addedObject.getURI()))
					{
						myTarget = myMapSession.getMapObjectByURI(addedObject.getURI());
						if (myTarget == null)
						{
							continue;
						}
						mapRelation = new ENOMapRelation(myMapObject.getPhysicalId(), myTarget.getPhysicalId(), relName);
					}
					else
					{
						// We keep uri, this object can be a deplicated of another one found in selectedCSL object list.
						// then update uri and get object
						myTarget = myMapSession.addAndGetMapObjectWithURI(addedObject);
						mapRelation = new ENOMapRelation(myMapObject.getPhysicalId(), myTarget.getURI(), relName);
						mapRelation.setIsCSL(true);	
					}
					myMapSession.addAndGetMapRelation(mapRelation);
				}
			}
		}		
	}  

	return idsToNavigate;
}

/**
 * Works like navigate but sends countsOnly requests with only "taxonomies". It always fetches
 * selected CSLs, not only as a fallback, and turns CSL links into count increments instead of
 * relations. It has no option-flag shortcut.
 */
private Set<String> navigateForGetRelationCount(ENOMapSession myMapSession, Context context, String label,List<String> ids, boolean isComputedWithInstances, boolean isOptionFlagEnabled, boolean isGhostMode, String treeDirection, List<String> relations) throws Exception
{
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	ENORelNavCVServlet myCVServlet = new ENORelNavCVServlet();
	Set<String> requestIds = new HashSet<>();
	List<String> attributesList = Arrays.asList("icon", "thumbnail_2d");
	attributesList = Arrays.asList("taxonomies");

	// compute instance: we dont known compute instances at start moment because reference can change from a session to another
	if(isComputedWithInstances)
	{	
		requestIds = navigateForGetInstances(myMapSession, context, label, ids, attributesList);
	}
    
	// add ids which always be navigated
	requestIds.addAll(ids);
	
	Map<String, List<String>> objectsMap = new HashMap<>();
	// add them to mapSession and taxonomies
	for(String id : requestIds)
	{
		ENOMapObject object = myMapSession.getMapObject(id);
		
		// if object is null that means the object was fetched during checking if it has interface
		// we don't keep this type of object because it can be instance because ds6wi:parentid or plm businness objects	
		if(object != null)
		{
			String patternKey = object.getRelTypesTaxonomies();
			if(objectsMap.containsKey(patternKey))
			{
				List<String> myIdsByPattern = objectsMap.get(patternKey);
				myIdsByPattern.add(object.getPhysicalId());
				objectsMap.put(patternKey, myIdsByPattern);
			}
			else 
			{
				objectsMap.put(patternKey, new ArrayList<>(Arrays.asList(object.getPhysicalId())));
			}
		}
	}

	// In relnav, the use-auto-by-type-relations is used to ask a navigating with taxonomies without excluding pattern. We use this solution to avoid sending this option each time per session prefrences (if all relations) in cvnavigate API.
	int nbOfRelationPerCVNavigate = relations.size();
	boolean hasAutoTaxonomieRelation = (nbOfRelationPerCVNavigate == 1 && relations.get(0).equals("use-auto-by-type-relations")) ?  true : false;
		
	List<String> navigateObjectsByTaxonomies;
	// compute objects by pattern
	for (Map.Entry<String, List<String>> patternEntry: objectsMap.entrySet()) 
	{
		List<CVNavigateRequest> cvNavigateRequestsByTaxonomie = new ArrayList<>();
		// construct a initial list
		List<String> relationsByTaxonomie = myBaseServices.getRelationsByTaxonomie(patternEntry.getKey()); // init relations by taxonomie
		Collection<String> initialRelationsSet = new HashSet<>();

		// override with relations send in paramaters
		if (hasAutoTaxonomieRelation)
		{ 
			// use auto taxonomies relationships
			initialRelationsSet = new HashSet<>(relationsByTaxonomie);
			
			// remove excluded relations returned by taxonomies
			initialRelationsSet.removeAll(myBaseServices.getExcludedRelationsInAllRelationMode());
		}
		else if (nbOfRelationPerCVNavigate > 0) 
		{ 
			// Force use of provided relations
			// extract relation from taxonomie and select only those which are on payload
			initialRelationsSet = relationsByTaxonomie.stream()
				                                      .distinct()
				                                      .filter(relations::contains)
				                                      .collect(Collectors.toSet());
		}
		
		// filter on relation direction		
		if (treeDirection != null && (treeDirection.equals("from") || treeDirection.equals("to")))
		{
			initialRelationsSet = initialRelationsSet.stream()
                                                     .filter(rel -> rel.contains(treeDirection))
                                                     .collect(Collectors.toSet());
		}			
		navigateObjectsByTaxonomies = patternEntry.getValue();
		
		// build cvnavigate prepare request
		CVNavigateRequest cvnavigateRequest = myBaseServices.buildCVNavigateRequest(navigateObjectsByTaxonomies, new ArrayList<>(initialRelationsSet), attributesList, "countsOnly", isGhostMode);
		cvNavigateRequestsByTaxonomie.addAll(myBaseServices.cutCVNavigateRequest(cvnavigateRequest));
		
		// iterate and run navigate per request
		for (CVNavigateRequest navigateRequest : cvNavigateRequestsByTaxonomie)
		{
			// feed mapsession
			myBaseServices.updateSessionWithNavigateCountOnlyResponse(myMapSession, myCVServlet.SendCVNavigateRequestCountsOnly(navigateRequest, context, label));
		}	
		
		// select only csl uris
		List<String> selectCSL = cvnavigateRequest.getSelectCSLs();
		if (selectCSL.size() > 0)
		{
			List<JSONHit> hits = myCVServlet.SendCVFetchRequestSelectCSL(new ArrayList<> (navigateObjectsByTaxonomies), selectCSL, context, label).results;
			ENOMapObject myMapObject = null;
			String attrName = null;
			String attrValue = null;
			Map<String, Object> mapObjectAttributes;
			ENOMapObject myTarget;
			for (JSONHit hit : hits)
			{
				myMapObject = new ENOMapObject();
				
				// 1. add attributes in mapobjects
				for (JSONHit.HitAttribute hitAttr : hit.attributes)
				{
					attrName = hitAttr.getName();
					attrValue = hitAttr.getValue();
					
					mapObjectAttributes = myMapObject.getCustomAttributes();
					
					// case 1: attributes for mapobject
					if (attrName.equals("physicalid") || attrName.equals("resourceid"))
					{
						myMapObject.setPhysicalId(attrValue);
						continue;
					}
					
					// case 2: attributes values gather in the same string. Separator ;
					if (mapObjectAttributes.containsKey(attrName))
					{
						String currentAttr = String.valueOf(mapObjectAttributes.get(attrName));
						attrValue = currentAttr + ";" + attrValue;
					}
					myMapObject.setCustomAttribute(attrName, attrValue);
				}
				
				if(myMapObject.getPhysicalId() == null)
				{
					continue;
				}
				myTarget = myMapSession.addAndGetMapObject(myMapObject.getPhysicalId(), myMapObject.getCustomAttributes(), false);
								
				// 2. add csls in mapobjects
				for (JSONHit.CSL hitCSL : hit.csls)
				{
					CVNavigateCSL cvcsl = new CVNavigateCSL();
					cvcsl.setService(null);
					cvcsl.setId(hitCSL.id);
					cvcsl.setURI(hitCSL.URI); 
					cvcsl.setType(hitCSL.type);
					
					// Now crete reated maprelations for uris
					if (hitCSL.URI != null && !hitCSL.URI.isEmpty() && hitCSL.URI.startsWith("i3dx:"))
					{
						// We need to keep the type of the CSL
						// The name of the relation will be concatenated like this CSLType_Target to be unique
						ENOMapCSLRelation result = new ENOMapCSLRelation(myTarget.getPhysicalId(), cvcsl);
						myMapSession.addCSLRelation(result);
					}				
				}
			}
		}
		
	}
	
	// get CSLRelations and iterate over each item to get URIs and services
	ENOMapCSLRelation myCSLRelation = null;
	CVNavigateCSL cslTarget = null;
	String type = null;
	String service = null;
	String relName = null;
	ENOMapObject myMapObject = null;
	List<ENOMapCSLRelation> cslRelations = myMapSession.getCSLRelations();
	if (cslRelations.size() > 0)
	{
		// fill service name using i3dx
		myBaseServices.updateCSLRelationsServicesFromi3DXDomain(cslRelations);

		for (int i = 0 ; i < cslRelations.size(); i++)
		{
			myCSLRelation = cslRelations.get(i);
			myMapObject = myMapSession.getMapObject(myCSLRelation.getSource());
			cslTarget = myCSLRelation.getCSLTarget();
			if(cslTarget != null && cslTarget.getService() != null && cslTarget.getType() != null)
			{
				type = cslTarget.getType();
				service = cslTarget.getService();
				List<String> patternsFromSource = myBaseServices.getCSLPatternsFromSource(type, myMapObject, "to");
				
				if(patternsFromSource.size() > 0)
				{
					// get relation object
					relName = patternsFromSource.get(0);

					// Each CSL relation adds one to its source's count for the first matching
					// pattern. Non-3DSpace targets also add one to the CSL count. Two links to
					// another service under pattern P give relationsCounts[P] += 2 and CSL count P
					// = 2.
					if (myMapObject.getRelationsCounts().containsKey(relName))
					{
						int count = myMapObject.getRelationsCounts().get(relName).intValue();
						myMapObject.getRelationsCounts().put(relName, count+1);
					}
					else
					{
						myMapObject.getRelationsCounts().put(relName, 1);
					}
					
					if (service != null && !service.toLowerCase().equals("3dspace"))
					{
						if (myMapObject.getCSLRelationsCounts().containsKey(relName))
						{
							int count = myMapObject.getCSLRelationsCounts().get(relName).intValue();
							myMapObject.getCSLRelationsCounts().put(relName, count+1);
						}
						else
						{
							myMapObject.getCSLRelationsCounts().put(relName, 1);
						}
						continue;
					}
				}
			}
		}
	}  

	return requestIds;
}


/**
 * Fetches every id first so labels and taxonomies are in the session before grouping. There is no
 * direction filter, ghosts are always included, and each request asks for paths, which fill the
 * sub paths read by the caller.
 */
private Set<String> navigateForGetSynchroStatus(ENOMapSession myMapSession, Context context, String label, List<String> ids, List<String> patterns) throws Exception
{	
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	ENORelNavCVServlet myCVServlet = new ENORelNavCVServlet();
	Set<String> requestIds = new HashSet<>();
	List<String> attributesList = Arrays.asList("icon", "thumbnail_2d");
	List<String> attributesToFetchList = Arrays.asList("ds6w:label", "taxonomies");

	requestIds.addAll(ids);
	
	// we should fetch all ids to keep other attributes that will be useful to compute prefrences
	if (label != null && !label.isEmpty())
	{
		// The suffix applies only to this local label; the caller's label is unchanged.
		label = label + "_getSynchroStatus";
	}	
	List<JSONHit> hits = myCVServlet.SendCVFetchRequest(new ArrayList<> (requestIds), attributesList, attributesToFetchList, context, label).results;
	ENOMapObject myMapObject = null;
	String attrName = null;
	String attrValue = null;
	Map<String, Object> mapObjectAttributes;
	for (JSONHit hit : hits) 
	{
		myMapObject = new ENOMapObject();
		for (JSONHit.HitAttribute hitAttr : hit.attributes)
		{
			attrName = hitAttr.getName();
			attrValue = hitAttr.getValue();
			
			mapObjectAttributes = myMapObject.getCustomAttributes();
			
			// case 1: attributes for mapobject
			if (attrName.equals("physicalid") || attrName.equals("resourceid"))
			{
				myMapObject.setPhysicalId(attrValue);
				continue;
			}
			
			// case 2: attributes values gather in the same string. Separator ;
			if (mapObjectAttributes.containsKey(attrName))
			{
				String currentAttr = String.valueOf(mapObjectAttributes.get(attrName));
				attrValue = currentAttr + ";" + attrValue;
			}
			myMapObject.setCustomAttribute(attrName, attrValue);
		}		
		// create pattern between each family in mapobjects with the same service
		if(myMapObject.getPhysicalId() != null && myMapObject.getCustomAttributes().size() > 0)
		{
			myMapSession.addAndGetMapObject(myMapObject.getPhysicalId(), myMapObject.getCustomAttributes(), false);
		}
	}
	
	Map<String, List<String>> objectsMap = new HashMap<>();
	// add them to mapSession and taxonomies
	for(String id : requestIds)
	{
		ENOMapObject object = myMapSession.getMapObject(id);
		
		// if object is null that means the object was fetched during checking if it has interface
		// we don't keep this type of object because it can be instance because ds6wi:parentid or plm businness objects	
		if(object != null)
		{
			String patternKey = object.getRelTypesTaxonomies();
			if(objectsMap.containsKey(patternKey))
			{
				List<String> myIdsByPattern = objectsMap.get(patternKey);
				myIdsByPattern.add(object.getPhysicalId());
				objectsMap.put(patternKey, myIdsByPattern);
			}
			else 
			{
				objectsMap.put(patternKey, new ArrayList<>(Arrays.asList(object.getPhysicalId())));
			}
		}
	}

	// In relnav, the use-auto-by-type-relations is used to ask a navigating with taxonomies without excluding pattern. We use this solution to avoid sending this option each time per session prefrences (if all relations) in cvnavigate API.
	int nbOfRelationPerCVNavigate = patterns.size();
	boolean hasAutoTaxonomieRelation = (nbOfRelationPerCVNavigate == 1 && patterns.get(0).equals("use-auto-by-type-relations")) ?  true : false;
		
	List<String> navigateObjectsByTaxonomies;
	// compute objects by pattern
	for (Map.Entry<String, List<String>> patternEntry: objectsMap.entrySet()) 
	{
		// construct a initial list
		List<String> relationsByTaxonomie = myBaseServices.getRelationsByTaxonomie(patternEntry.getKey()); // init relations by taxonomie
		Collection<String> initialRelationsSet = new HashSet<>();

		// override with relations send in paramaters
		if (hasAutoTaxonomieRelation)
		{ 
			// use auto taxonomies relationships
				initialRelationsSet = new HashSet<>(relationsByTaxonomie);
			
			// remove excluded relations returned by taxonomies
			initialRelationsSet.removeAll(myBaseServices.getExcludedRelationsInAllRelationMode());
		}
		else if (nbOfRelationPerCVNavigate > 0) 
		{ 
			// Force use of provided relations
			// extract relation from taxonomie and selecte only those which are on payload
			initialRelationsSet = relationsByTaxonomie.stream()
				                                      .distinct()
				                                      .filter(patterns::contains)
				                                      .collect(Collectors.toSet());
		}
		
		navigateObjectsByTaxonomies = patternEntry.getValue();
		
		// Ghost mode is forced to true here, whatever the session preferences say.
		List<CVNavigateRequest> cvNavigateRequestsByTaxonomie = new ArrayList<>();
		// build cvnavigate prepare request
		CVNavigateRequest cvnavigateRequest = myBaseServices.buildCVNavigateRequest(navigateObjectsByTaxonomies, new ArrayList<>(initialRelationsSet), attributesToFetchList, "returnMatches", true);
		// Each cut piece is flagged as a return-paths request before it is sent.
		cvNavigateRequestsByTaxonomie.addAll(myBaseServices.cutCVNavigateRequest(cvnavigateRequest));
				
		// iterate and run navigate per request
		for (CVNavigateRequest navigateRequest : cvNavigateRequestsByTaxonomie)
		{
			// available only for return matches having pathids and relations
			navigateRequest.setIsReturnPathsReqest(true);
			
			// feed mapsession
			myBaseServices.updateSessionWithNavigateReturnPathsResponse(myMapSession, myCVServlet.SendCVNavigateRequest(navigateRequest, context, label));
		}	
	}

	return requestIds;
}

/**
 * Returns an empty set without any request when ids is empty. Session objects are flagged as
 * instance-computed before the request is sent, so the flag is set even when the request then
 * fails.
 */
private Set<String> navigateForGetInstances(ENOMapSession myMapSession, Context context, String label, List<String> ids, List<String> attributes) throws Exception
{
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	ENORelNavCVServlet myCVServlet = new ENORelNavCVServlet();
	Set<String> instanceIds = new HashSet<>();
	// get instances in session of current ids
	if(ids.size() <= 0)
	{
		return instanceIds;
	}

	CVNavigateRequest instanceRequest = myBaseServices.buildCVNavigateRequestForGetInstances(ids, attributes);
	// Only ids already present in the session are flagged.
	for(ENOMapObject myMapObject : myMapSession.getMapObjects(new HashSet<>(ids)))
	{
		myMapObject.setIsInstancesComputed(true);
	}
	
	instanceIds = myBaseServices.updateSessionWithNavigateResponse(myMapSession, myCVServlet.SendCVNavigateRequest(instanceRequest, context, label));
	
	return instanceIds;
}

/**
 * Sends one request for all ids and all relation types at once. It returns without a request when
 * ids is empty.
 */
private Set<String> navigateForGetReferences(ENOMapSession myMapSession, Context context, String label, List<String> ids, List<String> attributes, Set<String> relTypes) throws Exception
{
	ENORelNavBaseServices myBaseServices = new ENORelNavBaseServices();
	ENORelNavCVServlet myCVServlet = new ENORelNavCVServlet();
	Set<String> instanceIds = new HashSet<>();
	// get references in session of current ids
	if (ids.size() <= 0)
	{
		return instanceIds;
	}
	CVNavigateRequest referenceRequest = myBaseServices.buildCVNavigateRequestForGetReferences(ids, attributes, relTypes);
	
	instanceIds = myBaseServices.updateSessionWithNavigateResponse(myMapSession, myCVServlet.SendCVNavigateRequest(referenceRequest, context, label));
	
	return instanceIds;
}


/**
 * Returns requested references, link endpoints and their instances as objects, with kept relations
 * split into plain and CSL links. Returns null when relations or excludedRelations is null.
 */
private ENORelNavGetEcosystemObjectsAndLinksResponse buildGetEcosystemObjectsAndLinksResponse(Set<String> ids, ENOMapSession myMapSession, boolean isComputedWithInstances, boolean isOptionFlagEnabled, boolean isPublicationsMode, boolean isGhostMode, String treeDirection, List<String> relations, List<String> excludedRelations, ENOMapStepList fullImportSteps)
{
	ENORelNavGetEcosystemObjectsAndLinksResponse response = new ENORelNavGetEcosystemObjectsAndLinksResponse();
	if(relations == null || excludedRelations == null){
		return null;
	}
	// avoid send more parameters than needed & useless look up
	int size = relations.size();
	boolean hasAllRelation = (size == 1 && relations.get(0).equals("use-auto-by-type-relations")) ? true : false;
	
	// set tree direction
	String myTreeDirection = (treeDirection == null) ? "both" : treeDirection;
	
	// instanciate JSON response object. This object is equivalent to full import response object in ENORelNavFullImport
	List<ENORelNavMapObject> responseObjects = new ArrayList<>();
	List<ENORelNavMapRelation> responseRelations = new ArrayList<>();
	List<ENORelNavMapCSLObject> responseCSLObjects = new ArrayList<>();
	List<ENORelNavMapRelation> responseRelationsCSL = new ArrayList<>();
	List<ENOMapObject> referenceObjects = new ArrayList<>();
	Set<String> knownIds = new HashSet<>();
	Set<String> hasNotRelatedInstanceIds = new HashSet<>();
	Set<String> refIds = new HashSet<>();
	
	// instanciate objects
	ENOMapObject referenceObject = null;
	ENORelNavMapObject relNavMapObject = null;
	ENORelNavMapObject relNavMapObjectInstance = null;
	
	// tmp objects
	ENOMapObject myReference = null;
	ENOMapObject mySelectedObject = null;
	ENOMapObject myTarget = null;
	
	// tmp Collections: relations
	List<ENOMapRelation> mapRelations = null;
	
	// sources
	String source = null;
	
	// Get reference, the graph contains relations for objects which are reference or instances because we use the same input list to navigate

	// 1. Get references and their instances
	for (ENOMapObject selectedObject : myMapSession.getMapObjects(ids))
	{
		myReference = myMapSession.getReference(selectedObject);
		// Filtering uses the reference's flags. An instance of a publication or ghost reference is
		// dropped even if the instance itself is neither.
		if ((!isPublicationsMode && myReference.isPublication()) || (!isGhostMode && myReference.isGhost())) continue;

		String physicalId = myReference.getPhysicalId();
		if (!knownIds.contains(physicalId))
		{
			referenceObjects.add(myReference);
			knownIds.add(physicalId);
		}
		
		// if it's instance or the reference is different of his reference
		if (!selectedObject.getPhysicalId().equals(physicalId))
		{
			// A requested object that is not its own reference is an instance. It is remembered so
			// it is listed under its reference even without instance computation.
			hasNotRelatedInstanceIds.add(selectedObject.getPhysicalId());
		}
		// add reference physical id and instances. The concerned case is when the reference is in ids list and some instances and other not during includinstances
		refIds.add(myReference.getPhysicalId());
		// All instances of each reference are collected, so links starting from any of them are
		// returned, not only links from the requested ones.
		refIds.addAll(myReference.getInstances().keySet());
	}
	
	// 2. Get relations by exclusion control patterns and direction control
	List<String> refIdList = new ArrayList<>(refIds);
	// With the option flag, only links between the collected objects are kept. Otherwise "from"
	// (from "in") takes IN relations, "to" takes OUT relations, and anything else takes both.
	if (isOptionFlagEnabled)
	{
		mapRelations = myMapSession.getRelationsBetweenObjects(refIdList);
	}
	else 
	{
		if (myTreeDirection.equals("from")) {
            mapRelations = myMapSession.getINRelationsFromSources(refIdList);
        } else if (myTreeDirection.equals("to")) {
            mapRelations = myMapSession.getOUTRelationsFromSources(refIdList);
        } else {
            mapRelations = myMapSession.getRelationsFromSources(refIdList);
        }		
	}
	
	Set<String> referencesToAddSet = new HashSet<>();
	
	for (ENOMapRelation currentMapRelation : mapRelations)
	{
		if (currentMapRelation == null) continue;
		
		// With the auto marker every pattern passes except the excluded ones. Otherwise the
		// pattern must be among the requested relations.
		String pattern = currentMapRelation.getPattern();

		// skip relations not in the requested list (unless auto by type) and excluded relations
		if ((!hasAllRelation && !relations.contains(pattern)) || excludedRelations.contains(pattern)) continue;
		
		source = currentMapRelation.getSource();
		String target = currentMapRelation.getTarget();
		
		// get instance
		mySelectedObject    = myMapSession.getMapObject(source);
		// CSL relations store a URI as target, so the target is looked up by URI.
		myTarget = (currentMapRelation.isCSL()) ? myMapSession.getMapObjectByURI(target) : myMapSession.getMapObject(target);
		
		myMapSession.getMapObject(target);
		myReference = myMapSession.getReference(mySelectedObject);
		referenceObject = myMapSession.getReference(myTarget);

		// problem case missing object
		if (mySelectedObject == null || myTarget == null || referenceObject == null || myReference == null)
		{
			continue;
		}	

		// filter depending interface requirement
		if ((isPublicationsMode || (!referenceObject.isPublication() && !myReference.isPublication())) && (isGhostMode || (!referenceObject.isGhost() && !myReference.isGhost())))
		{
			// add instance connected to a object recovered by csl request
			String referenceId = myReference.getPhysicalId();
			// CSL targets are identified by URI, so knownIds holds both physical ids and URIs, and
			// CSL objects are deduplicated by URI.
			String targetId = (currentMapRelation.isCSL()) ? referenceObject.getURI() : referenceObject.getPhysicalId();
				
			
			if (!knownIds.contains(referenceId))
			{
				referenceObjects.add(myReference);
				knownIds.add(referenceId);
			}
			
			if (!knownIds.contains(targetId))
			{
				referenceObjects.add(referenceObject);
				knownIds.add(targetId);
			}
			
			// build map relation -> directly filed to JSON response
			ENORelNavMapRelation relNavMapLink = new ENORelNavMapRelation();
			relNavMapLink.setUniqueId(currentMapRelation.getUniqueId());
			relNavMapLink.setId(currentMapRelation.getName());
			relNavMapLink.setSource(source);
			relNavMapLink.setTarget(target);
			if(source.equals(target))
			{
				relNavMapLink.setIsReflexive(true);
			}
			
			relNavMapLink.setType(currentMapRelation.getPattern());
			// The direction comes from the pattern suffix: "X_from" gives "in", anything else
			// gives "out".
			relNavMapLink.setDirection(relNavMapLink.getType().endsWith("from") ? "in" : "out");
			relNavMapLink.setCustomDisplayNameAttributes(currentMapRelation.getDisplayNameAttributesMap());
			
			if (currentMapRelation.isCSL())
			{
				responseRelationsCSL.add(relNavMapLink);
			}
			else
			{
				responseRelations.add(relNavMapLink);
			}
			
			// Now we have the edge (link) with the reference but when a resource has instances and some of them are not navigated we need to complete
			if (!isComputedWithInstances)
			{
				// When instances are not computed, link endpoints that differ from their reference
				// are remembered, so those instances are still listed under their reference
				// further down.
				if (!referenceId.equals(source))
				{
					referencesToAddSet.add(source);
				}

				// cover case where the target reference differs from the target of the relation
				if (targetId != null && !targetId.equals(target))
				{
					referencesToAddSet.add(target);
				}						
			}	
		}
	}

	Iterator<ENOMapObject> referencesIt = referenceObjects.iterator();
	while (referencesIt.hasNext())
	{
		// Only objects with a non-3DSpace service (case-insensitive) and a non-empty URI are
		// listed as CSL objects, without instances. Objects with a null service are listed as
		// regular objects.
		ENOMapObject myRef = referencesIt.next(); 
		
		// cvNavigateSelectedCSLs
		if (myRef.getService() != null && !myRef.getService().toLowerCase().equals("3dspace") && myRef.getURI() != null && !myRef.getURI().isEmpty())
		{
			ENORelNavMapCSLObject csl = new ENORelNavMapCSLObject();
			csl.setURI(myRef.getURI());
			csl.setObjectId(myRef.getPhysicalId());
			csl.setCSLType(myRef.getCSLType());
			csl.setServiceId(myRef.getService());																
			responseCSLObjects.add(csl);	
			continue;							
		}
		
		relNavMapObject = new ENORelNavMapObject();
		relNavMapObject.setPhysicalId(myRef.getPhysicalId());
		relNavMapObject.setURI(myRef.getURI());
		relNavMapObject.setCustomAttributes(myRef.getCustomAttributes());
		relNavMapObject.setRelTypesTaxonomies(myRef.getRelTypesTaxonomies());
		relNavMapObject.setName(myRef.getName());
		relNavMapObject.setType(myRef.getType());
		relNavMapObject.setServiceId(myRef.getService());
		boolean isGhost = myRef.isGhost();
		if(isGhost)
		{
			relNavMapObject.setIsGhost(isGhost);
		}
		// get instances
		Map<String, String> instances = myRef.getInstances();
		int nbOfInstances = instances.size();
		if (nbOfInstances > 0)
		{
			List<ENORelNavMapObject> instancesMapObjects = new ArrayList<>();
		
			for (String instanceId : instances.keySet())
			{
				// An instance is listed only when instances were computed, when it was requested
				// directly, or when it is an endpoint of a kept link.
				if(isComputedWithInstances || hasNotRelatedInstanceIds.contains(instanceId) || referencesToAddSet.contains(instanceId))
				{
					referenceObject = myMapSession.getMapObject(instanceId);
					if (referenceObject != null)
					{
						relNavMapObjectInstance = new ENORelNavMapObject();
						relNavMapObjectInstance.setPhysicalId(referenceObject.getPhysicalId());
						relNavMapObjectInstance.setCustomAttributes(referenceObject.getCustomAttributes());
						relNavMapObjectInstance.setName(referenceObject.getName());
						relNavMapObjectInstance.setRelTypesTaxonomies(referenceObject.getRelTypesTaxonomies());
						relNavMapObjectInstance.setType(referenceObject.getType());
						relNavMapObjectInstance.setServiceId(referenceObject.getService());
						isGhost = referenceObject.isGhost();
						if(isGhost)
						{
							relNavMapObjectInstance.setIsGhost(isGhost);
						}
						instancesMapObjects.add(relNavMapObjectInstance);
					}
				}
			}
			relNavMapObject.setInstances(instancesMapObjects);
		}
		responseObjects.add(relNavMapObject);
		relNavMapObject = null;
	}
		
	// 3. Build JSON payload
	response.setObjects(responseObjects);
	response.setLinks(responseRelations);
	response.setCSLObjects(responseCSLObjects);
	response.setCSLLinks(responseRelationsCSL);
	
	// in case of full import, add all objects and link to step
	if (fullImportSteps != null)
	{
		// The step holds the same lists as the response, so the full import later returns exactly
		// what this call returned.
		ENOMapStep step = new ENOMapStep();
		step.setStepObjects(responseObjects);
		step.setStepLinks(responseRelations);
		step.setStepCSLObjects(responseCSLObjects);
		step.setStepCSLLinks(responseRelationsCSL);
		fullImportSteps.addFullImportStep(step);
	}
	return response;
}

/**
 * Groups target references by pattern. Each entry carries its links, its instances and synthetic
 * parent links. Returns null when relations or excludedRelations is null.
 */
private ENORelNavGetEcosystemObjectsByPatternsResponse buildGetEcosystemObjectsByPatternsResponse(Set<String> ids, ENOMapSession myMapSession, boolean isOptionFlagEnabled, boolean isPublicationsMode, boolean isGhostMode, String treeDirection, List<String> relations, List<String> excludedRelations)
{
	ENORelNavGetEcosystemObjectsByPatternsResponse response = new ENORelNavGetEcosystemObjectsByPatternsResponse();
	if(relations == null || excludedRelations == null)
	{
		return null;
	}
	// avoid send more parameters than needed & useless look up
	int size = relations.size();
	boolean hasAllRelation = (size == 1 && relations.get(0).equals("use-auto-by-type-relations")) ? true : false;
	
	// set tree direction
	String myTreeDirection = (treeDirection == null) ? "both" : treeDirection;
	
	// instanciate JSON response object. This object is equivalent to full import response object in ENORelNavFullImport
	Map<String, List<ENORelNavMapObject>> objectsByPatterns = new HashMap<>();
	Map<String, Set<String>> idsByPatterns = new HashMap<>();
	
	// instanciate objects
	ENORelNavMapObject relNavMapObject = null;
	
	// tmp Collections: relations
	List<ENOMapRelation> mapRelations = new ArrayList<>();
	
	// sources
	String source = null;


	// 1. Get references and their instances
	Set<String> refIds = new HashSet<>();
	ENOMapObject myReference = null;
	for (ENOMapObject selectedObject : myMapSession.getMapObjects(ids))
	{
		myReference = myMapSession.getReference(selectedObject);
		if ((isPublicationsMode || !myReference.isPublication()) && (isGhostMode || !myReference.isGhost()))
		{
			// add reference physical id and instances. The concerned case is when the reference is in ids list and some instances and other not during includinstances
			refIds.add(myReference.getPhysicalId());
			refIds.addAll(myReference.getInstances().keySet());
		}
	}

	// 2. Get relations by exclusion control patterns and direction control
	List<String> refIdList = new ArrayList<>(refIds);
	if (isOptionFlagEnabled)
	{
		mapRelations = myMapSession.getRelationsBetweenObjects(refIdList);
	}
	else 
	{
		if (myTreeDirection.equals("from")) {
            mapRelations = myMapSession.getINRelationsFromSources(refIdList);
        } else if (myTreeDirection.equals("to")) {
            mapRelations = myMapSession.getOUTRelationsFromSources(refIdList);
        } else {
            mapRelations = myMapSession.getRelationsFromSources(refIdList);
        }		
	}
	
	for (ENOMapRelation currentMapRelation : mapRelations)
	{
		if (currentMapRelation == null) continue;
		source = currentMapRelation.getSource();
		String target = currentMapRelation.getTarget();
		
		String pattern = currentMapRelation.getPattern();
		
		// skip relations not in the requested list (unless auto by type) and excluded relations
		if ((!hasAllRelation && !relations.contains(pattern)) || excludedRelations.contains(pattern)) continue;
		
		ENOMapObject myTarget = (currentMapRelation.isCSL()) ? myMapSession.getMapObjectByURI(target) : myMapSession.getMapObject(target); 

		myMapSession.getMapObject(target);
		ENOMapObject gReferenceObject = myMapSession.getReference(myTarget);
		
		ENOMapObject mySelectedObject = myMapSession.getMapObject(source);
		
		// problem case missing object
		if (mySelectedObject == null || myTarget == null || gReferenceObject == null)
		{
			continue;
		}
		
		// A source that has a reference is an instance. A copy of it is attached to the link so
		// the UI can highlight the link from the source object.
		boolean isDiff = (mySelectedObject.getReference() != null) ? true : false;
		// filter depending interface requirement
		if ((isPublicationsMode || !gReferenceObject.isPublication()) && (isGhostMode || !gReferenceObject.isGhost()))
		{
			// build map relation -> directly filed to JSON response
			ENORelNavMapRelation relNavMapLink = new ENORelNavMapRelation();
			relNavMapLink.setUniqueId(currentMapRelation.getUniqueId());
			relNavMapLink.setId(currentMapRelation.getName());
			relNavMapLink.setSource(source);
			relNavMapLink.setTarget(target);
			relNavMapLink.setType(pattern);
			relNavMapLink.setDirection(pattern.endsWith("from") ? "in" : "out");
			relNavMapLink.setCustomDisplayNameAttributes(currentMapRelation.getDisplayNameAttributesMap());
			if(source.equals(target))
			{
				relNavMapLink.setIsReflexive(true);
			}
			
			// add soure object. When caller navigate with incudeInstances or/and optionflag 
			if (isDiff)
			{
				relNavMapObject = new ENORelNavMapObject();
				relNavMapObject.setPhysicalId(mySelectedObject.getPhysicalId());
				relNavMapObject.setCustomAttributes(mySelectedObject.getCustomAttributes());
				relNavMapObject.setRelTypesTaxonomies(mySelectedObject.getRelTypesTaxonomies());
				relNavMapObject.setName(mySelectedObject.getName());
				relNavMapObject.setType(mySelectedObject.getType());
				relNavMapObject.setServiceId(mySelectedObject.getService());
				boolean isGhost = mySelectedObject.isGhost();
				if(isGhost)
				{
					relNavMapObject.setIsGhost(isGhost);
				}
				
				// add instance object to relation before adding to the relnav map relation
				// this object is used to highligh link after clicking on source object
				relNavMapLink.setInstance(relNavMapObject);
			}

			// Targets are keyed per pattern by physical id or, for CSL targets, by URI (see the
			// add at the end of this loop). A target already listed under this pattern only gets
			// the new link appended; no second object is created. The same target can still appear
			// once under each of several patterns.
			if (objectsByPatterns.containsKey(pattern) && (idsByPatterns.get(pattern).contains(gReferenceObject.getPhysicalId()) || idsByPatterns.get(pattern).contains(gReferenceObject.getURI())))
			{
				List<ENORelNavMapObject> currentObjects = objectsByPatterns.get(pattern);
				for (ENORelNavMapObject currentRelNavObject : currentObjects)
				{	
					// one object can has multiple linked mapobjects
					if ((currentRelNavObject.getPhysicalId() != null && currentRelNavObject.getPhysicalId().equals(gReferenceObject.getPhysicalId())) || (currentRelNavObject.getURI() != null && currentRelNavObject.getURI().equals(gReferenceObject.getURI())))
					{
						currentRelNavObject.addLinkedRelation(relNavMapLink);
						break;
					}
				}
				relNavMapLink = null;
				continue;
			}
			
			// instantiate a new jsonobject
			if (!objectsByPatterns.containsKey(pattern))
			{
				objectsByPatterns.put(pattern, new ArrayList<>());
				idsByPatterns.put(pattern, new HashSet<>());
			}
			
			// add objects to map
			relNavMapObject = new ENORelNavMapObject();
			relNavMapObject.setPhysicalId(gReferenceObject.getPhysicalId());
			relNavMapObject.setURI(gReferenceObject.getURI());
			relNavMapObject.setCustomAttributes(gReferenceObject.getCustomAttributes());
			relNavMapObject.setRelTypesTaxonomies(gReferenceObject.getRelTypesTaxonomies());
			relNavMapObject.setName(gReferenceObject.getName());
			relNavMapObject.setType(gReferenceObject.getType());
			relNavMapObject.setServiceId(gReferenceObject.getService());
			boolean isGhost = gReferenceObject.isGhost();
			if(isGhost)
			{
				relNavMapObject.setIsGhost(isGhost);
			}
			// add the instances with the information needed by the UI
			Map<String, String> instances = gReferenceObject.getInstances();
			if(instances.size()>0)
			{
				List<ENORelNavMapObject> instanceObjects = new ArrayList<>();
				ENOMapObject instance = null;
				Set<String> instanceIds = instances.keySet();
				ENORelNavMapObject instanceObject = null;
				ENORelNavMapRelation instanceRelation = null;
				String parentId = null;
				for(String instanceId : instanceIds)
				{
					instance = myMapSession.getMapObject(instanceId);
					if (instance != null)
					{
						instanceObject = new ENORelNavMapObject();
						instanceObject.setPhysicalId(instance.getPhysicalId());
						instanceObject.setCustomAttributes(instance.getCustomAttributes());
						instanceObject.setRelTypesTaxonomies(instance.getRelTypesTaxonomies());
						instanceObject.setName(instance.getName());
						instanceObject.setType(instance.getType());
						instanceObject.setServiceId(instance.getService());
						isGhost = instance.isGhost();
						if(isGhost)
						{
							instanceObject.setIsGhost(isGhost);
						}
						instanceObjects.add(instanceObject);
						
						// the caller has not send the instance as to navigatate and need to keep one of its parent in graph
						parentId = instances.get(instanceId);
						// An instance whose recorded parent id is not among the requested ids gets
						// a synthetic link from parent to instance, so the parent stays attached
						// in the graph. For parent "P1" and instance "I7" the id is
						// "P1_I7_unnavigatedSourcePattern". Instances added with a null parent, as
						// in the payload linking step of getEcosystem, never get this link.
						if(parentId != null && !ids.contains(parentId))
						{
							instanceRelation = new ENORelNavMapRelation();
							instanceRelation.setIsSourceNavigated(false);
							// Creation of unique id of the relation is mandatory
							String uniqueId = parentId + "_" + instanceId + "_unnavigatedSourcePattern";
							instanceRelation.setId(uniqueId);
							instanceRelation.setUniqueId(uniqueId);
							instanceRelation.setSource(parentId);
							instanceRelation.setTarget(instanceId);
							if(parentId.equals(instanceId))
							{
								instanceRelation.setIsReflexive(true);
							}
							relNavMapObject.addLinkedRelation(instanceRelation);
						}
						instance = null;
					}
					
				}
				relNavMapObject.setInstances(instanceObjects);
			}
			
			// add relation 
			relNavMapObject.addLinkedRelation(relNavMapLink);
			
			objectsByPatterns.get(pattern).add(relNavMapObject);
			// The key is the physical id, or the URI when there is none, matching the two lookups
			// done when the pattern already exists.
			idsByPatterns.get(pattern).add(relNavMapObject.getPhysicalId() != null ? relNavMapObject.getPhysicalId() : relNavMapObject.getURI());
			relNavMapObject = null;
		}
	}
		
	// 3. Build JSON payload
	response.setObjectsByPatterns(objectsByPatterns);
	
	return response;
}

/**
 * Builds links only from relations whose source is in ids. There is no publication, ghost or
 * option-flag filtering, and instances are not listed.
 */
private ENORelNavGetEcosystemObjectsAndLinksResponse buildURIsGetEcosystemObjectsAndLinksResponse(Set<String> ids, ENOMapSession myMapSession, String treeDirection, List<String> relations, List<String> excludedRelations)
{
	ENORelNavGetEcosystemObjectsAndLinksResponse response = new ENORelNavGetEcosystemObjectsAndLinksResponse();
	if(relations == null || excludedRelations == null)
	{
		return null;
	}
	// avoid send more parameters than needed & useless look up
	int size = relations.size();
	boolean hasAllRelation = (size == 1 && relations.get(0).equals("use-auto-by-type-relations")) ? true : false;
	
	// set tree direction
	String myTreeDirection = (treeDirection == null) ? "both" : treeDirection;
	
	// instanciate JSON response object. This object is equivalent to full import response object in ENORelNavFullImport
	List<ENORelNavMapObject> responseObjects = new ArrayList<>();
	List<ENORelNavMapRelation> responseRelations = new ArrayList<>();
	List<ENORelNavMapCSLObject> responseCSLObjects = new ArrayList<>();
	List<ENORelNavMapRelation> responseRelationsCSL = new ArrayList<>();
	List<ENOMapObject> referenceObjects = new ArrayList<>();
	Set<String> knownIds = new HashSet<>();

	
	// instanciate objects
	ENOMapObject mySelectedObject = null;
	ENORelNavMapObject relNavMapObject = null;
	
	// tmp Collections: relations
	List<ENOMapRelation> mapRelations = null;
	
	// sources
	String source = null;
	
	// 2. Get relations by exclusion control patterns and direction control
	List<String> refIdList = new ArrayList<>(ids);
	if (myTreeDirection.equals("from")) {
		mapRelations = myMapSession.getINRelationsFromSources(refIdList);
	} else if (myTreeDirection.equals("to")) {
		mapRelations = myMapSession.getOUTRelationsFromSources(refIdList);
	} else {
		mapRelations = myMapSession.getRelationsFromSources(refIdList);
	}		
	
	for (ENOMapRelation currentMapRelation : mapRelations)
	{
		if (currentMapRelation == null) continue;
		
		String pattern = currentMapRelation.getPattern();

		// skip relations not in the requested list (unless auto by type) and excluded relations
		if ((!hasAllRelation && !relations.contains(pattern)) || excludedRelations.contains(pattern)) continue;
		
		source = currentMapRelation.getSource();
		String target = currentMapRelation.getTarget();
		
		// get instance
		mySelectedObject    = myMapSession.getMapObject(source);
		ENOMapObject referenceObject = myMapSession.getMapObject(target);
		
		ENOMapObject myReference = myMapSession.getReference(referenceObject);

		// defensively check the objects are not null to avoid a NPE
		if (mySelectedObject != null && referenceObject != null && myReference != null)	
		{
			String physicalId = myReference.getPhysicalId();

			if (!knownIds.contains(source))
			{
				referenceObjects.add(mySelectedObject);
				knownIds.add(source);
			}
			
			if (!knownIds.contains(physicalId))
			{
				referenceObjects.add(myReference);
				knownIds.add(physicalId);
			}
				
		
			// build map relation -> direclty filed to JSON response
			ENORelNavMapRelation relNavMapLink = new ENORelNavMapRelation();
			relNavMapLink.setUniqueId(currentMapRelation.getUniqueId());
			relNavMapLink.setId(currentMapRelation.getName());
			relNavMapLink.setSource(source);
			relNavMapLink.setTarget(target);
			if(source.equals(target))
			{
				relNavMapLink.setIsReflexive(true);
			}
				
			
			relNavMapLink.setType(currentMapRelation.getPattern());
			relNavMapLink.setDirection(relNavMapLink.getType().endsWith("from") ? "in" : "out");
			relNavMapLink.setCustomDisplayNameAttributes(currentMapRelation.getDisplayNameAttributesMap());
			
			if (currentMapRelation.isCSL())
			{
				responseRelationsCSL.add(relNavMapLink);
			}
			else
			{
				responseRelations.add(relNavMapLink);
			}				
		}
	}
		
	Iterator<ENOMapObject> referencesIt = referenceObjects.iterator();
	while (referencesIt.hasNext())
	{
		// Unlike the 3DSpace builder, any object with a non-empty URI is listed as a CSL object,
		// whatever its service.
		ENOMapObject myRef = referencesIt.next();
				
		// cvNavigateSelectedCSLs
		if (myRef.getURI() != null && !myRef.getURI().isEmpty())
		{
			ENORelNavMapCSLObject csl = new ENORelNavMapCSLObject();
			csl.setURI(myRef.getURI());
			csl.setObjectId(myRef.getPhysicalId());
			csl.setCSLType(myRef.getCSLType());
			csl.setServiceId(myRef.getService());																
			responseCSLObjects.add(csl);	
			continue;							
		}
		
		relNavMapObject = new ENORelNavMapObject();
		relNavMapObject.setPhysicalId(myRef.getPhysicalId());
		relNavMapObject.setCustomAttributes(myRef.getCustomAttributes());
		relNavMapObject.setRelTypesTaxonomies(myRef.getRelTypesTaxonomies());
		relNavMapObject.setName(myRef.getName());
		relNavMapObject.setType(myRef.getType());
		relNavMapObject.setServiceId(myRef.getService());
		boolean isGhost = myRef.isGhost();
		if(isGhost)
		{
			relNavMapObject.setIsGhost(isGhost);
		}
		
		responseObjects.add(relNavMapObject);
		relNavMapObject = null;
	}
		
	// 3. Build JSON payload
	response.setObjects(responseObjects);
	response.setLinks(responseRelations);
	response.setCSLObjects(responseCSLObjects);
	response.setCSLLinks(responseRelationsCSL);
	
	return response;
}

/**
 * Produces one entry per object and pattern, with the id "<physicalId>_<pattern>". Null objects
 * are skipped.
 */
private ENORelNavGetRelationCountResponse buildGetRelationCountResponse(Collection<ENOMapObject> selectedObjects, ENOMapSession gMapSession, List<String> excludedRelations)
{
	ENORelNavGetRelationCountResponse response = new ENORelNavGetRelationCountResponse();
	
	List<ENORelNavGetRelationCount> counts = new ArrayList<>();
	for (ENOMapObject currentSelectedObject :  selectedObjects)
	{
		if (currentSelectedObject != null)
		{
			// we consolidate current object relations count merging self relations counts and sum of all childrens counts
			Map<String, Integer> currentObjectRelationsCount = currentSelectedObject.getRelationsCounts();
			// Instance counts are added into the reference's own count maps in place, so the
			// session objects are changed. For example, reference P:2 with instances P:3 and Q:1
			// ends as P:5, Q:1. A second run over the same session would add the instance counts
			// again.
			Map<String, Integer> currentOjectCSLRelationsCount = currentSelectedObject.getCSLRelationsCounts();
			
			// sum childs to current selectedibject
			for (ENOMapObject instanceObject : gMapSession.getMapObjects(new HashSet<>(currentSelectedObject.getInstances().keySet())))
			{
				// append relations
				Map<String, Integer> instanceObjectRelationsCounts =  instanceObject.getRelationsCounts();
				for (String patternName : instanceObjectRelationsCounts.keySet())
				{
					Integer count = instanceObjectRelationsCounts.get(patternName);
					
					if (currentObjectRelationsCount.containsKey(patternName))
					{
						currentObjectRelationsCount.put(patternName, currentObjectRelationsCount.get(patternName) + count);
					}
					else
					{
						currentObjectRelationsCount.put(patternName, count);
					}
				}
				
				// for cls
				Map<String, Integer> instanceObjectCSLRelationsCounts =  instanceObject.getCSLRelationsCounts();
				for (String patternName : instanceObjectCSLRelationsCounts.keySet())
				{
					Integer count = instanceObjectCSLRelationsCounts.get(patternName);
					
					if (currentOjectCSLRelationsCount.containsKey(patternName))
					{
						currentOjectCSLRelationsCount.put(patternName, currentOjectCSLRelationsCount.get(patternName) + count);
					}
					else
					{
						currentOjectCSLRelationsCount.put(patternName, count);
					}
				}
			}
			
			String currentObjectId = currentSelectedObject.getPhysicalId();
			// Excluded patterns are dropped only after instance sums are merged, so their counts
			// never reach the response.
			for (String pattern : currentObjectRelationsCount.keySet())
			{
				// ignore relations needed by UI but they must not be returned
				if(excludedRelations != null && excludedRelations.contains(pattern)){
					continue;
				}
				String direction = (pattern.endsWith("from") ?  "in" : "out");
				
				ENORelNavGetRelationCount relCount = new ENORelNavGetRelationCount();
				// The CSL count is set only when the pattern has one, so regular-only patterns
				// leave it unset.
				relCount.setId(currentObjectId + "_" + pattern);
				relCount.setDirection(direction);
				relCount.setName(pattern);
				relCount.setSource(currentObjectId);
				relCount.setCount(currentObjectRelationsCount.get(pattern));
				if(currentOjectCSLRelationsCount.containsKey(pattern))
				{
					relCount.setCSLCount(currentOjectCSLRelationsCount.get(pattern));
				}

				counts.add(relCount);
			}
		}
	}
	response.setCounts(counts);
	
	return response;
}	private List<String> extractItemsAndDoFetchIfNeeded(List<ENORelNavItem> startObjects, ENOMapSession mysession, Context context, String label, List<String> attributesList) throws Exception
{

	// Collects each start item and its payload instances. distinct() relies on
	// ENORelNavItem.equals and hashCode.
	List<ENORelNavItem> allStartObjects = new ArrayList<>();
		
	// collect start objects and their instances
	for (ENORelNavItem obj : startObjects) 
	{
	    allStartObjects.add(obj);
	    List<ENORelNavItem> instances = obj.getInstances();
	    if (instances != null) 
	    {
	    	allStartObjects.addAll(instances);
	    }
	}
        
	// apply function "distinct()"
	List<ENORelNavItem> distinctItems = allStartObjects.stream().distinct().collect(Collectors.toList());
        
	// define Json Fetch request for 3Dspace objects
	List<String> itemsWithoutAttributes = new ArrayList<String>();

	for (ENORelNavItem currentItem : distinctItems)
	{
		// all objects returned are 3Dspace except objects indexed i3dx
		String relTypesTaxonomies = currentItem.getRelTypesTaxonomies();

		// Items that arrive with taxonomies are put into the session from the payload without a
		// fetch. Only the others are fetched.
		if(relTypesTaxonomies != null && !relTypesTaxonomies.isEmpty())
		{
				ENOMapObject myStartObject = new ENOMapObject();
				myStartObject.setPhysicalId(currentItem.getPhysicalId());
				myStartObject.setRelTypesTaxonomies(currentItem.getRelTypesTaxonomies());
				myStartObject.setType(currentItem.getType());
				myStartObject.setURI(currentItem.getURI());
				mysession.addAndGetMapObject(myStartObject);
				continue;
				
		}
		else
		{
			itemsWithoutAttributes.add(currentItem.getPhysicalId());
		}
	}

	// search objects attributes, service and physical ids by Fetch V2 Request
	if(itemsWithoutAttributes.size()>0)
	{
		// create cv client servlet
		ENORelNavCVServlet myCVServlet = new ENORelNavCVServlet();
		List<JSONHit> hits = myCVServlet.SendCVFetchRequest(itemsWithoutAttributes, Arrays.asList("icon", "thumbnail_2d"), attributesList, context, label).results;

		ENOMapObject startObjectWithAttributes = null;
		Map<String, Object> mapObjectAttributes = null;
		
		// parse response object to ENOMAPObject
		for (JSONHit hit : hits) 
		{
			startObjectWithAttributes = new ENOMapObject();
			for (JSONHit.HitAttribute hitAttr : hit.attributes)
			{

				String attrName = hitAttr.getName();
				String attrValue = hitAttr.getValue();
				
				mapObjectAttributes = startObjectWithAttributes.getCustomAttributes();
				
				// case 1: attributes for mapobject

				if (attrName.equals("physicalid") || attrName.equals("resourceid"))
				
				{
					startObjectWithAttributes.setPhysicalId(attrValue);
					continue;
				}					
				
				// case 2: attributes values gather in the same string. Separator ;
				if (mapObjectAttributes.containsKey(attrName))
				{
					String currentAttr = String.valueOf(mapObjectAttributes.get(attrName));
					attrValue = currentAttr + ";" + attrValue;
				}
				startObjectWithAttributes.setCustomAttribute(attrName, attrValue);
			}
			// A hit without an id or without any attribute is not added. The caller then finds no
			// session object for that id and reports it as unindexed.
			if (startObjectWithAttributes.getPhysicalId() != null && startObjectWithAttributes.getCustomAttributes().size() > 0)
			{
				mysession.addAndGetMapObject(startObjectWithAttributes.getPhysicalId(), startObjectWithAttributes.getCustomAttributes() , false);
			}
		}	
	}		
	
	// All distinct items are returned, including those whose fetch returned nothing. Two distinct
	// items sharing a physical id give that id twice.
	List<String> extractedObjects = distinctItems.stream()
                                        .map(ENORelNavItem::getPhysicalId)
                                        .collect(Collectors.toList());	
	return extractedObjects;
}

/**
 * Returns payload items that carry a URI, at most one per physical id. Items found in the session
 * take the session's URI, taxonomies and type, and these values are written onto the payload item
 * itself.
 */
private List<ENORelNavItem> extractURIItems(List<ENORelNavItem> startObjects, ENOMapSession mysession) throws Exception
{
	Set<String> alreadyTakenIds = new HashSet<>();
	List<ENORelNavItem> uris = new ArrayList<>();
	
	for (ENORelNavItem currentItem : startObjects)
	{
		// An item already in the session is kept only if the session object has a URI. Its own URI
		// is not used in that case.
		ENOMapObject currentItemBis = mysession.getMapObject(currentItem.getPhysicalId());
		if(currentItemBis != null)
		{
			if(currentItemBis.getURI() != null && !currentItemBis.getURI().isEmpty() && !alreadyTakenIds.contains(currentItemBis.getPhysicalId()))
			{
				currentItem.setURI(currentItemBis.getURI());
				if (currentItemBis.getService() != null)
				{
					currentItem.setServiceId(currentItemBis.getService());	
				}
				currentItem.setRelTypesTaxonomies(currentItemBis.getRelTypesTaxonomies());	
				currentItem.setType(currentItemBis.getType());	
				uris.add(currentItem);
				alreadyTakenIds.add(currentItem.getPhysicalId());
			}
			continue;
		}
		
		// The item's own URI either creates a session object or updates the one already stored
		// under that URI.
		if (!(currentItem.getURI() == null || currentItem.getURI().isEmpty()) && !alreadyTakenIds.contains(currentItem.getPhysicalId()))
		{
			ENOMapObject currentObject = mysession.getMapObjectByURI(currentItem.getURI());
			if (currentObject == null)
			{
				currentObject = new ENOMapObject();
				currentObject.setPhysicalId(currentItem.getPhysicalId());
				currentObject.setURI(currentItem.getURI());
				currentObject.setService(currentItem.getServiceId());
				currentObject.setRelTypesTaxonomies(currentItem.getRelTypesTaxonomies());
				currentObject.setType(currentItem.getType());	
				mysession.addAndGetMapObject(currentObject);
			}
			else
			{
				currentObject.setPhysicalId(currentItem.getPhysicalId());
				
				if (currentObject.getService() == null)
				{
					currentObject.setService(currentItem.getServiceId());	
				}
				currentObject.setRelTypesTaxonomies(currentItem.getRelTypesTaxonomies());
				currentObject.setType(currentItem.getType());	

			}
			uris.add(currentItem);
			alreadyTakenIds.add(currentItem.getPhysicalId());
		}
	}		
	
	return uris;
}

/**
 * Searches the CSL links of URI items in one request. Each hit becomes a session object, and each
 * returned i3dx link to a requested URI becomes a relation from the URI object to the hit object.
 * Returns at once when there are no items.
 */
private void searchCSL(ENOMapSession myMapSession, Context context, String label, List<ENORelNavItem> uriItems, List<String> relations, List<String> attributes, ENORelNavBaseServices baseServices) throws Exception
{
	if (uriItems.size() <= 0) return;
	ENORelNavCVServlet myCVServlet = new ENORelNavCVServlet();
	Set<String> requestPathTypes = new HashSet<>();
	
	int size = relations.size();
	boolean hasAllRelation = (size == 1 && relations.get(0).equals("use-auto-by-type-relations")) ? true : false;
	
	// get patterns
	Set<String> selection = new HashSet<>();
	Set<String> taxonomiesSet = new HashSet<>();
	String taxonomies = null;
	// get URIs associated to the items and extract taxonomies
	Map<String, String> uriWithPhysicalIds = new HashMap<String, String>();
	
	for (ENORelNavItem item : uriItems) 
	{
		// The taxonomy is read from the item type. Items with no type are left out of the search.
		// Two items with the same URI keep the physical id of the last one.
		taxonomies = item.getType();

		if(taxonomies != null && !taxonomies.isEmpty())
		{
			taxonomiesSet.add(taxonomies);
			uriWithPhysicalIds.put(item.getURI(), item.getPhysicalId());
		}
	}
	
	for (String taxonomie : taxonomiesSet)
	{ 
		selection.addAll(baseServices.getRelationsByTaxonomie(taxonomie));	
	}
	
	Collection<String> remains;
	
	if(hasAllRelation)
	{ 
		// use auto taxonomies relationships
		remains = new HashSet<>(selection);
		
		// remove excluded relations returned by taxonomies
		remains.removeAll(baseServices.getExcludedRelationsInAllRelationMode());
	}
	else 
	{
		// extract relation from taxonomie and select only those which are on payload
		remains = selection.stream().distinct().filter(relations::contains).collect(Collectors.toSet());
	}
	
	// 1. get CSL associated to prepare CSL search request
	Set<String> requestTypes = remains.stream().filter(rel -> rel.endsWith("_from"))
													 .collect(Collectors.toSet());

	// Only "_from" relations are turned into CSL types. For example, {"A_from", "B_to"} keeps only
	// A_from.
	requestTypes = baseServices.getCSLTypesFromRelations(requestTypes);
	

	// With no URI or no CSL type, no request is sent and nothing is added.
	if(uriWithPhysicalIds.size()>0&&requestTypes.size()>0)
	{
		List<JSONHit> hits = myCVServlet.SendCVSearchCSL(new ArrayList<>(uriWithPhysicalIds.keySet()), new ArrayList<>(requestTypes), attributes, context).results;

		ENOMapObject startObjectWithAttributes = null;
		Map<String, Object> mapObjectAttributes = null;

		ENOMapObject mapObject = null;
		for (JSONHit hit : hits) 
		{
			startObjectWithAttributes = new ENOMapObject();
			for (JSONHit.HitAttribute hitAttr : hit.attributes)
			{

				String attrName = hitAttr.getName();
				String attrValue = hitAttr.getValue();
				
				mapObjectAttributes = startObjectWithAttributes.getCustomAttributes();
				
				// case 1: attributes for mapobject

				if (attrName.equals("physicalid") || attrName.equals("resourceid"))
				{
					startObjectWithAttributes.setPhysicalId(attrValue);
					continue;
				}					
				
				// case 2: attributes values gather in the same string. Separator ;
				if (mapObjectAttributes.containsKey(attrName))
				{
					String currentAttr = String.valueOf(mapObjectAttributes.get(attrName));
					attrValue = currentAttr + ";" + attrValue;
				}
				startObjectWithAttributes.setCustomAttribute(attrName, attrValue);
			}
			if (startObjectWithAttributes.getPhysicalId() != null && startObjectWithAttributes.getCustomAttributes().size() > 0)
			{
				mapObject = myMapSession.addAndGetMapObject(startObjectWithAttributes.getPhysicalId(), startObjectWithAttributes.getCustomAttributes() , true);


				for (JSONHit.CSL hitCSL : hit.csls)
				{
					String URI = hitCSL.URI;
					String CSL = hitCSL.type;
					
				
					if (URI.startsWith("i3dx:"))
					{
						String type = CSL;
						ENOMapObject anotherObject = null;

						// we filter all the uris that are not in the request
						if(uriWithPhysicalIds.containsKey(URI))
						{
							String service = hitCSL.service;	
							anotherObject = myMapSession.getMapObjectByURI(URI);

							anotherObject.setService(service);
							
							// The first "from" pattern returned for the CSL type names the
							// relation.
							List<String> patternFromCSL = baseServices.getCSLPatternsFromSource(type, anotherObject, "from");
							if(patternFromCSL.size()>0)
							{
								myMapSession.addAndGetMapRelation(new ENOMapRelation(anotherObject.getPhysicalId(), mapObject.getPhysicalId(),patternFromCSL.get(0)));
							}
						}
					}
				}
			}
		}	
	}			
}

/**
 * Same request as searchCSL, but only "physicalid" is asked for. Each matching i3dx link adds one
 * to the URI object's count for the first pattern; three matching links under P give P:3. No
 * relations are created.
 */
private void searchCSLCountsOnly(ENOMapSession myMapSession, Context context, String label, List<ENORelNavItem> uriItems, List<String> relations, ENORelNavBaseServices baseServices) throws Exception
{
	if (uriItems.size() <= 0) return;
	ENORelNavCVServlet myCVServlet = new ENORelNavCVServlet();
	Set<String> requestPathTypes = new HashSet<>();
	
	int size = relations.size();
	boolean hasAllRelation = (size == 1 && relations.get(0).equals("use-auto-by-type-relations")) ? true : false;
	
	// get patterns
	Set<String> selection = new HashSet<>();
	Set<String> taxonomiesSet = new HashSet<>();
	String taxonomies = null;
	// get URIs associated to the items and extract taxonomies
	Map<String, String> uriWithPhysicalIds = new HashMap<String, String>();
	
	for (ENORelNavItem item : uriItems) 
	{
		taxonomies = item.getType();

		if(taxonomies != null && !taxonomies.isEmpty())
		{
			taxonomiesSet.add(taxonomies);
			uriWithPhysicalIds.put(item.getURI(), item.getPhysicalId());
		}
	}
	
	for (String taxonomie : taxonomiesSet)
	{ 		selection.addAll(baseServices.getRelationsByTaxonomie(taxonomie));	
	}
	
	Collection<String> remains;
	
	if(hasAllRelation)
	{ 
		// use auto taxonomies relationships
		remains = new HashSet<>(selection);
		
		// remove excluded relations returned by taxonomies
		remains.removeAll(baseServices.getExcludedRelationsInAllRelationMode());
	}
	else 
	{
		// force use of provided relations
		// extract relation from taxonomie and selecte only those which are on payload
		remains = selection.stream().distinct().filter(relations::contains).collect(Collectors.toSet());
	}
	
	// 1. get CSL associated to prepare CSL search request
	Set<String> requestTypes = remains.stream().filter(rel -> rel.endsWith("_from"))
													 .collect(Collectors.toSet());

	requestTypes = baseServices.getCSLTypesFromRelations(requestTypes);
	
	if(uriWithPhysicalIds.size()>0&&requestTypes.size()>0) {
			
			// Only the physical id is requested, since counts need no display attributes.
			List<String> attributesList = Arrays.asList("physicalid");
		
			List<JSONHit> hits = myCVServlet.SendCVSearchCSL(new ArrayList<>(uriWithPhysicalIds.keySet()), new ArrayList<>(requestTypes), attributesList, context).results;

			ENOMapObject startObjectWithAttributes = null;
			Map<String, Object> mapObjectAttributes = null;

			for (JSONHit hit : hits) 
			{
				startObjectWithAttributes = new ENOMapObject();
				for (JSONHit.HitAttribute hitAttr : hit.attributes)
				{

					String attrName = hitAttr.getName();
					String attrValue = hitAttr.getValue();
					
					mapObjectAttributes = startObjectWithAttributes.getCustomAttributes();
					
					// case 1: attributes for mapobject
					if (attrName.equals("physicalid") || attrName.equals("resourceid"))
					{
						startObjectWithAttributes.setPhysicalId(attrValue);
						continue;
					}					
					
					// case 2: attributes values gather in the same string. Separator ;
					if (mapObjectAttributes.containsKey(attrName))
					{
						String currentAttr = String.valueOf(mapObjectAttributes.get(attrName));
						attrValue = currentAttr + ";" + attrValue;
					}
					startObjectWithAttributes.setCustomAttribute(attrName, attrValue);
				}
				if (startObjectWithAttributes.getPhysicalId() != null)
				{
					myMapSession.addAndGetMapObject(startObjectWithAttributes.getPhysicalId(), startObjectWithAttributes.getCustomAttributes() , false);

					for (JSONHit.CSL hitCSL : hit.csls)
					{
						String URI = hitCSL.URI;
						String CSL = hitCSL.type;
						
				
					
					if (URI.startsWith("i3dx:"))
					{
						String type = CSL;
						ENOMapObject anotherObject = null;

						// we filter all the uris that are not in the request
						if(uriWithPhysicalIds.containsKey(URI))
						{
							String service = hitCSL.service;	
							anotherObject = myMapSession.getMapObjectByURI(URI);

							anotherObject.setService(service);
							
							if (anotherObject != null && anotherObject.getType() != null)
							{
								List<String> patternFromCSL = baseServices.getCSLPatternsFromSource(type, anotherObject, "from");
								
								if(patternFromCSL.size()>0)
								{
									String patternName = patternFromCSL.get(0);

									// The count sits on the URI object, not on the hit object,
									// because the link is counted from the URI side.
									if (anotherObject.getRelationsCounts().containsKey(patternName))
									{
										int count = anotherObject.getRelationsCounts().get(patternName).intValue();
										anotherObject.getRelationsCounts().put(patternName, count + 1);
									}
									else
									{
										anotherObject.getRelationsCounts().put(patternName, 1);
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
