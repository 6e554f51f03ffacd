package com.lanvebex.enorelnav;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The /v2/navigate jobs through HTTP, over the sample patterns, profiles and RCC relation sets. */
class V2NavigateTest {
	private final WebApp app;

	V2NavigateTest() throws Exception {
		app = new WebApp();
	}

	private JsonObject ok(String endpoint, String body) throws Exception {
		WebApp.Reply reply = app.post("v2/navigate/" + endpoint, body);
		assertEquals(200, reply.status(), reply.body());
		return reply.json();
	}

	private static Set<String> names(JsonObject answer, String key) {
		return answer.getJsonArray(key).getValuesAs(JsonObject.class).stream().map(o -> o.getString("name")).collect(Collectors.toSet());
	}

	@Test
	void getPatternsListsTheByTypePatternsWithoutTheAllRelationsExclusions() throws Exception {
		// ENORelNav_By_Type_Profiles.json, less excluded_relations_in_All_Relations of ENORelNav_Profiles.json
		Set<String> byType = Set.of("generic_structure_to", "generic_structure_from", "doc_ref_to", "doc_ref_from", "spec_sr_to");
		assertEquals(byType, names(ok("getPatterns", "{\"label\":\"t\"}"), "patterns"));
		Set<String> all = new java.util.HashSet<>(byType);
		all.add("spec_sr_from");
		assertEquals(all, names(ok("getPatterns", "{\"label\":\"t\",\"includeAllPatterns\":true}"), "patterns"));
	}

	@Test
	void getProfilesMergesTheRolesProfilesWithTheRccRelationSets() throws Exception {
		JsonObject answer = ok("getProfiles", "{\"roles\":[\"CSV\",\"Reader\"],\"label\":\"t\",\"lang\":\"en\"}");
		Map<String, JsonObject> profiles = new TreeMap<>();
		answer.getJsonArray("profiles").getValuesAs(JsonObject.class).forEach(p -> profiles.put(p.getString("name"), p));
		assertEquals(Set.of("Default", "Specs", "Bundled Set"), profiles.keySet());
		JsonObject docRefTo = profiles.get("Default").getJsonArray("relations").getJsonObject(0);
		assertEquals("doc_ref_to", docRefTo.getString("name"));
		assertEquals("[\"doc_ref_from\"]", docRefTo.getJsonArray("showdetail").toString());
		assertEquals(Set.of("spec_sr_to", "spec_sr_from"), names(profiles.get("Specs"), "relations"));
		assertEquals(Set.of("doc_ref_to"), names(profiles.get("Bundled Set"), "relations"));
		assertEquals(Set.of("Default", "Bundled Set"), names(ok("getProfiles", "{\"roles\":[\"Reader\"],\"label\":\"t\",\"lang\":\"en\"}"), "profiles"));
	}

	@Test
	void aMissingRequiredFieldAnswers400WithTheCodesMessage() throws Exception {
		String[][] cases = {
				{ "setPreferences", "{\"widgetId\":\"w1\",\"label\":\"l\",\"computeWithInstances\":false,\"relations\":[],\"attributesForView\":[]}",
						"{InvalidRequest:\"Incorrect required parameter lang\"}" },
				{ "getEcosystem", "{\"label\":\"t\",\"responseMode\":\"objectsAndLinks\"}",
						"{InvalidRequest:\"Missing parameter. Please provide either 'ids' or 'items' parameter.\"}" },
				{ "getEcosystem", "{\"ids\":[],\"label\":\"t\"}",
						"{InvalidRequest:\"Empty parameter. Please provide non-empty values for either 'ids' or 'items' parameter\"}" },
				{ "getEcosystem", "{\"items\":[{\"id\":\"x\"}],\"label\":\"t\"}",
						"{InvalidRequest:\"The 'serviceId' field is required and cannot be empty.\"}" },
				{ "getRelationCount", "{\"items\":[{\"id\":\"x\",\"serviceId\":\"S\",\"ds6w:i3dx\":\"i3dx:u\"}],\"label\":\"t\"}",
						"{InvalidRequest:\"The 'type' field is required and cannot be empty for non '3DSpace' objects.\"}" },
				{ "getRelationCount", "{\"ids\":[\"x\"]}", "{InvalidRequest:\"Incorrect required parameter label\"}" },
				{ "clear", "{}", "{InvalidRequest:\"Incorrect required parameter widgetId\"}" },
				{ "getPatterns", "{}", "{\"InvalidRequest:\"Incorrect required parameter label\"}" },
				{ "getProfiles", "{\"roles\":[1,null],\"label\":\"t\",\"lang\":\"en\"}", "{InvalidRequest:\"Incorrect required parameter roles\"}" },
				{ "getSynchroStatus", "{\"ids\":[],\"label\":\"t\"}", "{\"InvalidRequest:\"Incorrect required parameter ids\"}" },
				{ "fullImport", "{\"label\":\"t\"}", "{InvalidRequest:\"Incorrect required parameter widgetIdFrom\"}" } };
		for (String[] c : cases) {
			WebApp.Reply reply = app.post("v2/navigate/" + c[0], c[1]);
			assertEquals(400, reply.status(), c[0] + " " + c[1]);
			assertEquals(c[2], reply.body(), c[0]);
		}
	}
}
