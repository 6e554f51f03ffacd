/*
 * Stand-in for the product-data index's CSL search (stubs/, not the real index). It answers, over
 * the sample data of SampleIndex, one hit per object holding a CSL of a selected type to one of
 * the given URIs: physicalid, the selected predicates the object has, and those CSLs.
 */
package com.lanvebex.cv.query.search.csl;

import com.lanvebex.cv.query.SampleIndex;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParam;

import matrix.db.Context;

public class CVSearchCSL {

	public CVSearchCSL(Context context) {
	}

	public JSONAnswer run(CSLQueryParam query) throws FederatedSearchException {
		SampleIndex index = SampleIndex.get();
		JSONAnswer answer = new JSONAnswer();
		for (String id : index.objects.keySet()) {
			JSONHit hit = index.hit(id, query.selectPredicate, null, query.selectedCSLType);
			hit.csls.removeIf(c -> !query.URIs.contains(c.URI));
			if (!hit.csls.isEmpty())
				answer.results.add(hit);
		}
		return answer;
	}
}
