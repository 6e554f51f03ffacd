/*
 * Models one directed link between two object ids, built from a pattern of the form
 * "<type>_<direction>" where the direction is "to" or "from". The constructor splits the pattern,
 * derives the real orientation and computes a stable id from it. getName is the key under which
 * ENOMapSession stores the relation, while getUniqueId is shared by a link and its mirrored form.
 */
package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.enorelnav.services.ENOMAPSubPath;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ENOMapRelation {
    private String _uniqueId;
    private String _source;
    private String _target;
    private String _pattern;
    private String _type;
    private String _direction;
    private String _realSource;
    private String _realTarget;
    /**
     * Set only through setIsReflexive; false by default.
     */
    private boolean _isReflexive;

    /**
     * Null by default; checkMySubPathes treats null as having no error.
     */
    private List<ENOMAPSubPath> _subPathList = null;

    private Map<String, Object> _displayNameAttributes;

    public ENOMapRelation(String source, String target, String pattern) {
        _source = source;
        _target = target;
        _pattern = pattern;
        // Splitting at the last underscore keeps underscores inside the type. Example:
        // "is_child_of_to" gives type "is_child_of" and direction "to". The pattern must contain
        // '_', otherwise substring(0, -1) throws StringIndexOutOfBoundsException.
        int separatorIndex = _pattern.lastIndexOf('_');
        _type = _pattern.substring(0, separatorIndex ); // without the direction ("_to" or "_from")
        _direction = _pattern.substring(separatorIndex + 1 );

        _realSource = _source;
        _realTarget = _target;
        // Only "from" swaps the endpoints; any other direction keeps the given orientation.
        if ( _direction.equals("from")) {
            // reverse the orientation of the stored relation
            _realSource = _target;
            _realTarget = _source;
        }

        // A name-based UUID over the real endpoints and the type means ("A","B","rel_to") and
        // ("B","A","rel_from") both resolve to A→B and get the same id.
        _uniqueId = UUID.nameUUIDFromBytes((_realSource + _realTarget + _type).getBytes()).toString();
    }


    /**
     * Gets UniqueId
     */
    public String getUniqueId() {
        return _uniqueId;
    }

    /**
     * Gets Name
     */
    public String getName() {
        // Unlike the unique id, the name uses the given endpoints and the full pattern, so the two
        // mirrored forms have different names.
        return _source + "_" + _target + "_" + _pattern;
    }

    /**
     * Gets reversed Name
     */
    public String getReversedName() {
        // Yields the name of the mirrored relation. Example: "A_B_rel_to" reverses to
        // "B_A_rel_from".
        return _target + "_" + _source + "_" + getReversedType();
    }

    /**
     * Gets Pattern
     */
    public String getPattern() {
        return _pattern;
    }

    /**
     * Gets Type
     */
    public String getType() {
        return _type;
    }

    /**
     * Gets reversed Type
     */
    public String getReversedType() {
        // Any direction other than "to" maps to "to".
        String dir = (_direction.equals("to")) ? "from" : "to";
        return _type + "_" + dir;
    }

    /**
     * Gets Source
     */
    public String getSource() {
        return _source;
    }

    /**
     * Sets Source
     */
    public void setSource(String source) {
        // Changing the source does not recompute the real endpoints or the unique id; it does
        // change getName.
        _source = source;
    }

    /**
     * Gets Target
     */
    public String getTarget() {
        return _target;
    }

    /**
     * Sets Target
     */
    public void setTarget(String target) {
        _target = target;
    }

    /**
     * Is Reflexive
     */
    public boolean isReflexive() {
        return _isReflexive;
    }

    /**
     * Sets Reflexive
     */
    public void setIsReflexive(boolean isReflexive) {
        _isReflexive = isReflexive;
    }

    public List<ENOMAPSubPath> getSubPathList() {
        return _subPathList;
    }


    public void setSubPathList(List<ENOMAPSubPath> _subPathList) {
        this._subPathList = _subPathList;
    }

    /**
     * Because of && short-circuiting, once one checkMe fails, the remaining subpaths are not
     * checked. A null or empty list returns true.
     */
    public boolean checkMySubPathes() {
        boolean noerror = true;
        if (_subPathList != null) {
            int nbSurPath = _subPathList.size();
            for (int indexSub = 0; indexSub < nbSurPath; indexSub++) {
                noerror = noerror && _subPathList.get(indexSub).checkMe();
            }
        }
        return noerror;
    }

    /** ----------------  Accessor methods ---------------------  **/

    public Map<String, Object> getDisplayNameAttributesMap() {
        return _displayNameAttributes;
    }

    public void setDisplayNameAttributesMap(Map<String, Object> displayNameAttributes) {
        this._displayNameAttributes = displayNameAttributes;
    }


}
