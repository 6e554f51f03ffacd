/*
 * Holds the matches for one input object, mapping each output key to the list of matched output
 * objects.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CVNavigateResponseReturnMatchesResult extends CVNavigateResponseResult {

	private Map<String, List<CVNavigateOutputObject>> _outputs = new LinkedHashMap<String, List<CVNavigateOutputObject>>();

	public CVNavigateResponseReturnMatchesResult() {

	}

	public Map<String, List<CVNavigateOutputObject>> getOutputs() {
		return _outputs;
	}

	public void setOutputs(Map<String, List<CVNavigateOutputObject>> outputs) {
		_outputs = outputs;
	}

	/**
	 * Putting a key that is already present replaces its whole list rather than appending to it,
	 * and the key keeps its first insertion position.
	 */
	public void addOutputKeyValue(String key, List<CVNavigateOutputObject> outputs) {
		_outputs.put(key, outputs);
	}

}
