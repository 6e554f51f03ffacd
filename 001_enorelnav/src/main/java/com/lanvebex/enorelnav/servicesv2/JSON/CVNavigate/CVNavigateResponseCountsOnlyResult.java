/*
 * Carries the counts for one input object, inheriting the input field and mapping each output key
 * to a count object.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.LinkedHashMap;
import java.util.Map;

public class CVNavigateResponseCountsOnlyResult extends CVNavigateResponseResult {

	/**
	 * LinkedHashMap keeps keys in insertion order; adding a key that is already present replaces
	 * its count but keeps its first position.
	 */
	private Map<String, CVNavigateResponseCountObject> _outputs = new LinkedHashMap<String, CVNavigateResponseCountObject>();

	public CVNavigateResponseCountsOnlyResult() {

	}

	public Map<String, CVNavigateResponseCountObject> getOutputs() {
		return _outputs;
	}

	void setOutputs(Map<String, CVNavigateResponseCountObject> outputs) {
		_outputs = outputs;
	}

	public void addOutputKeyValue(String key, CVNavigateResponseCountObject output) {
		_outputs.put(key, output);
	}

}
