/*
 * Plain holder for one pattern entry: a name, an nls string and an nls category string, each null
 * until set.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

public class ENORelNavGetPatternsRelation {
	
	private String _name;
	private String _nls;
	private String _nlsCategory;
	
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
	public String getNlsCategory() {
		return _nlsCategory;
	}
	public void setNlsCategory(String _nlsCategory) {
		this._nlsCategory = _nlsCategory;
	}
	
}
