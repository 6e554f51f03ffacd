/*
 * Base for ecosystem responses: it holds the set of unindexed object strings and two shared
 * converters from map objects and map relations to JSON builders, while each subclass picks the
 * overall layout. The converters call each other: an object nests its instances and relations, and
 * a relation nests its instance object. So a deep chain of instances gives equally deep JSON. Each
 * converter returns null when a required id is missing.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ENORelNavGetEcosystemResponse {

	
	/**
	 * Subclasses write this set under "unindexedObjects" only when it is not empty.
	 */
	protected Set<String> _unindexedObjects = new HashSet<String>();
	
	
	protected Set<String> getUnindexedObjects() {
		return _unindexedObjects;
	}
	
	public void setUnindexedObjects(Set<String> unindexedObjects) {
		_unindexedObjects = unindexedObjects;
	}	
	
	public abstract String writeValueAsString(boolean multiline);
	
	/**
	 * The physical id is mandatory: a null or empty one returns null before anything else is
	 * written. Other scalars are added only when non-null.
	 */
	protected JsonObjectBuilder convertENOMapObjectToJsonObject(ENORelNavMapObject obj) {
		JsonObjectBuilder jsonObject = Json.createObjectBuilder();
		
		String physicalId = obj.getPhysicalId();
		String uri = obj.getURI();
		String name = obj.getName();
		String relTypesTaxonomies = obj.getRelTypesTaxonomies();
		String type = obj.getType();
		String serviceId = obj.getServiceId();
		Boolean isGhost = obj.isGhost();
		
		List<ENORelNavMapObject> instances = obj.getInstances();
		Map<String, Object> customAttributes = obj.getCustomAttributes();
		List<ENORelNavMapRelation> relations = obj.getLinkedRelations();
		
		if (physicalId != null && !physicalId.isEmpty()) 
			jsonObject.add("id", physicalId);
		else
			return null;
		 
		if (name != null) jsonObject.add("name", name);
		if (relTypesTaxonomies != null) jsonObject.add("relTypesTaxonomies", relTypesTaxonomies);
		if (type != null) jsonObject.add("type", type);
		if (serviceId != null) jsonObject.add("serviceId", serviceId);
		if (isGhost != null) jsonObject.add("isGhost", isGhost.booleanValue());
		

		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		// The key appears only for a non-empty list, and instances that fail conversion are
		// skipped, so the array may be shorter than the list or even empty.
		if (instances.size() > 0) {
			for (ENORelNavMapObject instance : instances) {
				JsonObjectBuilder instanceObject = convertENOMapObjectToJsonObject(instance);
				if (instanceObject != null) arrayBuilder.add(instanceObject);
			}
			jsonObject.add("instances", arrayBuilder);
		}
		
		// Custom attributes become top-level keys. An ArrayList is written as an array of strings,
		// any other value as its toString text, and null values are left out. A name that matches
		// a fixed key such as "name" replaces that value, as JsonObjectBuilder.add does for a
		// repeated name.
		for (String attributeName : customAttributes.keySet()) {
			Object attribute = customAttributes.get(attributeName);
			if (attribute == null) continue;
			if (attribute instanceof ArrayList) {
				arrayBuilder = Json.createArrayBuilder();
				for (String value : (ArrayList<String>) attribute) {
					arrayBuilder.add(value);
				}
				jsonObject.add(attributeName, arrayBuilder);
			}
			else jsonObject.add(attributeName, attribute.toString());	
		}
		
		if (relations.size() > 0) {
			JsonArrayBuilder relationsArrayBuilder = Json.createArrayBuilder();
			for (ENORelNavMapRelation relation : relations) {
				
				// Only relations navigated from the source side are nested, though the "relations"
				// key is still written, possibly holding an empty array.
				if (relation.isSourceNavigated()) {
					JsonObjectBuilder relationObject = convertENOMapRelationToJsonObject(relation);
					if (relationObject != null) relationsArrayBuilder.add(relationObject);
				}
				
			}
			jsonObject.add("relations", relationsArrayBuilder);
		}
		
		return jsonObject;
	}
	
	protected JsonObjectBuilder convertENOMapRelationToJsonObject(ENORelNavMapRelation obj) {
		JsonObjectBuilder jsonObject = Json.createObjectBuilder();
		
		String uniqueId = obj.getUniqueId();
		String id = obj.getId();
		String type = obj.getType();
		String source = obj.getSource();
		String target = obj.getTarget();
		String direction = obj.getDirection();
		Boolean isReflexive = obj.isReflexive();
		
		Map<String, Object> customAttributes = obj.getCustomDisplayNameAttributes();
		
		// Example: unique id "u1" with id "" returns null, and every caller then drops the
		// relation.
		if (uniqueId == null || uniqueId.isEmpty()
		|| id == null || id.isEmpty())
			return null;
		
		// Ids are written only for source-navigated relations. This matters for the pattern
		// response, which passes every relation here.
		if (obj.isSourceNavigated()) {
			jsonObject.add("uniqueId", uniqueId);
			jsonObject.add("id", id);
		}
		
		if (type != null && !type.isEmpty()) jsonObject.add("type", type);
		if (source != null && !source.isEmpty()) jsonObject.add("source", source);
		if (target != null && !target.isEmpty()) jsonObject.add("target", target);
		if (direction != null && !direction.isEmpty()) jsonObject.add("direction", direction);
		if (isReflexive != null) jsonObject.add("isReflexive", isReflexive.booleanValue());
		
		if (customAttributes != null && customAttributes.size() > 0) {
			JsonArrayBuilder attributesArrayBuilder = Json.createArrayBuilder();
			for (String attributeName : customAttributes.keySet()) {
				attributesArrayBuilder.add(attributeName);
				jsonObject.add(attributeName, customAttributes.get(attributeName).toString());
			}
			jsonObject.add("display_name_attributes", attributesArrayBuilder);
		}
		
		// The nested instance goes through the object converter, so it is omitted if its physical
		// id is missing.
		ENORelNavMapObject instance = obj.getInstance();
		if (instance != null) {
			JsonObjectBuilder instanceBuilder = convertENOMapObjectToJsonObject(instance);
			if (instanceBuilder != null) jsonObject.add("instance", instanceBuilder);
		}
		
		return jsonObject;
	}
	
}
