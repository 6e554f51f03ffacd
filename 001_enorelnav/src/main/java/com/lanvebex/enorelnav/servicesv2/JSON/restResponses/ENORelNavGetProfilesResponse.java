/*
 * Wraps the list of response profiles; it starts empty, and the setter stores the given list
 * itself rather than a copy.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavGetProfilesResponse {
	
	private List<ENORelNavGetProfilesProfile> _profiles = new ArrayList<ENORelNavGetProfilesProfile>();

	public List<ENORelNavGetProfilesProfile> getProfiles() {
		return _profiles;
	}

	public void setProfiles(List<ENORelNavGetProfilesProfile> _profiles) {
		this._profiles = _profiles;
	}
	
}
