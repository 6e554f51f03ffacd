/*
 * Describes one query: an ordered list of definitions, which may mix classic and orders
 * definitions since both extend the base type, plus string lists for types to keep, types to
 * remove and attributes.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavPatternsQuery {

	/**
	 * All four lists start empty, so a query built without setters reads as empty lists rather
	 * than null.
	 */
	private List<ENORelNavPatternsDefinition> _definitions = new ArrayList<ENORelNavPatternsDefinition>();
	private List<String> _keepTypesList = new ArrayList<String>();
	private List<String> _removeTypes = new ArrayList<String>();
	private List<String> _attributes = new ArrayList<String>();

	public List<ENORelNavPatternsDefinition> getDefinitions() {
		return _definitions;
	}

	public void setDefinitions(List<ENORelNavPatternsDefinition> definitions) {
		_definitions = definitions;
	}

	public List<String> getKeepTypesList() {
		return _keepTypesList;
	}

	public void setKeepTypesList(List<String> keepTypesList) {
		_keepTypesList = keepTypesList;
	}

	public List<String> getRemoveTypes() {
		return _removeTypes;
	}

	public void setRemoveTypes(List<String> removeTypes) {
		_removeTypes = removeTypes;
	}

	public List<String> getAttributes() {
		return _attributes;
	}

	public void setAttributes(List<String> attributes) {
		_attributes = attributes;
	}
}
