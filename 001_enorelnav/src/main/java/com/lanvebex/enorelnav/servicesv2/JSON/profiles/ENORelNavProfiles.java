/*
 * Groups profile settings in three collections: a map from a string key to a role entry listing
 * profile strings, a list of profiles with their relations, and a list of strings kept as excluded
 * relations. All three start empty. Each setter stores the caller's collection itself rather than
 * a copy, so later changes to that collection show through the getters.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.profiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ENORelNavProfiles {

	Map<String, ENORelNavProfilesRole> _profilesByRoles = new HashMap<String, ENORelNavProfilesRole>();
	List<ENORelNavProfilesProfile> _relationsByProfiles = new ArrayList<ENORelNavProfilesProfile>();
	List<String> _excludedRelationsInAllRelations = new ArrayList<String>();
	
	public Map<String, ENORelNavProfilesRole> getProfilesByRoles() {
		return _profilesByRoles;
	}
	public void setProfilesByRoles(Map<String, ENORelNavProfilesRole> _profilesByRoles) {
		this._profilesByRoles = _profilesByRoles;
	}
	public List<ENORelNavProfilesProfile> getRelationsByProfiles() {
		return _relationsByProfiles;
	}
	public void set_relationsByProfiles(List<ENORelNavProfilesProfile> _relationsByProfiles) {
		this._relationsByProfiles = _relationsByProfiles;
	}
	public List<String> getExcludedRelationsInAllRelations() {
		return _excludedRelationsInAllRelations;
	}
	public void setExcludedRelationsInAllRelations(List<String> _excludedRelationsInAllRelations) {
		this._excludedRelationsInAllRelations = _excludedRelationsInAllRelations;
	}
	
}
