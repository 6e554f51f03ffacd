/* Stand-in for one hit of an index answer (stubs/, not the real index). */
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONHit {
	public List<HitAttribute> attributes = new ArrayList<>();
	public List<CSL> csls = new ArrayList<>();

	/** One attribute; a multi-valued attribute comes as several HitAttributes of one name. */
	public static class HitAttribute {
		public String name;
		public List<Object> value = new ArrayList<>();

		public String getName() {
			return name;
		}

		public String getValue() {
			return value.isEmpty() ? null : String.valueOf(value.get(0));
		}
	}

	/** A cross-service link held by the hit's object. */
	public static class CSL {
		public String id;
		public String URI;
		public String type;
		public String service;
	}
}
