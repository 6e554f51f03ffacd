/*
 * Holds one directed link between two pids, with a pattern of the form type_direction. The
 * constructor splits the pattern, swaps source and target into the real pair when the direction is
 * from, and derives a name-based UUID from that pair plus the type, so both ends' views of one
 * link share an id. Names, reversed names and subpath checks are built from these fields.
 */
package com.lanvebex.enorelnav.servicesv2;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Exchange object for relation
 */
public class ENOMapRelation {
	
	private String _source;
	private String _target;
	private String _pattern;
	private String _type;
	private String _direction;
	private String _realSource;
	private String _realTarget;
	private String _uniqueId;
	private boolean _isReflexive;
	private boolean _isCSL = false;
	
	private List<ENOMAPSubPath> _subPathList = null;
	private Map<String, Object> _displayNameAttributes;
	
	public ENOMapRelation(String source, String target, String pattern){
		
		_source = source;
		_target = target;
		_pattern = pattern;
		
		// The split uses the last underscore, so has_part_to gives type has_part and direction to;
		// a pattern with no underscore makes substring throw.
		int i = _pattern.lastIndexOf('_');
		_type = _pattern.substring(0, i);
		_direction = _pattern.substring(i + 1);
		
		_realSource = _source;
		_realTarget = _target;
		if(_direction.equals("from")){
			_realSource = _target;
			_realTarget = _source;
		}
		
		String uniqueConcat = _realSource + _realTarget + _type;
		
		//Trying to create a unique 'seeded' id from the relationships.
		_uniqueId = UUID.nameUUIDFromBytes((uniqueConcat.getBytes())).toString();
		
	}
	
	public String getUniqueId() {
		
		return _uniqueId;
	}
	
	
	public String getName() {
		
		return _source + "_" +  _target + "_" + _pattern;
	}
	
	/**
	 * Equals getName of the same link seen from the target side.
	 */
	public String getReversedName() {
		return _target + "_" +  _source + "_" + getReversedType();
	}
	
	public String getPattern() {
		return _pattern;
	}
	
	public String getType() {
		return _type;
	}

	public String getReversedType() {
		// Any direction other than to becomes to.
		String reverseDir = _direction.equals("to") ? "from" :"to";
		return _type + "_" + reverseDir;
	}
	
	public String getSource() {
		return _source;
	}

	public void setSource(String source) {
		this._source = source;
	}

	public String getTarget() {
		return _target;
	}

	public void setTarget(String _target) {
		this._target = _target;
	}

	public boolean isReflexive() {
		return _isReflexive;
	}

	public void setIsReflexive(boolean isReflexive) {
		this._isReflexive = isReflexive;
	}
	public boolean isCSL() {
		return _isCSL;
	}

	public void setIsCSL(boolean isCSLRelation) {
		this._isCSL = isCSLRelation;
	}
	public List<ENOMAPSubPath> getSubPathList() {
		return _subPathList;
	}
	
	public void setSubPathList(List<ENOMAPSubPath> subPathList) {
		_subPathList = subPathList;
	}
	
	public boolean checkMySubPathes()
{
	boolean bRetVal=true;
	// A null or empty list passes; checking stops at the first subpath whose checkMe fails.
	if(_subPathList != null){
		int Length=_subPathList.size();
		for (int iLoopRel1=0;iLoopRel1<Length;iLoopRel1++){
			ENOMAPSubPath mySP = _subPathList.get(iLoopRel1);
			if(bRetVal)  bRetVal=bRetVal && mySP.checkMe();
			if(!bRetVal)  
			{
				break;
			}
		 }
	}
	return bRetVal;
}
	
	public Map<String, Object> getDisplayNameAttributesMap() {
		return _displayNameAttributes;
	}

	public void setDisplayNameAttributesMap(Map<String, Object> displayNameAttributes) {
		this._displayNameAttributes = displayNameAttributes;
	}
}
