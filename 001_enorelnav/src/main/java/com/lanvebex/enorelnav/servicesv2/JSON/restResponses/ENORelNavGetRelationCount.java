/*
 * Carries one relation count entry as plain get/set fields with no validation, read by
 * ENORelNavGetRelationCountResponse.writeValueAsString when it builds its JSON.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

public class ENORelNavGetRelationCount 
{
	/**
	 * Both counts start null; the response writer skips an entry whose _count is null or below 1,
	 * and leaves out cslCount when _cslCount is null or below 1.
	 */
	private Integer _count, _cslCount;
	private String _id, _source, _direction, _name;
	
	public ENORelNavGetRelationCount()
	{
	}
	
	// Getters and Setters
	//------------------------------------------
	
	public Integer getCount()
	{
		return _count;
	}
	public void setCount(Integer count)
	{
		this._count = count;
	}
	
	public Integer getCSLCount()
	{
		return _cslCount;
	}
	public void setCSLCount(Integer count)
	{
		this._cslCount = count;
	}
	
	public String getId()
	{
		return _id;
	}
	public void setId(String id)
	{
		this._id = id;
	}
	
	public String getSource()
	{
		return _source;
	}
	public void setSource(String source)
	{
		this._source = source;
	}
	
	public String getDirection()
	{
		return _direction;
	}
	public void setDirection(String direction)
	{
		this._direction = direction;
	}
	
	public String getName()
	{
		return _name;
	}
	public void setName(String name)
	{
		this._name = name;
	}
}
