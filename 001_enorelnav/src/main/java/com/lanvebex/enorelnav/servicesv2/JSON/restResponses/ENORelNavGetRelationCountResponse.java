/*
 * Collects relation count entries and a set of unindexed object strings, then turns them into one
 * JSON object string with the jakarta.json builders. Callers fill both collections through the
 * getters or setters before calling writeValueAsString. The output always has a counts array,
 * which may be empty, and has an unindexedObjects array only when that set is non-empty.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ENORelNavGetRelationCountResponse 
{
	private List<ENORelNavGetRelationCount> _counts;
	private Set<String> _unindexedObjects;

	public ENORelNavGetRelationCountResponse() {
		_counts = new ArrayList<ENORelNavGetRelationCount>();
		_unindexedObjects = new HashSet<String>();		
	}
	
	// Getters and Setters
	//------------------------------------------
	
	public List<ENORelNavGetRelationCount> getCounts()
	{
		return _counts;
	}
	public void setCounts(List<ENORelNavGetRelationCount> counts)
	{
		this._counts = counts;
	}
	
    public Set<String> getUnindexedObjects()
    {
        return _unindexedObjects;
    }
    public void setUnindexedObjects(Set<String> dumpObjectsIds)
    {
        this._unindexedObjects = dumpObjectsIds;
    }

	// Write JSON string
	//------------------------------------------
	public String writeValueAsString()
	{
		JsonObjectBuilder json = Json.createObjectBuilder();

		JsonArrayBuilder jSon_counts = Json.createArrayBuilder();
		JsonObjectBuilder jSon_count = null;
		Integer count = 0;
		Integer cslCount = 0;
		String id = "";
		for (ENORelNavGetRelationCount relCount : _counts)
		{
			jSon_count = Json.createObjectBuilder();
			
			count = relCount.getCount();
			id = relCount.getId();
			// Ignore empty results
			if (count != null && count > 0 && id != null && !id.isEmpty())
			{
				jSon_count.add(			"count",		count);
				jSon_count.add(			"id",			id);
				// JsonObjectBuilder.add throws NullPointerException on a null value, so source,
				// direction and name must be set on every entry that passes the filter.
				jSon_count.add(			"source",		relCount.getSource());
				jSon_count.add(			"direction",	relCount.getDirection());
				jSon_count.add(			"name",			relCount.getName());
				
				cslCount = relCount.getCSLCount();
				if (cslCount != null && cslCount > 0)
					jSon_count.add("cslCount", cslCount);
				
				jSon_counts.add(jSon_count);
			}
		}
		json.add("counts", jSon_counts);

		if (_unindexedObjects.size() > 0)
		{
			JsonArrayBuilder jSon_unindexedObjects = Json.createArrayBuilder();
			// HashSet iteration leaves the order of this array unspecified.
			for (String unindexedObjectUri : _unindexedObjects)
				jSon_unindexedObjects.add(unindexedObjectUri);
			json.add("unindexedObjects", jSon_unindexedObjects);
		}
		return json.build().toString();
	}	
}
