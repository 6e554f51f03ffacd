/*
 * Describes one relation of a navigation pattern: its name, a map of localized labels, a
 * compute-path string, flags for instance management and reflexive handling, and lists of input
 * types to keep, queries and display name attributes. It is a mutable bean. The three lists start
 * empty so callers can add to them directly, while the label map and the strings start null.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ENORelNavPatternsRelation
{
    private String _name;
    private Map<String, String> _nls;
    private String _computePath;
    private boolean _isInstanceMananagement;
    private boolean _isReflexive;
    /**
     * The list getters return the live lists, so adding through getKeepInputTypes, getQueries or
     * getDisplay_name_attributes changes this relation. A setter replaces the whole list, and
     * passing null makes the matching getter return null.
     */
    private List<String> _keepInputTypes = new ArrayList<String>();
    private List<ENORelNavPatternsQuery> _queries = new ArrayList<ENORelNavPatternsQuery>();
    private List<String> _display_name_attributes = new ArrayList<String>();
    
    public ENORelNavPatternsRelation()
    {
        super();
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String str)
    {
        this._name = str;
    }

    public Map<String, String>  getNls()
    {
        return _nls;
    }

    public void setNls(Map<String, String>  nls)
    {
        this._nls = nls;
    }

    public String getComputePath()
    {
        return _computePath;
    }

    public void setComputePath(String str)
    {
        this._computePath = str;
    }

    public boolean isInstanceMananagement()
    {
        return _isInstanceMananagement;
    }

    public void setIsInstanceMananagement(boolean b)
    {
        this._isInstanceMananagement = b;
    }
    
    public List<ENORelNavPatternsQuery> getQueries()
    {
        return _queries;
    }

    public void setQueries(List<ENORelNavPatternsQuery> q)
    {
        this._queries = q;
    }

     public boolean isReflexiveManaged()
     {
         return _isReflexive;
     }
    
     public void setIsReflexiveManaged(boolean b)
     {
         this._isReflexive = b;
     }

     public List<String> getKeepInputTypes() {
         return _keepInputTypes;
     }

     public void setKeepInputTypes(List<String> list) {
         this._keepInputTypes = list;
     }

    public List<String> getDisplay_name_attributes()
    {
        return _display_name_attributes;
    }

    public void setDisplay_name_attributes(List<String> display_name_attributes)
    {
        this._display_name_attributes = display_name_attributes;
    }
}
