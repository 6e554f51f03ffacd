/* Stand-in for the index's query (stubs/, not the real index). */
package com.lanvebex.cv.query.search.csl;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;

import matrix.db.Context;

public class CVSearchCSL {

	public CVSearchCSL(Context context) {
	}

	public JSONAnswer run(CSLQueryParam query) throws FederatedSearchException {
		throw new UnsupportedOperationException("not written yet");
	}
}
