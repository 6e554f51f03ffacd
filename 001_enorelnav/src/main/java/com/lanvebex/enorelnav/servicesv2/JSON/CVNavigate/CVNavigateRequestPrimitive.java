/*
 * One primitive of a navigation request, serialized by toJsonObject into an object with id, an
 * optional mode, type and navigate_rel_rel, and a filter object. The filter maps each name to a
 * list of values, and each list becomes a JSON array.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CVNavigateRequestPrimitive
{
    private String _primiviteSort;
    private int _id = 0;
    private Map<String, List<Object>> _filter = new HashMap<String, List<Object>>();
    private String _mode;
    private String _type;
    private String _navigateRelRel;
    
	public String getPrimitiveSort()
	{
		return _primiviteSort;
	}
	public void setPrimitiveSort(String primitiveSort)
	{
		_primiviteSort = primitiveSort;
	}
	public int getId()
	{
		return _id;
	}
	public void setId(int id)
	{
		_id = id;
	}
	public Map<String, List<Object>> getFilter()
	{
		return _filter;
	}
	public void setFilter(Map<String, List<Object>> filter)
	{
		_filter = filter;
	}
	public String getMode()
	{
		return _mode;
	}
	public void setMode(String mode)
	{
		_mode = mode;
	}
	public String getType()
	{
		return _type;
	}
	public void setType(String type)
	{
		_type = type;
	}
	public String getNavigateRelRel()
	{
		return _navigateRelRel;
	}
	public void setNavigateRelRel(String navigateRelRel)
	{
		_navigateRelRel = navigateRelRel;
	}
	
	public JsonObjectBuilder toJsonObject()
	{
		JsonObjectBuilder retVal =  Json.createObjectBuilder();
		
		retVal.add("id", _id);
		
		// Null and empty strings are both left out; id is always written, even at 0.
		if(_mode != null && !_mode.isEmpty())
			retVal.add("mode", _mode);
		
        if(_type != null && !_type.isEmpty())
            retVal.add("type", _type);
        
        if(_navigateRelRel != null && !_navigateRelRel.isEmpty())
            retVal.add("navigate_rel_rel", _navigateRelRel);
        
        // adding filter
        JsonObjectBuilder jsonObjectFilter = Json.createObjectBuilder();
        // filter is always present, as {} when the map is empty.
        for(String filterName : _filter.keySet())
        {
            List<Object> currentFilterValue = _filter.get(filterName);
            JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
            for(Object value : currentFilterValue)
            {
                // JsonObject values are copied member by member with getString, so each member
                // must be a JSON string or getString throws ClassCastException.
                if(value instanceof JsonObject)
                {
                    JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
                    JsonObject jsonObject = (JsonObject)value;
                    for(String objectName : jsonObject.keySet())
                    {
                        jsonObjectBuilder.add(objectName, jsonObject.getString(objectName));
                    }
                    jsonArrayBuilder.add(jsonObjectBuilder);
                }
                else
                {
                    // Any other value is written as its toString text, so the Integer 5 becomes
                    // the string "5"; a null element fails here.
                    jsonArrayBuilder.add(value.toString());
                }
            }
            
            jsonObjectFilter.add(filterName, jsonArrayBuilder);    
        }
        retVal.add("filter", jsonObjectFilter);
        
		return retVal;
	}    
}
