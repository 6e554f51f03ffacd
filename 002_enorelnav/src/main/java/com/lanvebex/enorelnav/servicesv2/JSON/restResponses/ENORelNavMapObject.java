/*
 * A mutable node for the JSON responses: one object with a physical id, name, type, relation type
 * taxonomies, a ghost flag, custom attributes, child instances and an optional linked relation.
 * The response converters read it through the getters and skip it when the physical id is null or
 * empty. They recurse through the instances list, so a tree of objects serializes as nested
 * "instances" arrays.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ENORelNavMapObject
{
    private String _physicalId = null;
    private String _name = null;
    private String _relTypesTaxonomies = null;
    private String _type = null;
    /**
     * The converters iterate its keys directly, so it must not be set to null. ArrayList values of
     * strings become JSON arrays, other non-null values are written as text, and null values are
     * skipped.
     */
    private Map<String, Object> _customAttributes = new HashMap<String, Object>();
    /**
     * Starts empty, so an object without children serializes with no "instances" key. The
     * converters call size() on it directly, so it must not be set to null.
     */
    private List<ENORelNavMapObject> _instances = new ArrayList<ENORelNavMapObject>();
    /**
     * A Boolean, so null can mean not set; the converters write "isGhost" only when it is
     * non-null.
     */
    private Boolean _isGhost = null;
    private ENORelNavMapRelation _relation = null;

    public ENORelNavMapObject()
    {
        super();
    }

    public String getPhysicalId()
    {
        return _physicalId;
    }

    public void setPhysicalId(String id)
    {
        this._physicalId = id;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public Map<String, Object> getCustomAttributes()
    {
        return _customAttributes;
    }

    public void setCustomAttributes(Map<String, Object> customAttributes)
    {
        this._customAttributes = customAttributes;
    }

    public String getRelTypesTaxonomies()
    {
        return _relTypesTaxonomies;
    }

    public void setRelTypesTaxonomies(String ttrttx)
    {
        this._relTypesTaxonomies = ttrttx;
    }

    public String getType()
    {
        return _type;
    }

    public void setType(String tt)
    {
        this._type = tt;
    }

    public Boolean isGhost()
    {
        return _isGhost;
    }

    public void setIsGhost(Boolean ig)
    {
        this._isGhost = ig;
    }

    public List<ENORelNavMapObject> getInstances()
    {
        return _instances;
    }

    public void setInstances(List<ENORelNavMapObject> instances)
    {
        this._instances = instances;
    }

    public ENORelNavMapRelation getLinkedRelation()
    {
        return _relation;
    }

    public void setLinkedRelation(ENORelNavMapRelation relation)
    {
        this._relation = relation;
    }

}
