/*
 * Holds one mapped object: its physical id, service, instances per service alias, reference pid,
 * relation counts and a free map of custom attributes. Name, type, URI and the type taxonomy are
 * read lazily from the custom attributes and cached in their fields once found, so later calls
 * return the cached value. getType falls back to the last segment of the taxonomy,
 * getRelTypesTaxonomies falls back to the type field, and isPublication tests the taxonomy prefix.
 */
package com.lanvebex.enorelnav.servicesv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Exchange object for each object
 */
public class ENOMapObject {

	/**
	 * Relations count
	 */
	private Map<String, Integer> _relationsCounts = new HashMap<String, Integer>();

	/**
	 * CSL relations count
	 */
	private Map<String, Integer> _cslRelationsCounts = new HashMap<String, Integer>();
	/**
	 * Computed from attributes and taxonomies
	 */
	private String 	_type = null;

	/**
	 * Computed from taxonomies
	 */
	private String _relTypesTaxonomies = null;

	/**
	 * Computed from attributes
	 */
	private String 	_name = null;

	private Map<String, Object>	_customAttributes = new HashMap<>();
	private String _physicalId = null;
	private String _uri = null;	
	private String _service = null;
	private String _cslType = null;

	/**
	 * Key: service alias, Value: object pid
	 */
	private Map<String, String> _instances = new HashMap<String, String>();
	private String _reference = null;
	
	/**
	 * Only a flag; nothing in this class sets it from the instances map, so callers mark it once
	 * instances are computed.
	 */
	private boolean _isInstancesComputed = false;
	
	public boolean isInstancesComputed() {
		
		return _isInstancesComputed;
	}

	public void setIsInstancesComputed(boolean isInstancesComputed) {
		_isInstancesComputed = isInstancesComputed;
	}

	public String getPhysicalId() {
		return _physicalId;
	}

	public void setPhysicalId(String _physicalId) {
		this._physicalId = _physicalId;
	}

	public String getURI(){
		
		// A cached non-empty URI is returned; otherwise every key ending in ds6w:i3dx is scanned,
		// so with several such keys the one met last in HashMap order is kept.
		if(_uri != null && !_uri.equals("")){
			return _uri;
		}
		
		if(_customAttributes != null && !_customAttributes.isEmpty()){
			
			for(String key : _customAttributes.keySet()){
				
				if(key.endsWith("ds6w:i3dx")){
					_uri =  _customAttributes.get(key).toString();
				}
			}
		}
		
		return _uri;
	}

	public void setURI(String _uri) {
		this._uri = _uri;
	}

	public String getService(){
		return _service;
	}
	
	public void setService(String service){
		_service = service;
	}

	public String getCSLType(){
		return _cslType;
	}

	public void setCSLType(String cslType){
		_cslType = cslType;
	}

	public String getName() {
		
		if(_name != null && !_name.equals("")){
			return _name;
		}
			
		// The label is cached only when ds6w:label is present; without it the name stays null and
		// later calls retry the lookup.
		if(_customAttributes != null && !_customAttributes.isEmpty()){
			// default way : get from ENOAttrs
			if(_customAttributes.containsKey("ds6w:label")){
				_name = _customAttributes.get("ds6w:label").toString();
			}
		}

		return _name;
		
	}



	public Map<String, Object> getCustomAttributes() {
		return _customAttributes;
	}

	
	public void setCustomAttribute(String attributeName, Object attributeValue){
		_customAttributes.put(attributeName, attributeValue);
	}
	
	/**
	 * Replaces the whole map; the name, type, URI and taxonomy already cached from the old map are
	 * kept.
	 */
	public void setCustomAttributes(Map<String, Object> _customAttributes) {
		this._customAttributes = _customAttributes;
	}

	public String getRelTypesTaxonomies() {
		
		if(_relTypesTaxonomies != null && !_relTypesTaxonomies.equals("")){
			return _relTypesTaxonomies;
		}
			
		if(_customAttributes != null && !_customAttributes.isEmpty()){
			// default way : get from ENOAttrs
			if(_customAttributes.containsKey("taxonomies")){
				// The taxonomies value may be a String array, an ArrayList or a
				// semicolon-separated String; the first entry starting with types or reltypes is
				// taken, e.g. "a;types/PLMEntity/PLMPort" yields the second entry.
				String[] allTaxonomies = null;
				Object taxonomies = _customAttributes.get("taxonomies");
				if(taxonomies != null) {
					if(taxonomies instanceof String[]) {
						allTaxonomies = (String[])taxonomies;
					} else if (taxonomies instanceof ArrayList) {
						allTaxonomies = (String[])((ArrayList)taxonomies).toArray(new String[0]);
					} else if (taxonomies instanceof String) {
						allTaxonomies = ((String)taxonomies).split(";");
					}
					
					if(allTaxonomies != null) {
						for(String tax : allTaxonomies){
							if(tax.startsWith("types") || tax.startsWith("reltypes")){
								_relTypesTaxonomies = tax;
								break;
							}
						}
					}
				}
			}
		}
		// With no taxonomy found, this falls back to the type field without calling getType, so it
		// stays null if the type has not been derived yet.
		if(_relTypesTaxonomies == null) {
			_relTypesTaxonomies = _type;
		}
		return _relTypesTaxonomies;
	}

	public void setRelTypesTaxonomies(String _relTypes) {
		this._relTypesTaxonomies = _relTypes;
	}

	public String getType() {
		
		if(_type != null && !_type.equals("")){
			return _type;
		}
			
		if(_customAttributes != null && !_customAttributes.isEmpty()){
			// default way : get from ENOAttrs
			if(_customAttributes.containsKey("ds6w:type")){
				_type = _customAttributes.get("ds6w:type").toString();
			}
		} 

		// Last resort: the final path segment of the taxonomy, e.g. types/PLMEntity/PLMPort gives
		// PLMPort.
		if(_type == null){
			String relTypes = getRelTypesTaxonomies();
			if (relTypes != null) {
				String[] values = relTypes.split("/");
				if(values.length > 0 && !values[values.length-1].isEmpty()){
					_type =  values[values.length-1];
				}
			}
		}

		return _type;
	}

	public void setType(String _type) {
		this._type = _type;
	}
	

	public boolean isGhost(){
		boolean isGhost = false;

		if(_customAttributes != null && !_customAttributes.isEmpty()){
			if(_customAttributes.containsKey("ghost")){
				// The ghost value must be a Boolean, since it is cast and unboxed directly.
				isGhost = (boolean) _customAttributes.get("ghost");
			}
		}
		return isGhost;
	}
	
	public boolean isPublication(){
		boolean isPublication = false;
		
		String relTypesTaxonomies = getRelTypesTaxonomies();
			
		if(relTypesTaxonomies != null && !relTypesTaxonomies.isEmpty()){
			// True for taxonomies under types/PLMEntity/PLMPort, deeper subtypes included.
			isPublication =  relTypesTaxonomies.startsWith("types/PLMEntity/PLMPort");
		}
		
		return isPublication;
	}
	
	public Map<String, String> getInstances() {
		return _instances;
	}

	public void addInstance(String serviceAlias, String objectPid) {
		
		// The first pid recorded for a service alias is kept; later ones for the same alias are
		// ignored.
		if(!_instances.containsKey(serviceAlias)){
			_instances.put(serviceAlias, objectPid);
			return;
		}	
	}

	public String getReference() {
		return _reference;
	}

	public void setReference(String reference) {
		_reference = reference;
	}
	
	/**
	 * An object with no reference pid counts as a reference itself; a set pid marks it as pointing
	 * to another object.
	 */
	public boolean isReference(){
		return _reference == null;
	}
	

	
	/**
	 * Both count maps are returned live, so callers fill them in place.
	 */
	public Map<String, Integer> getRelationsCounts() {
		return _relationsCounts;
	}
	
	public Map<String, Integer>  getCSLRelationsCounts() {
		return _cslRelationsCounts;
	}


}
