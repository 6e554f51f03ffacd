/*
 * One order entry in a request, an id and an iteration count, serialized by toJsonObject.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class CVNavigateRequestOrdersDefinition
{
    private int _id = 0;
    private int _iter = 1;
    
	public int getId()
	{
		return _id;
	}
	public void setId(int id)
	{
		_id = id;
	}
	public int getIter()
	{
		return _iter;
	}
	public void setIter(int iter)
	{
		_iter = iter;
	}
	
	public JsonObjectBuilder toJsonObject()
	{
		JsonObjectBuilder retVal =  Json.createObjectBuilder();
		retVal.add("id", _id);
		// iter is left out at its default of 1: id 4 gives {"id":4}, and iter 3 gives
		// {"id":4,"iter":3}.
		if(_iter != 1)
			retVal.add("iter", _iter);
		
		return retVal;
	}
}
