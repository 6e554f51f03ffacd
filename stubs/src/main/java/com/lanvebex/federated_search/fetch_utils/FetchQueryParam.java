/* Stand-in for the index client's fetch query (stubs/, not the real index). */
package com.lanvebex.federated_search.fetch_utils;

import java.util.ArrayList;
import java.util.List;

public class FetchQueryParam {
	public List<String> resourceID = new ArrayList<>();
	public List<String> selectFile = new ArrayList<>();
	public List<String> selectPredicate = new ArrayList<>();
	public List<String> selectCSL = new ArrayList<>();
	public String label;

	public void setResourceID(List<String> resourceID) {
		this.resourceID = resourceID;
	}

	public void setSelectFile(List<String> selectFile) {
		this.selectFile = selectFile;
	}

	public void setSelectPredicate(List<String> selectPredicate) {
		this.selectPredicate = selectPredicate;
	}

	public void setSelectCSL(List<String> selectCSL) {
		this.selectCSL = selectCSL;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
