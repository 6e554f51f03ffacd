/*
 * Models one relationship edge between a source id and a target id, with a type, a numeric
 * direction and dynamic attribute values, and turns it into JSON for output. Its keys are built
 * from source, target and type, plus the values of the display-name attributes that the base
 * services list for that type. This lets edges of the same type between the same objects stay
 * apart when those values differ. getJSONPart chooses which source id to write from the session
 * and thread state and records it in myLastUsedSourceID, so a later call made while the thread's
 * command is "extract" reuses that id. getReverseRelation and getOtherKey swap source and target
 * and flip "_to"/"_from" in the type.
 */
package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ENOMAPRelation {

	private String myUniqueKey;
	public String myName;
	public String	myDid;
	public String	myIcon;
	public String	myType;
	public String	myThumbnail;
	public int	myDirection;
	public String	mySource;
	public String	myTarget;	
	public String	myPhysicalId;	
	public int	myCount;	
	public String	myCountUniqueKey;
	public boolean myIsExtracted;
	public String  myDisplayName;
	public List<ENOMAPSubPath>	myENOMAPSubPathArray;	
	public Map<String,String>	myDynamicAttrributes;	
	public String myReferenceSource;
	public String myReferenceTarget;
	/**
	 * A one-shot request to write the thread's global source id. getJSONPart clears it on every
	 * call, whatever branch it takes.
	 */
	public boolean myMustUseGlobalSourceID;
	/**
	 * Set by getJSONPart to the id written when it comes from the thread, and cleared when
	 * mySource is written. It is reused on extract.
	 */
	public String myLastUsedSourceID;
	public int myLocalTransactionID;
	
	private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();
	
	public ENOMAPRelation(){
		myCountUniqueKey = "";
		myIsExtracted = false;
		myDisplayName = "";
		myENOMAPSubPathArray = null;
		myDynamicAttrributes = new HashMap<String,String>();
		myReferenceSource = "";
		myReferenceTarget = "";
		myMustUseGlobalSourceID = false;
		myLastUsedSourceID = "";
		myLocalTransactionID = 0;
	}
	
	/**
	 * Every string argument must be non-null, because each has its double quotes stripped with
	 * replaceAll. The count fields are reset after the field copies.
	 */
	public ENOMAPRelation(String theName,String theDidd,String theIcon,String theType,String theThumbnail,String theSource,String theTarget,int theDirection){
		
		myCountUniqueKey = "";
		myIsExtracted = false;
		myDisplayName = "";
		myENOMAPSubPathArray = null;
		myDynamicAttrributes = new HashMap<String,String>();
		myReferenceSource = "";
		myReferenceTarget = "";
		myMustUseGlobalSourceID = false;
		myLastUsedSourceID = "";
		myLocalTransactionID = 0;
		
		this.myName = theName;
		this.myDid  = theDidd;
		this.myIcon = theIcon;
		this.myType = theType;
		this.myThumbnail = theThumbnail;
		this.myDirection = theDirection;
		this.mySource = theSource;
		this.myTarget = theTarget;	
		this.myPhysicalId = "";
		
		// myPhysicalId was just set to "", so this line has no effect. The other strips remove
		// every double quote from the stored values.
		this.myPhysicalId = this.myPhysicalId.replaceAll("\"", "");
		this.myName = this.myName.replaceAll("\"", "");
		this.myDid = this.myDid.replaceAll("\"", "");
		this.myIcon = this.myIcon.replaceAll("\"", "");
		this.myType = this.myType.replaceAll("\"", "");
		this.myThumbnail = this.myThumbnail.replaceAll("\"", "");
		this.mySource = this.mySource.replaceAll("\"", "");
		this.myTarget = this.myTarget.replaceAll("\"", "");
		this.myCount = 0;
		this.myCountUniqueKey = "";
		this.myIsExtracted = false;
	}
	
	public String dumpToString(){
		String aDump = " ENOMAPRelation DUMP ";		
		String aLogicalId = this.getKey(); 		
		if(aLogicalId != null) aDump = aDump + " Logicalid= " + aLogicalId + " Type= " + this.myType + " DisplayName= " + this.myDisplayName;		
		return aDump + "\n";
	}
	
	/**
	 * Called with no session and no thread, so the source is always mySource and the language
	 * fields are left out. It returns null after printing the stack trace if building fails.
	 */
	public String toString(){		
		JsonObject aToReturn  = null;		
		try{
			aToReturn  = getJSONPart(null,null);
			return aToReturn.toString();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the plain source and the numeric direction as text, with no session logic, dynamic
	 * attributes or language fields.
	 */
	public JsonObject getJSONPartFirsVersion(){
	
		JsonObject aToReturn  = null;
		JsonObjectBuilder treeFromRelationshipToReturn = Json.createObjectBuilder();
		treeFromRelationshipToReturn.add("id", getKey());
		treeFromRelationshipToReturn.add("name", this.myName);
		treeFromRelationshipToReturn.add("icon_url", this.myIcon);
		treeFromRelationshipToReturn.add("type", this.myType);
		treeFromRelationshipToReturn.add("target", this.myTarget);		
		treeFromRelationshipToReturn.add("source", this.mySource);
		treeFromRelationshipToReturn.add("direction", String.valueOf(myDirection));		
		aToReturn = treeFromRelationshipToReturn.build();		
		return 	aToReturn;
	}
	
	public JsonObject getJSONPart(ENOSessionSingleton theSession, ENOThreadSingleton theThread) throws Exception{

		JsonObject aToReturn  = null;
		JsonObjectBuilder treeFromRelationshipToReturn = Json.createObjectBuilder();		
		treeFromRelationshipToReturn.add("id", getKey());
		treeFromRelationshipToReturn.add("name", this.myName);
		treeFromRelationshipToReturn.add("icon_url", this.myIcon);
		treeFromRelationshipToReturn.add("type", this.myType);
		treeFromRelationshipToReturn.add("target", this.myTarget);
		
		// The branches are tried in order. First, during an "extract" command, reuse the last
		// recorded source id. Next, the global source id if the relation or the thread asks for
		// it. Next, the id mapped from the session object in the nested-input map. Otherwise,
		// mySource.
		if(theThread != null && !myLastUsedSourceID.isEmpty() && theThread.myCurrentCommand.equals("extract")){
			treeFromRelationshipToReturn.add("source", myLastUsedSourceID);
		}
		else if(theSession != null && theThread != null && !theThread.myGlobalSourceID.isEmpty() && (myMustUseGlobalSourceID || theThread.myThreadMustUseGlobalSourceID)){
			treeFromRelationshipToReturn.add("source", theThread.myGlobalSourceID);
			myLastUsedSourceID = theThread.myGlobalSourceID;
		}
		else if(theSession != null && theSession.myEcoSystemWithCountInput){
			// Looks up the object stored under mySource and maps its physical id through the
			// thread's nested-input map. When either lookup fails, the plain mySource is written
			// and the recorded id is cleared.
			ENOMAPObject aCurrentObject = theSession.getENOMAPObject(mySource);			
			if(aCurrentObject != null && theThread != null && theThread.inInputNestedObjectArray.containsKey(aCurrentObject.myPhysicalId)){
				String aIdToSet = theThread.inInputNestedObjectArray.get(aCurrentObject.myPhysicalId);
				treeFromRelationshipToReturn.add("source", aIdToSet);
				myLastUsedSourceID = aIdToSet;
			}
			else{
				treeFromRelationshipToReturn.add("source", mySource);
				myLastUsedSourceID = "";
			}
		}
		else{
			treeFromRelationshipToReturn.add("source", mySource);
			myLastUsedSourceID = "";
		}
		myMustUseGlobalSourceID = false;
		String aDirection ="";
		// "_to" is tested first, so a type containing both markers becomes "out". A type with
		// neither gets an empty direction.
		if(this.myType.contains("_to")){
			aDirection = "out";
		}
		else if(this.myType.contains("_from")){
			aDirection = "in";
		}
		treeFromRelationshipToReturn.add("direction", aDirection);
		
		// Empty and null values are skipped. With the builder, a dynamic attribute named like a
		// field already added (for example "id") replaces that field.
		Set<String> aDSet = myDynamicAttrributes.keySet();
		Iterator<String> aDit = aDSet.iterator();
		while (aDit.hasNext()) {
			String aK = aDit.next();
			String aVal = myDynamicAttrributes.get(aK);
			if( aVal != null && !aVal.isEmpty()) treeFromRelationshipToReturn.add(aK,aVal);
		}		

		List<String>	myDisplayNameAttributes = finalBbaseServices.get_display_name_attributes(this.myType);
		if (myDisplayNameAttributes != null && myDisplayNameAttributes.size()>0){
			JsonArrayBuilder aDisplayNameAttributesToReturn =  Json.createArrayBuilder();
			for (int i = 0; i < myDisplayNameAttributes.size(); i++) {
				aDisplayNameAttributesToReturn.add(myDisplayNameAttributes.get(i));
			}
			treeFromRelationshipToReturn.add("display_name_attributes",aDisplayNameAttributesToReturn);
		}
		
		// Language fields are added only when the session language is set and the type has an
		// entry for that language. The category text is looked up on its own, so it can be present
		// without "nls".
		if(theSession != null && !theSession.myLang.isEmpty()){
			Map<String,String> langForRelation = finalBbaseServices.getLangForRelation(this.myType);
			if(langForRelation != null && langForRelation.containsKey(theSession.myLang) ){
				treeFromRelationshipToReturn.add("nls",langForRelation.get(theSession.myLang));
				treeFromRelationshipToReturn.add("lang",theSession.myLang);
			}
	
			Map<String,String> myAlias_fr_FR = finalBbaseServices.getLangForRelationCategorie(this.myType);
			if(myAlias_fr_FR != null && myAlias_fr_FR.containsKey(theSession.myLang) ) treeFromRelationshipToReturn.add("nlsCategory",myAlias_fr_FR.get(theSession.myLang));
		}
				
		aToReturn = treeFromRelationshipToReturn.build();		
		return 	aToReturn;
	}
	
	public String getKey(){
		
		// Source "S1", target "T1", type "rel_to" and a display-name attribute with value "X" give
		// "S1_T1_rel_to_X_". Without values the key is "S1_T1_rel_to".
		String aKey = mySource + "_" + myTarget + "_" + myType;
		String aCountKey = getExtendedCountKey();
		if(!aCountKey.isEmpty()) aKey = aKey + "_" + aCountKey;
		aKey = aKey.replaceAll("\"", "");
		
		return aKey;
	}
	
	/**
	 * Builds the key of the opposite edge. For the example in getKey this gives
	 * "T1_S1_rel_from_X_". replace changes every "_to" in the type, not only the suffix.
	 */
	public String getOtherKey(){
		
		String aType = myType;
		if(this.myType.contains("_to")){
			aType = aType.replace("_to", "_from");
		}
		else if(this.myType.contains("_from")){
			aType = aType.replace("_from", "_to");
		}
		
		String aKey = myTarget + "_" + mySource + "_" + aType;		
		String aCountKey = getExtendedCountKey();
		if(!aCountKey.isEmpty()) aKey = aKey + "_" + aCountKey;
		aKey = aKey.replaceAll("\"", "");
		
		return aKey;
	}
	
	public int count(){
		return myCount;
	}
	
	public void count(int theCount){
		myCount = theCount;
	}
	
	/**
	 * True when there are no sub-paths. Because the accumulated flag is tested first, checkMe is
	 * no longer called once one sub-path has failed.
	 */
	public boolean checkMySubPathes(){		
		
		boolean aAllSubPathesAreCheck = true;
		if (myENOMAPSubPathArray  != null){
			int i = 0, k = myENOMAPSubPathArray.size();
			while (i < k) {
				ENOMAPSubPath aENOMAPSubPath = myENOMAPSubPathArray.get(i);
				aAllSubPathesAreCheck = aAllSubPathesAreCheck && aENOMAPSubPath.checkMe();
				i+=1;
			}
		}
		
		return aAllSubPathesAreCheck;
	}
	
	/**
	 * Returns "" for an absent name but null for a name mapped to null. That is why
	 * getExtendedCountKey checks for both.
	 */
	public String getAttributeValue(String theAttrName){
		
		String aAttrValue = "";
		if(myDynamicAttrributes.containsKey(theAttrName)) aAttrValue = myDynamicAttrributes.get(theAttrName);
		
		return aAttrValue;
	}
	
	/**
	 * Appends each non-empty display-name attribute value followed by "_", in the order the base
	 * services list them. Values "X" and "Y" give "X_Y_", and missing values are skipped with no
	 * placeholder.
	 */
	public String getExtendedCountKey(){
		
		String aCountUniqueKey = "";		
		List<String>	aDisplayNameAttributesList = finalBbaseServices.get_display_name_attributes(this.myType);			
		if (aDisplayNameAttributesList != null && aDisplayNameAttributesList.size()>0){
			for (int i = 0; i < aDisplayNameAttributesList.size(); i++) {
				String aAttrName = aDisplayNameAttributesList.get(i);				
				String aAttributeValue = getAttributeValue(aAttrName);				
				if(aAttributeValue != null && !aAttributeValue.isEmpty()){
					aCountUniqueKey = aCountUniqueKey + aAttributeValue + "_";
				}				
			}
		}
		
		return aCountUniqueKey;
	}
	
	public String newDump(){
		
		String theReturn = "\n Relation Dump Begin \n";		
		theReturn = theReturn + " The Unique Key       " + this.getKey() + "\n";
		theReturn = theReturn + " The Source           " + this.mySource + "\n";
		theReturn = theReturn + " The Last Source      " + this.myLastUsedSourceID + "\n";
		theReturn = theReturn + " The Target           " + this.myTarget + "\n";
		theReturn = theReturn + " The Direction        " + Integer.toString(myDirection) + "\n";
		theReturn = theReturn + " The Name             " + this.myName + "\n";
		theReturn = theReturn + " The Count Unique Key " + this.myCountUniqueKey + "\n";
		return theReturn + " Relation Dump End \n";
	}
	
	/**
	 * Returns null for a null argument. Direction 2 becomes 1 and any other value becomes 2, so
	 * reversing twice turns a direction of 1 or 2 back into itself. The reverse starts with no
	 * dynamic attributes, so its key loses the count suffix.
	 */
	public static ENOMAPRelation getReverseRelation(ENOMAPRelation theRelation){

		ENOMAPRelation aReverseRelation = null;

		if(theRelation != null){
			String aReverseType = theRelation.myType;
			if(theRelation.myType.contains("_to")){
				aReverseType = aReverseType.replace("_to", "_from");
			}
			else if(theRelation.myType.contains("_from")){
				aReverseType = aReverseType.replace("_from", "_to");
			}						
			int aReverseDirection = 2;
			if(theRelation.myDirection == 2){
				aReverseDirection = 1;
			}		
			aReverseRelation = new ENOMAPRelation(theRelation.myName,theRelation.myDid,theRelation.myIcon,aReverseType,theRelation.myThumbnail,theRelation.myTarget,theRelation.mySource,aReverseDirection);		
		}
		
		return  aReverseRelation;
	}
	
}
