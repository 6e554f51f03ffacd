/*
 * Drives the navigate jobs over HTTP and checks their JSON answers against the sample index
 * described on the class. Each test posts bodies through call, which starts from widget "w1" and
 * adds key/value pairs, then turns the answer's arrays into id sets, count maps or path lists so
 * comparisons ignore order. Most jobs here work on what an earlier getecosystem put into the same
 * widget's graph in the same session, so the call order inside a test matters. A different
 * widgetId starts an empty graph in the same session.
 */
package com.lanvebex.enorelnav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The /navigate navigation jobs through HTTP, one client (session cookie) per test, over the sample
 * index data (stubs/src/main/resources/enorelnav-index.json): documents D1 references D2, D3 and the
 * ghost D6, D4 references D1 and D5, D5 references D8, D7 references D4; part P1 holds P2 (instance
 * I1) and P3 twice (I2, I3), P2 holds P4 (I4), P5 (I5) and the ghost P6; SR_Spec SRs P1-D1 (stamp 2,
 * D1's cestamp 3), P1-D3 and P3-D3 (stamp 5 = D3's cestamp), P4-P2 (child to parent).
 */
class NavigateJobsTest {
	/**
	 * Each id is the prefix, 28 zeros and the number, e.g. D3 is "DOC" + 28 zeros + "3"; the ids
	 * match the ids of the sample index that the class comment describes.
	 */
	static final String D1 = id("DOC", 1), D2 = id("DOC", 2), D3 = id("DOC", 3), D4 = id("DOC", 4), D5 = id("DOC", 5),
			D7 = id("DOC", 7), D8 = id("DOC", 8), P1 = id("PRT", 1), P2 = id("PRT", 2), P3 = id("PRT", 3), P4 = id("PRT", 4),
			P5 = id("PRT", 5), I1 = id("INS", 1), I2 = id("INS", 2), I3 = id("INS", 3), I4 = id("INS", 4), I5 = id("INS", 5);
	/**
	 * Relation names as they appear inside link and count ids.
	 */
	static final String TO = "doc_ref_to", FROM = "doc_ref_from", STRUCT = "generic_structure_to";

	private final WebApp app;

	/**
	 * JUnit makes a new instance for every test method, so each test gets a fresh WebApp and with
	 * it its own session.
	 */
	NavigateJobsTest() throws Exception {
		app = new WebApp();
	}

	/**
	 * The number is appended as decimal text, so id("XXX", 1) builds an id no sample object has,
	 * which getInfosForSupportedObjects uses as its unknown id.
	 */
	static String id(String prefix, int n) {
		return prefix + "0".repeat(28) + n;
	}

	/** A link id as the code builds it: source_target_relation. */
	static String link(String source, String target, String relation) {
		return source + "_" + target + "_" + relation;
	}

	/** A count id as the code builds it. */
	static String count(String source, String relation) {
		// For example, count(D1, TO) is D1 + "_doc_ref_to_2".
		return source + "_" + relation + "_2";
	}

	/** POSTs to navigate/JOB the widget id "w1" (unless given) and the key/value pairs; asserts 200. */
	private JsonObject call(String job, Object... keyValues) throws Exception {
		// A mutable copy, because Map.of is read-only and a later "widgetId" pair must be able to
		// replace "w1". Pairs are read two at a time, so an odd number of arguments throws
		// ArrayIndexOutOfBoundsException on the missing value.
		Map<String, Object> body = new HashMap<>(Map.of("widgetId", "w1"));
		for (int i = 0; i < keyValues.length; i += 2)
			body.put((String) keyValues[i], keyValues[i + 1]);
		// The builder turns the Java values (strings, booleans, integers, lists) into JSON, so
		// tests pass List.of(...) where the job expects an array.
		return app.ok("navigate/" + job, Json.createObjectBuilder(body).build().toString());
	}

	/** The "New" half of a navigation answer. */
	private JsonObject navigate(String job, Object... keyValues) throws Exception {
		// Tests that also need "old", "newstructure", "results" or "paths" use call instead.
		return call(job, keyValues).getJsonObject("New");
	}

	/**
	 * A set drops order and duplicate ids, so a repeated element in the answer would not be seen.
	 */
	static Set<String> ids(JsonArray items) {
		return items.getValuesAs(JsonObject.class).stream().map(o -> o.getString("id")).collect(Collectors.toSet());
	}

	static Set<String> ids(JsonObject half, String part) {
		return ids(half.getJsonArray(part));
	}

	/**
	 * Count values come back as strings, e.g. "2". toMap throws IllegalStateException if two
	 * counts share an id, which fails the test.
	 */
	static Map<String, String> counts(JsonObject half) {
		return half.getJsonArray("Counts").getValuesAs(JsonObject.class).stream()
				.collect(Collectors.toMap(c -> c.getString("id"), c -> c.getString("count")));
	}

	/**
	 * Unlike the id sets, each path keeps its order and the paths stay a list; each step is the
	 * element's resourceid.
	 */
	static List<List<String>> paths(JsonObject answer) {
		return answer.getJsonArray("paths").getValuesAs(JsonArray.class).stream()
				.map(p -> p.getValuesAs(JsonObject.class).stream().map(o -> o.getString("resourceid")).toList()).toList();
	}

	@Test
	void getecosystemAndNavigateBuildTheGraphAroundSeveralIdsByRelationsOrProfile() throws Exception {
		// Without counts, D1 gives D2 and D3 (the ghost D6 is not listed), and D4 gives D1 and D5.
		// D1 and D4 were asked for, so Objects holds only D2, D3 and D5.
		JsonObject byRelations = navigate("getecosystem", "ids", List.of(D1, D4), "relations", List.of(TO), "countmanagement", false);
		assertEquals(Set.of(D2, D3, D5), ids(byRelations, "Objects"));
		assertEquals(Set.of(link(D1, D2, TO), link(D1, D3, TO), link(D4, D1, TO), link(D4, D5, TO)), ids(byRelations, "Links"));
		// profile Default: doc_ref_to and doc_ref_from; D4 -> D1 is kept once, as seen from D1
		JsonObject byProfile = navigate("navigate", "widgetId", "w2", "ids", List.of(D1, D4), "profile", "Default", "countmanagement", false);
		// D7 comes in through doc_ref_from, because D7 references D4. There is no doc_ref_to link
		// from D4 to D1 here, only the doc_ref_from one.
		assertEquals(Set.of(D2, D3, D5, D7), ids(byProfile, "Objects"));
		assertEquals(Set.of(link(D1, D2, TO), link(D1, D3, TO), link(D4, D5, TO), link(D1, D4, FROM), link(D4, D7, FROM)),
				ids(byProfile, "Links"));
	}

	@Test
	void getrelationcountCountsAfterANavigationOfTheSameWidget() throws Exception {
		// countmanagement is left out, so this navigation counts what it reaches. getrelationcount
		// below needs the graph it leaves in w1.
		navigate("getecosystem", "ids", List.of(D1, D4), "relations", List.of(TO));
		JsonObject counted = navigate("getrelationcount", "ids", List.of(D1, D4), "relations", List.of(TO, FROM));
		// The answer holds only Counts. D1 to: D2 and D3 = 2 (the ghost is not counted); D4 to: D1
		// and D5 = 2; D1 from: D4 = 1; D4 from: D7 = 1.
		assertEquals(Set.of("Counts"), counted.keySet());
		assertEquals(Map.of(count(D1, TO), "2", count(D4, TO), "2", count(D1, FROM), "1", count(D4, FROM), "1"), counts(counted));
	}

	@Test
	void extractOpensCountedElementsAndBringsElementsFromTheSidePanel() throws Exception {
		navigate("getecosystem", "ids", List.of(D1, D4), "relations", List.of(TO));
		// D2 and D5 were only counted, not shown, after the navigation above. Extracting them
		// brings each one in with the link from its counting source.
		JsonObject extracted = navigate("extract", "ids", List.of(D2, D5));
		assertTrue(ids(extracted, "Objects").containsAll(Set.of(D2, D5)));
		assertEquals(Set.of(link(D1, D2, TO), link(D4, D5, TO)), ids(extracted, "Links"));
		// navigated again from them: D3 stays counted under D1, D5 references D8
		assertEquals(Map.of(count(D1, TO), "1", count(D5, TO), "1"), counts(extracted));

		// Sets up a side widget that holds D4 and its links. w2 then holds D1 and D4 (D4
		// references D1), so both ends of D4 -> D5 are present there.
		navigate("getecosystem", "widgetId", "side", "ids", List.of(D4), "relations", List.of(TO), "countmanagement", false);
		navigate("getecosystem", "widgetId", "w2", "ids", List.of(D1), "relations", List.of(FROM, TO), "countmanagement", false);
		// D5 is taken from the side widget's graph, not navigated, and it brings only its link
		// from D4.
		JsonObject brought = navigate("extract", "widgetId", "w2", "sidePanelwidgetId", "side", "ids", List.of(D5), "navigate", false);
		assertEquals(Set.of(D5), ids(brought, "Objects"));
		assertEquals(Set.of(link(D4, D5, TO)), ids(brought, "Links"));
	}

	@Test
	void splitCountSplitsCountsIntoTheirElements() throws Exception {
		navigate("getecosystem", "ids", List.of(D1, D4), "relations", List.of(TO));
		// call rather than navigate, because the split counts are reported in "old".
		JsonObject split = call("splitCount", "ids", List.of(count(D1, TO), count(D4, TO)));
		JsonObject added = split.getJsonObject("New");
		assertEquals(Set.of(D2, D3, D5), ids(added, "Objects"));
		assertEquals(Set.of(link(D1, D2, TO), link(D1, D3, TO), link(D4, D5, TO)), ids(added, "Links"));
		// D5 references D8, so a new count of 1 appears for it.
		assertEquals(Map.of(count(D5, TO), "1"), counts(added));
		assertEquals(Set.of(count(D1, TO), count(D4, TO)), ids(split.getJsonObject("old"), "Counts"));
	}

	@Test
	void detailOfObjectsAndCountsAndDetailManagementOfARelation() throws Exception {
		// With detail, newstructure groups the reached elements by relation. D1 is among them
		// because D4 references D1.
		JsonObject withDetail = call("getecosystem", "ids", List.of(D1, D4), "relations", List.of(TO), "ecoSystemWithDetail", true);
		assertEquals(Set.of(D1, D2, D3, D5), ids(withDetail.getJsonObject("newstructure").getJsonArray(TO)));
		// Each detail entry carries the link id in "relation", which the next assertion checks.
		JsonArray ofD1 = call("detail", "id", D1).getJsonObject("newstructure").getJsonArray(TO);
		assertEquals(Set.of(D2, D3), ids(ofD1));
		assertEquals(Set.of(link(D1, D2, TO), link(D1, D3, TO)),
				ofD1.getValuesAs(JsonObject.class).stream().map(o -> o.getString("relation")).collect(Collectors.toSet()));
		navigate("getecosystem", "widgetId", "w2", "ids", List.of(D1, D4), "relations", List.of(TO));
		// Asking detail for a count id lists the elements the count stands for in "results".
		assertEquals(Set.of(D2, D3), ids(call("detail", "widgetId", "w2", "id", count(D1, TO)).getJsonArray("results")));
		// filtered by relations, a kept link keeps its own far end: D4 -> D1, not the SR P1 -> D1 left out
		navigate("getecosystem", "widgetId", "w4", "ids", List.of(D1, D4), "relations", List.of(TO), "countmanagement", false);
		navigate("getecosystem", "widgetId", "w4", "ids", List.of(P1), "relations", List.of("spec_sr_to"), "countmanagement", false);
		assertEquals(Set.of(D4), ids(call("detail", "widgetId", "w4", "id", D1, "relations", List.of(TO, FROM)).getJsonObject("newstructure").getJsonArray(FROM)));

		// doc_ref_to shows doc_ref_from as its detail (profile Default): its ends navigate that instead
		navigate("getecosystem", "widgetId", "w3", "ids", List.of(D1, D4), "relations", List.of(TO), "countmanagement", false);
		// w3 holds D1, D4 and their doc_ref_to ends. Switching detail on shows doc_ref_from links
		// from each end, so D7 is new (it references D4) and every link is named from its far end,
		// e.g. D2_D1_doc_ref_from.
		JsonObject on = navigate("detailManagement", "widgetId", "w3", "setDetailON", List.of(TO));
		assertEquals(Set.of(D7), ids(on, "Objects"));
		assertEquals(Set.of(link(D1, D4, FROM), link(D2, D1, FROM), link(D3, D1, FROM), link(D4, D7, FROM), link(D5, D4, FROM)),
				ids(on, "Links"));
		JsonObject off = navigate("detailManagement", "widgetId", "w3", "setDetailOFF", List.of(TO));
		// Switching off navigates doc_ref_to again from everything now shown: D5 brings D8 and D7
		// brings D7 -> D4.
		assertEquals(Set.of(D8), ids(off, "Objects"));
		assertEquals(Set.of(link(D1, D2, TO), link(D1, D3, TO), link(D4, D1, TO), link(D4, D5, TO), link(D5, D8, TO), link(D7, D4, TO)),
				ids(off, "Links"));
	}

	@Test
	void computepathGivesThePathsWithTheirInstances() throws Exception {
		navigate("getecosystem", "ids", List.of(P1, P2), "relations", List.of(STRUCT), "countmanagement", false);
		// Each path alternates part and instance: P1, I1, P2, I4, P4. reverseDirection gives the
		// same path walked from P4 back to P1.
		assertEquals(List.of(List.of(P1, I1, P2, I4, P4)), paths(call("computepath", "idFrom", P1, "idTo", P4)));
		assertEquals(List.of(List.of(P4, I4, P2, I1, P1)), paths(call("computepath", "idFrom", P4, "idTo", P1, "reverseDirection", true)));
		// P3 sits twice under P1, so there is one path per instance (I2 and I3). Their order is
		// not fixed, so they are compared as a set.
		assertEquals(Set.of(List.of(P1, I2, P3), List.of(P1, I3, P3)), Set.copyOf(paths(call("computepath", "idFrom", P1, "idTo", P3))));
	}

	@Test
	void computepathKeepsTheInstanceInItsSlotWhenAnotherRelationRunsChildToParent() throws Exception {
		// Only P2's structure and P4's SR to P2 are in the graph, so two relations join P4 and P2.
		navigate("getecosystem", "ids", List.of(P2), "relations", List.of(STRUCT), "countmanagement", false);
		navigate("getecosystem", "ids", List.of(P4), "relations", List.of("spec_sr_to"), "countmanagement", false);
		assertEquals(List.of(List.of(P4, I4, P2)), paths(call("computepath", "idFrom", P4, "idTo", P2)));
	}

	@Test
	void proceduresAreListedAndRun() throws Exception {
		// The first listed procedure is checked by id and name.
		JsonObject procedure = call("getProcedures").getJsonArray("Procedures").getJsonObject(0);
		assertEquals(List.of("P1", "Documents"), List.of(procedure.getString("id"), procedure.getString("name")));
		// its one step navigates doc_ref_to
		JsonObject run = navigate("runProcedures", "procedure", "P1", "ids", List.of(D1, D4));
		// The counts are on, so only the link between the two asked-for ids is shown. D1 counts D2
		// and D3 (2), and D4 counts D5 (1).
		assertEquals(Set.of(link(D4, D1, TO)), ids(run, "Links"));
		assertEquals(Map.of(count(D1, TO), "2", count(D4, TO), "1"), counts(run));
	}

	@Test
	void synchroStatusOfSemanticRelationsAndItsCacheReset() throws Exception {
		String sr = "spec_sr_to", p1d1 = link(P1, D1, sr), p1d3 = link(P1, D3, sr), p3d3 = link(P3, D3, sr);
		assertEquals(Set.of(p1d1, p1d3, p3d3), ids(navigate("getecosystem", "ids", List.of(P1, P3), "relations", List.of(sr),
				"countmanagement", false), "Links"));
		// The second round runs after cleanSynchroStatus and must give the same statuses, so the
		// reset does not lose what is computed again.
		for (int round = 0; round < 2; round++) {
			Map<String, String> statuses = call("getSynchroStatus", "ids", List.of(p1d1, p1d3, p3d3)).getJsonArray("synchroStatus")
					.getValuesAs(JsonObject.class).stream()
					.collect(Collectors.toMap(s -> s.getString("parentRelationId"), s -> s.getString("role") + " " + s.getString("status")));
			// P1-D1 carries stamp 2 against D1's cestamp 3, so it is not synchronized. The two SRs
			// to D3 carry 5, equal to D3's cestamp.
			assertEquals(Map.of(p1d1, "SR_Spec not_synchronized", p1d3, "SR_Spec synchronized", p3d3, "SR_Spec synchronized"), statuses);
			assertEquals("OK", call("cleanSynchroStatus").getString("status"));
		}
	}

	@Test
	void getInfosForSupportedObjectsTellsLabelsTypesAndSupport() throws Exception {
		String unknown = id("XXX", 1);
		// The type is read with an empty default, so an object answered without "type" shows as
		// "||false".
		Map<String, String> infos = call("getInfosForSupportedObjects", "ids", List.of(D1, P1, I1, unknown), "checkSupported", true)
				.getJsonObject("infos").getJsonArray("Objects").getValuesAs(JsonObject.class).stream()
				.collect(Collectors.toMap(o -> o.getString("id"),
						o -> o.getString("name") + "|" + o.getString("type", "") + "|" + o.getBoolean("supported")));
		// The instance I1 is named and typed but not supported. The unknown id gets no name, no
		// type and supported false.
		assertEquals(Map.of(D1, "Doc A|Document|true", P1, "Assembly 1|Part|true", I1, "Assembly 1.1|PLMInstance|false",
				unknown, "||false"), infos);
	}

	@Test
	void countManagementOnGroupsWhatIsReachedIntoCountsAndOffListsIt() throws Exception {
		// With counts on by default, nothing is listed as an object. Only the link between the two
		// asked-for ids shows, and D1 counts 2 while D4 counts 1.
		JsonObject on = navigate("getecosystem", "ids", List.of(D1, D4), "relations", List.of(TO));
		assertEquals(Set.of(), ids(on, "Objects"));
		assertEquals(Set.of(link(D4, D1, TO)), ids(on, "Links"));
		assertEquals(Map.of(count(D1, TO), "2", count(D4, TO), "1"), counts(on));
		// The same navigation in a fresh widget with counts off lists the reached objects and
		// gives no counts.
		JsonObject off = navigate("getecosystem", "widgetId", "w2", "ids", List.of(D1, D4), "relations", List.of(TO), "countmanagement", false);
		assertEquals(Set.of(D2, D3, D5), ids(off, "Objects"));
		assertEquals(Map.of(), counts(off));
	}

	@Test
	void directionInAndOutAndExcludedRelationsChooseTheRelations() throws Exception {
		// "in" keeps only doc_ref_from of the Default profile and "out" only doc_ref_to.
		JsonObject in = navigate("getecosystem", "ids", List.of(D1, D4), "profile", "Default", "direction", "in", "countmanagement", false);
		assertEquals(Set.of(link(D1, D4, FROM), link(D4, D7, FROM)), ids(in, "Links"));
		JsonObject out = navigate("getecosystem", "widgetId", "w2", "ids", List.of(D1, D4), "profile", "Default", "direction", "out",
				"countmanagement", false);
		assertEquals(Set.of(link(D1, D2, TO), link(D1, D3, TO), link(D4, D1, TO), link(D4, D5, TO)), ids(out, "Links"));
		// by type, a Document gets doc_ref_to, doc_ref_from and spec_sr_from (P1's SR to D1)
		JsonObject excluded = navigate("getecosystem", "widgetId", "w3", "ids", List.of(D1, D4), "relations",
				List.of("use-auto-by-type-relations"), "excludedRelations", List.of(TO), "countmanagement", false);
		assertEquals(Set.of(link(D1, D4, FROM), link(D4, D7, FROM), link(D1, P1, "spec_sr_from")), ids(excluded, "Links"));
	}

	@Test
	void iterationGoesDownTwoLevelsWithTheInstances() throws Exception {
		// Two levels reach P4 and P5 under P2 (the ghost P6 is not listed). instanceMode gives
		// each object its instance ids, and P3 holds two of them.
		Map<String, Set<String>> two = instances(navigate("getecosystem", "ids", List.of(P1), "relations", List.of(STRUCT),
				"iteration", 2, "instanceMode", true, "countmanagement", false));
		assertEquals(Map.of(P2, Set.of(I1), P3, Set.of(I2, I3), P4, Set.of(I4), P5, Set.of(I5)), two);
		Map<String, Set<String>> one = instances(navigate("getecosystem", "widgetId", "w2", "ids", List.of(P1), "relations",
				List.of(STRUCT), "instanceMode", true, "countmanagement", false));
		// Without iteration, only P1's direct children come back.
		assertEquals(Map.of(P2, Set.of(I1), P3, Set.of(I2, I3)), one);
	}

	/**
	 * toMap throws if an object id appears twice, so a repeated object fails the test.
	 */
	static Map<String, Set<String>> instances(JsonObject half) {
		return half.getJsonArray("Objects").getValuesAs(JsonObject.class).stream()
				.collect(Collectors.toMap(o -> o.getString("id"), o -> ids(o.getJsonArray("instances"))));
	}

	@Test
	void aBodyThatIsNotJsonGetsTheErrorAnswer() throws Exception {
		// app.post is used instead of ok, because ok expects 200. Every job must answer a body
		// that is not JSON with 500 and the same error prefix.
		for (String job : List.of("getecosystem", "navigate", "getrelationcount", "extract", "splitCount", "detail", "detailManagement",
				"computepath", "getProcedures", "runProcedures", "getSynchroStatus", "cleanSynchroStatus", "getInfosForSupportedObjects")) {
			WebApp.Reply reply = app.post("navigate/" + job, "{\"widgetId\":\"w1\", not json");
			assertEquals(500, reply.status(), job);
			assertTrue(reply.body().startsWith("Error in ENORelNavigate::"), job + ": " + reply.body());
		}
	}
}
