/*
 * Holds the profile strings for one value in the role-keyed map of the profiles container; the
 * list starts empty.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.profiles;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavProfilesRole {

	private List<String> _profiles = new ArrayList<String>();

	public List<String> getProfiles() {
		return _profiles;
	}

	public void setProfiles(List<String> _profiles) {
		this._profiles = _profiles;
	}
	
}
