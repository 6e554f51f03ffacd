/*
 * Serializes the result of a full import as a JSON string made of steps, each step holding the
 * objects and links of one ecosystem response. writeValueAsString walks the steps in list order
 * and converts each object and link with private helpers. Objects without a physical id and links
 * without both ids are dropped. Objects recurse into their instances and their linked relation.
 * The output has the shape {"objectsAndLinksBySteps": [{"objects": [...], "links": [...]}, ...]}.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class ENORelNavFullImportResponse
{
    /**
     * Steps are written in list order, so a step's index in the output array is its position in
     * this list.
     */
    private List<ENORelNavGetEcosystemObjectsAndLinksResponse> _objectsAndLinksBySteps = new ArrayList<ENORelNavGetEcosystemObjectsAndLinksResponse>();

    public List<ENORelNavGetEcosystemObjectsAndLinksResponse> getObjectsAndLinksBySteps()
    {
        return _objectsAndLinksBySteps;
    }

    public void setObjectsAndLinksBySteps(List<ENORelNavGetEcosystemObjectsAndLinksResponse> objectsAndLinksBySteps)
    {
        this._objectsAndLinksBySteps = objectsAndLinksBySteps;
    }

    /**
     * Returns finished text, so nothing can be added after the call. An empty step list gives
     * {"objectsAndLinksBySteps":[]}.
     */
    public String writeValueAsString()
    {
        JsonObjectBuilder response = Json.createObjectBuilder();
        JsonArrayBuilder objectsAndLinksBySteps = Json.createArrayBuilder();

        for (ENORelNavGetEcosystemObjectsAndLinksResponse step : this._objectsAndLinksBySteps)
        {
            JsonObjectBuilder jostep = Json.createObjectBuilder();

            List<ENORelNavMapObject> objects = step.getObjects();
            JsonArrayBuilder joobjects = Json.createArrayBuilder();
            for (ENORelNavMapObject obj : objects)
            {
                JsonObjectBuilder joobj = convertENOMapObjectToJsonObject(obj);
                // A null result means the object had no usable physical id. It is skipped rather
                // than added because the array builder throws on null.
                if (joobj == null) continue;
                joobjects.add(joobj);
            }
            jostep.add("objects", joobjects);

            List<ENORelNavMapRelation> links = step.getLinks();
            JsonArrayBuilder jolinks = Json.createArrayBuilder();
            for (ENORelNavMapRelation rel : links)
            {
                JsonObjectBuilder jolink = convertENOMapRelationToJsonObject(rel);
                // A null result means the link lacked a unique id or an id, and it is skipped for
                // the same reason as objects.
                if (jolink == null) continue;
                jolinks.add(jolink);
            }
            jostep.add("links", jolinks);

            objectsAndLinksBySteps.add(jostep);
        }

        response.add("objectsAndLinksBySteps", objectsAndLinksBySteps);

        return response.build().toString();
    }


    /**
     * Returns null when the physical id is null or empty, so callers must check before adding.
     * Optional strings are written only when non-null, so an empty name still appears as "".
     * Custom attributes become extra top-level members next to id and name.
     */
    private JsonObjectBuilder convertENOMapObjectToJsonObject(ENORelNavMapObject object)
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
        // "instances" is written only when there is at least one instance, so an object with none
        // gets no key rather than an empty array.
        if (instances.size() > 0)
        {
            for (ENORelNavMapObject ins : instances)
            {
                joinstances.add(convertENOMapObjectToJsonObject(ins));
            }
            result.add("instances", joinstances);
        }

        for (String attrname : customAttributes.keySet())
        {
            Object attrvalue = customAttributes.get(attrname);
            if (attrvalue == null) continue;

            // Only ArrayList values become JSON arrays, and their elements are expected to be
            // strings. Any other value is written as text, so Integer 5 becomes "5".
            if (attrvalue instanceof ArrayList<?>)
            {
                JsonArrayBuilder joattrvalue = Json.createArrayBuilder();
                ArrayList<String> al = (ArrayList<String>) attrvalue;
                for (String sv : al)
                {
                    joattrvalue.add(sv);
                }
                result.add(attrname, joattrvalue);
            }
            else
                result.add(attrname, attrvalue.toString());
        }

        // The linked relation is nested under "relation" only when it passes the id checks of the
        // relation converter.
        if (rel != null)
        {
            JsonObjectBuilder jorel = convertENOMapRelationToJsonObject(rel);
            if (jorel != null)
                result.add("relation", jorel);
        }

        return result;
    }

    /**
     * Needs both a non-empty unique id and a non-empty id, and returns null otherwise. The other
     * strings are written only when non-empty, and isReflexive only when it is set. Example:
     * uniqueId "u1", id "r1" and type "" give {"uniqueId":"u1","id":"r1"}.
     */
    private JsonObjectBuilder convertENOMapRelationToJsonObject(ENORelNavMapRelation relation)
    {
        JsonObjectBuilder result = Json.createObjectBuilder();
        String rel_uid = relation.getUniqueId();
        String rel_id = relation.getId();
        String rel_type = relation.getType();
        String rel_source = relation.getSource();
        String rel_target = relation.getTarget();
        String rel_direction = relation.getDirection();
        Boolean rel_isreflexive = relation.isReflexive();
        
        if (rel_uid == null || rel_uid.isEmpty()  || rel_id == null || rel_id.isEmpty()) { return null;}
        result.add("uniqueId", rel_uid);
        result.add("id", rel_id);
        if (rel_type != null && !rel_type.isEmpty()) result.add("type", rel_type);
        if (rel_source != null && !rel_source.isEmpty()) result.add("source", rel_source);
        if (rel_target != null && !rel_target.isEmpty()) result.add("target", rel_target);
        if (rel_direction != null && !rel_direction.isEmpty()) result.add("direction", rel_direction);
        if (rel_isreflexive != null) result.add("isReflexive", rel_isreflexive.booleanValue());
        
        return result;
    }

}
