/*
 * Plain holder for four strings, uri, type, id and service, each with a getter and setter and no
 * checks.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

public class CVNavigateCSL
{
    private String _uri;
    private String _type;
    private String _id;
    private String _service;
    
	public String getURI()
	{
		return _uri;
	}
	public void setURI(String uri)
	{
		_uri = uri;
	}
	public String getType()
	{
		return _type;
	}
	public void setType(String type)
	{
		_type = type;
	}
	public String getId()
	{
		return _id;
	}
	public void setId(String id)
	{
		_id = id;
	}
	public String getService()
	{
		return _service;
	}
	public void setService(String service)
	{
		_service = service;
	}
}
