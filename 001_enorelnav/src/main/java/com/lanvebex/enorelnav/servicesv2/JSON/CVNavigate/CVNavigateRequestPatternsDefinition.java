/*
 * One pattern step pointing at an id, serialized with toJsonObject; iter is written only when it
 * differs from 1.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class CVNavigateRequestPatternsDefinition
{
   private int _id = 0;
   private int _iter = 1;
   private boolean _isAnOrder = false;
   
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
	public boolean isAnOrder()
	{
		return _isAnOrder;
	}
	public void setIsAnOrder(boolean isAnOrder)
	{
		_isAnOrder = isAnOrder;
	}
	
	public JsonObjectBuilder toJsonObject()
	{
		JsonObjectBuilder retVal =  Json.createObjectBuilder();
		// The flag changes only the key name: id 2 with iter 1 gives {"orderid":2} when isAnOrder
		// is true, otherwise {"id":2}.
		if(_isAnOrder)
			retVal.add("orderid", _id);
		else
			retVal.add("id", _id);
		
		if(_iter != 1)
			retVal.add("iter", _iter);
		
		return retVal;
	}
}
