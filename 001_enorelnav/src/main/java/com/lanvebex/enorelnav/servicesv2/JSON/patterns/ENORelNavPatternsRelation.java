/*
 * Describes one relation: its name, a key-to-text map, a compute path string, two flags, and lists
 * of kept input types, queries, display name attributes and CSL types. Scalar fields and _nls
 * start unset, while the four lists start empty.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ENORelNavPatternsRelation {

	private String _name;
	/**
	 * Unlike the category's map, _nls is not initialised, so getNls returns null until setNls is
	 * called.
	 */
	private Map<String, String> _nls;
	private String _computePath;
	/**
	 * Both flags default to false; isReflexiveManaged and setIsReflexiveManaged read and write
	 * _isReflexive despite the differing name.
	 */
	private boolean _isInstanceMananagement;
	private boolean _isReflexive;

	private List<String> _keepInputTypes = new ArrayList<String>();
	private List<ENORelNavPatternsQuery> _queries = new ArrayList<ENORelNavPatternsQuery>();
	private List<String> _display_name_attributes = new ArrayList<String>();
	private List<String> _cslTypes = new ArrayList<String>();

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public Map<String, String> getNls() {
		return _nls;
	}

	public void setNls(Map<String, String> nls) {
		_nls = nls;
	}

	public String getComputePath() {
		return _computePath;
	}

	public void setComputePath(String computePath) {
		_computePath = computePath;
	}

	public boolean isInstanceMananagement() {
		return _isInstanceMananagement;
	}

	public void setIsInstanceMananagement(boolean isInstanceMananagement) {
		_isInstanceMananagement = isInstanceMananagement;
	}

	public List<ENORelNavPatternsQuery> getQueries() {
		return _queries;
	}

	public void setQueries(List<ENORelNavPatternsQuery> queries) {
		_queries = queries;
	}

	public boolean isReflexiveManaged() {
		return _isReflexive;
	}

	public void setIsReflexiveManaged(boolean isReflexive) {
		_isReflexive = isReflexive;
	}

	public List<String> getKeepInputTypes() {
		return _keepInputTypes;
	}

	public void setKeepInputTypes(List<String> keepInputTypes) {
		_keepInputTypes = keepInputTypes;
	}

	public List<String> getDisplay_name_attributes() {
		return _display_name_attributes;
	}

	public void setDisplay_name_attributes(List<String> display_name_attributes) {
		this._display_name_attributes = display_name_attributes;
	}

	/**
	 * Appends without a duplicate check, so adding the same type twice leaves it listed twice;
	 * with no setter, types go in through this method or the list returned by getCSLTypes.
	 */
	public void addCSLType(String cStype) {
		_cslTypes.add(cStype);
	}
	
	public List<String> getCSLTypes() {
		return _cslTypes;
	}

}
