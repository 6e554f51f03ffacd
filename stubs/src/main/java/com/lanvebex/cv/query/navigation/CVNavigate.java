/* Stand-in for the index's navigation query (stubs/, not the real index). */
package com.lanvebex.cv.query.navigation;

import java.io.InputStream;

import matrix.db.Context;

public class CVNavigate {

	public CVNavigate(Context context) {
	}

	public String run(InputStream request) throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}
}
