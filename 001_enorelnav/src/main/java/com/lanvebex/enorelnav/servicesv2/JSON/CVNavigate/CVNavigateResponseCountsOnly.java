/*
 * Holds a counts-only navigation response: a list of per-input results, a version string and an
 * info block, all read and written through plain getters and setters with no checks.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.ArrayList;
import java.util.List;

public class CVNavigateResponseCountsOnly {

	/**
	 * Starts as an empty list, so getResults returns null only after setResults is given null.
	 */
	private List<CVNavigateResponseCountsOnlyResult> _results = new ArrayList<CVNavigateResponseCountsOnlyResult>();
	private String _version;
	private CVNavigateResponseInfos _infos;

	public List<CVNavigateResponseCountsOnlyResult> getResults() {
		return _results;
	}

	public void setResults(List<CVNavigateResponseCountsOnlyResult> results) {
		_results = results;
	}

	public String getVersion() {
		return _version;
	}

	public void setVersion(String version) {
		_version = version;
	}

	public CVNavigateResponseInfos getInfos() {
		return _infos;
	}

	public void setInfos(CVNavigateResponseInfos infos) {
		_infos = infos;
	}


}
