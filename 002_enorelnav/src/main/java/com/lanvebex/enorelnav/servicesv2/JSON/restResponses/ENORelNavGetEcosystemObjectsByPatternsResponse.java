/*
 * A response that groups objects under pattern names and serializes them to a JSON string. Each
 * map entry becomes a member of "objectsByPatterns" whose value is the array of converted objects,
 * with objects that have no physical id dropped. The unindexed object ids from the base class are
 * appended only when the set is non-empty.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class ENORelNavGetEcosystemObjectsByPatternsResponse extends ENORelNavGetEcosystemResponse
{
    /**
     * With the default HashMap, pattern names come out in no guaranteed order.
     */
    private Map<String, List<ENORelNavMapObject>> _objectsByPatterns = new HashMap<String, List<ENORelNavMapObject>>();


    public Map<String,List<ENORelNavMapObject>> getObjectsByPatterns()
    {
        return _objectsByPatterns;
    }

    public void setObjectsByPatterns(Map<String,List<ENORelNavMapObject>> objectsByPatterns)
    {
        this._objectsByPatterns = objectsByPatterns;
    }

    @Override
    public String writeValueAsString()
    {
        JsonObjectBuilder builder = Json.createObjectBuilder();

        // write objects
        JsonObjectBuilder jobjp = Json.createObjectBuilder();
        for (String pname : this._objectsByPatterns.keySet())
        {
            List<ENORelNavMapObject> optrs = this._objectsByPatterns.get(pname);
            JsonArrayBuilder jpobjects = Json.createArrayBuilder();

            for (ENORelNavMapObject optr : optrs)
            {
                JsonObjectBuilder jobject = convertENOMapObjectToJsonObject(optr);
                if (jobject == null) continue;
                jpobjects.add(jobject);
            }
            // A pattern whose objects were all rejected is still written, with an empty array, for
            // example "p1":[].
            jobjp.add(pname, jpobjects);
        }
        builder.add("objectsByPatterns", jobjp);

        // write unindexed objects
        Set<String> uobj = this.getUnindexedObjects();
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
