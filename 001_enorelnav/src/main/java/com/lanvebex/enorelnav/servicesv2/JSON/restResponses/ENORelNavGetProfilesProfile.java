/*
 * Describes one profile in a response: a name, a single nls string and its relations. Unlike the
 * settings profile, which keeps a map under nls, it holds one string. It reuses the settings
 * relation type, so each relation keeps its showDetail list.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavProfilesRelation;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavGetProfilesProfile {

	private String _name;
	private String _nls;
	private List<ENORelNavProfilesRelation> _relations = new ArrayList<ENORelNavProfilesRelation>();

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public String getNls() {
		return _nls;
	}

	public void setNls(String _nls) {
		this._nls = _nls;
	}

	public List<ENORelNavProfilesRelation> getRelations() {
		return _relations;
	}

	public void setRelations(List<ENORelNavProfilesRelation> _relations) {
		this._relations = _relations;
	}
	
}
