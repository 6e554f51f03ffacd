package com.lanvebex.enorelnav.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * class : ENOMAPStepDefinition 
 * 
 */


public class ENOMAPStepDefinition 

{
	
	public String myId="";          // id de la step (obligatoire)
	public Map<String, String> myName= new HashMap<String, String>();   // localized in all the languages
	public Map<String, String> myDescription= new HashMap<String, String>();   // localized in all the languages
	public String myRelation="";    // id de la relation (obligatoire)
	/**
	 * Defaults to 1 when the definition gives no count.
	 */
	public int myIteration=1;       // nombre d'iteration (par defaut = 1)
	public ArrayList<String> mytypesToNotReturnList = new ArrayList<String>() ;
	      
	 

	public String toString()
	{
		String response="";
		
		// for step

		 response= "Step : Id: "+  myId  + "-myName :" + myName.toString()+
				" - myDescription :" + myDescription.toString()+
				"itration:"+String.valueOf(myIteration);		
		
		return response;

	} // toString
	
	

	/**
	 * Copies the entries into a new map, so later changes to the caller's map do not affect this
	 * step. A null map throws in putAll.
	 */
	public void setName(Map<String, String> aName)
	{
	    this.myName=new HashMap<String, String>();
	    this.myName.putAll(aName);
		
	} // setName
	
	/**
	 * Follows the same copy rule as setName.
	 */
	public void setDescription(Map<String, String> aDescription)
	{
	    this.myDescription=new HashMap<String, String>();
	    this.myDescription.putAll(aDescription);
		
	} // setDescription
		
	
} // class ENOMAPStepDefinition
