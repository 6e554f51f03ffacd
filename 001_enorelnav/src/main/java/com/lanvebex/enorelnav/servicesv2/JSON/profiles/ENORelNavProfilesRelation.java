/*
 * Names one relation and the strings kept under showDetail for it; that list starts empty, not
 * null, so callers can iterate it until a setter replaces it.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.profiles;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavProfilesRelation {

	private String _name;
	private List<String> _showDetail = new ArrayList<String>();

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public List<String> getShowDetail() {
		return _showDetail;
	}

	public void setShowDetail(List<String> _showDetail) {
		this._showDetail = _showDetail;
	}
	
}
