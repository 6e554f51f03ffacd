/*
 * Base definition holding an iteration count that defaults to 1 when no setter is called.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

public class ENORelNavPatternsDefinition {

	private int _iteration = 1;

	public int getIteration() {
		return _iteration;
	}

	public void setIteration(int iteration) {
		_iteration = iteration;
	}

}
