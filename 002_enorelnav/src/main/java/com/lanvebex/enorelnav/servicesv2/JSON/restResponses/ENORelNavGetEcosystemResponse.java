/*
 * The base for ecosystem responses. It keeps a set of unindexed object ids and provides the
 * conversions from map objects and relations to JSON builders that subclasses use inside
 * writeValueAsString. The object converter writes the id and optional fields, recurses into
 * instances, adds custom attributes as extra members and nests the linked relation. The relation
 * converter writes the ids, optional fields and display name attributes. Both return null for
 * entries that lack the required ids, and callers skip those entries.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public abstract class ENORelNavGetEcosystemResponse
{
    /**
     * Starts as an empty set so subclasses can call size() without a null check. Passing null to
     * setUnindexedObjects would make that call throw.
     */
    protected Set<String> _unindexedObjects = new HashSet<String>();

    public ENORelNavGetEcosystemResponse()
    {
        super();
    }

    /**
     * Protected, so only subclasses read the set, while any caller can replace it through the
     * public setter.
     */
    protected Set<String> getUnindexedObjects()
    {
        return _unindexedObjects;
    }

    public void setUnindexedObjects(Set<String>  unindexedObjects)
    {
        this._unindexedObjects = unindexedObjects;
    }

    /**
     * Each subclass decides the top-level JSON shape and returns the finished text.
     */
    public abstract String writeValueAsString();

    /**
     * Returns null when the physical id is null or empty. Custom attributes are added after the
     * fixed members, and the builder replaces an existing member of the same name, so an attribute
     * called "name" overrides the object's name.
     */
    protected JsonObjectBuilder convertENOMapObjectToJsonObject(ENORelNavMapObject object)
    {
        JsonObjectBuilder result = Json.createObjectBuilder();
        String target_physid = object.getPhysicalId();
        String target_name = object.getName();
        String target_rttx = object.getRelTypesTaxonomies();
        String target_type = object.getType();
        Boolean target_isghost = object.isGhost();
        List<ENORelNavMapObject> instances = object.getInstances();
        Map<String, Object> customAttributes = object.getCustomAttributes();
        ENORelNavMapRelation rel = object.getLinkedRelation();

        if (target_physid == null || target_physid.isEmpty()) { return null;}
        result.add("id", target_physid);
        if (target_name != null) result.add("name", target_name);
        if (target_rttx != null) result.add("relTypesTaxonomies", target_rttx);
        if (target_type != null) result.add("type", target_type);
        if (target_isghost != null) result.add("isGhost", target_isghost.booleanValue());

        JsonArrayBuilder joinstances = Json.createArrayBuilder();
        // "instances" is written only when the list is non-empty. If every instance is skipped, it
        // still appears as an empty array.
        if (instances.size() > 0) 
        {
            for (ENORelNavMapObject ins : instances) 
            {
                // Instances without a non-empty physical id give a null result and are skipped,
                // because the array builder rejects null.
                JsonObjectBuilder joins = convertENOMapObjectToJsonObject(ins);
                if (joins != null) joinstances.add(joins);
            }
            result.add("instances", joinstances);
        }

        for (String attrname : customAttributes.keySet()) 
        {
            Object attrvalue = customAttributes.get(attrname);
            if (attrvalue == null) continue;
            
            // Only ArrayList values become JSON arrays, and their elements are cast as strings.
            // Any other non-null value is written with toString, so Integer 3 becomes "3".
            if (attrvalue instanceof ArrayList<?>)
            {
                JsonArrayBuilder joattrvalue = Json.createArrayBuilder();
                ArrayList<String>  al = (ArrayList<String>) attrvalue;
                for (String sv : al) 
                {
                    joattrvalue.add(sv);
                }
                result.add(attrname, joattrvalue);
            }
            else
                result.add(attrname, attrvalue.toString());
        }
        
        // The relation is nested under "relation" only when the relation converter accepts it.
        if (rel != null)
        {
            JsonObjectBuilder jorel = convertENOMapRelationToJsonObject(rel);
            if (jorel != null) result.add("relation", jorel);
        }
        
        return result;
    }

    /**
     * Returns null unless both the unique id and the id are non-empty. Other strings are written
     * only when non-empty, and isReflexive only when it is set.
     */
    protected JsonObjectBuilder convertENOMapRelationToJsonObject(ENORelNavMapRelation relation)
    {
        JsonObjectBuilder result = Json.createObjectBuilder();
        String rel_uid = relation.getUniqueId();
        String rel_id = relation.getId();
        String rel_type = relation.getType();
        String rel_source = relation.getSource();
        String rel_target = relation.getTarget();
        String rel_direction = relation.getDirection();
        Boolean rel_isreflexive = relation.isReflexive();
        Map<String,Object> rel_custom_display_name_attributes = relation.getCustomDisplayNameAttributes();

        if (rel_uid == null || rel_uid.isEmpty()  || rel_id == null || rel_id.isEmpty()) { return null;}
        result.add("uniqueId", rel_uid);
        result.add("id", rel_id);
        if (rel_type != null && !rel_type.isEmpty()) result.add("type", rel_type);
        if (rel_source != null && !rel_source.isEmpty()) result.add("source", rel_source);
        if (rel_target != null && !rel_target.isEmpty()) result.add("target", rel_target);
        if (rel_direction != null && !rel_direction.isEmpty()) result.add("direction", rel_direction);
        if (rel_isreflexive != null) result.add("isReflexive", rel_isreflexive.booleanValue());
        // Each display name attribute is written twice: its name goes into the
        // "display_name_attributes" array, and its value, as text, becomes a member under that
        // name. Example: {"label": "Part A"} gives "label":"Part A" and
        // "display_name_attributes":["label"].
        if (rel_custom_display_name_attributes != null && rel_custom_display_name_attributes.size() > 0)
        {
            JsonArrayBuilder jocda = Json.createArrayBuilder();
            for (String sla : rel_custom_display_name_attributes.keySet()) 
            {
                jocda.add(sla);
                result.add(sla, rel_custom_display_name_attributes.get(sla).toString());
            }
            result.add("display_name_attributes", jocda);
        }
        
        return result;
    }
}
