/*
 * Collects the parts of a navigation request and serializes them into one JSON text with
 * writeValueAsString, using the Jakarta JSON builders. Callers fill the lists and maps through the
 * getters or replace them through setters, then call writeValueAsString once everything is set.
 * Primitives, orders, patterns and pattern type filters each serialize themselves through their
 * own toJsonObject, and this class nests the results under fixed keys. The orders, patternFlags
 * and select_csl sections appear only when they have content.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CVNavigateRequest
{
    private List<String>                                             _inputPhids        = new ArrayList<String>();
    /**
     * Each list element is a map from key to primitive and becomes one JSON object in the
     * primitives array.
     */
    private List<Map<String, CVNavigateRequestPrimitive>>            _primitives        = new ArrayList<Map<String, CVNavigateRequestPrimitive>>();
    /**
     * Maps an order name to its definitions; serialized as an object of arrays and left out
     * entirely when empty.
     */
    private Map<String, List<CVNavigateRequestOrdersDefinition>>     _orders            = new HashMap<String, List<CVNavigateRequestOrdersDefinition>>();
    /**
     * Maps a pattern name to its definitions; these names also drive the patternFlags section.
     */
    private Map<String, List<CVNavigateRequestPatternsDefinition>>   _patterns          = new HashMap<String, List<CVNavigateRequestPatternsDefinition>>();
    private Map<String, CVNavigateRequestPatternTypeFilters>         _patternTypeFilters = new HashMap<String, CVNavigateRequestPatternTypeFilters>();
    private List<String>                                             _selectCSLs        = new ArrayList<String>();
    private List<String>                                             _flags             = new ArrayList<String>();
    private List<String>                                             _attributes        = new ArrayList<String>();
    /**
     * Boxed but unboxed when serialized, so it must not be null at that point.
     */
    private Boolean                                                  _withGhostObjects  = true;
    private float                                                    _version           = 3;
    /**
     * No default: JsonObjectBuilder.add rejects a null value with NullPointerException, so
     * setLabel must be called before writeValueAsString.
     */
    private String                                                   _label;
    /**
     * Write-only through setIsReturnPathsReqest; when true, every pattern gets a returnPaths flag.
     */
    private boolean                                                  _isReturnPathsRequest = false;
    
	public List<String> getInputPhids()
	{
		return _inputPhids;
	}
	public void setInputPhids(List<String> inputPhids)
	{
		_inputPhids = inputPhids;
	}
	public List<Map<String, CVNavigateRequestPrimitive>> getPrimitives()
	{
		return _primitives;
	}
	public void setPrimitives(List<Map<String, CVNavigateRequestPrimitive>> primitives)
	{
		_primitives = primitives;
	}
	public Map<String, List<CVNavigateRequestOrdersDefinition>> getOrders()
	{
		return _orders;
	}
	public void setOrders(Map<String, List<CVNavigateRequestOrdersDefinition>> orders)
	{
		_orders = orders;
	}
	public Map<String, List<CVNavigateRequestPatternsDefinition>> getPatterns()
	{
		return _patterns;
	}
	public void setPatterns(Map<String, List<CVNavigateRequestPatternsDefinition>> patterns)
	{
		_patterns = patterns;
	}
	public Map<String, CVNavigateRequestPatternTypeFilters> getPatternTypeFilters()
	{
		return _patternTypeFilters;
	}
	public void setPatternTypeFilters(Map<String, CVNavigateRequestPatternTypeFilters> patternTypeFilters)
	{
		_patternTypeFilters = patternTypeFilters;
	}
	public List<String> getFlags()
	{
		return _flags;
	}
	public void setFlags(List<String> flags)
	{
		_flags = flags;
	}
	public List<String> getSelectCSLs()
	{
		return _selectCSLs;
	}
	public void setSelectCSLs(List<String> selectCSLs)
	{
		_selectCSLs = selectCSLs;
	}
	public List<String> getAttributes()
	{
		return _attributes;
	}
	public void setAttributes(List<String> attributes)
	{
		_attributes = attributes;
	}
	public Boolean getWithGhostObjects()
	{
		return _withGhostObjects;
	}
	public void setWithGhostObjects(Boolean withGhostObjects)
	{
		_withGhostObjects = withGhostObjects;
	}
	public float getVersion()
	{
		return _version;
	}
	public void setVersion(float version)
	{
		_version = version;
	}
	public String getLabel()
	{
		return _label;
	}
	public void setLabel(String label)
	{
		_label = label;
	}
	public void setIsReturnPathsReqest(boolean returnPaths)
	{
		_isReturnPathsRequest = returnPaths;
	}
	
	/**
	 * Builds every section first and assembles the top-level object at the end. Key order inside
	 * orders, patterns and patternTypeFilters follows HashMap iteration and is not predictable.
	 * The patterns, patternTypeFilters, attributes and flags keys are written even when empty, as
	 * {} or [].
	 */
	public String writeValueAsString()
	{
		// build request object
		JsonObjectBuilder requestObject = Json.createObjectBuilder();
		
		// adding request inputs
		JsonArrayBuilder jsonInputArray = Json.createArrayBuilder();
		for(String inputItem : getInputPhids())
			jsonInputArray.add(inputItem);
	
		// adding request flags
		JsonArrayBuilder jsonFlagsArray = Json.createArrayBuilder();
		for(String flag : getFlags())
    		jsonFlagsArray.add(flag);
		
		// adding request attributes
		JsonArrayBuilder jsonAttributesArray = Json.createArrayBuilder();
		for(String attribute : getAttributes())
    		jsonAttributesArray.add(attribute);
		
        // adding primitives
		JsonArrayBuilder jsonPrimitiveArray = Json.createArrayBuilder();
		for(Map<String, CVNavigateRequestPrimitive> primitives : getPrimitives())
        {
            JsonObjectBuilder jsonCurrentPrimitives = Json.createObjectBuilder();
            for(String currentKey : primitives.keySet())
            {
                // Each map becomes one object; e.g. {"p1": a primitive with id 1 and nothing else
                // set} yields {"p1":{"id":1,"filter":{}}}.
                jsonCurrentPrimitives.add(currentKey, primitives.get(currentKey).toJsonObject());
            }
            
            jsonPrimitiveArray.add(jsonCurrentPrimitives);
        }
		
		// adding Orders
		JsonObjectBuilder jsonOrderObject = Json.createObjectBuilder();
		for(String orderName : _orders.keySet())
		{
			JsonArrayBuilder jsonOrderArray = Json.createArrayBuilder();
			for(CVNavigateRequestOrdersDefinition currentOrder : _orders.get(orderName))
	            jsonOrderArray.add(currentOrder.toJsonObject());
			
			jsonOrderObject.add(orderName, jsonOrderArray);
		}
		
		// adding patterns
		JsonObjectBuilder jsonPatternsObject = Json.createObjectBuilder();
		for(String patternName : _patterns.keySet())
		{
			JsonArrayBuilder jsonPatternArray = Json.createArrayBuilder();
			for(CVNavigateRequestPatternsDefinition currentPattern : _patterns.get(patternName))
				jsonPatternArray.add(currentPattern.toJsonObject());
			
			jsonPatternsObject.add(patternName, jsonPatternArray);
		}
		
		// adding pattern type filters
		JsonObjectBuilder jsonPatternTypeFiltersObject = Json.createObjectBuilder();
		for(String patternTypeFilter : _patternTypeFilters.keySet())
		{
			jsonPatternTypeFiltersObject.add(patternTypeFilter, _patternTypeFilters.get(patternTypeFilter).toJsonObject());
		}
		
		// adding pattern flags
		JsonObjectBuilder jsonPatternsFlagsObject = null;
		// For patterns p1 and p2 this yields
		// {"p1":{"flags":["returnPaths"]},"p2":{"flags":["returnPaths"]}}; with no patterns the
		// section is an empty object.
		if(_isReturnPathsRequest)
		{
			jsonPatternsFlagsObject = Json.createObjectBuilder();
			for(String patternName : _patterns.keySet())
			{
				JsonObjectBuilder jsonPatternObject = Json.createObjectBuilder();
				
				JsonArrayBuilder jsonFlagArray = Json.createArrayBuilder();
				jsonFlagArray.add("returnPaths");
				
				jsonPatternObject.add("flags", jsonFlagArray);
				jsonPatternsFlagsObject.add(patternName, jsonPatternObject);
			}
		}
		
		// Adding the select
		JsonArrayBuilder jsonSelectionCSLArray = null;
		// Null marks the section as absent, so an empty list leaves out select_csl rather than
		// sending [].
		if(!_selectCSLs.isEmpty())
		{
			jsonSelectionCSLArray = Json.createArrayBuilder();
			for(String csl : _selectCSLs)
				jsonSelectionCSLArray.add(csl);
		}
		
		// build final json object
		requestObject.add("label", getLabel());
		// The float is widened to double and written as a JSON number.
		requestObject.add("version", getVersion());
		requestObject.add("input_physical_ids", jsonInputArray);
		requestObject.add("primitives", jsonPrimitiveArray);
		// Unlike patterns, orders is left out when the map is empty.
		if(_orders.size() > 0)
			requestObject.add("orders", jsonOrderObject);
	    requestObject.add("patterns", jsonPatternsObject);
	    requestObject.add("patternTypeFilters", jsonPatternTypeFiltersObject);
	    requestObject.add("attributes", jsonAttributesArray);
	    requestObject.add("flags", jsonFlagsArray);
	    if(jsonPatternsFlagsObject != null)
	    	requestObject.add("patternFlags", jsonPatternsFlagsObject);
	    requestObject.add("with_ghost_objects", getWithGhostObjects());
	    if(jsonSelectionCSLArray != null)
	    	requestObject.add("select_csl", jsonSelectionCSLArray);
		
	    // Each call rebuilds from the current state, so later changes to the lists or maps show up
	    // on the next call.
	    return requestObject.build().toString();
	}	
}
