/*
 * Holds a parsed navigation response: a list of match results, the version as a string and an
 * infos object. Results start as an empty list; version and infos stay null until set.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.ArrayList;
import java.util.List;

public class CVNavigateResponse
{
    private List<CVNavigateResponseReturnMatchesResult> _results = new ArrayList<CVNavigateResponseReturnMatchesResult>();
    private String _version;
    private CVNavigateResponseInfos _infos;
    
	public List<CVNavigateResponseReturnMatchesResult> getResults()
	{
		return _results;
	}
	public void setResults(List<CVNavigateResponseReturnMatchesResult> results)
	{
		_results = results;
	}
	public String getVersion()
	{
		return _version;
	}
	public void setVersion(String version)
	{
		_version = version;
	}
	public CVNavigateResponseInfos getInfos()
	{
		return _infos;
	}
	public void setInfos(CVNavigateResponseInfos infos)
	{
		_infos = infos;
	}
}
