/*
 * Groups the objects and links found in one import step, in their REST response form.
 * ENOMapSession collects these steps in order through addFullImportStep, ignoring null. Both lists
 * start empty and can be replaced through their setters.
 */
package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapObject;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapRelation;

import java.util.ArrayList;
import java.util.List;

public class ENOMapStep {

    private List<ENORelNavMapObject> _stepObjects = new ArrayList<>();
    private List<ENORelNavMapRelation> _stepLinks = new ArrayList<>();

    public List<ENORelNavMapObject> getStepObjects() {
        return _stepObjects;
    }

    public void setStepObjects(List<ENORelNavMapObject> stepObjects) {
        _stepObjects = stepObjects;
    }

    public List<ENORelNavMapRelation> getStepLinks() {
        return _stepLinks;
    }

    public void setStepLinks(List<ENORelNavMapRelation> stepLinks) {
        _stepLinks = stepLinks;
    }


}
