/*
 * Describes one relation between map objects: ids, type, source, target, direction, display name
 * and category, flags, and an optional attached instance object, all kept as get/set fields with
 * no logic. ENORelNavMapObject.addLinkedRelation keys relations by getUniqueId, so that value
 * decides which relations count as duplicates.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.Map;

public class ENORelNavMapRelation 
{
	/**
	 * These six strings start null; a relation whose _uniqueId is never set shares the single null
	 * key in addLinkedRelation with every other such relation, so only the first one is kept.
	 */
	private String _id, _type, _source, _target, _direction, _uniqueId;
	private String _nls = null;
	private String _nlsCategory = null;
	private Boolean _isReflexive = null;
	/**
	 * Starts null, unlike the attribute map in ENORelNavMapObject, so callers must check it before
	 * reading.
	 */
	private Map<String, Object> _customDisplayNameAttributes = null;
	private ENORelNavMapObject _instance = null;
	/**
	 * Unlike the other Boolean field, which starts null, this one defaults to true, so
	 * isSourceNavigated returns true until it is set otherwise.
	 */
	private Boolean _isSourceNavigated = true;
	
	public ENORelNavMapRelation() {
	}
	
	// Getters and Setters
	//------------------------------------------
	
	public String getUniqueId()
	{
		return _uniqueId;
	}
	public void setUniqueId(String uniqueId)
	{
		this._uniqueId = uniqueId;
	}
	
	public String getId()
	{
		return _id;
	}
	public void setId(String id)
	{
		this._id = id;
	}

	public String getType()
	{
		return _type;
	}
	public void setType(String type)
	{
		this._type = type;
	}
	
	public Boolean isReflexive()
	{
		return _isReflexive;
	}
	public void setIsReflexive(Boolean isReflexive)
	{
		this._isReflexive = isReflexive;
	}
	
	public String getDirection()
	{
		return _direction;
	}
	public void setDirection(String direction)
	{
		this._direction = direction;
	}
	
	public String getSource()
	{
		return _source;
	}
	public void setSource(String source)
	{
		this._source = source;
	}
	
	public String getTarget()
	{
		return _target;
	}
	public void setTarget(String target)
	{
		this._target = target;
	}
	
	public String getNls()
    {
		return _nls;
    }
	public void setNls(String displayName)
    {
		this._nls = displayName;
    }
	
	public String getNlsCategory()
	{
		return _nlsCategory;
    }
	public void setNlsCategory(String displayNameCategory)
    {
		this._nlsCategory = displayNameCategory;
    }
  
	public Map<String, Object> getCustomDisplayNameAttributes()
	{
		return _customDisplayNameAttributes;
    }
	public void setCustomDisplayNameAttributes(Map<String, Object> customDisplayNameAttributes)
    {
		this._customDisplayNameAttributes = customDisplayNameAttributes;
    }
	
	public Boolean isSourceNavigated()
	{
		return _isSourceNavigated;
    }
	public void setIsSourceNavigated(Boolean isSourceNavigated)
    {
		this._isSourceNavigated = isSourceNavigated;
    }
	
	public ENORelNavMapObject getInstance()
	{
		return _instance;
    }
	public void setInstance(ENORelNavMapObject instance)
    {
		this._instance = instance;
    }
	
}
