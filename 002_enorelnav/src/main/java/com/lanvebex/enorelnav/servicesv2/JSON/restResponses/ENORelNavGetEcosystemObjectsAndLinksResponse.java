/*
 * A response that carries a flat list of objects and a list of links and turns them into a JSON
 * string. writeValueAsString converts each entry with the base class converters and skips any
 * entry they reject. It appends the unindexed object ids from the base class only when that set is
 * non-empty. The output has the shape {"objects":[...],"links":[...],"unindexedObjects":[...]}.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class ENORelNavGetEcosystemObjectsAndLinksResponse extends ENORelNavGetEcosystemResponse
{
    /**
     * Both lists start empty, so a new response serializes as {"objects":[],"links":[]}.
     */
    private List<ENORelNavMapObject> _objects = new ArrayList<ENORelNavMapObject>();
    private List<ENORelNavMapRelation> _links = new ArrayList<ENORelNavMapRelation>();

    public List<ENORelNavMapObject> getObjects()
    {
        return _objects;
    }

    public void setObjects(List<ENORelNavMapObject> objects)
    {
        this._objects = objects;
    }

    public List<ENORelNavMapRelation> getLinks()
    {
        return _links;
    }

    public void setLinks(List<ENORelNavMapRelation> links)
    {
        this._links = links;
    }

    @Override
    public String writeValueAsString()
    {
        JsonObjectBuilder builder = Json.createObjectBuilder();

        // write objects
        List<ENORelNavMapObject> optrs = this.getObjects();
        JsonArrayBuilder jobjects = Json.createArrayBuilder();

        for (ENORelNavMapObject optr : optrs)
        {
            JsonObjectBuilder jobject = convertENOMapObjectToJsonObject(optr);
            // A null result means the object had no physical id. The array builder cannot take
            // null, so the object is left out.
            if (jobject == null) continue;
            jobjects.add(jobject);
        }
        builder.add("objects", jobjects);

        // write links
        List<ENORelNavMapRelation> lkptrs = this.getLinks();
        JsonArrayBuilder jlinks = Json.createArrayBuilder();

        for (ENORelNavMapRelation lkptr : lkptrs)
        {
            JsonObjectBuilder jlink = convertENOMapRelationToJsonObject(lkptr);
            if (jlink == null) continue;
            jlinks.add(jlink);
        }
        builder.add("links", jlinks);

        // write unindexed objects
        Set<String> uobj = this.getUnindexedObjects();
        // The key is left out entirely when no ids were recorded, unlike "objects" and "links",
        // which always appear even as empty arrays. With the default HashSet the order of the ids
        // is unspecified.
        if (uobj.size() > 0)
        {
            JsonArrayBuilder juobjjs = Json.createArrayBuilder();
            for (String uobjid : uobj)
            {
                juobjjs.add(uobjid);
            }
            builder.add("unindexedObjects", juobjjs);
        }

        return builder.build().toString();
    }

}
