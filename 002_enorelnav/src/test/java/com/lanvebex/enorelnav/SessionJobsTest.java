/*
 * Tests the session jobs (graph per cookie and widget, preferences, options, clear, remove, hide,
 * exclude, import) and the catalog jobs (profiles, JSON file check, internal test) over HTTP.
 * Expected ids come from the sample index file: id finds an object by label, and refs lists the
 * Reference Document ends that are not ghosts, so the expectations follow the data file. Each test
 * builds its own WebApp, so graphs never leak between tests. The file check test writes a pattern
 * file into the test classpath and always deletes it. The internal test sets system properties and
 * clears them in finally.
 */
package com.lanvebex.enorelnav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The /navigate session and catalog jobs, through HTTP with the session cookie and widgetId kept. */
class SessionJobsTest {

	private static Set<String> names(JsonArray array) {
		// LinkedHashSet keeps first-seen order and drops repeated names.
		return array.getValuesAs(JsonObject.class).stream().map(o -> o.getString("name")).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private static JsonObject named(JsonArray array, String name) {
		// Takes the first object with that name and throws NoSuchElementException when none has
		// it.
		return array.getValuesAs(JsonObject.class).stream().filter(o -> o.getString("name").equals(name)).findFirst().orElseThrow();
	}

	// --- the sample index data and the session's answers

	private static final JsonObject INDEX = WebApp.resource("enorelnav-index.json");
	/**
	 * TO and BOTH are JSON array text, pasted as is into request bodies.
	 */
	private static final String A = id("Doc A"), D = id("Doc D"), TO = "[\"doc_ref_to\"]", BOTH = "[\"doc_ref_to\",\"doc_ref_from\"]";

	private static String id(String label) {
		// Takes the physicalid of the first object whose ds6w:label matches, and throws if no
		// object has the label.
		return INDEX.getJsonArray("objects").getValuesAs(JsonObject.class).stream()
				.filter(o -> o.getJsonObject("attributes").getString("ds6w:label").equals(label)).findFirst().orElseThrow().getString("physicalid");
	}

	/** The objects, not ghosts, that id references ("to" ends, out) or that reference id ("from" ends, in). */
	private static Set<String> refs(String id, boolean out) {
		// Ghost objects are collected first, so an end pointing at a ghost is dropped, as the jobs
		// drop it.
		Set<String> ghosts = INDEX.getJsonArray("objects").getValuesAs(JsonObject.class).stream()
				.filter(o -> o.getBoolean("ghost", false)).map(o -> o.getString("physicalid")).collect(Collectors.toSet());
		// For out, a relation counts when its "from" is id, and its "to" end is kept. For in, it
		// is the other way round. Only relations typed "Reference Document" are read.
		return INDEX.getJsonArray("relations").getValuesAs(JsonObject.class).stream()
				.filter(r -> r.getString("type").equals("Reference Document") && r.getString(out ? "from" : "to").equals(id))
				.map(r -> r.getString(out ? "to" : "from")).filter(e -> !ghosts.contains(e)).collect(Collectors.toSet());
	}

	/** The session's link ids from source to each target. */
	private static Set<String> links(String source, Set<String> targets, String relation) {
		return targets.stream().map(t -> source + "_" + t + "_" + relation).collect(Collectors.toSet());
	}

	@SafeVarargs
	private static Set<String> union(Set<String>... sets) {
		return Stream.of(sets).flatMap(Set::stream).collect(Collectors.toSet());
	}

	private static Set<String> ids(JsonObject part, String key) {
		return part.getJsonArray(key).getValuesAs(JsonObject.class).stream().map(o -> o.getString("id")).collect(Collectors.toSet());
	}

	private static String list(Set<String> ids) {
		// Builds JSON array text by wrapping each id in quotes; an empty set gives "[]".
		return ids.stream().map(i -> "\"" + i + "\"").collect(Collectors.joining(",", "[", "]"));
	}

	private static JsonObject post(WebApp app, String job, String body) throws Exception {
		return app.ok("navigate/" + job, body);
	}

	/** getecosystem of one object in the widget, objects shown one by one (no counts). */
	private static JsonObject navigate(WebApp app, String widget, String id, String relations) throws Exception {
		return post(app, "getecosystem", "{\"widgetId\":\"" + widget + "\",\"ids\":[\"" + id + "\"],\"relations\":" + relations + ",\"countmanagement\":false}");
	}

	private static JsonObject job(WebApp app, String job, String widget, Set<String> ids) throws Exception {
		return post(app, job, "{\"widgetId\":\"" + widget + "\",\"ids\":" + list(ids) + "}");
	}

	private static JsonObject graph(WebApp app, String widget) throws Exception {
		return post(app, "getcurrentgraph", "{\"widgetId\":\"" + widget + "\"}");
	}

	// --- session jobs

	@Test
	void getcurrentgraphHoldsWhatTheWidgetNavigated() throws Exception {
		WebApp app = new WebApp();
		navigate(app, "w1", A, TO);
		navigate(app, "w1", D, TO);
		JsonObject graph = graph(app, "w1");
		// The graph holds both starting objects plus everything they reference, and one doc_ref_to
		// link per reference.
		assertEquals(union(Set.of(A, D), refs(A, true), refs(D, true)), ids(graph, "Objects"));
		assertEquals(union(links(A, refs(A, true), "doc_ref_to"), links(D, refs(D, true), "doc_ref_to")), ids(graph, "Links"));
		// same cookie, other widget; other cookie, same widget: other graphs
		assertEquals(Set.of(), ids(graph(app, "w2"), "Objects"));
		assertEquals(Set.of(), ids(graph(new WebApp(), "w1"), "Objects"));
	}

	@Test
	void setpreferencesClearsTheGraphAndGivesTheRelationsOfTheNextNavigation() throws Exception {
		WebApp app = new WebApp();
		navigate(app, "w1", A, TO);
		// The preferences stored for w1 empty its graph. The next getecosystem gives no relations
		// or countmanagement, so it uses doc_ref_from without counts.
		assertEquals("OK", post(app, "setpreferences", "{\"widgetId\":\"w1\",\"relations\":[\"doc_ref_from\"],\"countmanagement\":false}").getString("status"));
		assertEquals(Set.of(), ids(graph(app, "w1"), "Objects"));
		JsonObject added = post(app, "getecosystem", "{\"widgetId\":\"w1\",\"ids\":[\"" + A + "\"]}").getJsonObject("New");
		assertEquals(refs(A, false), ids(added, "Objects"));
		assertEquals(links(A, refs(A, false), "doc_ref_from"), ids(added, "Links"));
	}

	@Test
	void setOptionsLeavesTheRemovedFilesOutOfTheNextNavigations() throws Exception {
		WebApp app = new WebApp();
		// setOptions answers with an empty body.
		assertEquals("", app.post("navigate/setOptions", "{\"widgetId\":\"w1\",\"removeFileAttributes\":[\"icon\"]}").body());
		for (JsonObject o : navigate(app, "w1", A, TO).getJsonObject("New").getJsonArray("Objects").getValuesAs(JsonObject.class)) {
			assertFalse(o.containsKey("icon_url"));
			// Only the icon was removed, so each thumbnail must still equal the object's
			// thumbnail_2d file in the index.
			assertEquals(INDEX.getJsonArray("objects").getValuesAs(JsonObject.class).stream().filter(x -> x.getString("physicalid").equals(o.getString("id")))
					.findFirst().orElseThrow().getJsonObject("files").getString("thumbnail_2d"), o.getString("thumbnail"));
		}
		app.post("navigate/setOptions", "{\"widgetId\":\"w1\",\"removeFileAttributes\":[\"icon\",\"thumbnail_2d\"]}");
		JsonArray objects = navigate(app, "w1", D, TO).getJsonObject("New").getJsonArray("Objects");
		// Guards the loop below, which would pass on an empty array.
		assertFalse(objects.isEmpty());
		for (JsonObject o : objects.getValuesAs(JsonObject.class))
			assertFalse(o.containsKey("icon_url") || o.containsKey("thumbnail"));
	}

	@Test
	void clearEmptiesTheWidgetsGraphOnly() throws Exception {
		WebApp app = new WebApp();
		navigate(app, "w1", A, TO);
		navigate(app, "w2", A, TO);
		assertEquals("OK", post(app, "clear", "{\"widgetId\":\"w1\"}").getString("status"));
		assertEquals(Set.of(), ids(graph(app, "w1"), "Objects"));
		assertEquals(union(Set.of(A), refs(A, true)), ids(graph(app, "w2"), "Objects"));
		// After clear, the same navigation reports A's references as new again.
		assertEquals(refs(A, true), ids(navigate(app, "w1", A, TO).getJsonObject("New"), "Objects"));
	}

	@Test
	void removeElementsTakesObjectsWithTheirLinksOutOfTheGraph() throws Exception {
		WebApp app = new WebApp();
		navigate(app, "w1", A, BOTH);
		Set<String> removed = refs(A, true);
		JsonObject answer = job(app, "removeElements", "w1", removed);
		assertEquals(Set.of(), ids(answer.getJsonObject("New"), "Objects"));
		assertEquals(removed, ids(answer.getJsonObject("old"), "Objects"));
		// old lists the removed objects and the doc_ref_to links that went with them.
		assertEquals(links(A, removed, "doc_ref_to"), ids(answer.getJsonObject("old"), "Links"));
		JsonObject graph = graph(app, "w1");
		// A and its doc_ref_from side stay in the graph.
		assertEquals(union(Set.of(A), refs(A, false)), ids(graph, "Objects"));
		assertEquals(links(A, refs(A, false), "doc_ref_from"), ids(graph, "Links"));
	}

	@Test
	void hideElementsCollapsesTheHiddenLinksAndObjectsIntoACount() throws Exception {
		WebApp app = new WebApp();
		navigate(app, "w1", A, BOTH);
		Set<String> hidden = refs(A, true);
		// The hidden objects and their links are sent together, with countmanagement on.
		JsonObject answer = post(app, "hideElements", "{\"widgetId\":\"w1\",\"countmanagement\":true,\"ids\":"
				+ list(union(hidden, links(A, hidden, "doc_ref_to"))) + "}");
		JsonArray counts = answer.getJsonObject("New").getJsonArray("Counts");
		assertEquals(1, counts.size());
		JsonObject count = counts.getJsonObject(0);
		// The one count sits on A, is named doc_ref_to, runs out, and counts as many objects as
		// were hidden.
		assertEquals(List.of(A, "doc_ref_to", "out", String.valueOf(hidden.size())),
				List.of(count.getString("source"), count.getString("name"), count.getString("direction"), count.getString("count")));
		assertEquals(hidden, ids(answer.getJsonObject("old"), "Objects"));
		JsonObject graph = graph(app, "w1");
		assertEquals(union(Set.of(A), refs(A, false)), ids(graph, "Objects"));
		// The count stays in the graph in place of the hidden objects.
		assertEquals(Set.of(count.getString("id")), ids(graph, "Counts"));
	}

	@Test
	void excludeElementsKeepsTheSessionAndTheExcludedObjectsDoNotReturn() throws Exception {
		WebApp app = new WebApp();
		navigate(app, "w1", A, BOTH);
		Set<String> excluded = union(refs(A, true), refs(A, false));
		// Every object around A is excluded, leaving only A.
		JsonObject answer = job(app, "excludeElements", "w1", excluded);
		assertEquals(excluded, ids(answer.getJsonObject("old"), "Objects"));
		assertEquals(Set.of(A), ids(graph(app, "w1"), "Objects"));
		// Navigating the same relations again brings back none of them, and the graph is
		// unchanged.
		JsonObject again = navigate(app, "w1", A, BOTH).getJsonObject("New");
		assertEquals(Set.of(), ids(again, "Objects"));
		assertEquals(Set.of(), ids(again, "Links"));
		assertEquals(Set.of(A), ids(graph(app, "w1"), "Objects"));
	}

	@Test
	void fullImportCopiesTheSideWidgetsGraphStepByStep() throws Exception {
		WebApp app = new WebApp();
		navigate(app, "side", A, TO);
		navigate(app, "side", D, TO);
		// The side widget navigated twice, so the import answers two steps in newstructureArray,
		// one per navigation.
		JsonArray steps = post(app, "fullImport", "{\"widgetId\":\"w1\",\"fromSessionwidgetId\":\"side\",\"relations\":" + TO + "}").getJsonArray("newstructureArray");
		assertEquals(2, steps.size());
		JsonObject first = steps.getJsonObject(0).getJsonObject("New");
		assertEquals(union(Set.of(A), refs(A, true)), ids(first, "Objects"));
		assertEquals(links(A, refs(A, true), "doc_ref_to"), ids(first, "Links"));
		// containsAll because the second step may carry more than D and its references.
		assertTrue(ids(steps.getJsonObject(1).getJsonObject("New"), "Objects").containsAll(union(Set.of(D), refs(D, true))));
		JsonObject side = graph(app, "side"), copy = graph(app, "w1");
		assertEquals(ids(side, "Objects"), ids(copy, "Objects"));
		assertEquals(ids(side, "Links"), ids(copy, "Links"));
	}

	// --- the branches these jobs rest on

	@Test
	void hidingAnObjectWithItsLinkCountsOnTheReverseRelationOfTheTarget() throws Exception {
		WebApp app = new WebApp();
		navigate(app, "w1", A, BOTH);
		// c is the smallest of A's referenced ids and b another one, so A must reference at least
		// two objects.
		String c = refs(A, true).stream().sorted().findFirst().orElseThrow(), b = refs(A, true).stream().filter(x -> !x.equals(c)).findFirst().orElseThrow();
		// a first collapse gives A its forward counter
		post(app, "hideElements", "{\"widgetId\":\"w1\",\"countmanagement\":true,\"ids\":" + list(union(Set.of(c), links(A, Set.of(c), "doc_ref_to"))) + "}");
		// A and its link to b: the link is counted on b's side, not in A's forward counter
		JsonArray counts = job(app, "hideElements", "w1", union(Set.of(A), links(A, Set.of(b), "doc_ref_to"))).getJsonObject("New").getJsonArray("Counts");
		assertEquals(1, counts.size());
		JsonObject count = counts.getJsonObject(0);
		assertEquals(List.of(b, "doc_ref_from", "in", "1"), List.of(count.getString("source"), count.getString("name"), count.getString("direction"), count.getString("count")));
		assertEquals(Set.of(count.getString("id")), ids(graph(app, "w1"), "Counts"));
	}

	@Test
	void removeElementsOfACountTakesItsObjects() throws Exception {
		WebApp app = new WebApp();
		// countmanagement is left out, so the navigation answers counts, one of them running out
		// from A.
		JsonArray counts = post(app, "getecosystem", "{\"widgetId\":\"w1\",\"ids\":[\"" + A + "\"],\"relations\":" + BOTH + "}").getJsonObject("New").getJsonArray("Counts");
		JsonObject out = counts.getValuesAs(JsonObject.class).stream().filter(x -> x.getString("direction").equals("out")).findFirst().orElseThrow();
		assertEquals(String.valueOf(refs(A, true).size()), out.getString("count"));
		// Removing a count id takes out the objects it stands for, and old reports them with the
		// count itself.
		JsonObject old = job(app, "removeElements", "w1", Set.of(out.getString("id"))).getJsonObject("old");
		assertEquals(refs(A, true), ids(old, "Objects"));
		assertEquals(Set.of(out.getString("id")), ids(old, "Counts"));
		assertFalse(ids(graph(app, "w1"), "Counts").contains(out.getString("id")));
	}

	@Test
	void unknownIdsAndAnUnknownSideWidgetChangeNothing() throws Exception {
		WebApp app = new WebApp();
		navigate(app, "w1", A, TO);
		JsonObject before = graph(app, "w1");
		for (String job : List.of("removeElements", "hideElements", "excludeElements")) {
			// An id that is in no graph must give empty New and old parts for each of the three
			// jobs.
			JsonObject answer = job(app, job, "w1", Set.of("NOT_AN_ID"));
			for (String part : List.of("New", "old"))
				for (String key : List.of("Objects", "Links", "Counts"))
					assertEquals(Set.of(), ids(answer.getJsonObject(part), key), job);
		}
		assertEquals(ids(before, "Objects"), ids(graph(app, "w1"), "Objects"));
		assertEquals(ids(before, "Links"), ids(graph(app, "w1"), "Links"));
		// A side widget that never navigated gives zero import steps.
		assertEquals(0, post(app, "fullImport", "{\"widgetId\":\"w2\",\"fromSessionwidgetId\":\"nobody\"}").getJsonArray("newstructureArray").size());
	}

	// --- catalog jobs

	@Test
	void getProfilesGivesTheRolesProfilesOnceWithTheBundledSetsMerged() throws Exception {
		// The expected profile names are read from the bundled profile and relation set files
		// rather than written out.
		JsonObject profiles = WebApp.resource("RIPE/profiles/ENORelNav_Profiles.json"), rcc = WebApp.resource("RCC/ENORelCC_AppDefRelSet.json");
		Set<String> expected = new LinkedHashSet<>();
		// The set drops the name both roles list, so the size check below counts it once.
		for (String role : List.of("CSV", "Reader"))
			expected.addAll(profiles.getJsonObject("roles").getJsonObject(role).getJsonArray("profiles").getValuesAs(JsonString::getString));
		Set<String> bundled = names(rcc.getJsonArray("relation_sets"));

		WebApp.Reply reply = new WebApp().post("navigate/getProfiles", "{\"widgetId\":\"w1\",\"roles\":[\"CSV\",\"Reader\"]}");
		assertEquals(200, reply.status());
		JsonArray answer = reply.json().getJsonArray("profiles");
		assertEquals(expected.size() + bundled.size(), answer.size()); // Default is named by both roles, listed once
		// Names not from the bundled relation sets must be exactly the roles' profiles.
		assertEquals(expected, names(answer).stream().filter(n -> !bundled.contains(n)).collect(Collectors.toSet()));
		assertTrue(names(answer).containsAll(bundled));
		JsonObject defaults = named(answer, "Default"), fileDefaults = named(profiles.getJsonArray("profiles"), "Default");
		assertEquals(names(fileDefaults.getJsonArray("relations")), names(defaults.getJsonArray("relations")));
		// Default's relations and doc_ref_to's showdetail must come back as the profile file has
		// them.
		assertEquals(named(fileDefaults.getJsonArray("relations"), "doc_ref_to").getJsonArray("showdetail"),
				named(defaults.getJsonArray("relations"), "doc_ref_to").getJsonArray("showdetail"));
	}

	@Test
	void getProfilesBranches() throws Exception {
		WebApp app = new WebApp();
		Set<String> bundled = names(WebApp.resource("RCC/ENORelCC_AppDefRelSet.json").getJsonArray("relation_sets"));
		// an unknown role: only the bundled sets
		assertEquals(bundled, names(app.post("navigate/getProfiles", "{\"roles\":[\"Nobody\"]}").json().getJsonArray("profiles")));
		// automode: every by-type relation as a pattern
		Set<String> byType = WebApp.resource("RIPE/profiles/ENORelNav_By_Type_Profiles.json").getJsonArray("profiles_by_type").getValuesAs(JsonObject.class)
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
		// The file goes into the folder the classloader found, so the reload can find it.
		Files.writeString(bad, "{\"relations\":[{\"name\":\"bad__name_to\",\"queries\":[]}]}");
		try {
			// Without clearJSONFiles, the files loaded before are still used and the check stays
			// OK.
			assertEquals(ok, app.post("navigate/checkJSONFiles", "{}").body());
			assertEquals("{\"Profile\":\"OK\",\"Relation\":\"KO\"}", app.post("navigate/checkJSONFiles", "{\"clearJSONFiles\":true}").body());
		} finally {
			// Deleted in finally, so a failed assertion does not leave the bad pattern for later
			// checks.
			Files.delete(bad);
		}
		// Reloading after the delete gives OK again.
		assertEquals(ok, app.post("navigate/checkJSONFiles", "{\"clearJSONFiles\":true}").body());
	}

	@Test
	void internalTestGivesTheRegistryUrls() throws Exception {
		WebApp app = new WebApp();
		String notify = "enorelnav.stub.registry.3dnotifications", dashboard = "enorelnav.stub.registry.3ddashboard";
		// Set only for this test and cleared in finally, so other tests see the default registry
		// URLs.
		System.setProperty(notify, "http://localhost/enovia");
		try {
			JsonObject basic = app.post("navigate/internalTest", "{\"testId\":\"myURLsBasic\"}").json();
			assertEquals("http://localhost//api/notify http://localhost:8080/3ddashboard http://localhost:8080/3dportfolio", basic.getString("NochekURLS"));
			assertTrue(basic.getBoolean("URLtocheck"));
			// An empty dashboard URL makes URLtocheck false.
			System.setProperty(dashboard, "");
			assertFalse(app.post("navigate/internalTest", "{\"testId\":\"myURLsBasic\"}").json().getBoolean("URLtocheck"));
		} finally {
			System.clearProperty(notify);
			System.clearProperty(dashboard);
		}
		// A body without testId gets this plain text answer.
		assertEquals("internalTest : no pertinent test id", app.post("navigate/internalTest", "{}").body());
	}
}
