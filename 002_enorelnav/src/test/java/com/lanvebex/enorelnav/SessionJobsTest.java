package com.lanvebex.enorelnav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The /navigate session and catalog jobs, through HTTP with the session cookie and widgetId kept. */
class SessionJobsTest {

	private static JsonObject resource(String name) {
		return Json.createReader(SessionJobsTest.class.getClassLoader().getResourceAsStream(name)).readObject();
	}

	private static Set<String> names(JsonArray array) {
		return array.getValuesAs(JsonObject.class).stream().map(o -> o.getString("name")).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private static JsonObject named(JsonArray array, String name) {
		return array.getValuesAs(JsonObject.class).stream().filter(o -> o.getString("name").equals(name)).findFirst().orElseThrow();
	}

	// --- catalog jobs

	@Test
	void getProfilesGivesTheRolesProfilesOnceWithTheBundledSetsMerged() throws Exception {
		JsonObject profiles = resource("RIPE/profiles/ENORelNav_Profiles.json"), rcc = resource("RCC/ENORelCC_AppDefRelSet.json");
		Set<String> expected = new LinkedHashSet<>();
		for (String role : List.of("CSV", "Reader"))
			expected.addAll(profiles.getJsonObject("roles").getJsonObject(role).getJsonArray("profiles").getValuesAs(JsonString::getString));
		Set<String> bundled = names(rcc.getJsonArray("relation_sets"));

		WebApp.Reply reply = new WebApp().post("navigate/getProfiles", "{\"widgetId\":\"w1\",\"roles\":[\"CSV\",\"Reader\"]}");
		assertEquals(200, reply.status());
		JsonArray answer = reply.json().getJsonArray("profiles");
		assertEquals(expected.size() + bundled.size(), answer.size()); // Default is named by both roles, listed once
		assertEquals(expected, names(answer).stream().filter(n -> !bundled.contains(n)).collect(Collectors.toSet()));
		assertTrue(names(answer).containsAll(bundled));
		JsonObject defaults = named(answer, "Default"), fileDefaults = named(profiles.getJsonArray("profiles"), "Default");
		assertEquals(names(fileDefaults.getJsonArray("relations")), names(defaults.getJsonArray("relations")));
		assertEquals(named(fileDefaults.getJsonArray("relations"), "doc_ref_to").getJsonArray("showdetail"),
				named(defaults.getJsonArray("relations"), "doc_ref_to").getJsonArray("showdetail"));
	}

	@Test
	void getProfilesBranches() throws Exception {
		WebApp app = new WebApp();
		Set<String> bundled = names(resource("RCC/ENORelCC_AppDefRelSet.json").getJsonArray("relation_sets"));
		// an unknown role: only the bundled sets
		assertEquals(bundled, names(app.post("navigate/getProfiles", "{\"roles\":[\"Nobody\"]}").json().getJsonArray("profiles")));
		// automode: every by-type relation as a pattern
		Set<String> byType = resource("RIPE/profiles/ENORelNav_By_Type_Profiles.json").getJsonArray("profiles_by_type").getValuesAs(JsonObject.class)
				.stream().flatMap(p -> names(p.getJsonArray("relations")).stream()).collect(Collectors.toSet());
		JsonObject auto = app.post("navigate/getProfiles", "{\"roles\":[\"CSV\"],\"automode\":true}").json();
		assertEquals(byType, names(auto.getJsonArray("patterns")).stream().collect(Collectors.toSet()));
		assertEquals(bundled, names(auto.getJsonArray("profiles")));
		// profileVersion 1: relations as plain names
		JsonArray v1 = app.post("navigate/getProfiles", "{\"roles\":[\"Reader\"],\"profileVersion\":1}").json().getJsonArray("profiles");
		assertEquals(JsonValue.ValueType.STRING, named(v1, "Default").getJsonArray("relations").get(0).getValueType());
	}

	@Test
	void checkJSONFilesChecksAndOnRequestReloadsThePatterns() throws Exception {
		WebApp app = new WebApp();
		String ok = "{\"Profile\":\"OK\",\"Relation\":\"OK\"}";
		assertEquals(ok, app.post("navigate/checkJSONFiles", "{}").body());
		// a pattern name holding "__" is a mistake the check reports, once the files are reloaded
		Path bad = Paths.get(SessionJobsTest.class.getClassLoader().getResource("RIPE/patterns").toURI()).resolve("Zz_Test_Patterns.json");
		Files.writeString(bad, "{\"relations\":[{\"name\":\"bad__name_to\",\"queries\":[]}]}");
		try {
			assertEquals(ok, app.post("navigate/checkJSONFiles", "{}").body());
			assertEquals("{\"Profile\":\"OK\",\"Relation\":\"KO\"}", app.post("navigate/checkJSONFiles", "{\"clearJSONFiles\":true}").body());
		} finally {
			Files.delete(bad);
		}
		assertEquals(ok, app.post("navigate/checkJSONFiles", "{\"clearJSONFiles\":true}").body());
	}

	@Test
	void internalTestGivesTheRegistryUrls() throws Exception {
		WebApp app = new WebApp();
		String notify = "enorelnav.stub.registry.3dnotifications", dashboard = "enorelnav.stub.registry.3ddashboard";
		System.setProperty(notify, "http://localhost/enovia");
		try {
			JsonObject basic = app.post("navigate/internalTest", "{\"testId\":\"myURLsBasic\"}").json();
			assertEquals("http://localhost//api/notify http://localhost:8080/3ddashboard http://localhost:8080/3dportfolio", basic.getString("NochekURLS"));
			assertTrue(basic.getBoolean("URLtocheck"));
			System.setProperty(dashboard, "");
			assertFalse(app.post("navigate/internalTest", "{\"testId\":\"myURLsBasic\"}").json().getBoolean("URLtocheck"));
		} finally {
			System.clearProperty(notify);
			System.clearProperty(dashboard);
		}
		assertEquals("internalTest : no pertinent test id", app.post("navigate/internalTest", "{}").body());
	}
}
