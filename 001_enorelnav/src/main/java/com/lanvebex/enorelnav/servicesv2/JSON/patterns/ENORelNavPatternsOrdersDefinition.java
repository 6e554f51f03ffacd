/*
 * Groups a list of classic definitions under one definition that also carries the inherited
 * iteration count.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

import java.util.List;

public class ENORelNavPatternsOrdersDefinition extends ENORelNavPatternsDefinition {

	/**
	 * Null until setDefinitions is called, so getDefinitions returns null by default.
	 */
	private List<ENORelNavPatternsClassicDefinition> _definitions = null;

	public void setDefinitions(List<ENORelNavPatternsClassicDefinition> definitions) {
		_definitions = definitions;
	}

	public List<ENORelNavPatternsClassicDefinition> getDefinitions() {
		return _definitions;
	}

}
