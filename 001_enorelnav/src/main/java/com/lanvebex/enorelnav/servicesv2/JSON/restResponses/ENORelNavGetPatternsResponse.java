/*
 * Wraps a list of pattern entries; the list starts empty, so a response that was never filled
 * still exposes an empty list.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavGetPatternsResponse {

	private List<ENORelNavGetPatternsRelation> _patterns = new ArrayList<ENORelNavGetPatternsRelation>();

	public List<ENORelNavGetPatternsRelation> getPatterns() {
		return _patterns;
	}

	public void setPatterns(List<ENORelNavGetPatternsRelation> _patterns) {
		this._patterns = _patterns;
	}
	
}
