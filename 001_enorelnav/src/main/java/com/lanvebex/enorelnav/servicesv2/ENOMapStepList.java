/*
 * Keeps ENOMapStep records in the order they are added, through a synchronized add that drops
 * nulls.
 */
package com.lanvebex.enorelnav.servicesv2;

import java.util.ArrayList;
import java.util.List;

public class ENOMapStepList
{
    private List<ENOMapStep> _fullImportSteps;

    public ENOMapStepList() 
    {
        _fullImportSteps = new ArrayList<ENOMapStep>();
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<ENOMapStep> getFullImportSteps() {
        return _fullImportSteps;
    }  

    public synchronized void addFullImportStep(ENOMapStep fullimportstep)
    {
        if(fullimportstep != null)
        {
            _fullImportSteps.add(fullimportstep);
        }    
    }
}
