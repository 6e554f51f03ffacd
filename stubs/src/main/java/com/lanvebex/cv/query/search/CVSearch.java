/*
 * Stand-in for the product-data index's search query (stubs/, not the real index). It reads only
 * the terms [ds6w:i3dx]="<uri>" of the query (joined by OR) and answers, over the sample data of
 * SampleIndex, one hit per object whose ds6w:i3dx is one of those URIs: physicalid, ds6w:i3dx and
 * the selected predicates the object has.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.query.SampleIndex;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

public class CVSearch {
	private static final Pattern URI_TERM = Pattern.compile("\\[ds6w:i3dx\\]\\s*=\\s*\"([^\"]*)\"");

	public CVSearch(Context context) {
	}

	public JSONAnswer run(SearchQueryParam query) throws FederatedSearchException {
		List<String> uris = new ArrayList<>();
		for (Matcher m = URI_TERM.matcher(query.query == null ? "" : query.query); m.find();)
			uris.add(m.group(1));
		List<String> predicates = new ArrayList<>(List.of("ds6w:i3dx"));
		if (query.selectPredicate != null)
			query.selectPredicate.stream().filter(p -> !predicates.contains(p)).forEach(predicates::add);
		JSONAnswer answer = new JSONAnswer();
		SampleIndex index = SampleIndex.get();
		for (String id : index.objects.keySet())
			if (SampleIndex.values(index.attributes(id), "ds6w:i3dx").stream().anyMatch(uris::contains))
				answer.results.add(index.hit(id, predicates, null, null));
		return answer;
	}
}
