package com.lanvebex.enorelnav.servicesv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Session object to exchange data between Exmap services and applications
 *
 */
public class ENOMapSession {

	/**
	 * Map of ENOMapObject
	 */
	private Map<String, ENOMapObject> _ENOMapObjectMap;

	/**
	 * Map of ENOMapRelation
	 */
	private Map<String, ENOMapRelation> _ENOMapRelationMap;

	/**
	 * List of CSL relations
	 */
	private List<ENOMapCSLRelation>  _cslRelations;
	
	/**
	 * List of included relations name
	 */
	private List<String> _includedRelations;

	/**
	 * List of excluded relations name
	 */
	private List<String> _excludedRelations;
	/**
	 * List of attributes for which we need value in the view
	 */
	private List<String> _attributesForView;

	/**
	 * Optional session name
	 */
	private String _sessionName;
	
	/**
	 * Optional language of the session
	 */
	private String _lang;

	/**
	 * List of ENOMapStep of this importation
	 */
	private List<ENOMapStep> _fullImportSteps;

	/**
	 * Field used internally to know if instances have been computed or not
	 */
	private boolean _computeWithInstances = false;
	
	/**
	 * Field used internally to know if ghosts objects have been considered or not
	 */
	private boolean _ghostMode = false;

	private boolean _publicationsMode = false;

	private boolean _allRelationsMode = false;

	/**
	 * Both constructors start with empty collections, so getters return non-null until a setter
	 * replaces one. The session name defaults to empty and the language stays null.
	 */
	public ENOMapSession(){

		setSessionName("");
		setMapObjects(new HashMap<String,ENOMapObject>());
		setMapLinks(new HashMap<String,ENOMapRelation>());
		setRelations(new ArrayList<String>());
		setExcludedRelations(new ArrayList<String>());
		setAttributesForView(new ArrayList<String>());
		_fullImportSteps = new ArrayList<ENOMapStep>();
		_cslRelations = new ArrayList<ENOMapCSLRelation>();
	}
	
	public ENOMapSession(String sessionName){

		setSessionName(sessionName);
		setMapObjects(new HashMap<String,ENOMapObject>());
		setMapLinks(new HashMap<String,ENOMapRelation>());
		setExcludedRelations(new ArrayList<String>());
		setRelations(new ArrayList<String>());
		setAttributesForView(new ArrayList<String>());
		_fullImportSteps = new ArrayList<ENOMapStep>();
		_cslRelations = new ArrayList<ENOMapCSLRelation>();
	}


	public String getSessionName() {
		return _sessionName;
	}

	public void setSessionName(String sessionName) {
		_sessionName = sessionName;
	}

	public String getLang() {
		return _lang;
	}

	public void setLang(String lang) {
		this._lang = lang;
	}

	public boolean isComputedWithInstances() {
		return _computeWithInstances;
	}

	public void setIsComputedWithInstances(boolean computeWithInstances) {
		this._computeWithInstances = computeWithInstances;
	}

	public boolean isGhostMode() {
		return _ghostMode;
	}

	public void setGhostMode(boolean ghostMode) {
		this._ghostMode = ghostMode;
	}

	public boolean isPublicationsMode() {
		return _publicationsMode;
	}

	public void setPublicationsMode(boolean publicationsMode) {
		this._publicationsMode = publicationsMode;
	}

	public boolean isAllRelationsMode() {
		return _allRelationsMode;
	}

	public void setAllRelationsMode(boolean allRelationsMode) {
		this._allRelationsMode = allRelationsMode;
	}

	/**
	 * Returns the map of ENOMapObject
	 * @return
	 */
	public Map<String, ENOMapObject> getMapObjects() {
		return _ENOMapObjectMap;
	}

	/**
	 * Sets the map of ENOMapObject
	 * @param mapObjects
	 */
	public void setMapObjects(Map<String, ENOMapObject> mapObjects) {
		_ENOMapObjectMap = mapObjects;
	}


	/**
	 * Return the map of link
	 * @return
	 */
	public Map<String, ENOMapRelation> getMapLinks() {
		return _ENOMapRelationMap;
	}

	/**
	 * Sets the map of ENOMapRelation
	 * @param mapLinks
	 */
	public void setMapLinks(Map<String, ENOMapRelation> mapLinks) {
		_ENOMapRelationMap = mapLinks;
	}
	
	/**
	 * Return the list of relations
	 * @return
	 */
	public List<String> getRelations() {
		return _includedRelations;
	}

	/**
	 * Sets the list of relations
	 * @param relations
	 */
	public void setRelations(List<String> relations) {
		_includedRelations = relations;
	}

	/**
	 * @return the excludedRelations
	 */
	public List<String> getExcludedRelations() {
		return _excludedRelations;
	}

	/**
	 * @param excludedRelations the excludedRelations to set
	 */
	public void setExcludedRelations(List<String> excludedRelations) {
		this._excludedRelations = excludedRelations;
	}

	/**
	 * Returns the list of all names in the view
	 * @return
	 */
	public List<String> getAttributesForView() {
		return _attributesForView;
	}

	/**
	 * Sets the list of attributes for the view
	 * @param attributesForView
	 */
	public void setAttributesForView(List<String> attributesForView){
		_attributesForView = attributesForView;
	}

	/**
	 * Returns the list of {@link ENOMapStep} for ongoing import
	 * @return
	 */
	public List<ENOMapStep> getFullImportSteps() {
		return _fullImportSteps;
	}

	/**
	 * Null steps are ignored.
	 */
	public void addFullImportStep(ENOMapStep fullImportSteps){
		if(fullImportSteps != null){
			_fullImportSteps.add(fullImportSteps);
		}
	}

	/**
	 * Returns list of CSL relations 
	 * @return
	 */
	public List<ENOMapCSLRelation> getCSLRelations() {
		return _cslRelations;
	}

	/**
	 * Null relations are ignored.
	 */
	public void addCSLRelation(ENOMapCSLRelation relations){
		if(relations != null){
			_cslRelations.add(relations);
		}
	}
	
	/**
	 * Clear the current session
	 */
	public void clear(){
		// Full import steps, CSL relations, all-relations mode, session name and language are left
		// as they are.
		_ENOMapObjectMap.clear();
		_ENOMapRelationMap.clear();
		_attributesForView.clear();
		_includedRelations.clear();
		setIsComputedWithInstances(false);
		setPublicationsMode(false);
		setGhostMode(false);
		_excludedRelations.clear();
	}

	/**
	 * Returns the ExMapObject by its physical id or null if not found
	 * @param physicalId
	 * @return
	 */
	public ENOMapObject getMapObject(String physicalId){
		// Scans all objects by physical id rather than looking up a key, so objects stored under
		// another key are found too. The cost grows with the session size.
		ENOMapObject mapObject = null;
		for(ENOMapObject entry : _ENOMapObjectMap.values()){
			if(entry.getPhysicalId() != null && entry.getPhysicalId().equals(physicalId)){
				mapObject = entry;
				break;
			}
		}
		return mapObject;
	}

	/**
	 * Returns the ExMapObject by its URI or null if not found
	 * @param URI
	 * @return
	 */
	public ENOMapObject getMapObjectByURI(String URI){
		// Calling getURI may cache a URI from attributes on each object scanned.
		ENOMapObject mapObject = null;
		for(ENOMapObject entry : _ENOMapObjectMap.values()){
			if(entry.getURI() != null && entry.getURI().equals(URI)){
				mapObject = entry;
				break;
			}
		}
		return mapObject;
	}
	
	/**
	 * Gets the map object with the given physical id or creates it
	 * @param physicalId
	 * @param customAttributes
	 * @param override
	 * @return
	 */
	public ENOMapObject addAndGetMapObject(String physicalId, Map<String, Object> customAttributes, boolean override){
		
		/**
		 * Get the object or create one if it does not exist 
		 */
		ENOMapObject mapObject = getMapObject(physicalId);
		
		// we found the object from ExMap Session
		if(mapObject != null){
			
			// Override replaces the whole attribute map rather than merging into it. Without
			// override, an existing object keeps its attributes and the given ones are dropped.
			if(override){
				// we have to override it (missing attributes because of different contexts)
				mapObject.setCustomAttributes(customAttributes);
			}
			
		} else {
			// create a new ENOMapObject and put it in the map
			mapObject = new ENOMapObject();
			mapObject.setPhysicalId(physicalId);
			mapObject.setCustomAttributes(customAttributes);
			// New objects are keyed by their physical id.
			_ENOMapObjectMap.put(physicalId, mapObject);
			
		}
		
		// This also applies to found objects: any object without a service gets the 3DSpace
		// default, while an existing service is kept.
		if(mapObject.getService() == null){
			/**
			 * defaults to the 3DSpace service
			 */
			mapObject.setService("3DSpace");
			
		}
		return mapObject;
		
	}

	/**
	 *  get the map object related to the one given in parameter or add it if doesn't exist
	 * @param mapObject
	 * @return
	 */
	public ENOMapObject addAndGetMapObject(ENOMapObject mapObject){
		ENOMapObject mapObj = null;

		String pid = mapObject.getPhysicalId();
		// An object without a physical id is neither stored nor returned. An already stored object
		// with the same id wins over the given one.
		if(pid != null){
			mapObj = getMapObject(pid);
			if(mapObj != null){
				return mapObj;
			}
			_ENOMapObjectMap.put(pid, mapObject);
			mapObj = mapObject;

		}
		return mapObj;
	}


	/**
	 *  get the map object related to the one given in parameter or add it if doesn't exist
	 * @param mapObject
	 * @return
	 */
	public ENOMapObject addAndGetMapObjectWithURI(ENOMapObject mapObject){
		ENOMapObject mapObj = null;

		String uri = mapObject.getURI();
		if(uri != null){
			mapObj = getMapObjectByURI(uri);
			if(mapObj != null){
				return mapObj;
			}
			_ENOMapObjectMap.put(uri, mapObject);
			mapObj = mapObject;

		}
		return mapObj;
	}

	/**
	 * Returns the ExMapRelation with the given name
	 * @param name
	 * @return
	 */
	public ENOMapRelation getRelation(String name){

		// Null or empty names return null without a lookup.
		if(name == null || name.isEmpty()){
			return null;
		}
		
		ENOMapRelation link = null;	
		if(_ENOMapRelationMap.containsKey(name)){
			link = _ENOMapRelationMap.get(name);
		}
		return link;
	}
	
	
	
	/**
	 * Returns the ExMapRelation equal to the given one or null if not found
	 * @param link
	 * @return
	 */
	private ENOMapRelation getRelation(ENOMapRelation link){

		ENOMapRelation relationLink = null;	
		if(link != null){
			// The name includes the pattern, so the reversed view of a relation is a different
			// key.
			String linkName = link.getName();
			if(_ENOMapRelationMap.containsKey(linkName)){
				relationLink = _ENOMapRelationMap.get(linkName);
			}
		}
		return relationLink;
	}

	/**
	 * Adds the given ENOMapRelation if not already in the map and returns it whereas it exists already or not
	 * @param link
	 * @return the link ( old or new )
	 */
	public ENOMapRelation addAndGetMapRelation(ENOMapRelation link){

		// The first relation stored under a name wins. link must not be null, since its name is
		// read when no match is found.
		ENOMapRelation myLink = getRelation(link);
		if(myLink != null){
			return myLink;
		}

		_ENOMapRelationMap.put(link.getName(), link);

		return link;
	}
	
	/**
	 * Returns relations whose source and target are both in the list, each name once. A listed id
	 * pairs with itself, so self-relations are included. The cost is the id count squared times
	 * the relation count.
	 */
	public List<ENOMapRelation> getRelationsBetweenObjects(List<String> physicalIDs)
	{
		List<ENOMapRelation> myLinks=new ArrayList<>();
		Set <String> myLinkNames = new HashSet<>();
		Map <String, ENOMapRelation> sessionLinks = new HashMap<>(_ENOMapRelationMap);
		for(String from : physicalIDs){
			for(String to : physicalIDs){
				for(String cachedLink : sessionLinks.keySet()){
					String toPID = sessionLinks.get(cachedLink).getSource();
					String fromPID = sessionLinks.get(cachedLink).getTarget();
					if(toPID.equals(from) && fromPID.equals(to)){
						if(!myLinkNames.contains(sessionLinks.get(cachedLink).getName())){
							myLinks.add(sessionLinks.get(cachedLink));
							myLinkNames.add(sessionLinks.get(cachedLink).getName());
						}
					}
				}
			}
		}
		return myLinks;
	}
	
	/**
	 * Returns relations whose source is in the list, each name once, grouped in list order.
	 */
	public List<ENOMapRelation> getRelationsFromSources(List<String> physicalIDs)
	{
		List<ENOMapRelation> myLinks=new ArrayList<>();
		Set <String> myLinkNames = new HashSet<>();
		Map <String,ENOMapRelation> sessionLinks = new HashMap<>(_ENOMapRelationMap);
		for(String fromPID : physicalIDs){
				for(Map.Entry<String, ENOMapRelation> entry : sessionLinks.entrySet()){
					ENOMapRelation cachedLink = entry.getValue();
					String name = cachedLink.getName();
					String toPID = cachedLink.getSource();
					if(toPID.equals(fromPID)){
						if(!myLinkNames.contains(name)){
							myLinks.add(cachedLink);
							myLinkNames.add(name);
						}
					}
				}
		}
		return myLinks;
	}

	/**
	 * Same as getRelationsFromSources, limited to patterns ending with "from".
	 */
	public List<ENOMapRelation> getINRelationsFromSources(List<String> physicalIDs)
	{
		List<ENOMapRelation> myLinks=new ArrayList<>();
		Set <String> myLinkNames = new HashSet<>();
		Map <String,ENOMapRelation> sessionLinks = new HashMap<>(_ENOMapRelationMap);
		for(String fromPID : physicalIDs){
			for(Map.Entry<String, ENOMapRelation> entry : sessionLinks.entrySet()){
					ENOMapRelation cachedLink = entry.getValue();
					String name = cachedLink.getName();
					String toPID = cachedLink.getSource();
					boolean isToDirection = cachedLink.getPattern().endsWith("from");
					if(toPID.equals(fromPID) && isToDirection){
						if(!myLinkNames.contains(name)){
							myLinks.add(cachedLink);
							myLinkNames.add(name);
						}
					}
				}
			}
		return myLinks;
	}

	/**
	 * Same as getRelationsFromSources, limited to patterns ending with "to".
	 */
	public List<ENOMapRelation> getOUTRelationsFromSources(List<String> physicalIDs)
	{
		List<ENOMapRelation> myLinks=new ArrayList<>();
		Set <String> myLinkNames = new HashSet<>();
		Map <String,ENOMapRelation> sessionLinks = new HashMap<>(_ENOMapRelationMap);
		for(String fromPID : physicalIDs){
			for(Map.Entry<String, ENOMapRelation> entry : sessionLinks.entrySet()){
					ENOMapRelation cachedLink = entry.getValue();
					String name = cachedLink.getName();
					String toPID = cachedLink.getSource();
					boolean isToDirection = cachedLink.getPattern().endsWith("to");
					if(toPID.equals(fromPID) && isToDirection){
						if(!myLinkNames.contains(name)){
							myLinks.add(cachedLink);
							myLinkNames.add(name);
						}
					}
				}
			}
		return myLinks;
	}
	
	/**
	 * Returns a list of map objects belonging to the physical ids list
	 * @param physicalIDs
	 * @return
	 */
	public List<ENOMapObject> getMapObjects(Set<String> physicalIDs){
		// The result follows map iteration order, not the order of the given set.
		List<ENOMapObject> mapObjects = _ENOMapObjectMap.values().stream().filter(e -> physicalIDs.contains(e.getPhysicalId())).collect(Collectors.toList());
		
		return mapObjects;
	}
	
	/**
	 * Returns the reference of an object (relation id)
	 * @param mapObject
	 * @return
	 */
	public ENOMapObject getReference(ENOMapObject mapObject){
		// Falls back to the object itself when it has no reference pid or the reference is not in
		// the session.
		ENOMapObject mapObj = mapObject;
		
		String refPid = mapObject.getReference();
		if(refPid != null){
			ENOMapObject cachedRef = getMapObject(refPid);			
			if(cachedRef != null){
				mapObj = cachedRef;
			} 
		} 
		
		return mapObj;
	}

	/**
	 * Returns all PIDs of the references to compute instances
	 * @return
	 */
	public Set<String> getReferencesToComputeInstances(){
		
		// An object without a reference counts as its own reference. Null map values are skipped,
		// and each pid appears once.
		Set<String> referencesPIDs = new HashSet<>();
		
		for(ENOMapObject mapObject : _ENOMapObjectMap.values()){
			if(mapObject == null) {
				continue;
			}
			ENOMapObject ref = getReference(mapObject);
			if(ref.getPhysicalId() != null && !ref.isInstancesComputed()){
				referencesPIDs.add(ref.getPhysicalId());
			}
				
		}
		
		return referencesPIDs;
	}
}
