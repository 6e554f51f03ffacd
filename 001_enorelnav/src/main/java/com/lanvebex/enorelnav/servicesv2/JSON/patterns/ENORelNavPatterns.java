/*
 * Top-level pattern container with a list of relations and a list of categories, both starting
 * empty, so getters return a usable list unless a setter replaces it with null.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavPatterns {

	private List<ENORelNavPatternsRelation> _relations = new ArrayList<ENORelNavPatternsRelation>();
	private List<ENORelNavPatternsCategory> _categories = new ArrayList<ENORelNavPatternsCategory>();

	public List<ENORelNavPatternsRelation> getRelations() {
		return _relations;
	}

	public void setRelations(List<ENORelNavPatternsRelation> relations) {
		_relations = relations;
	}

	public List<ENORelNavPatternsCategory> getCategories() {
		return _categories;
	}

	public void setCategories(List<ENORelNavPatternsCategory> categories) {
		_categories = categories;
	}

}
