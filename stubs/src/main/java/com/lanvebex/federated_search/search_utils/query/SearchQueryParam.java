/* Stand-in for the index client's search query (stubs/, not the real index). */
package com.lanvebex.federated_search.search_utils.query;

import java.util.ArrayList;
import java.util.List;

public class SearchQueryParam {
	public String label;
	public String query;
	public List<String> selectPredicate = new ArrayList<>();
	public String tenant;
	public List<String> source = new ArrayList<>();

	public void setLabel(String label) {
		this.label = label;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setSelectPredicate(List<String> selectPredicate) {
		this.selectPredicate = selectPredicate;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public void setSource(List<String> source) {
		this.source = source;
	}
}
