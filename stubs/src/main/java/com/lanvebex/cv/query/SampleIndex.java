/*
 * Stand-in for the product-data index (stubs/, not the real index): the sample data that the
 * index stand-ins (CVNavigate, CVFetch, CVSearch, CVSearchCSL) and the synchro-status stand-in
 * answer from. It is read once, from the file named by the system property
 * enorelnav.stub.indexData, else from enorelnav-index.json on the class path.
 *
 * Format: {"objects":[{"physicalid","ghost"?,"attributes":{name: string or [strings]},
 * "files"?:{"icon","thumbnail_2d"},"csls"?:[{"id","uri","type","service"}]}],
 * "relations":[{"id","kind":"rel"|"sr","type","from","to","role"?,"semantics"?,"sr_id"?,
 * "stamp"?,"attributes"?}]}. A relation listed also as an object (an instance) takes that
 * object's attributes. An SR's stamp is the cestamp of its "to" end when it was last synchronised.
 */
package com.lanvebex.cv.query;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SampleIndex {
	/** Hit and record attribute names of the selectable files. */
	public static final Map<String, String> FILE_ATTRIBUTES = Map.of("icon", "type_icon_url", "thumbnail_2d", "preview_url");

	private static SampleIndex instance;

	public final Map<String, JsonObject> objects = new LinkedHashMap<>();
	public final Map<String, JsonObject> relations = new LinkedHashMap<>();

	/** The sample data; a failure to read it is the index's failure. */
	public static synchronized SampleIndex get() throws FederatedSearchException {
		if (instance == null) {
			String file = System.getProperty("enorelnav.stub.indexData");
			try (InputStream in = file != null ? new FileInputStream(file) : SampleIndex.class.getResourceAsStream("/enorelnav-index.json");
					JsonReader reader = Json.createReader(in)) {
				JsonObject data = reader.readObject();
				SampleIndex index = new SampleIndex();
				for (JsonValue o : data.getJsonArray("objects"))
					index.objects.put(o.asJsonObject().getString("physicalid"), o.asJsonObject());
				for (JsonValue r : data.getJsonArray("relations"))
					index.relations.put(r.asJsonObject().getString("id"), r.asJsonObject());
				instance = index;
			} catch (Exception e) {
				throw new FederatedSearchException("Cannot read the sample index data: " + e);
			}
		}
		return instance;
	}

	public boolean knows(String id) {
		return objects.containsKey(id) || relations.containsKey(id);
	}

	/** The attributes of an object, or of a relation not listed as an object. */
	public JsonObject attributes(String id) {
		return member(objects.containsKey(id) ? objects.get(id) : relations.get(id), "attributes");
	}

	public boolean isGhost(String id) {
		return objects.containsKey(id) && objects.get(id).getBoolean("ghost", false);
	}

	/** The file names of an object, by selectable file name. */
	public JsonObject files(String id) {
		return member(objects.get(id), "files");
	}

	private static JsonObject member(JsonObject holder, String name) {
		JsonObject member = holder == null ? null : holder.getJsonObject(name);
		return member == null ? JsonValue.EMPTY_JSON_OBJECT : member;
	}

	public List<JsonObject> csls(String id) {
		JsonObject o = objects.get(id);
		return o == null || o.getJsonArray("csls") == null ? List.of() : o.getJsonArray("csls").getValuesAs(JsonObject.class);
	}

	/** True when the type is the object's ds6w:type or a segment of its taxonomy path. */
	public boolean hasType(String id, String type) {
		JsonObject a = attributes(id);
		return type.equals(a.getString("ds6w:type", null)) || Arrays.asList(a.getString("taxonomies", "").split("/")).contains(type);
	}

	/** The values of an attribute as strings: one for a string, each element for an array, none if absent. */
	public static List<String> values(JsonObject attributes, String name) {
		JsonValue v = attributes.get(name);
		List<String> result = new ArrayList<>();
		if (v instanceof JsonString)
			result.add(((JsonString) v).getString());
		else if (v != null && v.getValueType() == JsonValue.ValueType.ARRAY)
			v.asJsonArray().getValuesAs(JsonString.class).forEach(s -> result.add(s.getString()));
		return result;
	}

	/** An index hit for id: physicalid, the predicates and files it has, and its CSLs of the given types. */
	public JSONHit hit(String id, List<String> predicates, List<String> files, List<String> cslTypes) {
		JSONHit hit = new JSONHit();
		addHitAttribute(hit, "physicalid", id);
		for (String p : predicates != null ? predicates : List.<String>of())
			if (!p.equals("physicalid"))
				values(attributes(id), p).forEach(v -> addHitAttribute(hit, p, v));
		for (String f : files != null ? files : List.<String>of())
			if (FILE_ATTRIBUTES.containsKey(f) && files(id).containsKey(f))
				addHitAttribute(hit, FILE_ATTRIBUTES.get(f), files(id).getString(f));
		for (JsonObject c : csls(id)) {
			if (cslTypes != null && cslTypes.contains(c.getString("type"))) {
				JSONHit.CSL csl = new JSONHit.CSL();
				csl.id = c.getString("id");
				csl.URI = c.getString("uri");
				csl.type = c.getString("type");
				csl.service = c.getString("service");
				hit.csls.add(csl);
			}
		}
		return hit;
	}

	private static void addHitAttribute(JSONHit hit, String name, String value) {
		JSONHit.HitAttribute a = new JSONHit.HitAttribute();
		a.name = name;
		a.value.add(value);
		hit.attributes.add(a);
	}
}
