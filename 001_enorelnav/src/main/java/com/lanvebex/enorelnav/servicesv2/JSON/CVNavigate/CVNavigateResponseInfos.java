/*
 * Groups a response's status text with two keyed maps, warnings as text and stats as integers,
 * both starting empty and replaceable through setters.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.HashMap;
import java.util.Map;

public class CVNavigateResponseInfos {

	private String _status;
	/**
	 * HashMap keeps no key order, so warnings and stats may come out in any order when iterated.
	 */
	private Map<String, String> _warnings = new HashMap<String, String>();
	private Map<String, Integer> _stats = new HashMap<String, Integer>();

	public String getStatus() {
		return _status;
	}

	public void setStatus(String status) {
		_status = status;
	}

	public Map<String, String> getWarnings() {
		return _warnings;
	}

	public void setWarnings(Map<String, String> warnings) {
		_warnings = warnings;
	}

	public Map<String, Integer> getStats() {
		return _stats;
	}

	public void setStats(Map<String, Integer> stats) {
		_stats = stats;
	}

}
