/*
 * Pairs a type name with a list of profile relations; the list starts empty, so getRelations
 * returns a usable list unless a setter stores null.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.profiles;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavByTypeProfilesType {

	private String _name;
	private List<ENORelNavProfilesRelation> _relations = new ArrayList<ENORelNavProfilesRelation>();

	public String getName() {
		return _name;
	}
	public void setName(String _name) {
		this._name = _name;
	}
	public List<ENORelNavProfilesRelation> getRelations() {
		return _relations;
	}
	public void setrelations(List<ENORelNavProfilesRelation> _relations) {
		this._relations = _relations;
	}
	
}
