/*
 * Builds JSON mapping each pattern key to an array of its objects, plus the inherited unindexed
 * list when that list is non-empty. An object with a non-null service id other than "3DSpace" and
 * a non-null URI goes through the local CSL converter; every other object goes through the base
 * converter, and null results are skipped. Patterns come out in HashMap iteration order, which is
 * not fixed.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ENORelNavGetEcosystemObjectsByPatternsResponse extends	ENORelNavGetEcosystemResponse {

	private Map<String, List<ENORelNavMapObject>> _objectsByPatterns = new HashMap<String, List<ENORelNavMapObject>>();

	// Constructors
	public ENORelNavGetEcosystemObjectsByPatternsResponse() {}
	
	public Map<String, List<ENORelNavMapObject>> getObjectsByPatterns() {
		return _objectsByPatterns;
	}

	public void setObjectsByPatterns(Map<String, List<ENORelNavMapObject>> objectsByPatterns) {
		_objectsByPatterns = objectsByPatterns;
	}

	@Override
	public String writeValueAsString(boolean multiline) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		JsonObjectBuilder patternsObjectsBuilder = Json.createObjectBuilder();

		// A pattern whose list is empty still appears, with an empty array.
		for (String pattern : _objectsByPatterns.keySet()) {
			List<ENORelNavMapObject> mapObjects = _objectsByPatterns.get(pattern);
			JsonArrayBuilder objectsArrayBuilder = Json.createArrayBuilder();
			JsonObjectBuilder jsonMapObject = null;
			JsonArrayBuilder relationsArrayBuilder = null;

			for (ENORelNavMapObject mapObject : mapObjects) {
				String serviceId = mapObject.getServiceId();
				// Example: serviceId "3DSpace" takes the base path even when it has a URI, and so
				// does a null serviceId or any service with a null URI.
				if (serviceId != null && !serviceId.equals("3DSpace") && mapObject.getURI() != null)
					jsonMapObject = convertENOMapCSLObjectToJsonObject(mapObject);
				else
					jsonMapObject = convertENOMapObjectToJsonObject(mapObject);
				
				if (jsonMapObject == null) continue;
				
				objectsArrayBuilder.add(jsonMapObject);
			}
			patternsObjectsBuilder.add(pattern, objectsArrayBuilder);
		}
		builder.add("objectsByPatterns", patternsObjectsBuilder);

		Set<String> unindexedObjects = getUnindexedObjects();
		if (unindexedObjects.size() > 0) {
			JsonArrayBuilder unIndexedObjectsBuilder = Json.createArrayBuilder();
			for (String unindexedObject : unindexedObjects) {
				unIndexedObjectsBuilder.add(unindexedObject);
			}
			builder.add("unindexedObjects", unIndexedObjectsBuilder);
		}

		return builder.build().toString();
	}
	
	/**
	 * Unlike the CSL converter in the objects-and-links response, this one takes a regular map
	 * object and uses its physical id as "id". It also nests every linked relation under
	 * "relations" through the base relation converter, without the source-navigated filter that
	 * the base object converter applies.
	 */
	private JsonObjectBuilder convertENOMapCSLObjectToJsonObject(ENORelNavMapObject obj) {
		JsonObjectBuilder jsonObject = Json.createObjectBuilder();
		
		String uri = obj.getURI();
		String id = obj.getPhysicalId();
		String serviceId = obj.getServiceId();
		List<ENORelNavMapRelation> relations = obj.getLinkedRelations();
		
		if (id != null) jsonObject.add("id", id);
		
		if (uri != null) jsonObject.add("ds6w:i3dx", uri);
		else return null;
		
		if (serviceId != null) jsonObject.add("serviceId", serviceId);
		
		if (relations.size() > 0) {
			JsonArrayBuilder relationsArrayBuilder = Json.createArrayBuilder();
			for (ENORelNavMapRelation relation : relations) {
				JsonObjectBuilder jsonRelation = convertENOMapRelationToJsonObject(relation);
				if (jsonRelation == null) continue;
				relationsArrayBuilder.add(jsonRelation);
			}
			jsonObject.add("relations", relationsArrayBuilder);
		}
		
		return jsonObject;
	}
	
}
