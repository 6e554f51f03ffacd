/*
 * Stand-in for the synchro-status service (stubs/, not the real service). It works out each
 * semantic relation's status from the sample index data (com.lanvebex.cv.query.SampleIndex): the
 * SR from srSourceId to srTargetId with the same role and semantics is "synchronized" when its
 * stamp equals the current cestamp of its target, else "not_synchronized"; an SR the data does not
 * hold, or one already marked "unknown", is "unknown". The status goes into myStampValue, and the
 * answer is 200 {"synchroStatus":[{parentRelationId, parentRelationType, role, semantics, source,
 * target, direction, subPath, seq, rank, status}]}.
 */
package com.lanvebex.enorelstatus.services;

import com.lanvebex.cv.query.SampleIndex;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

public class ENOStatusServices {

	public static Response doFullSS(ENOStatusTOS tos) throws Exception {
		SampleIndex index = SampleIndex.get();
		JsonArrayBuilder list = Json.createArrayBuilder();
		for (int i = 0; i < tos.getSRNbr(); i++) {
			ENOStatusSRDefinition sr = tos.getSR(i);
			if (!"unknown".equals(sr.myStampValue)) {
				sr.myStampValue = "unknown";
				for (JsonObject r : index.relations.values())
					if ("sr".equals(r.getString("kind")) && r.getString("from").equals(sr.mySRSourceId) && r.getString("to").equals(sr.mySRTargetId)
							&& r.getString("role", "").equals(sr.myRole) && r.getString("semantics", "").equals(sr.mySemantics))
						sr.myStampValue = Objects.equals(r.getString("stamp", null), index.attributes(sr.mySRTargetId).getString("cestamp", null))
								? "synchronized" : "not_synchronized";
			}
			list.add(Json.createObjectBuilder().add("parentRelationId", String.valueOf(sr.myParentRelationId))
					.add("parentRelationType", String.valueOf(sr.myParentRelationType)).add("role", String.valueOf(sr.myRole))
					.add("semantics", String.valueOf(sr.mySemantics)).add("source", String.valueOf(sr.mySRSourceId))
					.add("target", String.valueOf(sr.mySRTargetId)).add("direction", String.valueOf(sr.myDirection))
					.add("subPath", sr.mySubPathNumber).add("seq", sr.mySeqNumber).add("rank", sr.myRankNumber).add("status", sr.myStampValue));
		}
		return Response.ok(Json.createObjectBuilder().add("synchroStatus", list).build().toString(), MediaType.APPLICATION_JSON).build();
	}
}
