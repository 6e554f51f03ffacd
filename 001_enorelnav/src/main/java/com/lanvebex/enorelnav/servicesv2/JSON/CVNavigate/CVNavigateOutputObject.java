/*
 * Extends the navigated object with the matches it satisfied and a list of paths, each path being
 * a list of output objects. It also holds references to two other output objects, exposed as to
 * and from. All four are replaced wholesale by their setters.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.ArrayList;
import java.util.List;

public class CVNavigateOutputObject extends CVNavigateObject
{
    private List<CVNavigateMatch> _matches = new ArrayList<CVNavigateMatch>();
    private List<List<CVNavigateOutputObject>> _paths = new ArrayList<List<CVNavigateOutputObject>>();
    private CVNavigateOutputObject _to;
    private CVNavigateOutputObject _from;
    
	public List<CVNavigateMatch> getMatches()
	{
		return _matches;
	}
	public void setMatches(List<CVNavigateMatch> addedMatches)
	{
		_matches = addedMatches;
	}
	public List<List<CVNavigateOutputObject>> getPaths()
	{
		return _paths;
	}
	public void setPaths(List<List<CVNavigateOutputObject>> paths)
	{
		_paths = paths;
	}
	public CVNavigateOutputObject getToObject()
	{
		return _to;
	}
	public void setToObject(CVNavigateOutputObject toObject)
	{
		_to = toObject;
	}
	public CVNavigateOutputObject getFromObject()
	{
		return _from;
	}
	public void setFromObject(CVNavigateOutputObject fromObject)
	{
		_from = fromObject;
	}
}
