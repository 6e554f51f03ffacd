/*
 * Holds one node of the map: its physical id, a free-form attribute bag, the ids of its instances,
 * an optional reference id and per-relation counts. Name, type and relation taxonomy are not set
 * directly but read lazily from well-known attribute keys and cached on first successful read.
 * isPublication builds on the cached taxonomy. ENOMapSession stores these objects keyed by
 * physical id and uses the reference id and the instances-computed flag to decide which references
 * still need their instances computed.
 */
package com.lanvebex.enorelnav.servicesv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ENOMapObject {
    private String _physicalId = null;
    private String _name = null;
    /**
     * Cached first taxonomy entry starting with "types" or "reltypes"; stays null until
     * getRelTypesTaxonomies finds one.
     */
    private String _relTypesTaxonomies = null;
    private String _type = null;
    /**
     * Getters read the keys "ds6w:label", "ds6w:type", "taxonomies" and "ghost" from here; they
     * guard against null because setCustomAttributes can replace this map with any value.
     */
    private Map<String, Object> _customAttributes = new HashMap<String, Object>();
    /**
     * Instance ids in insertion order, kept free of duplicates by addInstances.
     */
    private List<String> _instances = new ArrayList<String>();
    /**
     * Physical id of the object this one points to; null means this object is itself a reference.
     */
    private String _reference = null;
    /**
     * Read by ENOMapSession.getReferencesToComputeInstances to skip references whose instances are
     * already known.
     */
    private boolean _isInstancesComputed = false;
    /**
     * Exposed only through its getter, which hands out this live map for callers to fill.
     */
    private Map<String, Integer> _relationsCounts = new HashMap<String, Integer>();

    public String getPhysicalId() {
        return _physicalId;
    }

    public void setPhysicalId(String physicalId) {
        this._physicalId = physicalId;
    }

    public String getName() {
        // Lazy fill: once a non-empty name is cached, later attribute changes no longer affect it.
        // Example: name null and attributes {"ds6w:label": "Bolt"} gives "Bolt", which is then
        // kept.
        if (_name == null || _name.equals("")) {
            if (_customAttributes != null && !_customAttributes.isEmpty()) {
                if (_customAttributes.containsKey("ds6w:label")) {
                    _name = _customAttributes.get("ds6w:label").toString();
                }
            }
        }
        return _name;
    }

    public Map<String, Object> getCustomAttributes() {
        return _customAttributes;
    }

    public void setCustomAttribute(String key, Object attribute) {
        _customAttributes.put(key, attribute);
    }

    public void setCustomAttributes(Map<String, Object> attributes) {
        _customAttributes = attributes;
    }

    public String getRelTypesTaxonomies() {
        // The search runs only while the cache is empty; if no entry matches, the field stays null
        // and the next call searches again.
        if (_relTypesTaxonomies == null || _relTypesTaxonomies.equals("")) {
            if (_customAttributes != null && !_customAttributes.isEmpty()) {
                if (_customAttributes.containsKey("taxonomies")) {
                    Object taxonomieAttr = _customAttributes.get("taxonomies");
                    // A key that is present but mapped to null returns null without caching
                    // anything.
                    if (taxonomieAttr == null)
                        return null;
                    // Three shapes are accepted: String[], ArrayList, or one semicolon-joined
                    // String; any other type leaves the array null and the result null. Example:
                    // "a;types/PLMEntity/PLMPort;b" splits into three entries and the second is
                    // cached.
                    String[] taxonomies = null;
                    if (taxonomieAttr instanceof String[]) {
                        taxonomies = (String[]) taxonomieAttr;
                    } else if (taxonomieAttr instanceof ArrayList) {
                        taxonomies = ((ArrayList<String>) taxonomieAttr).toArray(new String[]{});
                    } else if (taxonomieAttr instanceof String) {
                        taxonomies = ((String) taxonomieAttr).split(";");
                    }
                    if (taxonomies != null) {
                        for (String taxonomy : taxonomies) {
                            // The first matching entry wins; later matches are ignored.
                            if (taxonomy.startsWith("types") || taxonomy.startsWith("reltypes")) {
                                _relTypesTaxonomies = taxonomy;
                                break;
                            }
                        }
                    }
                    return _relTypesTaxonomies;
                }
            }
            return null;
        }
        return _relTypesTaxonomies;
    }

    public String getType() {
        if (_type == null || _type.equals("")) {
            if (_customAttributes != null && !_customAttributes.isEmpty()) {
                if (_customAttributes.containsKey("ds6w:type")) {
                    _type = _customAttributes.get("ds6w:type").toString();
                }
            }
        }
        return _type;
    }

    public boolean isGhost() {
        boolean bRet = false;
        if (_customAttributes != null && !_customAttributes.isEmpty()) {
            if (_customAttributes.containsKey("ghost")) {
                // A missing "ghost" key leaves the result false; a present key is unboxed as a
                // Boolean.
                bRet = (Boolean) _customAttributes.get("ghost");
            }
        }
        return bRet;
    }

    public boolean isPublication() {
        // A publication is an object whose cached taxonomy begins with the port prefix; no
        // taxonomy means false.
        String taxonomies = this.getRelTypesTaxonomies();
        if (taxonomies != null && !taxonomies.isEmpty())
            return taxonomies.startsWith("types/PLMEntity/PLMPort");

        return false;
    }

    public List<String> getInstances() {
        return _instances;
    }

    public void addInstances(String physicalId) {
        // The contains check keeps the list duplicate-free while preserving first-seen order.
        if (!_instances.contains(physicalId))
            _instances.add(physicalId);
    }


    public String getReference() {
        return _reference;
    }

    public void setReference(String reference) {
        this._reference = reference;
    }

    public boolean isReference() { // an object that points to no reference is itself a reference
        return _reference == null;
    }

    public Map<String,Integer> getRelationsCounts() { return _relationsCounts; }

    public boolean isInstancesComputed() {
        return _isInstancesComputed;
    }

    public void setIsInstancesComputed(boolean isInstancesComputed) {
        this._isInstancesComputed = isInstancesComputed;
    }


}
