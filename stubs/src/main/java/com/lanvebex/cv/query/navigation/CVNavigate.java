/*
 * Stand-in for the product-data index's navigation query (stubs/, not the real index). It answers
 * a version-3 navigate request over the sample data of SampleIndex.
 *
 * Request: input_physical_ids; primitives [{"navigate_<to|from>_<rel|sr>":{"id","mode"?,"type"?,
 * "filter":{rel_type, bo_type, rel_attrs, bo_attrs, role, semantics, sr_id}}}] (SR filter values
 * may hold comma-separated alternatives); orders {"<o>":[{"id","iter"?}]}; patterns
 * {"<key>":[{"id"|"orderid","iter"?}]}; patternTypeFilters {"<key>":{typesToReturn,
 * typesToNotReturn}}; attributes ([""] = none); fileAttributes (default icon and thumbnail_2d);
 * flags returnMatches | countsOnly | shortResults; patternFlags {"<key>":{"flags":["returnPaths"]}};
 * with_ghost_objects; select_csl.
 *
 * navigate_to_* from X follows the relations whose "from" is X to their "to" end, navigate_from_*
 * the relations whose "to" is X to their "from" end; X may itself be a relation, which leads to
 * its own end. iter k repeats a primitive (or a whole order) k times, feeding what it reached back
 * in, and keeps what every pass reached; the entries of one pattern key add up. A record is the
 * reached object, or with mode return_rel the relation crossed last, with "from" and "to".
 *
 * Answer: {"result":[{"input_object":{physicalid, attributes, csls?},"outputs":{"<key>":[records]
 * or {"count":n}}}],"version":3}, records carrying "matches", or "paths" when returnPaths is
 * asked; shortResults answers {"result":[{"input_object":"<id>","output_object":["<id>",...]}]}.
 */
package com.lanvebex.cv.query.navigation;

import com.lanvebex.cv.query.SampleIndex;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import matrix.db.Context;

public class CVNavigate {
	/** One way to a reached object: the relation crossed last, the path elements before the object, the matches on the way. */
	private record Step(String node, JsonObject relation, boolean returnRel, List<JsonObject> path, List<JsonObject> matches) {
	}

	private SampleIndex index;
	private JsonObject request;
	private final Map<Integer, Map.Entry<String, JsonObject>> primitives = new HashMap<>();
	private List<String> attributes;
	private List<String> files;
	private boolean withGhosts;

	public CVNavigate(Context context) {
	}

	public String run(InputStream requestStream) throws Exception {
		try (JsonReader reader = Json.createReader(requestStream)) {
			request = reader.readObject();
		}
		index = SampleIndex.get();
		for (JsonValue p : array(request, "primitives"))
			for (Map.Entry<String, JsonValue> e : p.asJsonObject().entrySet())
				primitives.put(e.getValue().asJsonObject().getInt("id"), new SimpleEntry<>(e.getKey(), e.getValue().asJsonObject()));
		attributes = strings(request.get("attributes"), false);
		files = request.containsKey("fileAttributes") ? strings(request.get("fileAttributes"), false) : List.of("icon", "thumbnail_2d");
		withGhosts = request.getBoolean("with_ghost_objects", false);
		List<String> flags = strings(request.get("flags"), false);
		JsonObject patterns = object(request, "patterns");

		JsonArrayBuilder results = Json.createArrayBuilder();
		for (String input : new LinkedHashSet<>(strings(request.get("input_physical_ids"), false))) {
			if (!index.knows(input))
				continue;
			if (flags.contains("shortResults")) {
				Set<String> reached = new LinkedHashSet<>();
				for (String key : patterns.keySet())
					evaluate(input, patterns.getJsonArray(key), key).forEach(s -> reached.add(s.node()));
				results.add(Json.createObjectBuilder().add("input_object", input).add("output_object", Json.createArrayBuilder(reached)));
				continue;
			}
			JsonObjectBuilder inputObject = node(input);
			if (request.containsKey("select_csl")) {
				JsonArrayBuilder csls = Json.createArrayBuilder();
				List<String> types = strings(request.get("select_csl"), false);
				for (JsonObject c : index.csls(input))
					if (types.contains(c.getString("type")))
						csls.add(c);
				inputObject.add("csls", csls);
			}
			JsonObjectBuilder outputs = Json.createObjectBuilder();
			for (String key : patterns.keySet()) {
				Map<String, List<Step>> records = new LinkedHashMap<>();
				for (Step s : evaluate(input, patterns.getJsonArray(key), key))
					records.computeIfAbsent(s.returnRel() ? s.relation().getString("id") : s.node(), k -> new ArrayList<>()).add(s);
				if (flags.contains("countsOnly")) {
					outputs.add(key, Json.createObjectBuilder().add("count", records.size()));
					continue;
				}
				boolean paths = strings(object(object(request, "patternFlags"), key).get("flags"), false).contains("returnPaths");
				JsonArrayBuilder list = Json.createArrayBuilder();
				for (Map.Entry<String, List<Step>> r : records.entrySet())
					list.add(record(r.getKey(), r.getValue(), paths));
				outputs.add(key, list);
			}
			results.add(Json.createObjectBuilder().add("input_object", inputObject).add("outputs", outputs));
		}
		JsonObjectBuilder answer = Json.createObjectBuilder().add("result", results);
		if (!flags.contains("shortResults"))
			answer.add("version", 3);
		return answer.build().toString();
	}

	/** Every way the entries of one pattern key reach an object from input, kept by the key's type filters. */
	private List<Step> evaluate(String input, JsonArray entries, String key) {
		List<Step> start = List.of(new Step(input, null, false, List.of(), List.of()));
		List<Step> reached = new ArrayList<>();
		for (JsonObject entry : entries.getValuesAs(JsonObject.class)) {
			if (entry.containsKey("orderid")) {
				List<JsonObject> order = array(object(request, "orders"), String.valueOf(entry.getInt("orderid"))).getValuesAs(JsonObject.class);
				reached.addAll(repeat(start, entry.getInt("iter", 1), steps -> {
					for (JsonObject o : order)
						steps = repeat(steps, o.getInt("iter", 1), s -> hops(s, o.getInt("id")));
					return steps;
				}));
			} else
				reached.addAll(repeat(start, entry.getInt("iter", 1), s -> hops(s, entry.getInt("id"))));
		}
		JsonObject filters = object(object(request, "patternTypeFilters"), key);
		List<String> toReturn = strings(filters.get("typesToReturn"), false), notToReturn = strings(filters.get("typesToNotReturn"), false);
		reached.removeIf(s -> s.node().equals(input) || (!toReturn.isEmpty() && toReturn.stream().noneMatch(t -> index.hasType(s.node(), t)))
				|| notToReturn.stream().anyMatch(t -> index.hasType(s.node(), t)));
		return reached;
	}

	/** Applies once to the steps, then again to what it newly reached, times times; returns all it reached. */
	private static List<Step> repeat(List<Step> steps, int times, UnaryOperator<List<Step>> once) {
		List<Step> all = new ArrayList<>();
		Set<String> expanded = new HashSet<>();
		steps.forEach(s -> expanded.add(s.node()));
		for (int i = 0; i < times && !steps.isEmpty(); i++) {
			List<Step> reached = once.apply(steps);
			all.addAll(reached);
			steps = reached.stream().filter(s -> expanded.add(s.node())).toList();
		}
		return all;
	}

	/** One hop of primitive id from each step. */
	private List<Step> hops(List<Step> steps, int id) {
		Map.Entry<String, JsonObject> primitive = primitives.get(id);
		List<Step> reached = new ArrayList<>();
		if (primitive == null)
			return reached;
		String name = primitive.getKey();
		JsonObject body = primitive.getValue();
		boolean to = name.startsWith("navigate_to_"), sr = name.endsWith("_sr");
		for (Step step : steps) {
			for (JsonObject r : index.relations.values()) {
				if (!r.getString(to ? "from" : "to").equals(step.node()) && !r.getString("id").equals(step.node()))
					continue;
				String end = r.getString(to ? "to" : "from");
				if (!r.getString("kind").equals(sr ? "sr" : "rel") || !accepts(r, end, body, sr)
						|| (!withGhosts && (index.isGhost(end) || index.isGhost(r.getString("id")))))
					continue;
				JsonObjectBuilder edge = Json.createObjectBuilder().add("primitive", name);
				if (sr)
					edge.add("role", r.getString("role", "")).add("semantics", r.getString("semantics", ""));
				else
					edge.add("rel_type", r.getString("type"));
				JsonObject e = edge.build();
				List<JsonObject> path = new ArrayList<>(step.path());
				path.add(pathNode(step.node()));
				path.add(e);
				List<JsonObject> matches = new ArrayList<>(step.matches());
				if (!matches.contains(e))
					matches.add(e);
				reached.add(new Step(end, r, "return_rel".equals(body.getString("mode", "")), path, matches));
			}
		}
		return reached;
	}

	private boolean accepts(JsonObject r, String end, JsonObject body, boolean sr) {
		JsonObject filter = object(body, "filter");
		if (body.containsKey("type") && !body.getString("type").equals(r.getString("type")))
			return false;
		for (String key : sr ? List.of("role", "semantics", "sr_id") : List.of("rel_type")) {
			List<String> allowed = strings(filter.get(key), sr);
			if (!allowed.isEmpty() && !allowed.contains(r.getString(key.equals("rel_type") ? "type" : key, "")))
				return false;
		}
		List<String> boTypes = strings(filter.get("bo_type"), false);
		if (!boTypes.isEmpty() && boTypes.stream().noneMatch(t -> index.hasType(end, t)))
			return false;
		return attributesMatch(filter.get("rel_attrs"), r.getString("id")) && attributesMatch(filter.get("bo_attrs"), end);
	}

	private boolean attributesMatch(JsonValue conditions, String id) {
		if (conditions == null || conditions.getValueType() != JsonValue.ValueType.ARRAY)
			return true;
		for (JsonObject c : conditions.asJsonArray().getValuesAs(JsonObject.class))
			if (!SampleIndex.values(index.attributes(id), c.getString("name", "")).contains(c.getString("value", "")))
				return false;
		return true;
	}

	private JsonObject record(String id, List<Step> ways, boolean paths) {
		Step first = ways.get(0);
		JsonObjectBuilder record = node(id);
		if (first.returnRel())
			record.add("from", node(first.relation().getString("from"))).add("to", node(first.relation().getString("to")));
		if (paths) {
			JsonArrayBuilder list = Json.createArrayBuilder();
			ways.forEach(w -> list.add(Json.createArrayBuilder(w.path())));
			record.add("paths", list);
		} else
			record.add("matches", Json.createArrayBuilder(first.matches()));
		return record.build();
	}

	/** An object (or relation) with physicalid, the requested attributes and files it has, and its ghost flag. */
	private JsonObjectBuilder node(String id) {
		JsonObjectBuilder node = Json.createObjectBuilder().add("physicalid", id);
		JsonObject a = index.attributes(id);
		for (String name : attributes)
			if (!name.equals("physicalid") && a.containsKey(name))
				node.add(name, a.get(name));
		for (String f : files)
			if (index.files(id).containsKey(f))
				node.add(SampleIndex.FILE_ATTRIBUTES.get(f), index.files(id).getString(f));
		if (index.isGhost(id))
			node.add("ghost", true);
		return node;
	}

	private JsonObject pathNode(String id) {
		JsonObjectBuilder node = Json.createObjectBuilder().add("physicalid", id);
		if (index.attributes(id).containsKey("ds6w:label"))
			node.add("ds6w:label", index.attributes(id).get("ds6w:label"));
		return node.build();
	}

	/** The non-empty strings of a JSON array, each split on commas if alternatives. */
	private static List<String> strings(JsonValue value, boolean alternatives) {
		List<String> result = new ArrayList<>();
		if (value != null && value.getValueType() == JsonValue.ValueType.ARRAY)
			for (JsonValue v : value.asJsonArray())
				if (v instanceof JsonString)
					for (String s : alternatives ? Arrays.asList(((JsonString) v).getString().split(",")) : List.of(((JsonString) v).getString()))
						if (!s.trim().isEmpty())
							result.add(s.trim());
		return result;
	}

	private static JsonObject object(JsonObject parent, String key) {
		JsonValue v = parent.get(key);
		return v != null && v.getValueType() == JsonValue.ValueType.OBJECT ? v.asJsonObject() : JsonValue.EMPTY_JSON_OBJECT;
	}

	private static JsonArray array(JsonObject parent, String key) {
		JsonValue v = parent.get(key);
		return v != null && v.getValueType() == JsonValue.ValueType.ARRAY ? v.asJsonArray() : JsonValue.EMPTY_JSON_ARRAY;
	}
}
