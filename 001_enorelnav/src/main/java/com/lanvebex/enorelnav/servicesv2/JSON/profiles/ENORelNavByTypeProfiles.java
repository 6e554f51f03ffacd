/*
 * Holds the per-type profile entries, each a type name with its relations; the list starts empty
 * and the setter replaces it wholesale.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.profiles;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavByTypeProfiles {

	List<ENORelNavByTypeProfilesType> _profilesByType = new ArrayList<ENORelNavByTypeProfilesType>();

	public List<ENORelNavByTypeProfilesType> getProfilesByType() {
		return _profilesByType;
	}

	public void setProfilesByType(List<ENORelNavByTypeProfilesType> _profilesByType) {
		this._profilesByType = _profilesByType;
	}
	
}
