/*
 * Pairs a primitive name with a map of matched keys; setMatchedKeys adds or overwrites one entry
 * rather than replacing the map.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.HashMap;
import java.util.Map;

public class CVNavigateMatch
{
    private String _primitive;
    private Map<String, Object> _matchedKeys = new HashMap<String, Object>();
    
	public String getPrimitive()
	{
		return _primitive;
	}
	public void setPrimitive(String primitive)
	{
		_primitive = primitive;
	}
	public Map<String, Object> getMatchedKeys()
	{
		return _matchedKeys;
	}
	public void setMatchedKeys(String key, Object keyValue)
	{
		_matchedKeys.put(key, keyValue);
	}
}
