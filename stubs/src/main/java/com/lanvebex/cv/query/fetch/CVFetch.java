/*
 * Stand-in for the product-data index's fetch query (stubs/, not the real index). It answers over
 * the sample data of SampleIndex: one hit per known resource id, with physicalid, the selected
 * predicates the object has, the selected files (icon as type_icon_url, thumbnail_2d as
 * preview_url) and its CSLs of the selected types.
 */
package com.lanvebex.cv.query.fetch;

import com.lanvebex.cv.query.SampleIndex;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;

import matrix.db.Context;

public class CVFetch {

	public CVFetch(Context context) {
	}

	public JSONAnswer run(FetchQueryParam query) throws FederatedSearchException {
		SampleIndex index = SampleIndex.get();
		JSONAnswer answer = new JSONAnswer();
		for (String id : query.resourceID)
			if (index.knows(id))
				answer.results.add(index.hit(id, query.selectPredicate, query.selectFile, query.selectCSL));
		return answer;
	}
}
