/*
 * Collects optional filter criteria: relation and BO type strings, lists of JSON objects for
 * relation and BO attributes, and role, semantics, SR id, path type and CSL type strings. Every
 * field starts null, so an unset criterion reads back as null rather than empty, and callers must
 * test for null before use.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

import jakarta.json.JsonObject;

import java.util.List;

public class ENORelNavPatternsQualityFilter {

	private String _relType = null;
	private String _boType = null;
	/**
	 * Holds jakarta.json JsonObject entries, which are immutable, but the list itself is stored by
	 * reference as given to the setter.
	 */
	private List<JsonObject> _relAttributes = null;
	private List<JsonObject> _boAttributes = null;
	private String _role = null;
	private String _semantics = null;
	private String _srId = null;
	private String _pathType = null;
	private String _cslType = null;

	public String getRelType() {
		return _relType;
	}

	public void setRelType(String relType) {
		_relType = relType;
	}

	public String getBOType() {
		return _boType;
	}

	public void setBOType(String boType) {
		_boType = boType;
	}

	public List<JsonObject> getRelAttributes() {
		return _relAttributes;
	}

	public void setRelAttributes(List<JsonObject> relAttributes) {
		_relAttributes = relAttributes;
	}

	public List<JsonObject> getBOAttributes() {
		return _boAttributes;
	}

	public void setBOAttributes(List<JsonObject> boAttributes) {
		_boAttributes = boAttributes;
	}

	public String getRole() {
		return _role;
	}

	public void setRole(String role) {
		_role = role;
	}

	public String getSemantics() {
		return _semantics;
	}

	public void setSemantics(String semantics) {
		_semantics = semantics;
	}

	public String getSRId() {
		return _srId;
	}

	public void setSRId(String srId) {
		_srId = srId;
	}

	public String getPathType() {
		return _pathType;
	}

	public void setPathType(String pathType) {
		_pathType = pathType;
	}

	public String getCSLType() {
		return _cslType;
	}

	public void setCSLType(String cslType) {
		_cslType = cslType;
	}

}
