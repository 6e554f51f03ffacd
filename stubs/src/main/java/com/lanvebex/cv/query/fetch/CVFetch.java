/* Stand-in for the index's query (stubs/, not the real index). */
package com.lanvebex.cv.query.fetch;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;

import matrix.db.Context;

public class CVFetch {

	public CVFetch(Context context) {
	}

	public JSONAnswer run(FetchQueryParam query) throws FederatedSearchException {
		throw new UnsupportedOperationException("not written yet");
	}
}
