/*
 * Extends the base definition, keeping its iteration count, with string settings for navigation
 * type, direction and mode, an optional quality filter and a relation string.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

public class ENORelNavPatternsClassicDefinition extends ENORelNavPatternsDefinition {

	private String _navigationType;
	private String _direction;
	private String _mode;

	/**
	 * Stays null until setQualityFilter is called, so readers must check for null before using the
	 * filter.
	 */
	private ENORelNavPatternsQualityFilter _qualityFilter = null;
	private String _navigationRelRel;

	public String getNavigationType() {
		return _navigationType;
	}

	public void setNavigationType(String navigationType) {
		_navigationType = navigationType;
	}

	public String getDirection() {
		return _direction;
	}

	public void setDirection(String direction) {
		_direction = direction;
	}

	public String getMode() {
		return _mode;
	}

	public void setMode(String mode) {
		_mode = mode;
	}

	public ENORelNavPatternsQualityFilter getQualityFilter() {
		return _qualityFilter;
	}

	public void setQualityFilter(ENORelNavPatternsQualityFilter filter) {
		_qualityFilter = filter;
	}

	public String getNavigationRelRel() {
		return _navigationRelRel;
	}

	public void setNavigationRelRel(String navigationRelRel) {
		_navigationRelRel = navigationRelRel;
	}
}
