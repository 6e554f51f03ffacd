/* Stand-in for the index's query (stubs/, not the real index). */
package com.lanvebex.cv.query.search;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;

import matrix.db.Context;

public class CVSearch {

	public CVSearch(Context context) {
	}

	public JSONAnswer run(SearchQueryParam query) throws FederatedSearchException {
		throw new UnsupportedOperationException("not written yet");
	}
}
