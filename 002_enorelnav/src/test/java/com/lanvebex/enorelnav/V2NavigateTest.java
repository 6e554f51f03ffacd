/*
 * Drives each /v2/navigate endpoint over HTTP through a WebApp client and checks the JSON answers
 * against sets built from the sample ids. Some answers are collapsed into sets, so the checks
 * ignore order and duplicates. Calls within one test share that client's session, so preferences
 * set for a widget id apply to later calls that name that widget. A getEcosystem call made with
 * fullImportMode records a step that fullImport later replays. The last two tests call the service
 * classes directly, for behaviour the HTTP answers do not show.
 */
package com.lanvebex.enorelnav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.enorelnav.servicesv2.ENOMapSessionPreferences;
import com.lanvebex.enorelnav.servicesv2.ENORelNavBaseServices;
import com.lanvebex.enorelnav.servicesv2.ENORelNavServices;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequest;
import com.lanvebex.enorelnav.servicesv2.JSON.restRequests.ENORelNavItem;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The /v2/navigate jobs through HTTP over the sample index data (stubs/.../enorelnav-index.json), the sample patterns,
 * profiles and RCC relation sets. Each test is a new client, so a new HTTP session.
 */
class V2NavigateTest {
	/**
	 * A non-3DSpace item given by URI: the error cases show that serviceId is required, and that
	 * type is required for such objects.
	 */
	private static final String NOTE1 = "{\"id\":\"NOTE1\",\"serviceId\":\"DocService\",\"ds6w:i3dx\":\"i3dx:docs/NOTE1\",\"type\":\"Note\"}";
	private final WebApp app;

	/**
	 * WebApp starts the shared server only once, but each instance gets its own HttpClient and
	 * cookie store, so each test starts without session state.
	 */
	V2NavigateTest() throws Exception {
		app = new WebApp();
	}

	/** Sample ids: d(1) = DOC...01, p(2) = PRT...02, i(3) = INS...03. */
	private static String d(int n) {
		// %029d zero-pads the number to 29 digits, so d(12) is "DOC" followed by 27 zeros and
		// "12", 32 characters in all.
		return String.format("DOC%029d", n);
	}

	private static String p(int n) {
		return String.format("PRT%029d", n);
	}

	private static String i(int n) {
		return String.format("INS%029d", n);
	}

	/**
	 * Builds the JSON array text that is spliced into request bodies, for example q("a", "b")
	 * gives ["a","b"].
	 */
	private static String q(String... ids) {
		return Json.createArrayBuilder(List.of(ids)).build().toString();
	}

	/**
	 * ok fails the test unless the answer is 200, and passes the body along as the failure
	 * message.
	 */
	private JsonObject ok(String endpoint, String body) throws Exception {
		return app.ok("v2/navigate/" + endpoint, body);
	}

	private static List<JsonObject> list(JsonObject answer, String key) {
		return answer.getJsonArray(key).getValuesAs(JsonObject.class);
	}

	private static Set<String> values(JsonObject answer, String key, String field) {
		// A missing field maps to "?" rather than being dropped, so an object without the field
		// still shows up in the set.
		return list(answer, key).stream().map(o -> o.getString(field, "?")).collect(Collectors.toSet());
	}

	/** Links as "source>target pattern". */
	private static Set<String> links(JsonObject answer, String key) {
		return list(answer, key).stream().map(l -> l.getString("source") + ">" + l.getString("target") + " " + l.getString("type")).collect(Collectors.toSet());
	}

	@Test
	void preferencesSetForAWidgetDriveGetEcosystemUntilClearResetsThem() throws Exception {
		// Stores the preferences under widget w1 in this session; the getEcosystem body below
		// names no relations, ghost mode or attributes, so these preferences supply them.
		ok("setPreferences", "{\"widgetId\":\"w1\",\"label\":\"l\",\"lang\":\"en\",\"computeWithInstances\":false,\"ghostMode\":true,\"allRelationsMode\":true,"
				+ "\"relations\":[\"doc_ref_to\",\"spec_sr_from\"],\"attributesForView\":[\"ds6w:description\"]}");
		String body = "{\"widgetId\":\"w1\",\"ids\":" + q(d(1), d(4)) + ",\"label\":\"t\",\"responseMode\":\"objectsAndLinks\"}";
		JsonObject answer = ok("getEcosystem", body);
		// Reference Document relations out of A and D, the ghost F included in ghost mode; spec_sr_from (1->A) is excluded
		// in all-relations mode
		assertEquals(Set.of(d(1) + ">" + d(2) + " doc_ref_to", d(1) + ">" + d(3) + " doc_ref_to", d(1) + ">" + d(6) + " doc_ref_to",
				d(4) + ">" + d(1) + " doc_ref_to", d(4) + ">" + d(5) + " doc_ref_to"), links(answer, "links"));
		Map<String, JsonObject> objects = new HashMap<>();
		list(answer, "objects").forEach(o -> objects.put(o.getString("id"), o));
		assertEquals(Set.of(d(1), d(2), d(3), d(4), d(5), d(6)), objects.keySet());
		// F (d(6)) is reached only because ghostMode is true, and the answer flags it as a ghost.
		assertTrue(objects.get(d(6)).getBoolean("isGhost"));
		// The description is present only because attributesForView asked for ds6w:description.
		assertEquals("Drawing referenced by A", objects.get(d(2)).getString("ds6w:description"));

		assertEquals("OK", ok("clear", "{\"widgetId\":\"w1\"}").getString("status"));
		// The same body is sent after clear; with w1's preferences gone it reaches nothing, and
		// the whole answer text is compared.
		assertEquals("{\"objects\":[],\"csl_links\":[],\"links\":[]}", ok("getEcosystem", body).toString());
	}

	@Test
	void getEcosystemAnswersObjectsAndLinksByDefaultOrObjectsByPatterns() throws Exception {
		// The body is left unclosed so that each call can either close it or append a
		// responseMode; the first call omits responseMode to check the default answer shape.
		String body = "{\"ids\":" + q(d(1), d(4)) + ",\"label\":\"t\",\"relations\":[\"doc_ref_to\",\"doc_ref_from\"]";
		JsonObject answer = ok("getEcosystem", body + "}");
		assertEquals(Set.of(d(1) + ">" + d(2) + " doc_ref_to", d(1) + ">" + d(3) + " doc_ref_to", d(1) + ">" + d(4) + " doc_ref_from",
				d(4) + ">" + d(1) + " doc_ref_to", d(4) + ">" + d(5) + " doc_ref_to", d(4) + ">" + d(7) + " doc_ref_from"), links(answer, "links"));
		assertEquals(Set.of(d(1), d(2), d(3), d(4), d(5), d(7)), values(answer, "objects", "id"));

		// Groups the reached objects by pattern name: d(1) is listed under doc_ref_to because D
		// refers to it, and D is listed under doc_ref_from because it refers to A.
		JsonObject byPatterns = ok("getEcosystem", body + ",\"responseMode\":\"objectsByPatterns\"}").getJsonObject("objectsByPatterns");
		assertEquals(Set.of("doc_ref_to", "doc_ref_from"), byPatterns.keySet());
		assertEquals(Set.of(d(2), d(3), d(1), d(5)), values(byPatterns, "doc_ref_to", "id"));
		assertEquals(Set.of(d(4), d(7)), values(byPatterns, "doc_ref_from", "id"));
		// Each object in a pattern list carries the links that reached it under "relations";
		// flattening them yields exactly the two doc_ref_from links.
		assertEquals(Set.of(d(1) + ">" + d(4) + " doc_ref_from", d(4) + ">" + d(7) + " doc_ref_from"), list(byPatterns, "doc_ref_from").stream()
				.flatMap(o -> links(o, "relations").stream()).collect(Collectors.toSet()));
	}

	@Test
	void getEcosystemListsUriItemsWithTheirIdAndTheCslLinks() throws Exception {
		JsonObject answer = ok("getEcosystem", "{\"ids\":" + q(d(1)) + ",\"items\":[" + NOTE1
				+ "],\"label\":\"t\",\"relations\":[\"doc_link_to\",\"doc_link_from\"],\"responseMode\":\"objectsAndLinks\"}");
		// A's DocLinks: to NOTE1 (DocService, a CSL link by URI) and to part 3 (3DSpace, a link by id); A and D link to NOTE1
		assertEquals(Set.of(d(1) + ">i3dx:docs/NOTE1 doc_link_to"), links(answer, "csl_links"));
		assertEquals(Set.of(d(1) + ">" + p(3) + " doc_link_to", "NOTE1>" + d(1) + " doc_link_from", "NOTE1>" + d(4) + " doc_link_from"),
				links(answer, "links"));
		assertEquals(Set.of(d(1), d(4), p(3), "NOTE1"), values(answer, "objects", "id"));
		// B's DocLink leads to part 9, which the index lacks: that link is left out, the rest is answered
		assertEquals(Set.of(d(2)), values(ok("getEcosystem", "{\"ids\":" + q(d(2)) + ",\"label\":\"t\",\"relations\":[\"doc_link_to\"],\"responseMode\":\"objectsAndLinks\"}"), "objects", "id"));
	}

	@Test
	void getEcosystemWithInstancesRecordsAStepThatFullImportReplays() throws Exception {
		// fullImportMode records this call as a step for widget w2 in the session; fullImport
		// reads it back by that widget id.
		JsonObject answer = ok("getEcosystem", "{\"widgetId\":\"w2\",\"fullImportMode\":true,\"computeWithInstances\":true,\"ids\":" + q(p(1), p(2))
				+ ",\"label\":\"t\",\"relations\":[\"generic_structure_to\"],\"responseMode\":\"objectsAndLinks\"}");
		// PLMInstance relations out of 1 and 2, leading to the instances; part 6 is a ghost
		assertEquals(Set.of(p(1) + ">" + i(1) + " generic_structure_to", p(1) + ">" + i(2) + " generic_structure_to", p(1) + ">" + i(3) + " generic_structure_to",
				p(2) + ">" + i(4) + " generic_structure_to", p(2) + ">" + i(5) + " generic_structure_to"), links(answer, "links"));
		Map<String, Set<String>> instances = new HashMap<>();
		// Objects without an "instances" array map to an empty set, so part 1 compares equal to
		// Set.of().
		list(answer, "objects").forEach(o -> instances.put(o.getString("id"), o.containsKey("instances") ? values(o, "instances", "id") : Set.of()));
		assertEquals(Map.of(p(1), Set.of(), p(2), Set.of(i(1)), p(3), Set.of(i(2), i(3)), p(4), Set.of(i(4)), p(5), Set.of(i(5))), instances);

		JsonObject replay = ok("fullImport", "{\"widgetIdFrom\":\"w2\",\"label\":\"t\"}");
		// A single recorded getEcosystem call must replay as a single step equal to the whole
		// earlier answer.
		assertEquals(List.of(answer), list(replay, "objectsAndLinksBySteps"));
	}

	@Test
	void getRelationCountCountsPerStartObjectAndPatternIncludingCslCounts() throws Exception {
		JsonObject answer = ok("getRelationCount", "{\"ids\":" + q(d(1), d(4)) + ",\"items\":[" + NOTE1
				+ "],\"label\":\"t\",\"relations\":[\"doc_ref_to\",\"doc_ref_from\",\"doc_link_from\"]}");
		// Count ids join the start id and the pattern name with an underscore, for example d(1) +
		// "_doc_ref_to" maps to 2.
		Map<String, Integer> counts = new HashMap<>();
		list(answer, "counts").forEach(c -> counts.put(c.getString("id"), c.getInt("count")));
		// A refers to B, C (F is a ghost) and is referred to by D; D refers to A, E and is referred to by G; A and D hold DocLinks to NOTE1
		assertEquals(Map.of(d(1) + "_doc_ref_to", 2, d(1) + "_doc_ref_from", 1, d(4) + "_doc_ref_to", 2, d(4) + "_doc_ref_from", 1,
				"NOTE1_doc_link_from", 2), counts);
	}

	@Test
	void getSynchroStatusComparesTheSrStampsOfTheLinksWithTheirTargets() throws Exception {
		// The link ids come from a getEcosystem answer, so getSynchroStatus is asked about real
		// links; the expected keys show their form, source_target_pattern.
		JsonObject eco = ok("getEcosystem", "{\"ids\":" + q(p(1), p(3)) + ",\"label\":\"t\",\"relations\":[\"spec_sr_to\"],\"responseMode\":\"objectsAndLinks\"}");
		Set<String> linkIds = values(eco, "links", "id");
		JsonObject answer = ok("getSynchroStatus", "{\"ids\":" + q(linkIds.toArray(new String[0])) + ",\"label\":\"t\"}");
		Map<String, String> status = new HashMap<>();
		list(answer, "synchroStatus").forEach(s -> status.put(s.getString("parentRelationId"), s.getString("status")));
		// SR stamps against the targets' cestamp: 1->C 5/5, 1->A 2/3, 3->C 5/5
		assertEquals(Map.of(p(1) + "_" + d(3) + "_spec_sr_to", "synchronized", p(1) + "_" + d(1) + "_spec_sr_to", "not_synchronized",
				p(3) + "_" + d(3) + "_spec_sr_to", "synchronized"), status);
	}

	@Test
	void getPatternsListsTheByTypePatternsWithoutTheAllRelationsExclusions() throws Exception {
		Set<String> all = new HashSet<>();
		// Collects every relation name from the by-type profiles resource, read from the class
		// path.
		list(WebApp.resource("RIPE/profiles/ENORelNav_By_Type_Profiles.json"), "profiles_by_type").forEach(t -> all.addAll(values(t, "relations", "name")));
		Set<String> kept = new HashSet<>(all);
		// Removes the All Relations exclusions, which gives what getPatterns should list unless
		// includeAllPatterns is set.
		WebApp.resource("RIPE/profiles/ENORelNav_Profiles.json").getJsonArray("excluded_relations_in_All_Relations").getValuesAs(jakarta.json.JsonString.class)
				.forEach(s -> kept.remove(s.getString()));
		// Makes sure the exclusion list actually removes a name, so the two getPatterns assertions
		// check different answers.
		assertTrue(kept.size() < all.size());
		assertEquals(kept, values(ok("getPatterns", "{\"label\":\"t\"}"), "patterns", "name"));
		assertEquals(all, values(ok("getPatterns", "{\"label\":\"t\",\"includeAllPatterns\":true}"), "patterns", "name"));
	}

	@Test
	void getProfilesMergesTheRolesProfilesWithTheRccRelationSets() throws Exception {
		Map<String, JsonObject> profiles = new HashMap<>();
		list(ok("getProfiles", "{\"roles\":[\"CSV\",\"Reader\"],\"label\":\"t\",\"lang\":\"en\"}"), "profiles").forEach(p -> profiles.put(p.getString("name"), p));
		assertEquals(Set.of("Default", "Specs", "Bundled Set"), profiles.keySet());
		// Relies on doc_ref_to being the first relation of the Default profile.
		JsonObject docRefTo = profiles.get("Default").getJsonArray("relations").getJsonObject(0);
		assertEquals("doc_ref_to", docRefTo.getString("name"));
		assertEquals("[\"doc_ref_from\"]", docRefTo.getJsonArray("showdetail").toString());
		assertEquals(Set.of("spec_sr_to", "spec_sr_from"), values(profiles.get("Specs"), "relations", "name"));
		assertEquals(Set.of("doc_ref_to"), values(profiles.get("Bundled Set"), "relations", "name"));
		// With Reader alone, Specs drops out, so that profile comes from the CSV role; Default and
		// Bundled Set remain.
		assertEquals(Set.of("Default", "Bundled Set"), values(ok("getProfiles", "{\"roles\":[\"Reader\"],\"label\":\"t\",\"lang\":\"en\"}"), "profiles", "name"));
	}

	@Test
	void aMissingRequiredFieldAnswers400WithTheCodesMessage() throws Exception {
		// Each case holds the endpoint, the request body and the exact expected answer body, which
		// is compared as text.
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
				{ "getPatterns", "{}", "{\"InvalidRequest\":\"Incorrect required parameter label\"}" },
				{ "getProfiles", "{\"roles\":[1,null],\"label\":\"t\",\"lang\":\"en\"}", "{InvalidRequest:\"Incorrect required parameter roles\"}" },
				{ "getSynchroStatus", "{\"ids\":[],\"label\":\"t\"}", "{\"InvalidRequest\":\"Incorrect required parameter ids\"}" },
				{ "fullImport", "{\"label\":\"t\"}", "{InvalidRequest:\"Incorrect required parameter widgetIdFrom\"}" } };
		for (String[] c : cases) {
			WebApp.Reply reply = app.post("v2/navigate/" + c[0], c[1]);
			// The message names the endpoint and body, so a failure shows which case broke.
			assertEquals(400, reply.status(), c[0] + " " + c[1]);
			assertEquals(c[2], reply.body(), c[0]);
		}
	}

	/** Not visible over HTTP: the widget's excluded relations are kept in its session preferences. */
	@Test
	void repeatedCallsLeaveTheWidgetsExcludedRelationsAsSet() throws Exception {
		// The preferences object is built directly, with no HTTP session involved.
		ENOMapSessionPreferences prefs = new ENOMapSessionPreferences();
		prefs.setAllRelationsMode(true);
		prefs.setRelations(new ArrayList<>(List.of("use-auto-by-type-relations")));
		prefs.setExcludedRelations(new ArrayList<>(List.of("doc_ref_from")));
		List<ENORelNavItem> items = List.of(new ENORelNavItem(d(1), null, null, null, null, "3DSpace"));
		matrix.db.Context ctx = new matrix.db.Context("u", "r", "t");
		// Runs two passes, so a change that the first calls make to the excluded relations would
		// also affect the second pass and show in the final check.
		for (int n = 0; n < 2; n++) {
			new ENORelNavServices().getEcosystem(prefs, ctx, "t", items, null, null, null, null, null, null, null, null, null, null);
			new ENORelNavServices().getRelationCount(prefs, ctx, "t", items, null, null, null, null, null, null);
		}
		// The excluded relations must still be exactly the one entry set above after both passes.
		assertEquals(List.of("doc_ref_from"), prefs.getExcludedRelations());
	}

	/** Not visible over HTTP with the sample data, which holds none of the types the patterns filter out. */
	@Test
	void navigateRequestsCarryThePatternTypeFilters() {
		CVNavigateRequest request = new ENORelNavBaseServices().buildCVNavigateRequest(List.of(d(1)), List.of("doc_ref_to"), List.of(), "returnMatches", false);
		request.setLabel("t");
		// Serialises the request and parses it back, so the check covers the JSON the index
		// receives, not the Java object.
		JsonObject filters = Json.createReader(new StringReader(request.writeValueAsString())).readObject().getJsonObject("patternTypeFilters");
		// The pattern filter key joins a query prefix, an ordinal and the pattern name; contains
		// compares JSON string values, so the type name must match exactly.
		assertTrue(filters.getJsonObject("RELATIONS_QUERY__1__doc_ref_to").getJsonArray("typesToNotReturn").contains(Json.createValue("XCADAssemblyRepReference")));
	}
}
