/*
 * Holds one navigated object: its physical id, plus a map of other attributes that the parser
 * fills one key at a time.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.HashMap;
import java.util.Map;

public class CVNavigateObject {
	private String _physicalId;
	private Map<String, Object> _customAttributes;
	
	public CVNavigateObject() {
		_customAttributes = new HashMap<String, Object>();
	}
		
	public String getPhysicalId() {		
		return _physicalId;
		} public void setPhysicalId(String physicalId) {
		this._physicalId = physicalId;
		}
	
	public Map<String, Object> getCustomAttributes() {		
		return _customAttributes;
		} public void setCustomAttributes(String attributeKey, Object attributeValue) {
		this._customAttributes.put(attributeKey, attributeValue);
		}
	
	/**
	 * Returns null both for an absent key and for a key stored with a null value.
	 */
	public Object getProperty(String PropertyName) {
		Object retObjValue = null;
		if (_customAttributes.containsKey(PropertyName))
			retObjValue = _customAttributes.get(PropertyName);
		
		return retObjValue;
	}

}
