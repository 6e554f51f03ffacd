/*
 * Stand-in for the platform dictionary's factory (stubs/, not the real dictionary). The classes
 * and their parents come from the system property enorelnav.stub.typeParents: "type=parent"
 * pairs separated by commas, an empty parent for a root class.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.HashMap;
import java.util.Map;

public class IPLMDictionaryPublicFactory {

	public IPLMDictionaryPublicItf getDictionary() {
		Map<String, String> parents = new HashMap<>();
		for (String pair : System.getProperty("enorelnav.stub.typeParents", "Drawing=Document,Specification=Document,Document=,Part=").split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				parents.put(kv[0].trim(), kv[1].trim());
		}
		return (context, type) -> parents.containsKey(type) ? new DictionaryClass(type, parents) : null;
	}

	private static class DictionaryClass implements IPLMDictionaryPublicClassItf {
		private final String name;
		private final Map<String, String> parents;

		DictionaryClass(String name, Map<String, String> parents) {
			this.name = name;
			this.parents = parents;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public IPLMDictionaryPublicEntityItf getParent(matrix.db.Context context) {
			String parent = parents.get(name);
			return parent == null || parent.isEmpty() ? null : new DictionaryClass(parent, parents);
		}
	}
}
