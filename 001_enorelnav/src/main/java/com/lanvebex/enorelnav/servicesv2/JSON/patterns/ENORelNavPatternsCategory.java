/*
 * Names a category and maps keys to text in _nls, which starts empty; both are set and read with
 * no checks.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

import java.util.HashMap;
import java.util.Map;

public class ENORelNavPatternsCategory {

	private String _name;
	private Map<String, String> _nls = new HashMap<String, String>();

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public Map<String, String> getNls() {
		return _nls;
	}

	public void setNls(Map<String, String> nls) {
		_nls = nls;
	}

}
