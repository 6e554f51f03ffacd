/*
 * Wraps one objects-and-links response per step and serializes them into a single JSON object,
 * with an "objectsAndLinksBySteps" array in list order. Each step is rendered by its own
 * responseAsJsonObject, so any filtering of objects or links happens there.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

public class ENORelNavFullImportResponse {
	private List<ENORelNavGetEcosystemObjectsAndLinksResponse> _objectsAndLinksBySteps = new ArrayList<ENORelNavGetEcosystemObjectsAndLinksResponse>();
	
	public List<ENORelNavGetEcosystemObjectsAndLinksResponse> getObjectsAndLinksBySteps() {
		return _objectsAndLinksBySteps;
	}

	public void setObjectsAndLinksBySteps(List<ENORelNavGetEcosystemObjectsAndLinksResponse> _objectsAndLinksBySteps) {
		this._objectsAndLinksBySteps = _objectsAndLinksBySteps;
	}
	
	public String writeValueAsString() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		JsonArrayBuilder stepsArrayBuilder = Json.createArrayBuilder();
		for (ENORelNavGetEcosystemObjectsAndLinksResponse objectsAndLinks : _objectsAndLinksBySteps) {
			stepsArrayBuilder.add(objectsAndLinks.responseAsJsonObject());
		}
		builder.add("objectsAndLinksBySteps", stepsArrayBuilder);
		// An empty step list still yields the key, holding an empty array.
		return builder.build().toString();
	}
}
