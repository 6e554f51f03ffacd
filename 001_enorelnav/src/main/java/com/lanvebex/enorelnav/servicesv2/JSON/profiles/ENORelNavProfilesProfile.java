/*
 * Describes one profile by name, a string-to-string map stored as nls, and the relations the
 * profile carries; each getter returns the stored collection itself.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.profiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ENORelNavProfilesProfile {

	private String _name;
	private Map<String, String> _nls = new HashMap<String, String>(); 
	/**
	 * Uses the same relation type as the per-type profiles, each a name plus its showDetail
	 * strings.
	 */
	private List<ENORelNavProfilesRelation> _relations = new ArrayList<ENORelNavProfilesRelation>();
	
	public String getName() {
		return _name;
	}
	
	public void setName(String _name) {
		this._name = _name;
	}
	
	public Map<String, String> getNls() {
		return _nls;
	}
	
	public void setNls(Map<String, String> _nls) {
		this._nls = _nls;
	}

	public List<ENORelNavProfilesRelation> getRelations() {
		return _relations;
	}
	
	public void setRelations(List<ENORelNavProfilesRelation> _relations) {
		this._relations = _relations;
	}
}
