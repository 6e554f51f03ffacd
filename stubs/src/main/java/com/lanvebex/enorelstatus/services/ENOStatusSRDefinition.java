/* Stand-in for the synchro-status service's semantic relation (stubs/, not the real service). */
package com.lanvebex.enorelstatus.services;

import java.util.Objects;

public class ENOStatusSRDefinition {
	public int myRankNumber;
	public int mySubPathNumber;
	public int mySeqNumber;
	public String myParentRelationId;
	public String myParentRelationType;
	public String myRole;
	public String mySemantics;
	public String mySRSourceId;
	public String mySRTargetId;
	public String myDirection;
	public String myStampValue = "";

	public ENOStatusSRDefinition(String parentRelationId, String parentRelationType, String role, String semantics,
			String srSourceId, String physicalRelationId, String srTargetId, String direction, String status) {
		myParentRelationId = parentRelationId;
		myParentRelationType = parentRelationType;
		myRole = role;
		mySemantics = semantics;
		mySRSourceId = srSourceId;
		mySRTargetId = srTargetId;
		myDirection = direction;
	}

	/** Same parent relation, role, semantics and ends. */
	public boolean isTheSameOne(ENOStatusSRDefinition other) {
		return other != null && Objects.equals(myParentRelationId, other.myParentRelationId) && Objects.equals(myRole, other.myRole)
				&& Objects.equals(mySemantics, other.mySemantics) && Objects.equals(mySRSourceId, other.mySRSourceId)
				&& Objects.equals(mySRTargetId, other.mySRTargetId);
	}
}
