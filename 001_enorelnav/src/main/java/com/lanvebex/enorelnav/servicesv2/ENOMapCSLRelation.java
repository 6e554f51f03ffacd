package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateCSL;

/**
 * Exchange object for CSL relations
 */
public class ENOMapCSLRelation {
	/**
	 * CSL source physical id
	 */
	private String _source;
	/**
	 * CSL target
	 */
	private CVNavigateCSL _target;
	
	/**
	 * Stores the source physical id and the CSL target exactly as given, with no checks.
	 */
	public ENOMapCSLRelation(String source, CVNavigateCSL target) {
		this._source = source;
		this._target = target;
	}
	
	public String getSource() {
		return _source;
	}
	
	public CVNavigateCSL getCSLTarget() {
		return _target;
	}
	
}
