/*
 * A plain mutable holder for the criteria of one quality filter in a navigation pattern. It holds
 * relation and object types, an attribute list for each, and a role, semantics, an id and a path
 * type. Every field starts null and nothing here checks or converts values, so callers must handle
 * null for any criterion that was never set.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

import java.util.List;

import javax.json.JsonObject;

public class ENORelNavPatternsQualityFilter
{
    private String _relType = null;
    private String _boType = null;
    /**
     * The attribute lists are kept by reference, so the getters return the same list that was
     * passed to the setter and changes a caller makes to it show up here.
     */
    private List<JsonObject> _relAttributes = null;
    private List<JsonObject> _boAttributes = null;
    private String _role = null;
    private String _semantics = null;
    private String _srId = null;
    private String _pathType = null;

    public String getRelType()
    {
        return _relType;
    }

    public void setRelType(String relType)
    {
        _relType = relType;
    }

    public String getBOType()
    {
        return _boType;
    }

    public void setBOType(String boType)
    {
        _boType = boType;
    }

    public List<JsonObject> getRelAttributes()
    {
        return _relAttributes;
    }

    public void setRelAttributes(List<JsonObject> relAttributes)
    {
        _relAttributes = relAttributes;
    }

    public List<JsonObject> getBOAttributes()
    {
        return _boAttributes;
    }

    public void setBOAttributes(List<JsonObject> boAttributes)
    {
        _boAttributes = boAttributes;
    }

    public String getRole()
    {
        return _role;
    }

    public void setRole(String role)
    {
        _role = role;
    }

    public String getSemantics()
    {
        return _semantics;
    }

    public void setSemantics(String semantics)
    {
        _semantics = semantics;
    }

    public String getSRId()
    {
        return _srId;
    }

    public void setSRId(String srId)
    {
        _srId = srId;
    }

    public String getPathType()
    {
        return _pathType;
    }

    public void setPathType(String pathType)
    {
        _pathType = pathType;
    }
}
