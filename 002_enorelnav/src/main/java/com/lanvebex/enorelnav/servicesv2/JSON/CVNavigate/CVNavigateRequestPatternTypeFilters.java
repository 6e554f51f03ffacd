/*
 * Type filters for one pattern key. toJsonObject writes only the members that carry a value, so
 * unset filters never reach the request.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class CVNavigateRequestPatternTypeFilters {
	private List<String> _typesToReturn;
	private List<String> _typesToNotReturn;
	
	/**
	 * Left null by the constructor, so this member is absent from the JSON until it is set.
	 */
	private Boolean _isNotReturnPreferred;
	/**
	 * Also null by default and omitted until given a non-empty value.
	 */
	private String _filterLinksOn;
	
	public CVNavigateRequestPatternTypeFilters() {
		
		_typesToReturn = new ArrayList<String>();
		_typesToNotReturn = new ArrayList<String>();
	}
		
	public List<String> getTypesToReturn() {		
		return _typesToReturn;
		} public void setTypesToReturn(List<String> typesToReturn) {
		this._typesToReturn = typesToReturn;
		}

	public List<String> getTypesToNotReturn() {		
		return _typesToNotReturn;
		} public void setTypesToNotReturn(List<String> typesToNotReturn) {
		this._typesToNotReturn = typesToNotReturn;
		}

	public Boolean getIsNotReturnPreferred() {		
		return _isNotReturnPreferred;
		} public void setIsNotReturnPreferred(Boolean isNotReturnPreferred) {
		this._isNotReturnPreferred = isNotReturnPreferred;
		}


	public String getFilterLinksOn() {		
		return _filterLinksOn;
		} public void setFilterLinksOn(String filterLinksOn) {
		this._filterLinksOn = filterLinksOn;
		}

	/**
	 * Empty lists, a null flag and a null or empty filterLinksOn are all left out, so a fresh
	 * instance gives {}. Example: typesToReturn [A] with the flag set to false gives
	 * {typesToReturn:[A], isNotReturnPreferred:false}.
	 */
	public JsonObjectBuilder toJsonObject() {
		
		JsonObjectBuilder jo=Json.createObjectBuilder();
		// The lists are read directly, so if a setter was given null, size() throws here.
		if ( _typesToReturn.size() > 0 ) {
		JsonArrayBuilder jaTypeToReturn=Json.createArrayBuilder();
		for ( String type : _typesToReturn ) {
			jaTypeToReturn.add(type);
			}
		jo.add("typesToReturn", jaTypeToReturn.build());
		}
		if ( _typesToNotReturn.size() > 0 ) {
		JsonArrayBuilder jaTypeToNotReturn=Json.createArrayBuilder();
		for ( String type : _typesToNotReturn ) {
			jaTypeToNotReturn.add(type);
			}
		jo.add("typesToNotReturn", jaTypeToNotReturn.build());
		}

		if ( _isNotReturnPreferred != null ) {
			jo.add("isNotReturnPreferred", _isNotReturnPreferred);
		}
		
		if ( _filterLinksOn != null && ! _filterLinksOn.isEmpty() ) {
			jo.add("filterLinksOn", _filterLinksOn);
		}
		
		return jo;
	}

}
