/*
 * Serializes a list of relation count entries to {"counts":[...]}. Only entries with a positive
 * count and a non-empty id are kept, and each kept entry writes its count, id, source, direction
 * and name.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class ENORelNavGetRelationCountResponse
{
    private List<ENORelNavGetRelationCount> _counts = new ArrayList<ENORelNavGetRelationCount>();

    public List<ENORelNavGetRelationCount> getCounts()
    {
        return _counts;
    }

    public void setCounts(List<ENORelNavGetRelationCount> counts)
    {
        this._counts = counts;
    }

    public String writeValueAsString()
    {
        JsonObjectBuilder response = Json.createObjectBuilder();
        JsonArrayBuilder countsarr = Json.createArrayBuilder();
        
        for (ENORelNavGetRelationCount rc : this._counts)
        {
            JsonObjectBuilder jorc = Json.createObjectBuilder();
            Integer target_count = rc.getCount();
            String target_id = rc.getId();
            
            // Entries with a count of 0, a negative count or no count are dropped, so a count of 0
            // never appears. Example: counts 3, 0 and null give a single entry.
            if (target_count == null || target_count.intValue() <= 0) continue;
            if (target_id == null || target_id.isEmpty()) continue;
            jorc.add("count", target_count.intValue());
            jorc.add("id", target_id);
            // Source, direction and name are added without checks. The JSON builder throws
            // NullPointerException for a null value, so these must be set on every entry that
            // passes the filters above.
            jorc.add("source", rc.getSource());
            jorc.add("direction", rc.getDirection());
            jorc.add("name", rc.getName());
            countsarr.add(jorc);
        }
        
        response.add("counts", countsarr);
        
        return response.build().toString();
    }

}
