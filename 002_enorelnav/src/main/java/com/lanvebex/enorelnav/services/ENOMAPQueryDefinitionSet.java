/*
 * Holds a list of query definitions together with lists of types to return, types not to return,
 * attributes, and an input type list. It aggregates over the query definitions the same way an
 * ordered query list does: signatures joined with separators, and all-members tests that are false
 * when the list is empty. It also renders the type and attribute lists as comma-joined quoted
 * names. The not-to-return list always gets the base services' default types appended, both at
 * construction and on every setNOTToReturn, as long as that lookup succeeds and returns entries.
 */
package com.lanvebex.enorelnav.services;

import java.util.ArrayList;

public class ENOMAPQueryDefinitionSet {

	//Layer management
	public ArrayList<ENOMAPQueryDefinition> myQueryList;		
	public ArrayList<String> mytypesToReturnList;
	public ArrayList<String> mytypesToNotReturnList;
	public ArrayList<String> myAttributes;
	public ArrayList<String> mytypesInInputListNA;		
	/**
	 * One instance shared by every set. It supplies the default types that are appended to the
	 * not-to-return list.
	 */
	private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();
	
	public ENOMAPQueryDefinitionSet(){
		myQueryList = new ArrayList<ENOMAPQueryDefinition>();		
		mytypesToReturnList = new ArrayList<String>();
		mytypesToNotReturnList = new ArrayList<String>();
		myAttributes = new ArrayList<String>();
		mytypesInInputListNA = new ArrayList<String>();
		// Any exception from the default-type lookup is swallowed, so construction succeeds and
		// the not-to-return list simply stays empty.
		try{
			ArrayList<String> theToNotReturnList = finalBbaseServices.toNotReturnTypes();
			if(theToNotReturnList != null && theToNotReturnList.size() > 0) mytypesToNotReturnList.addAll(theToNotReturnList);
		}catch(Exception e){}
	}
	
	public String toString(){		
		return "\n" + "ENOMAPQueryDefinitionSet : #Queries: " +  myQueryList.toString() + " #Ret and not: " + mytypesToReturnList.toString() + mytypesToNotReturnList.toString();
	}
	
	public boolean add(ENOMAPQueryDefinition theQueryDef){
		boolean isAdded = false;		
		isAdded = myQueryList.add(theQueryDef);		
		return isAdded;
	}
	
	/**
	 * Copies the caller's list, so later changes the caller makes do not reach this set. A null
	 * argument makes the copy throw.
	 */
	public boolean setToReturn(ArrayList<String> theToReturn){
		boolean isAdded = false;		
		mytypesToReturnList = new ArrayList<String>(theToReturn);
		isAdded = true;		
		return isAdded;
	}
	
	/**
	 * Fills mytypesInInputListNA with a copy. None of the other lists change here, and nothing
	 * else in this class reads this one.
	 */
	public boolean setInputToReturn(ArrayList<String> theTypeToNotReturnInput){
		boolean isAdded = false;		
		mytypesInInputListNA = new ArrayList<String>(theTypeToNotReturnInput);
		isAdded = true;		
		return isAdded;
	}
	
	/**
	 * Replaces the list with a copy of the argument and then appends the defaults again. Calling
	 * this with ["A"] when the defaults are ["D"] leaves ["A","D"], and duplicates are not
	 * removed.
	 */
	public boolean setNOTToReturn(ArrayList<String> theToNotReturn){
		boolean isAdded = false;		
		mytypesToNotReturnList = new ArrayList<String>(theToNotReturn);
		try{
			ArrayList<String> theToNotReturnList = finalBbaseServices.toNotReturnTypes();
			if(theToNotReturnList != null && theToNotReturnList.size() > 0) mytypesToNotReturnList.addAll(theToNotReturnList);
		}catch(Exception e){}
		isAdded = true;		
		return isAdded;
	}
	
	public boolean setAttributes(ArrayList<String> theAttributes){
		boolean isAdded = false;		
		myAttributes = new ArrayList<String>(theAttributes);
		isAdded = true;		
		return isAdded;
	}
	
	/**
	 * Joins the definitions' signatures with "#". An empty list gives "".
	 */
	public String getSignature(){

		String aSignature = "";
		
		if(myQueryList != null){
			int aSize = myQueryList.size();
			for (int i = 0; i < aSize; i++) {
				ENOMAPQueryDefinition aQueryDefinition = myQueryList.get(i);
				aSignature = aSignature + aQueryDefinition.getSignature();
				if(i < aSize - 1) aSignature = aSignature + "#";
			}
		}
		
		return aSignature;
	}
	
	/**
	 * Joins part-one signatures with "&", then ";", then part-two signatures joined with "&". An
	 * empty list gives ";".
	 */
	public String getOldSignature(){

		String aSignature = "";
		String aS1 = "";
		String aS2 = "";
		
		if(myQueryList != null){
			int aSize = myQueryList.size();
			for (int i = 0; i < aSize; i++) {
				ENOMAPQueryDefinition aQueryDefinition = myQueryList.get(i);
				aS1 = aS1 + aQueryDefinition.getOldSignatureP1();
				if(i < aSize - 1) aS1 = aS1 + "&";
			}
		}
		
		if(myQueryList != null){
			int aSize = myQueryList.size();
			for (int i = 0; i < aSize; i++) {
				ENOMAPQueryDefinition aQueryDefinition = myQueryList.get(i);
				aS2 = aS2 + aQueryDefinition.getOldSignatureP2();
				if(i < aSize - 1) aS2 = aS2 + "&";
			}
		}
		
		aSignature = aS1 + ";" + aS2;
		
		return aSignature;
	}
	
	public boolean isRelationship(){

		boolean aIsRelationship = false;

		if(myQueryList != null){
			int aSize = myQueryList.size();
			// An empty list answers false. Otherwise each definition's test is ANDed in, and every
			// definition is still called.
			if(aSize > 0) aIsRelationship = true;
			for (int i = 0; i < aSize; i++) {
				ENOMAPQueryDefinition aQueryDefinition = myQueryList.get(i);
				aIsRelationship = aQueryDefinition.isRelationship() && aIsRelationship;
			}
		}
		
		return aIsRelationship;
	}
	
	public boolean isSR(){

		boolean aIsSR = false;

		if(myQueryList != null){
			int aSize = myQueryList.size();
			if(aSize > 0) aIsSR = true;
			for (int i = 0; i < aSize; i++) {
				ENOMAPQueryDefinition aQueryDefinition = myQueryList.get(i);
				aIsSR = aQueryDefinition.isSR() && aIsSR;
			}
		}
		
		return aIsSR;
	}
	
	public boolean isSuccessive(){
		
		boolean aIsSuccessive = false;
		
		// True only with two or more definitions. There is no null check here, unlike the other
		// tests.
		if(myQueryList.size() > 1) aIsSuccessive = true;
		
		return aIsSuccessive;
	}
	
	public boolean isFrom(){

		boolean aIsFrom = false;
		
		if(myQueryList != null){
			int aSize = myQueryList.size();
			if(aSize > 0) aIsFrom = true;
			for (int i = 0; i < aSize; i++) {
				ENOMAPQueryDefinition aQueryDefinition = myQueryList.get(i);
				// Exact, case-sensitive comparison against "from". isTo does the same with "to".
				aIsFrom = aQueryDefinition.myDirection.equals("from") && aIsFrom;
			}
		}
		
		return aIsFrom;
	}
	
	public boolean isTo(){

		boolean aIsTo = false;
		
		if(myQueryList != null){
			int aSize = myQueryList.size();
			if(aSize > 0) aIsTo = true;
			for (int i = 0; i < aSize; i++) {
				ENOMAPQueryDefinition aQueryDefinition = myQueryList.get(i);
				aIsTo = aQueryDefinition.myDirection.equals("to") && aIsTo;
			}
		}
		
		return aIsTo;
	}
	
	/**
	 * Because the constructor usually seeds default not-to-return types, this can be true even
	 * though the caller set no type lists.
	 */
	public boolean haveReturnObjectsCheck(){
		
		boolean aHaveReturnObjects = false;
		if(mytypesToReturnList.size() > 0 || mytypesToNotReturnList.size() > 0) aHaveReturnObjects = true;		
		return aHaveReturnObjects;
	}
	
	/**
	 * Wraps each type in double quotes and joins them with commas. ["A","B"] gives "A","B" as one
	 * string. An empty list gives "". Quotes inside names are left as they are.
	 */
	public String getFormatedToReturn(){
		String formatedToReturn = "";
		String aWord = "";		
		if(mytypesToReturnList.size() > 0){
			int aSize = mytypesToReturnList.size();
			for (int i = 0; i < aSize; i++) {
				aWord = mytypesToReturnList.get(i);
				// A comma goes in before every name except the first, which is detected by the
				// result still being empty.
				if(!formatedToReturn.isEmpty()) formatedToReturn = formatedToReturn + ",";
				formatedToReturn = formatedToReturn + "\"" + aWord + "\"";
			}
		}		
		return formatedToReturn;
	}
	
	/**
	 * Same format as getFormatedToReturn, applied to the not-to-return list, including the
	 * appended defaults.
	 */
	public String getFormatedNOTToReturn(){
		String formatedToReturn = "";
		String aWord = "";		
		if(mytypesToNotReturnList.size() > 0){
			int aSize = mytypesToNotReturnList.size();
			for (int i = 0; i < aSize; i++) {
				aWord = mytypesToNotReturnList.get(i);
				if(!formatedToReturn.isEmpty()) formatedToReturn = formatedToReturn + ",";
				formatedToReturn = formatedToReturn + "\"" + aWord + "\"";
			}
		}		
		return formatedToReturn;
	}
	
	public boolean doCheckQueryDefinitionSet(){

		// An empty list counts as passing. Every definition's check is called even after one has
		// failed, because it runs before the &&.
		boolean aDoCheckQueryDefinitionIsDone = true;		
		if(myQueryList != null){
			int aSize = myQueryList.size();
			for (int i = 0; i < aSize; i++) {
				ENOMAPQueryDefinition aQueryDefinition = myQueryList.get(i);
				aDoCheckQueryDefinitionIsDone = aQueryDefinition.doCheckQueryDefinition() && aDoCheckQueryDefinitionIsDone;
			}
		}		
		return aDoCheckQueryDefinitionIsDone;
	}

	public int theSizeOfToNotReturnList(){
		int mySize = 0;		
		mySize = mytypesToNotReturnList.size();		
		return mySize;
	}

	public int theSizeOfAttributesList(){
		int mySize = 0;		
		mySize = myAttributes.size();		
		return mySize;
	}
	
	/**
	 * Same quoting and comma joining as the type lists. ["name","rev"] gives "name","rev".
	 */
	public String getFormatedAttributes(){
		String formatedAttributes = "";
		String aWord = "";		
		if(myAttributes.size() > 0){
			int aSize = myAttributes.size();
			for (int i = 0; i < aSize; i++) {
				aWord = myAttributes.get(i);
				if(!formatedAttributes.isEmpty()) formatedAttributes = formatedAttributes + ",";
				formatedAttributes = formatedAttributes + "\"" + aWord + "\"";
			}
		}		
		return formatedAttributes;
	}
	
	public boolean haveAttributes(){
		
		boolean aHaveAttributes = false;
		if( myAttributes.size() > 0) aHaveAttributes = true;		
		return aHaveAttributes;
	}
	
	
}
