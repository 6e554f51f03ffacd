/*
 * Base holder for a navigated object: a physical id, a map of custom attributes and a list of CSL
 * entries. Attributes are added one at a time, while the CSL list is replaced as a whole.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CVNavigateObject
{
    private String _physicalId;
    private Map<String, Object> _customAttributes = new HashMap<String, Object>();
    private List<CVNavigateCSL> _selectCSLs = new ArrayList<CVNavigateCSL>();
    
	public String getPhysicalId()
	{
		return _physicalId;
	}
	public void setPhysicalId(String physicalId)
	{
		_physicalId = physicalId;
	}
	public Map<String, Object> getCustomAttributes()
	{
		return _customAttributes;
	}
	public void setCustomAttributes(String key, Object keyValue)
	{
		_customAttributes.put(key, keyValue);
	}
	public List<CVNavigateCSL> getCSLs()
	{
		return _selectCSLs;
	}
	public void setCSLs(List<CVNavigateCSL> selectCSLs)
	{
		_selectCSLs = selectCSLs;
	}
	/**
	 * Returns null both for a missing key and for a key mapped to null.
	 */
	public Object getProperty(String attributName)
	{
	    Object result = null;
        if(_customAttributes.containsKey(attributName))
            result = _customAttributes.get(attributName);
        
        return result;
	}
}
