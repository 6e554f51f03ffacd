/*
 * Groups what one navigation step produced in four lists: an object list and a relation list, plus
 * a CSL object list and a second relation list for the CSL side. ENOMapStepList collects these
 * steps in the order they are added.
 */
package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapCSLObject;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapObject;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapRelation;

import java.util.ArrayList;
import java.util.List;

public class ENOMapStep
{
    private List<ENORelNavMapObject> _stepObjects;
    private List<ENORelNavMapRelation> _stepLinks;
    private List<ENORelNavMapCSLObject> _cslObjects;
    private List<ENORelNavMapRelation> _cslLinks;

    /**
     * All four lists start empty, so a step can be filled by adding to the lists the getters
     * return; each setter replaces a list by reference.
     */
    public ENOMapStep()
    {
        _stepObjects = new ArrayList<>();
        _stepLinks = new ArrayList<ENORelNavMapRelation>();
        _cslObjects = new ArrayList<>();
        _cslLinks = new ArrayList<ENORelNavMapRelation>();
    }

    public List<ENORelNavMapObject> getStepObjects() {
        return _stepObjects;
    }
    public void setStepObjects(List<ENORelNavMapObject> stepObjects) {
        this._stepObjects = stepObjects;
    }
    public List<ENORelNavMapRelation> getStepLinks() {
        return _stepLinks;
    }
    public void setStepLinks(List<ENORelNavMapRelation> stepLinks) {
        this._stepLinks = stepLinks;
    }
    
    public List<ENORelNavMapCSLObject> getStepCSLObjects() {
        return _cslObjects;
    }
    public void setStepCSLObjects(List<ENORelNavMapCSLObject> cslObjects) {
        this._cslObjects = cslObjects;
    }
    /**
     * CSL links use the same relation type as step links but are kept in a separate list.
     */
    public List<ENORelNavMapRelation> getStepCSLLinks() {
        return _cslLinks;
    }
    public void setStepCSLLinks(List<ENORelNavMapRelation> cslLinks) {
        this._cslLinks = cslLinks;
    }
}
