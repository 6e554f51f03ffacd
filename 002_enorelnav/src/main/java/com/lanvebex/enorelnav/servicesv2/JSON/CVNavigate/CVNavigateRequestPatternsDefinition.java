/*
 * One entry of a patterns list, whose id is written under a key chosen by the isAnOrder flag.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class CVNavigateRequestPatternsDefinition {
	private int _id;
	private int _iter;
	private boolean _isAnOrder;
	
	public CVNavigateRequestPatternsDefinition() {
		_id = 0;
		_iter = 1;
		_isAnOrder = false;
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

	public boolean isAnOrder() {		
		return _isAnOrder;
		} public void setIsAnOrder(boolean isAnOrder) {
		this._isAnOrder = isAnOrder;
		}


	public JsonObjectBuilder toJsonObject() {
		
		JsonObjectBuilder jo=Json.createObjectBuilder();
		// Example: id 2 marked as an order gives {orderid:2}, otherwise {id:2}. iter is added only
		// when it is not 1, as in CVNavigateRequestOrdersDefinition.
		if ( _isAnOrder )
			jo.add("orderid", _id);
		else 
			jo.add("id", _id);
		
		if ( _iter != 1)
			jo.add("iter", _iter);

		return jo;
	}

}
