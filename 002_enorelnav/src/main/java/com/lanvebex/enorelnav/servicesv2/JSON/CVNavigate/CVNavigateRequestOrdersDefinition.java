/*
 * One entry of an orders list, turned into JSON by toJsonObject.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class CVNavigateRequestOrdersDefinition {
	private int _id;
	private int _iter;
	
	public CVNavigateRequestOrdersDefinition() {
		_id = 0;
		_iter = 1;
	}
		
	public int getId() {		
		return _id;
		} public void setId(int id) {
		this._id = id;
		}
	
	public int getIter() {		
		return _iter;
		} public void setIter(int iter) {
		this._iter = iter;
		}

	public JsonObjectBuilder toJsonObject() {
		
		JsonObjectBuilder jo=Json.createObjectBuilder();
		jo.add("id", _id);
		// iter is written only when it is not 1. Example: id 4 with iter 2 gives {id:4,iter:2},
		// and with iter 1 just {id:4}.
		if ( _iter != 1)
			jo.add("iter", _iter);

		return jo;
	}
}
