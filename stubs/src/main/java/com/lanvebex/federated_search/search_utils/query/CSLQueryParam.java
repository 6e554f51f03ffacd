/* Stand-in for the index client's CSL search query (stubs/, not the real index). */
package com.lanvebex.federated_search.search_utils.query;

import java.util.ArrayList;
import java.util.List;

public class CSLQueryParam {
	public List<String> selectPredicate = new ArrayList<>();
	public List<String> URIs = new ArrayList<>();
	public List<String> selectedCSLType = new ArrayList<>();
	public List<String> selectCSL = new ArrayList<>();
	public String label;
	public boolean withSynthesisAttribute;
	public boolean withSynthesis;

	public void setSelectPredicate(List<String> selectPredicate) {
		this.selectPredicate = selectPredicate;
	}

	public void setURIs(List<String> uris) {
		this.URIs = uris;
	}

	public void setSelectedCSLType(List<String> selectedCSLType) {
		this.selectedCSLType = selectedCSLType;
	}

	public void setSelectCSL(List<String> selectCSL) {
		this.selectCSL = selectCSL;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setWithSynthesisAttribute(boolean withSynthesisAttribute) {
		this.withSynthesisAttribute = withSynthesisAttribute;
	}

	public void setWithSynthesis(boolean withSynthesis) {
		this.withSynthesis = withSynthesis;
	}
}
