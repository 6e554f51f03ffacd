/* Stand-in for an index answer (stubs/, not the real index). */
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONAnswer {
	public List<JSONHit> results = new ArrayList<>();

	public int getNbHit() {
		return results.size();
	}

	public JSONHit getHit(int index) {
		return results.get(index);
	}
}
