/*
 * Holds one relation as plain mutable fields, each read and written through its own accessor with
 * no validation or copying.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.Map;

public class ENORelNavMapRelation {
	private String _uniqueId;
	private String _id;
	private String _type;
	private String _source;
	private String _target;
	private String _direction;
	/**
	 * Every field starts null, these explicitly and the rest by default, so each getter returns
	 * null until its setter runs.
	 */
	private String _nls			= null;
	private String _nlsCategory	= null;
	/**
	 * The boxed Boolean has three states: true, false, or null when never set.
	 */
	private Boolean _isReflexive = null;
	private Map<String,Object> _customDisplayNameAttributes = null;
	
	public String getUniqueId() {
		return _uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this._uniqueId = uniqueId;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	/**
	 * Returns the boxed value as stored, so unboxing it directly throws NullPointerException if it
	 * was never set.
	 */
	public Boolean isReflexive() {
		return _isReflexive;
	}

	public void setIsReflexive(Boolean isReflexive) {
		_isReflexive = isReflexive;
	}

	public String getDirection() {
		return _direction;
	}

	public void setDirection(String direction) {
		_direction = direction;
	}

	public String getSource() {
		return _source;
	}

	public void setSource(String source) {
		_source = source;
	}

	public String getTarget() {
		return _target;
	}

	public void setTarget(String target) {
		_target = target;
	}

	public String getNls() {
		return _nls;
	}

	public void setNls(String nls) {
		_nls = nls;
	}

	public String getNlsCategory() {
		return _nlsCategory;
	}

	public void setNlsCategory(String nlsCategory) {
		_nlsCategory = nlsCategory;
	}

	/**
	 * Returns the same map the setter received, so changes through either reference show in the
	 * other.
	 */
	public Map<String,Object> getCustomDisplayNameAttributes() {
		return _customDisplayNameAttributes;
	}

	public void setCustomDisplayNameAttributes(Map<String,Object> customDisplayNameAttributes) {
		_customDisplayNameAttributes = customDisplayNameAttributes;
	}

	
}
