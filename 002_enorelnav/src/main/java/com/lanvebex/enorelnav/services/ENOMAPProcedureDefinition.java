/*
 * Holds a procedure: names and descriptions keyed by language, an ordered list of steps and a
 * string-to-string sequence map, with lookup of a step by id.
 */
package com.lanvebex.enorelnav.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ENOMAPProcedureDefinition {
	
   public String myId = "";
   
   public Map<String,String> myName = new HashMap<String,String>() ;
   public Map<String,String> myDescription = new HashMap<String,String>() ;

   public ArrayList<ENOMAPStepDefinition> mySteps = new ArrayList<ENOMAPStepDefinition>() ;
   public Map<String,String> mySequences = new HashMap<String,String>() ;
   
   @Override
   public String toString() {
	   return  " Procedure : Name:" + myName + "Id:" + myId + " seqs:" + mySequences.toString() ;
   }
  
   /**
    * Replaces the whole name map with one holding only this language; addName keeps the other
    * languages.
    */
   public void setName( String theLang ,String theName ) { 
	   myName= new HashMap<String,String>() ;
	   addName(theLang,theName) ;
   }
   
   /**
    * Copies the entries, so later changes to the argument map do not affect this definition.
    */
   public void setName( Map<String,String> theName ) { 
		   myName= new HashMap<String,String>() ;
		   myName.putAll(theName) ;
   }

   public void addName( String theLang ,String theName ) { 
	   myName.put(theLang,theName) ;
   }

   public void setDescription( String theLang ,String theName ) { 
	   myDescription= new HashMap<String,String>() ;
	   addDescription(theLang,theName) ;
   }
   
   public void setDescription( Map<String,String> theName ) { 
		   myDescription= new HashMap<String,String>() ;
		   myDescription.putAll(theName) ;
   }


   public void addDescription( String theLang ,String theName ) { 
	   myDescription.put(theLang,theName) ;
   }

   
  /**
   * Returns the last step whose myId equals the id, or null when none matches or the id is empty.
   * A null id throws, since isEmpty is called on it.
   */
  public ENOMAPStepDefinition getStep( String theInId )   { 
	  ENOMAPStepDefinition theStep = null ;
	  
	  if ( !theInId.isEmpty() ) { 
		  boolean isFound = false ;
		  for ( int index = 0 ; index < mySteps.size() ; index++ ) { 
			  ENOMAPStepDefinition aStep = mySteps.get(index) ; 
			  if ( theInId.equals(aStep.myId)) 
			  {
				isFound = true ;  
				theStep = aStep ;
			  }
		  }
	  }
	  return theStep ; 
	  
  }

}
