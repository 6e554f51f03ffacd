/*
 * Filter settings for one pattern type, turned into a JSON object by toJsonObject for the
 * request's patternTypeFilters section. Every member is optional in the output: only populated
 * values are written, so a filter with nothing set serializes as {}.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

public class CVNavigateRequestPatternTypeFilters
{
	private List<String> _typesToReturn = new ArrayList<String>();
	private List<String> _typesToNotReturn = new ArrayList<String>();
	private String _filterLinksOn;
	/**
	 * Left null to leave out the key; Boolean.FALSE is still written.
	 */
	private Boolean _isNotReturnPreferred;
	
	public List<String> getTypesToReturn()
	{
		return _typesToReturn;
	}
	public void setTypesToReturn(List<String> typesToReturn)
	{
		_typesToReturn = typesToReturn;
	}
	public List<String> getTypesToNotReturn()
	{
		return _typesToNotReturn;
	}
	public void setTypesToNotReturn(List<String> typesToNotReturn)
	{
		_typesToNotReturn = typesToNotReturn;
	}
	public Boolean getIsNotReturnPreferred()
	{
		return _isNotReturnPreferred;
	}
	public void setIsNotReturnPreferred(Boolean isNotReturnPreferred)
	{
		_isNotReturnPreferred = isNotReturnPreferred;
	}
	public String getFilterLinksOn()
	{
		return _filterLinksOn;
	}
	public void setFilterLinksOn(String filterLinksOn)
	{
		_filterLinksOn = filterLinksOn;
	}
	
	public JsonObjectBuilder toJsonObject()
	{
		JsonObjectBuilder retVal =  Json.createObjectBuilder();
		
		// Empty lists are skipped, so typesToReturn appears only with at least one entry, and the
		// same holds for typesToNotReturn.
		if(_typesToReturn.size() > 0)
        {
            JsonArrayBuilder jsonTypesToReturnArray = Json.createArrayBuilder();
            for(String typeToReturn : _typesToReturn)
                jsonTypesToReturnArray.add(typeToReturn);
            
            retVal.add("typesToReturn", jsonTypesToReturnArray);
        }
		
        if(_typesToNotReturn.size() >  0)
        {
            JsonArrayBuilder jsonTypesToNotReturnArray = Json.createArrayBuilder();
            for(String typeToNotReturn : _typesToNotReturn)
                jsonTypesToNotReturnArray.add(typeToNotReturn);
            
            retVal.add("typesToNotReturn", jsonTypesToNotReturnArray);
        }
        
        if (_isNotReturnPreferred != null)
        	retVal.add("isNotReturnPreferred", _isNotReturnPreferred);
        
        // Null and empty strings are both treated as unset.
        if(_filterLinksOn != null && !_filterLinksOn.isEmpty())
        	retVal.add("filterLinksOn", _filterLinksOn);
        
		return retVal;
	}
}
