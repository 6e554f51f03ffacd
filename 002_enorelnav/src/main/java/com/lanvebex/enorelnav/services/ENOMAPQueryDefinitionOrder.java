/*
 * Keeps an ordered list of query definitions and an iteration number, and answers questions about
 * the whole list by going through each definition in turn. The signature methods join each
 * definition's own signature parts with fixed separators, so two orders with the same definitions
 * in the same order produce equal strings. Each all-members test (relationship, SR, from, to) is
 * false on an empty list and true only when every definition passes. The list is public and can be
 * changed directly as well as through add.
 */
package com.lanvebex.enorelnav.services;

import java.util.ArrayList;

public class ENOMAPQueryDefinitionOrder {

	//Layer management
	public ArrayList<ENOMAPQueryDefinition> myQueryList;		
	/**
	 * Only stored, shown in toString and changed by setIteration. Nothing else in this class reads
	 * it.
	 */
	public int myIteration;
		
	public ENOMAPQueryDefinitionOrder(){
		myQueryList = new ArrayList<ENOMAPQueryDefinition>();
		myIteration = 1;
	}
	
	/**
	 * Keeps the passed list itself rather than a copy, so later changes the caller makes to it
	 * show up here too.
	 */
	public ENOMAPQueryDefinitionOrder(ArrayList<ENOMAPQueryDefinition> theInputQueryList, int theIteration){
		myQueryList = theInputQueryList;
		myIteration = theIteration;
	}
	
	public String toString(){				
		return "\n" + "ENOMAPQueryDefinitionOrder : #Queries: " +  myQueryList.toString() + " #RIteration: " + myIteration;
	}
	
	public boolean add(ENOMAPQueryDefinition theQueryDef){
		boolean isAdded = false;		
		isAdded = myQueryList.add(theQueryDef);		
		return isAdded;
	}
	
	/**
	 * Always returns true. The boolean result only matches the shape of add.
	 */
	public boolean setIteration(int theIteration){
		boolean isSet = false;		
		myIteration = theIteration;
		isSet = true;		
		return isSet;
	}
	
	/**
	 * Joins each definition's signature with "#", with no trailing separator. Definitions signed
	 * A, B and C give "A#B#C". An empty list gives "".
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
	 * Builds two parallel strings, each joined with "&", and puts ";" between them. Two
	 * definitions with parts a1/b1 and a2/b2 give "a1&a2;b1&b2". An empty list still gives ";".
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
			// Starting from true only when the list is non-empty makes an empty list answer false
			// rather than true.
			if(aSize > 0) aIsRelationship = true;
			for (int i = 0; i < aSize; i++) {
				ENOMAPQueryDefinition aQueryDefinition = myQueryList.get(i);
				// The definition's test runs before the accumulated flag, so every definition is
				// still asked after one has failed.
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
	
	/**
	 * True only with two or more definitions. This reads the list without the null check used
	 * elsewhere.
	 */
	public boolean isSuccessive(){
		
		boolean aIsSuccessive = false;
		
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
				// Compares the direction text exactly, so case or spacing differences count as not
				// "from".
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
	
	public boolean haveReturnObjectsCheck(){
		
		// Always returns false in this class.
		boolean aHaveReturnObjects = false;
		return aHaveReturnObjects;
	}
	
	public boolean doCheckQueryDefinitionSet(){

		// Starts at true, so an empty or null list counts as checked. Because each definition's
		// check runs before the &&, every definition is checked even after one has failed.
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
	
	
	
}
