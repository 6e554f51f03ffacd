/*
 * Builds the JSON for an ecosystem answer made of regular objects, CSL objects, regular links and
 * CSL links. responseAsJsonObject merges both object lists into one "objects" array, regular
 * objects first. It writes CSL links and regular links into separate arrays. Regular entries use
 * the base class converters and CSL entries use the private converters here, which emit fewer
 * fields; any entry whose converter returns null is dropped.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ENORelNavGetEcosystemObjectsAndLinksResponse extends	ENORelNavGetEcosystemResponse {

	private List<ENORelNavMapObject> _objects = new ArrayList<ENORelNavMapObject>();
	private List<ENORelNavMapRelation> _links = new ArrayList<ENORelNavMapRelation>();
	private List<ENORelNavMapCSLObject> _cslObjects = new ArrayList<ENORelNavMapCSLObject>();
	private List<ENORelNavMapRelation> _cslLinks = new ArrayList<ENORelNavMapRelation>();

	public List<ENORelNavMapObject> getObjects() {
		return _objects;
	}

	public void setObjects(final List<ENORelNavMapObject> objects) {
		_objects = objects;
	}

	public List<ENORelNavMapCSLObject> getCSLObjects() {
		return _cslObjects;
	}

	public void setCSLObjects(final List<ENORelNavMapCSLObject> cslObjects) {
		_cslObjects = cslObjects;
	}
	
	public List<ENORelNavMapRelation> getLinks() {
		return _links;
	}

	public void setLinks(final List<ENORelNavMapRelation> links) {
		_links = links;
	}
	
	public List<ENORelNavMapRelation> getCSLLinks() {
		return _cslLinks;
	}

	public void setCSLLinks(final List<ENORelNavMapRelation> cslLinks) {
		_cslLinks = cslLinks;
	}

	/**
	 * The flag has no effect; both values give the same text.
	 */
	@Override
	public String writeValueAsString(boolean _multiline) {
		return responseAsJsonObject().toString();
	}

	/**
	 * The full-import response also calls this to render each step, so changing the shape here
	 * changes that output too.
	 */
	public JsonObject responseAsJsonObject() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		JsonArrayBuilder objectsArrayBuilder = Json.createArrayBuilder();
		for (ENORelNavMapObject mapObject : getObjects()) {
			JsonObjectBuilder jsonMapObject = convertENOMapObjectToJsonObject(mapObject);
			// A null builder means the object had no usable physical id, so it is left out rather
			// than written as an empty entry.
			if (jsonMapObject == null) continue;
			objectsArrayBuilder.add(jsonMapObject);
		}
		
		for (ENORelNavMapCSLObject mapCSLObject : getCSLObjects()) {
			JsonObjectBuilder jsonMapCSLObject = convertENOMapCSLObjectToJsonObject(mapCSLObject);
			if (jsonMapCSLObject == null) continue;
			objectsArrayBuilder.add(jsonMapCSLObject);
		}
		
		builder.add("objects", objectsArrayBuilder);
		
		JsonArrayBuilder linksArrayBuilder = Json.createArrayBuilder();
		for (ENORelNavMapRelation mapRelation : getLinks()) {
			JsonObjectBuilder jsonMapRelation = convertENOMapRelationToJsonObject(mapRelation);
			if (jsonMapRelation == null) continue;
			linksArrayBuilder.add(jsonMapRelation);
		}
		JsonArrayBuilder cslLinksArrayBuilder = Json.createArrayBuilder();
		for (ENORelNavMapRelation mapRelation : getCSLLinks()) {
			JsonObjectBuilder jsonMapCSLRelation = convertENOMapCSLRelationToJsonObject(mapRelation);
			if (jsonMapCSLRelation == null) continue;
			cslLinksArrayBuilder.add(jsonMapCSLRelation);
		}
		builder.add("csl_links", cslLinksArrayBuilder);
		builder.add("links", linksArrayBuilder);

		Set<String> unindexedObjects = getUnindexedObjects();
		// The key is omitted when the set is empty, so clients must treat a missing key as meaning
		// no unindexed objects.
		if (unindexedObjects.size() > 0) {
			JsonArrayBuilder unIndexedObjectsBuilder = Json.createArrayBuilder();
			for (String unindexedObject : unindexedObjects) {
				unIndexedObjectsBuilder.add(unindexedObject);
			}
			builder.add("unindexedObjects", unIndexedObjectsBuilder);
		}

		return builder.build();
	}

	/**
	 * The URI is required: an object without one returns null and its caller skips it. A missing
	 * id or service id only drops that key.
	 */
	private JsonObjectBuilder convertENOMapCSLObjectToJsonObject(ENORelNavMapCSLObject obj) {
		JsonObjectBuilder jsonObject = Json.createObjectBuilder();
		
		String uri = obj.getURI();
		String id = obj.getObjectId();
		String type = obj.getCSLType();
		String serviceId = obj.getServiceId();
		
		if (id != null) jsonObject.add("id", id);
		
		if (uri != null) jsonObject.add("ds6w:i3dx", uri);
		else return null;
		
		if (serviceId != null) jsonObject.add("serviceId", serviceId);
		
		return jsonObject;
	}
	
	/**
	 * A CSL link is kept only when both its unique id and its id are non-empty. Unlike the base
	 * relation converter, it writes both ids for every kept link whatever the navigation side, and
	 * adds no attributes or instance.
	 */
	private JsonObjectBuilder convertENOMapCSLRelationToJsonObject(ENORelNavMapRelation obj) {
		JsonObjectBuilder jsonObject = Json.createObjectBuilder();
		
		String uniqueId = obj.getUniqueId();
		String id = obj.getId();
		String type = obj.getType();
		String source = obj.getSource();
		String target = obj.getTarget();
		String direction = obj.getDirection();
		
		// For example, a link with uniqueId "" and id "r1" is dropped, because an empty string
		// counts the same as null.
		if (uniqueId == null || uniqueId.isEmpty()
		|| id == null || id.isEmpty())
			return null;
		
		jsonObject.add("id", id);
		jsonObject.add("uniqueId", uniqueId);
		
		if (type != null && !type.isEmpty()) jsonObject.add("type", type);
		if (source != null && !source.isEmpty()) jsonObject.add("source", source);
		if (target != null && !target.isEmpty()) jsonObject.add("target", target);
		if (direction != null && !direction.isEmpty()) jsonObject.add("direction", direction);
		
		return jsonObject;
	}
	
}
