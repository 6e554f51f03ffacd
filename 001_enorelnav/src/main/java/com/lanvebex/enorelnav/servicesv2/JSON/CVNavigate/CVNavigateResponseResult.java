/*
 * Base type for per-input results, holding only the input object that a subclass pairs with its
 * outputs.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

public class CVNavigateResponseResult {

	private CVNavigateObject _inputObject;

	public CVNavigateObject getInputObject() {
		return _inputObject;
	}

	public void setInputObject(CVNavigateObject inputObject) {
		_inputObject = inputObject;
	}

}
