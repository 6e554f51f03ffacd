/*
 * Holds one user's navigation preferences as plain mutable state: a language string, four boolean
 * mode flags, and three string lists for included relations, excluded relations and attributes for
 * view. ENORelNavCaddie creates these objects and stores them in the HTTP session, so values set
 * in one request are read back in later requests of the same session and service version.
 */
package com.lanvebex.enorelnav.servicesv2;

import java.util.ArrayList;
import java.util.List;

public class ENOMapSessionPreferences
{
    private String _lang;
    private boolean _ghostMode;
    private boolean _computeWithInstances;
    private boolean _publicationsMode;
    private boolean _allRelationsMode;
    private List<String> _includedRelations;
    private List<String> _excludedRelations;
    private List<String> _attributesForView;
    
	public ENOMapSessionPreferences()
    {
        super();
        // The three lists start empty rather than null, so callers can read or add to them
        // straight away; a setter can still replace one with null.
        setRelations(new ArrayList<String>());
        setExcludedRelations(new ArrayList<String>());
        setAttributesForView(new ArrayList<String>());
    }

    public String getLang() {
        return _lang;
    }

    public void setLang(String lang) {
        this._lang = lang;
    }
	public boolean isComputedWithInstances() {
        return _computeWithInstances;
    }
    public void setIsComputedWithInstances(boolean computedWithInstances) {
        this._computeWithInstances = computedWithInstances;
    } 
	
	public boolean isGhostMode() {
        return _ghostMode;
    }
    public void setGhostMode(boolean ghostmode) {
        this._ghostMode = ghostmode;
    }

    public boolean isPublicationsMode() {
        return _publicationsMode;
    }
    public void setPublicationsMode(boolean publicationsMode) {
        this._publicationsMode = publicationsMode;
    }
    
    public boolean isAllRelationsMode() {
        return _allRelationsMode;
    }    
	public void setAllRelationsMode(boolean allRelationsMode) {
        this._allRelationsMode = allRelationsMode;
    }
    
    public List<String> getRelations() {
        return _includedRelations;
    }   
	/**
	 * The relations getter and setter work on the included-relations list, and the list passed in
	 * is kept by reference, not copied, so later changes made by the caller show here.
	 */
	public void setRelations(List<String> relations) 
	{
        this._includedRelations = relations;
    }

    public List<String> getExcludedRelations() {
        return _excludedRelations;
    }
    public void setExcludedRelations(List<String> excludedRelations) 
    {
        this._excludedRelations = excludedRelations;
    }
    
    public List<String> getAttributesForView() {
        return _attributesForView;
    }
    public void setAttributesForView(List<String> attributesForView) {
        this._attributesForView = attributesForView;
    }
}
