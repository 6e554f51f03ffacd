/*
 * Holds five string attributes of an object (URI, object id, object type, CSL type and service id)
 * as plain get/set fields; each field starts null and the setters store values unchecked, so
 * readers must handle null for anything never set.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

public class ENORelNavMapCSLObject 
{
	private String _uri = null;
	private String _objectId = null;	
	private String _csl_type = null;
	private String _serviceId = null;	
	private String _objectType = null;


	public ENORelNavMapCSLObject() {
	}

	// Getters and Setters
	//------------------------------------------

	public String getURI()
	{
		return _uri;
	}
	public void setURI(String uri)
	{
		this._uri = uri;
	}

	public String getObjectId()
	{
		return _objectId;
	}
	public void setObjectId(String objectId)
	{
		this._objectId = objectId;
	}

	public String getObjectType()
	{
		return _objectType;
	}
	public void setObjectType(String objectType)
	{
		this._objectType = objectType;
	}

	public String getCSLType()
	{
		return _csl_type;
	}
	public void setCSLType(String type)
	{
		this._csl_type = type;
	}

	public String getServiceId()
	{
		return _serviceId;
	}
	public void setServiceId(String value)
	{
		this._serviceId = value;
	}

}
