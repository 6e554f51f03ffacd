/*
 * Collects the settings of a navigation query and serializes them into the JSON text that
 * ENORelNavCVServlet sends to CVNavigate. Collections start empty and the getters return the live
 * objects, so callers can fill the request by adding to them, while the setters replace them
 * outright. writeValueAsString walks each collection into javax.json builders and hands each
 * primitive, order, pattern and type filter to its own toJsonObject. The defaults are version 3.0,
 * ghost objects on and no returnPaths flags.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class CVNavigateRequest {
	private List<String> _inputPhids;
	private List<Map<String,CVNavigateRequestPrimitive>> _primitives;
	private Map<String, List<CVNavigateRequestOrdersDefinition>> _orders;
	private Map<String, List<CVNavigateRequestPatternsDefinition>> _patterns;
	private Map<String, CVNavigateRequestPatternTypeFilters> _patternTypeFilters;
	
	private List<String> _flags;
	private List<String> _attributes;
	private Boolean _withGhostObjects;
	/**
	 * Written through the double overload of add, because the builder has no float form.
	 */
	private float _version;
	private String _label;
	/**
	 * When true, writeValueAsString adds a returnPaths flag for each pattern key. It is set only
	 * through setIsReturnPathsReqest and has no getter.
	 */
	private boolean _isReturnPathsRequest;

		
	
	public CVNavigateRequest(){
		_inputPhids = new ArrayList<String>();
		_primitives = new ArrayList<Map<String,CVNavigateRequestPrimitive>>();
		_orders = new HashMap<String, List<CVNavigateRequestOrdersDefinition>>();
		_patterns = new HashMap<String, List<CVNavigateRequestPatternsDefinition>>();
		_patternTypeFilters = new HashMap<String, CVNavigateRequestPatternTypeFilters>();
		_flags = new ArrayList<String>();
		_attributes = new ArrayList<String>();
		_withGhostObjects = true;
		_version = 3.0f;
		_isReturnPathsRequest = false;
	}
	
	
	
	
	public List<String> getInputPhids() {		
		return _inputPhids;
		} public void setInputPhids(List<String> inputPhids) {
		this._inputPhids = inputPhids;
		}

	public List<Map<String,CVNavigateRequestPrimitive>> getPrimitives() {	
		return _primitives;
		} public void setPrimitives(List<Map<String,CVNavigateRequestPrimitive>> primitives) {
		this._primitives = primitives;
		}
	
	public Map<String, List<CVNavigateRequestOrdersDefinition>> getOrders() {		
		return _orders;
		} public void setOrders(Map<String, List<CVNavigateRequestOrdersDefinition>> orders) {
		this._orders = orders;
		}
	
	public Map<String, List<CVNavigateRequestPatternsDefinition>> getPatterns() {		
		return _patterns;
		} public void setPatterns(Map<String, List<CVNavigateRequestPatternsDefinition>> patterns) {
		this._patterns = patterns;
		}
	
	public Map<String, CVNavigateRequestPatternTypeFilters> getPatternTypeFilters() {		
		return _patternTypeFilters;
		} public void setPatternTypeFilters(Map<String, CVNavigateRequestPatternTypeFilters> patternTypeFilters) {
		this._patternTypeFilters = patternTypeFilters;
		}

	public List<String> getFlags() {
		return _flags;
		} public void setFlags(List<String> flags) {
		this._flags = flags;
		}

	public List<String> getAttributes() {		
		return _attributes;
		} public void setAttributes(List<String> attributes) {
		this._attributes = attributes;
		}

	public Boolean getWithGhostObjects() {		
		return _withGhostObjects;
		} public void setWithGhostObjects(Boolean withGhostObjects) {
		this._withGhostObjects = withGhostObjects;
		}

	public float getVersion() {
		return _version;
		} public void setVersion(float version) {
		this._version = version;
		}

	
	public String getLabel() {
		return _label;
		} public void setLabel(String label) {
		this._label = label;
		}
	
	public void setIsReturnPathsReqest(boolean isReturnPathsRequest) {
		this._isReturnPathsRequest=isReturnPathsRequest;
		}
	
	/**
	 * Builds the request JSON. The label and withGhostObjects must be non-null, because the
	 * builder rejects a null String and unboxing a null Boolean throws.
	 */
	public String writeValueAsString() {
		JsonObjectBuilder job =Json.createObjectBuilder();
		JsonArrayBuilder jaPhids=Json.createArrayBuilder();
		for ( String phids : getInputPhids() ) {
			jaPhids.add(phids);
		} 
		
		JsonArrayBuilder jaFlags=Json.createArrayBuilder();
		for ( String flag : getFlags() ) {
			jaFlags.add(flag);
		} 

		JsonArrayBuilder jaAttributes=Json.createArrayBuilder();
		for ( String attr : getAttributes() ) {
			jaAttributes.add(attr);
		} 



		JsonObjectBuilder joPrimitves;
		JsonArrayBuilder jaPrimitves=Json.createArrayBuilder();
		// Each map in the list becomes one JSON object whose members are the map's keys. Example:
		// two maps give a primitives array of two objects.
		for ( Map<String,CVNavigateRequestPrimitive> primitive : getPrimitives() ) {
			joPrimitves=Json.createObjectBuilder();
			Set<String> sList=primitive.keySet();
			for ( String skey : sList) {
				joPrimitves.add(skey,primitive.get(skey).toJsonObject());
			}
			
			jaPrimitves.add(joPrimitves);
		}
		
		// orders and patterns map a key to a list. Each key becomes a member holding an array of
		// the definitions' objects, in list order.
		JsonObjectBuilder joOrders=Json.createObjectBuilder();
		Set<String> orderKeys= _orders.keySet();
		for ( String orderKey : orderKeys ){
			JsonArrayBuilder jaOrders=Json.createArrayBuilder();
			for ( CVNavigateRequestOrdersDefinition order : _orders.get(orderKey)) {
				jaOrders.add(order.toJsonObject());
			}
			
			
			joOrders.add(orderKey,jaOrders);
		}

		JsonObjectBuilder joPatterns=Json.createObjectBuilder();
		Set<String> patternKeys= _patterns.keySet();
		for ( String patternKey : patternKeys ){
			JsonArrayBuilder jaPatterns=Json.createArrayBuilder();
			for ( CVNavigateRequestPatternsDefinition pattern : _patterns.get(patternKey)) {
				jaPatterns.add(pattern.toJsonObject());
			}
						
			joPatterns.add(patternKey,jaPatterns);
		}
		
		JsonObjectBuilder joPatternsTypeFilter=Json.createObjectBuilder();
		Set<String> patternTypeFilterKeys= _patternTypeFilters.keySet();
		for ( String patternFilterKey : patternTypeFilterKeys ){
			joPatternsTypeFilter.add(patternFilterKey,_patternTypeFilters.get(patternFilterKey).toJsonObject());
		}
		
		
		
		// patternFlags reuses the pattern keys. Example: pattern keys p1 and p2 give
		// {p1:{flags:[returnPaths]}, p2:{flags:[returnPaths]}}, and with no patterns it is an
		// empty object.
		JsonObjectBuilder joPatternsFlags=null;
		if ( _isReturnPathsRequest)
		{
			joPatternsFlags=Json.createObjectBuilder();
			for ( String patternKey : patternKeys ){
				JsonObjectBuilder joTempFlag=Json.createObjectBuilder();
			
				JsonArrayBuilder jaFlag=Json.createArrayBuilder();
				jaFlag.add("returnPaths");
				joTempFlag.add("flags",jaFlag);
			
							
				joPatternsFlags.add(patternKey,joTempFlag);
			}
		}

		job.add("label", getLabel());
		job.add("version", getVersion());
		job.add("input_physical_ids", jaPhids);
		job.add("primitives", jaPrimitves);
		// orders is left out when empty, while patterns, patternTypeFilters, attributes and flags
		// are always written, even when empty.
		if ( _orders.size() > 0)
			job.add("orders", joOrders);
		job.add("patterns", joPatterns);
		job.add("patternTypeFilters", joPatternsTypeFilter);

		job.add("attributes", jaAttributes);
		job.add("flags", jaFlags);
		if (joPatternsFlags != null)
			job.add("patternFlags", joPatternsFlags);
		job.add("with_ghost_objects", getWithGhostObjects());
		
		// The map-based sections follow HashMap iteration order, so the key order inside those
		// objects is not fixed.
		return job.build().toString();
	}

}
