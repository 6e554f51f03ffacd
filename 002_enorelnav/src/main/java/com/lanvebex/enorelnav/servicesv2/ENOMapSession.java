/*
 * Holds the state of one map session: objects keyed by physical id, relations keyed by relation
 * name, relation filter lists, the attributes to show, mode flags and the recorded import steps.
 * The add-and-get methods deduplicate by key and return the stored instance, so callers should
 * keep using what they return. The relation query methods each iterate a copy of the relation map,
 * and results are deduplicated by relation name. getReference and getReferencesToComputeInstances
 * resolve instances to their reference objects through the object map.
 */
package com.lanvebex.enorelnav.servicesv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ENOMapSession {

    /**
     * The remaining fields are plain session state: language, mode flags, the two relation maps,
     * relation filters and view attributes.
     */
    private String _sessionName;
    private String _lang;
    private boolean _computeWithInstances;
    private boolean _ghostMode;
    private boolean _publicationsMode;
    private boolean _allRelationsMode;

    /**
     * Key is ENOMapObject.getPhysicalId().
     */
    private Map<String, ENOMapObject> _ENOMapObjectMap;
    /**
     * Key is ENOMapRelation.getName(), so the two mirrored forms of one link are stored as
     * separate entries.
     */
    private Map<String, ENOMapRelation> _ENOMapRelationMap;

    private List<String> _includedRelations;
    private List<String> _excludedRelations;

    private List<String> _attributesForView;

    /**
     * Has no setter and is never replaced; clear() does not empty it.
     */
    private List<ENOMapStep> _fullImportSteps;

    /**
     * Constructs an empty ENOMapSession.
     */
    public ENOMapSession() {
        // Both constructors create every collection so that later getters and clear() never meet a
        // null; _lang stays null and all flags start false.
        this.setSessionName("");
        this.setMapObjects(new HashMap<String, ENOMapObject>());
        this.setMapLinks(new HashMap<>());
        this.setRelations(new ArrayList<String>());
        this.setExcludedRelations(new ArrayList<String>());

        this.setAttributesForView(new ArrayList<String>());

        this._fullImportSteps = new ArrayList<>();
    }


    /**
     * Constructs an empty ENOMapSession with the given name.
     */
    public ENOMapSession(String sessionName) {
        this.setSessionName(sessionName);
        this.setMapObjects(new HashMap<>());
        this.setMapLinks(new HashMap<>());
        this.setExcludedRelations(new ArrayList<String>());
        this.setRelations(new ArrayList<String>());

        this.setAttributesForView(new ArrayList<String>());

        this._fullImportSteps = new ArrayList<>();
    }

    /**
     * Gets Session Name.
     */
    public String getSessionName() {
        return _sessionName;
    }

    /**
     * Sets Session Name.
     */
    public void setSessionName(String session) {
        this._sessionName = session;
    }

    /**
     * Gets Lang.
     */
    public String getLang() {
        return _lang;
    }

    /**
     * Sets Lang.
     */
    public void setLang(String lang) {
        this._lang = lang;
    }

    /**
     * Gets IsComputedWithInstances.
     */
    public boolean isComputedWithInstances() {
        return _computeWithInstances;
    }

    /**
     * Sets IsComputedWithInstances.
     */
    public void setIsComputedWithInstances(boolean isComputeWithInstances) {
        this._computeWithInstances = isComputeWithInstances;
    }

    /**
     * Gets Ghost mode.
     */
    public boolean isGhostMode() {
        return _ghostMode;
    }

    /**
     * Sets Ghost mode.
     */
    public void setGhostMode(boolean isGhostMode) {
        this._ghostMode = isGhostMode;
    }

    /**
     * Gets PublicationsMode.
     */
    public boolean isPublicationsMode() {
        return _publicationsMode;
    }

    /**
     * Sets PublicationsMode.
     */
    public void setPublicationsMode(boolean isPublicationsMode) {
        this._publicationsMode = isPublicationsMode;
    }

    public boolean isAllRelationsMode() {
        return _allRelationsMode;
    }

    public void setAllRelationsMode(boolean allRelationsMode) {
        this._allRelationsMode = allRelationsMode;
    }

    /**
     * Gets map objects.
     */
    public Map<String, ENOMapObject> getMapObjects() {
        return _ENOMapObjectMap;
    }

    /**
     * Sets map objects.
     */
    public void setMapObjects(Map<String, ENOMapObject> mapObjects) {
        this._ENOMapObjectMap = mapObjects;
    }

    /**
     * Gets map links.
     */
    public Map<String, ENOMapRelation> getMapLinks() {
        return _ENOMapRelationMap;
    }

    /**
     * Sets map links.
     */
    public void setMapLinks(Map<String, ENOMapRelation> mapLinks) {
        this._ENOMapRelationMap = mapLinks;
    }

    /**
     * Gets Relations
     */
    public List<String> getRelations() {
        return _includedRelations;
    }

    /**
     * Sets Relations.
     */
    public void setRelations(List<String> relations) {
        this._includedRelations = relations;
    }

    /**
     * Gets Excluded relations set
     */
    public List<String> getExcludedRelations() {
        return _excludedRelations;
    }

    /**
     * Sets Excluded relations set
     */
    public void setExcludedRelations(List<String> excludedRelations) {
        this._excludedRelations = excludedRelations;
    }

    /**
     * Gets Attributes for view.
     */
    public List<String> getAttributesForView() {
        return _attributesForView;
    }

    /**
     * Sets Attributes for view.
     */
    public void setAttributesForView(List<String> attributesForView) {
        this._attributesForView = attributesForView;
    }

    /**
     * import steps get/set
     */
    public List<ENOMapStep> getFullImportSteps() {
        return _fullImportSteps;
    }

    public void addFullImportStep(ENOMapStep step) {
        if (step != null)
            _fullImportSteps.add(step);

    }


    /**
     * Collections are emptied in place, so lists handed out earlier by getters see the empty
     * content. The session name, language, all-relations mode and import steps are left as they
     * were.
     */
    public void clear() {
        _ENOMapObjectMap.clear();
        _ENOMapRelationMap.clear();
        _attributesForView.clear();
        _includedRelations.clear();

        this.setIsComputedWithInstances(false);
        this.setPublicationsMode(false);
        this.setGhostMode(false);
        this._excludedRelations.clear();
    }

    /**
     * Returns Specific map object if exists.
     */
    public ENOMapObject getMapObject(String physicalId) {
        ENOMapObject mapObject = null;
        // Returns null for an unknown id.
        if (_ENOMapObjectMap.containsKey(physicalId)) {
            mapObject = _ENOMapObjectMap.get(physicalId);
        }
        return mapObject;
    }

    /**
     * Adds Map Object if not existing in the map and returns it.
     */
    public ENOMapObject addAndGetMapObject(String physicalId, Map<String, Object> attributes, boolean updateInstancesList) {
        // For an existing object the attribute map is swapped only when updateInstancesList is
        // true; otherwise the passed attributes are ignored. Already cached name, type or taxonomy
        // on that object are not reset by the swap.
        ENOMapObject mapObject = this.getMapObject(physicalId);
        if (mapObject != null) {
            if (updateInstancesList) {
                /* We update the custom attributes */
                mapObject.setCustomAttributes(attributes);
            }
        } else {
            mapObject = new ENOMapObject();
            mapObject.setPhysicalId(physicalId);
            mapObject.setCustomAttributes(attributes);
            /* Add mapObject to Map of objects */
            _ENOMapObjectMap.put(physicalId, mapObject);

        }
        return mapObject;
    }

    /**
     * Returns Specific map link if exists.
     */
    public ENOMapRelation getRelation(String name) {
        ENOMapRelation mapRelation = null;
        // A null or empty name returns null before touching the map.
        if (name == null || name.isEmpty()) return null;

        if (_ENOMapRelationMap.containsKey(name)) {
            mapRelation = _ENOMapRelationMap.get(name);
        }
        return mapRelation;
    }


    /**
     * Returns Specific map link if exists.
     */
    private ENOMapRelation getRelation(ENOMapRelation relation) {
        ENOMapRelation mapRelation = null;
        if (relation != null) {
            String name = relation.getName();
            if (_ENOMapRelationMap.containsKey(name)) {
                mapRelation = _ENOMapRelationMap.get(name);
            }
        }
        return mapRelation;
    }

    /**
     * Adds Map Relation if not existing in the map and returns it.
     */
    public ENOMapRelation addAndGetMapRelation(ENOMapRelation relation) {
        // Deduplication is by name, so the first stored relation with that name wins. The argument
        // must not be null: the lookup then yields null and relation.getName() throws
        // NullPointerException.
        ENOMapRelation mapRelation = this.getRelation(relation);
        if (mapRelation != null) {
            return mapRelation;
        } else {
            _ENOMapRelationMap.put(relation.getName(), relation);
            return relation;
        }
    }

    /**
     * Returns list of ENOMapRelation existing between the provided objects
     * the list does not contains any duplicate
     *
     * @param sourceIds
     * @return
     */
    public List<ENOMapRelation> getRelationsBetweenObjects(List<String> sourceIds) {
        // For every ordered pair of ids, including an id paired with itself so self-links are
        // found, this scans all relations; cost grows as ids² × relations. Example with ids [A,B]:
        // pairs AA, AB, BA and BB are checked.
        List<ENOMapRelation> resMapRelationList = new ArrayList<>();
        Set<String> resMapRelationsNamesSet = new HashSet<>();
        Map<String, ENOMapRelation> mapRelationMap = new HashMap<>(_ENOMapRelationMap); // to prevent concurrentModification

        for (String sourceId : sourceIds) {
            for (String targetId : sourceIds) {
                Set<String> mapRelationMapKeys = mapRelationMap.keySet();
                for (String key : mapRelationMapKeys) {
                    ENOMapRelation relation = mapRelationMap.get(key);
                    if (relation.getSource().equals(sourceId) && relation.getTarget().equals(targetId)) {
                        if (!resMapRelationsNamesSet.contains(relation.getName())) {
                            resMapRelationList.add(relation);
                            resMapRelationsNamesSet.add(relation.getName());
                        }
                    }
                }
            }
        }
        return resMapRelationList;
    }


    /**
     * Returns list of ENOMapRelation that starts from a given source in the list
     * @param sourceIds
     * @return
     */
    public List<ENOMapRelation> getRelationsFromSources(List<String> sourceIds) {
        // Only the source has to be in the list; the target may be any object.
        List<ENOMapRelation> resMapRelationList = new ArrayList<>();
        Set<String> resMapRelationsNamesSet = new HashSet<>();
        Map<String, ENOMapRelation> mapRelationMap = new HashMap<>(_ENOMapRelationMap); // to prevent concurrentModification

        for (String sourceId : sourceIds) {
            for (Map.Entry mapElement : mapRelationMap.entrySet()) {
                ENOMapRelation relation = (ENOMapRelation) mapElement.getValue();
                String relationName = relation.getName();
                if (relation.getSource().equals(sourceId)) {
                    if (!resMapRelationsNamesSet.contains(relationName)) {
                        resMapRelationList.add(relation);
                        resMapRelationsNamesSet.add(relationName);
                    }
                }
            }
        }
        return resMapRelationList;
    }


    /**
     * Return List of ENOMapRelation that starts from a given source in the list that match the IN direction
     * @param sourceIds
     * @return
     */
    public List<ENOMapRelation> getINRelationsFromSources(List<String> sourceIds) {
        Map<String, ENOMapRelation> mapRelationMap = new HashMap<>(_ENOMapRelationMap); // to prevent concurrentModification;
        List<ENOMapRelation> resMapRelationList = new ArrayList<>();
        Set<String> resMapRelationsNamesSet = new HashSet<>();

        for (String sourceId : sourceIds) {
            for (Map.Entry mapElement : mapRelationMap.entrySet()) {
                ENOMapRelation relation = (ENOMapRelation) mapElement.getValue();
                String relationName = relation.getName();
                String source = relation.getSource();
                // IN is judged from the pattern suffix "from" and the given source, not the real
                // source. Example: ("A","B","rel_from") is returned for A although its real
                // orientation is B→A.
                boolean bIsIN = relation.getPattern().endsWith("from");
                if (source.equals(sourceId) && bIsIN) {
                    if (!resMapRelationsNamesSet.contains(relationName)) {
                        resMapRelationList.add(relation);
                        resMapRelationsNamesSet.add(relationName);
                    }
                }
            }
        }
        return resMapRelationList;
    }

    public List<ENOMapRelation> getOUTRelationsFromSources(List<String> sourceIds) {
        Map<String, ENOMapRelation> mapRelationMap = new HashMap<>(_ENOMapRelationMap); // to prevent concurrentModification;
        List<ENOMapRelation> resMapRelationList = new ArrayList<>();
        Set<String> resMapRelationsNamesSet = new HashSet<>();

        for (String sourceId : sourceIds) {
            for (Map.Entry<String, ENOMapRelation> mapElement : mapRelationMap.entrySet()) {
                ENOMapRelation relation = mapElement.getValue();
                String relationName = relation.getName();
                String source = relation.getSource();
                // OUT mirrors the IN query, selecting patterns ending in "to".
                boolean bIsOUT = relation.getPattern().endsWith("to");
                if (source.equals(sourceId) && bIsOUT) {
                    if (!resMapRelationsNamesSet.contains(relationName)) {
                        resMapRelationList.add(relation);
                        resMapRelationsNamesSet.add(relationName);
                    }
                }
            }
        }
        return resMapRelationList;
    }


    public List<ENOMapObject> getMapObjects(Set<String> objectsPhysicalIds) {
        List<ENOMapObject> mapObjectList = new ArrayList<>();
        // Ids with no stored object are dropped; the result order follows the iteration order of
        // the given set.
        mapObjectList = objectsPhysicalIds.stream().map(_ENOMapObjectMap::get).filter(Objects::nonNull).collect(Collectors.toList());
        return mapObjectList;
    }

    /**
     * @param mapObject
     * @return mapObject referenced by 'mapObject' or if 'mapObject' has no reference, it returns 'mapObject'
     */
    public ENOMapObject getReference(ENOMapObject mapObject) {
        // Only one level is followed, and a reference id absent from the session falls back to the
        // object itself.
        ENOMapObject referenceMapObject = mapObject;
        String referenceId = mapObject.getReference();
        if (referenceId != null) {
            ENOMapObject refMapObject = getMapObject(referenceId);
            if (refMapObject != null) {
                referenceMapObject = refMapObject;
            }
        }
        return referenceMapObject;
    }

    /**
     * return the list of references ENOMapObject ids that are needed to compute all instance
     *
     * @return Set<String> list of references to compute
     */
    public Set<String> getReferencesToComputeInstances() {
        // Instances collapse onto their reference in the set. Example: two instances pointing to
        // R, with R not computed, give {R}. An instance whose reference is not in the session
        // contributes its own id.
        Set<String> referencesForInstances = new HashSet<>();
        for (ENOMapObject mapObject : _ENOMapObjectMap.values()) {
            if (mapObject == null) continue;
            ENOMapObject referenceMapObject = getReference(mapObject);
            if (!referenceMapObject.isInstancesComputed()) {
                referencesForInstances.add(referenceMapObject.getPhysicalId());
            }
        }
        return referencesForInstances;
    }




}
