/* Stand-in for the synchro-status service's request (stubs/, not the real service). */
package com.lanvebex.enorelstatus.services;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class ENOStatusTOS {
	public Context myContext;
	private final List<ENOStatusSRDefinition> srs = new ArrayList<>();

	public void addSR(ENOStatusSRDefinition sr) {
		srs.add(sr);
	}

	public int getSRNbr() {
		return srs.size();
	}

	public ENOStatusSRDefinition getSR(int index) {
		return srs.get(index);
	}
}
