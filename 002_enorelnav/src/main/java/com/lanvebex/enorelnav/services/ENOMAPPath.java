/*
 * Holds one navigation path as parallel lists: the reference PID at position i has its type, icon,
 * display type, name and thumbnail at position i in the sibling lists, and myInstanceList position
 * i holds the stack of instances linking reference i-1 to reference i. References are appended
 * with addInList and filled in by updatePIDFromFetch. Instance stacks are placed by
 * updatePathListFromInstancesStack, or filled with "0" dummy entries by the two
 * updatePathListFromEmtyStack methods. getJSONPart then expands the path into every combination of
 * instances, one JSON array per combination, and weAreTheSame compares paths through that output.
 */
package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class ENOMAPPath implements Cloneable  {
	
	/**
	 * True when the ADL_ODT_IN environment variable is set to any value. It is read once at class
	 * load and only gates the console traces in the empty-stack fill methods.
	 */
	static final boolean odt_mod = System.getenv("ADL_ODT_IN") != null  ;
	
	/**
	 * Reference PIDs in path order. The six String lists must stay the same length, since
	 * getJSONPartComputeOneLevel reads all of them at the same index.
	 */
	public List<String>  myPIDList = new ArrayList<String>()  ;
	
	public List<String>  myTypeList = new ArrayList<String>()  ;
	
	/**
	 * May be shorter than myPIDList; getJSONPart and updatePathListFromInstancesStack pad it with
	 * empty stacks before use. Neither updatePathListFromInstancesStack nor the fill methods put
	 * instances into slot 0.
	 */
	public List<ENOMAPInstanceStack>  myInstanceList = new ArrayList<ENOMAPInstanceStack>() ;

	public List<String>  myIconList = new ArrayList<String>() ;
	public List<String>  myDispList = new ArrayList<String>() ;
	public List<String>  myNameList = new ArrayList<String>() ;
	public List<String>  myThumbnailList = new ArrayList<String>() ;
	
    public String toString( ) {
    	
    	return Dump();
    }
	
	/**
	 * Lists only the PIDs and the instance stacks, through their toString. Types, names, icons and
	 * thumbnails are left out.
	 */
	public String Dump(  ) {
		String theStr = 
				" \n BEGIN Dump of a MAPPath : ------------------\n PIDs : \n"	 ; 
				theStr = theStr + myPIDList.toString() ; 
				
				 theStr = theStr +
				"\n Instances : \n"  ;

				theStr = theStr +
				 myInstanceList.toString() ;
								
				theStr = theStr +
				"\n END Dump of a MAPPath : ------------------ : \n" ;

				return theStr;
	}
	
	/**
	 * Pads myInstanceList with empty stacks until it is as long as myPIDList, so calling this
	 * changes the object. The recursion returns a list of paths, each a list of JSON objects, and
	 * each path becomes one inner array of the result.
	 */
	public JsonArray getJSONPart( ) {

		JsonArrayBuilder theRetWhole = Json.createArrayBuilder();
		
        // Negative when there are more stacks than references, in which case the loop does
        // nothing.
        int difSize = (myPIDList.size() - myInstanceList.size() ); 
        for ( int index = 0 ; index < difSize ; index++  ) {
        	ENOMAPInstanceStack aNewStack = new ENOMAPInstanceStack () ;
        	myInstanceList.add(aNewStack) ; 
        }
		
        ArrayList<ArrayList<JsonStructure>> strListFinal = new ArrayList<ArrayList<JsonStructure>>() ;
		// Starts at level 0 with an empty accumulator; the level-0 branches seed it.
		strListFinal = getJSONPartComputeOneLevel( strListFinal,0 )  ;
		
		int aNewSize = strListFinal.size() ; 
		
		for ( int index = 0 ; index < aNewSize ; index ++) {
			JsonArrayBuilder theRetSub = Json.createArrayBuilder();
			ArrayList<JsonStructure> aListPart = strListFinal.get(index) ; 
			int sizePart = aListPart.size() ; 
			for ( int indexPart = 0 ;indexPart < sizePart ; indexPart++) {
				theRetSub.add((JsonValue) aListPart.get(indexPart)) ;
			}		
			theRetWhole.add(theRetSub);
		}
		
 	    return theRetWhole.build();
	}

	
	/**
	 * Builds paths level by level: at each index, every accumulated path is extended once per
	 * instance in that stack, so the path count is multiplied by the stack size. Example: PIDs
	 * [A,B,C] with stacks [empty, {i1,i2}, {j1}] give [[A]], then [[A,i1,B],[A,i2,B]], then
	 * [[A,i1,B,j1,C],[A,i2,B,j1,C]]. An empty stack at an index above 0 leaves isOK false and
	 * returns the accumulator unchanged, so references from that index on are not output.
	 */
	public ArrayList<ArrayList<JsonStructure>> getJSONPartComputeOneLevel(
			ArrayList<ArrayList<JsonStructure>> strAccumulator, int index ) {

		boolean isOK = false;
		
		// Ends the recursion once every stack has been consumed; the list returned is the one
		// built by the last level.
		if ( index >= myInstanceList.size()  ) {
			return strAccumulator ;
		} 
		
		ArrayList<ArrayList<JsonStructure>> strAccumulatorNew = new ArrayList<ArrayList<JsonStructure>>() ;
		
		int sizeStrAccumu = strAccumulator.size() ; 

		ENOMAPInstanceStack anInstanceStack = myInstanceList.get(index) ; 
		int sizeStack = anInstanceStack.getSize();

		if ( (index == 0 ) && sizeStack != 0 ) {
			// At index 0 with instances, the root reference starts every accumulated path
			isOK = true ;
			String theCurrentPID = myPIDList.get(index);
			String theCurrentType = myTypeList.get(index);

			String theDispPID = myDispList.get(index);

			String theCurrentIcon = myIconList.get(index);
			String theCurrentName = myNameList.get(index);
			String theCurrentTN = myThumbnailList.get(index);

			JsonObjectBuilder theCurrentObj = Json.createObjectBuilder();
			theCurrentObj.add("resourceid", theCurrentPID);
			theCurrentObj.add("type",theCurrentType);
			theCurrentObj.add("icon_url",theCurrentIcon); 
			// The seed object carries the name under "name", while the objects built in the loop
			// and in the empty-stack branch use "displayName".
			theCurrentObj.add("name",theCurrentName);     
			theCurrentObj.add("displayType",theDispPID);  
			theCurrentObj.add("thumbnail",theCurrentTN); 
			
			ArrayList<JsonStructure> theNewList = new ArrayList<JsonStructure>() ; 
			theNewList.add(theCurrentObj.build());
			strAccumulator.add(theNewList) ; 

			// Re-read so the loop below extends this one seed path.
			sizeStrAccumu = strAccumulator.size() ; 

		} 
		
		// At index 0 with a seed, a one-instance stack {i1} gives [[A, i1, A]], with the reference
		// object appearing twice under different name keys.
		for ( int indexStack = 0 ; indexStack < sizeStack ; indexStack ++) {
			isOK = true ;
			
			String theCurrentPID = myPIDList.get(index);
			String theCurrentType = myTypeList.get(index);

			String theDispPID = myDispList.get(index);

			String theCurrentIcon = myIconList.get(index);
			String theCurrentName = myNameList.get(index);
			String theCurrentTN = myThumbnailList.get(index);

			String theTheInstancePID="" ;
			String theTheInstanceName= "" ;
			
			String theCurrentInstancePID =anInstanceStack.getInstancePID(indexStack) ;
			String theCurrentInstanceType = anInstanceStack.getInstanceType(indexStack) ;
			String theCurrentInstanceName = anInstanceStack.getInstanceName(indexStack) ;
			
			// Placeholder that is only appended when the instance PID is non-empty. An instance
			// with an empty PID adds nothing, and only the reference object is appended for it.
			JsonObject theCurrentInstanceObj = Json.createObjectBuilder().build()	;
			
        	if ( !theCurrentInstancePID.isEmpty() ) { 
        		JsonObjectBuilder theTheInstanceObj = Json.createObjectBuilder();
        		theTheInstanceObj.add("resourceid",theCurrentInstancePID);

        		// A "0" instance is a dummy one: only its resource id is written
        		if ( !theCurrentInstancePID.equals("0") ) { 
        		theTheInstanceObj.add("type",theCurrentInstanceType);
        				if ( !theCurrentInstanceName.isEmpty( ) ) { 
                            theTheInstanceObj.add("name",theCurrentInstanceName);
        				}
        		}
        		
        		theCurrentInstanceObj = theTheInstanceObj.build() ; 
        	}

			JsonObjectBuilder theCurrentObj = Json.createObjectBuilder();
			theCurrentObj.add("resourceid", theCurrentPID);
			theCurrentObj.add("type",theCurrentType);
			theCurrentObj.add("icon_url",theCurrentIcon); 
			theCurrentObj.add("displayName",theCurrentName);     
			theCurrentObj.add("displayType",theDispPID);  
			theCurrentObj.add("thumbnail",theCurrentTN); 

			JsonObject theCurrentFullObj = theCurrentObj.build() ;

			// in any case we add the current myPID and myType
			if ( sizeStrAccumu == 0 ) { 
				ArrayList<JsonStructure> theNewList = new ArrayList<JsonStructure>() ;
				if ( !theCurrentInstancePID.isEmpty() ) { 
					theNewList.add(theCurrentInstanceObj);
				} 
				theNewList.add(theCurrentFullObj);
				strAccumulatorNew.add(theNewList) ;
				
			} else {

				for ( int indexAccumu = 0 ; indexAccumu < sizeStrAccumu ; indexAccumu++ ) {
					ArrayList<JsonStructure> theNewList = new ArrayList<JsonStructure>() ;
					// The new list copies the references to the shared JSON objects, so each
					// extended path is a separate list and the previous level's paths stay
					// unchanged.
					theNewList.addAll(strAccumulator.get(indexAccumu)) ; 
					
					if ( !theCurrentInstancePID.isEmpty() ) { 
						theNewList.add(theCurrentInstanceObj);
					}
					
					theNewList.add(theCurrentFullObj);
					strAccumulatorNew.add(theNewList) ;
				}
			}
		}

		// Runs after the loop, which did nothing for an empty stack, so level 1 receives exactly
		// [[reference 0]].
		if ( (index == 0) && sizeStack == 0 ) {
			// If index 0 has no instance, the reference alone starts the path
			isOK = true ;
			String theCurrentPID = myPIDList.get(index);
			String theCurrentType = myTypeList.get(index);

			String theDispPID = myDispList.get(index);

			String theCurrentIcon = myIconList.get(index);
			String theCurrentName = myNameList.get(index);
			String theCurrentTN = myThumbnailList.get(index);

			JsonObjectBuilder theCurrentObj = Json.createObjectBuilder();
			theCurrentObj.add("resourceid", theCurrentPID);
			theCurrentObj.add("type",theCurrentType);
			theCurrentObj.add("icon_url",theCurrentIcon);  
			theCurrentObj.add("displayName",theCurrentName);     
			theCurrentObj.add("displayType",theDispPID);  
			theCurrentObj.add("thumbnail",theCurrentTN); 

			ArrayList<JsonStructure> theNewList = new ArrayList<JsonStructure>() ; 
			theNewList.add(theCurrentObj.build());
			strAccumulatorNew.add(theNewList) ; 

		} 

		
		// Reached only for an empty stack at an index above 0, which stops the expansion.
		if ( isOK == false ) {
           return strAccumulator ;
		}
		
		return   getJSONPartComputeOneLevel( strAccumulatorNew,index+1) ;

	}
	
	
	/**
	 * Appends one reference and one entry to each sibling list. Type and display type start empty
	 * and are filled later by updatePIDFromFetch. An empty PID adds nothing and returns false. No
	 * stack is added here, so myInstanceList falls behind until it is padded.
	 */
	public boolean addInList( String theNewPID , String theNewName , String theNewIcon , String theNewTN ) { 
		
		boolean isOK = true ; 
		
		if ( ! theNewPID.isEmpty() ) { 
			
			isOK = isOK && myPIDList.add(theNewPID) ; 
			isOK = isOK && myTypeList.add("") ;  
			

			isOK = isOK && myIconList.add(theNewIcon) ;  			
			isOK = isOK && myDispList.add("") ;  			
			isOK = isOK && myNameList.add(theNewName) ;  			
			isOK = isOK && myThumbnailList.add(theNewTN) ;  

			return isOK ; 
		}
		else { 
			return false ; 
		}
		
	}

	
	/**
	 * Name, icon and thumbnail are left empty.
	 */
	public boolean addInList( String theNewPID ) { 
	
		return addInList( theNewPID , "" , "", "" ) ; 
 
		
	}

	/**
	 * Removes the last entry of every reference list and its stack in myInstanceList. Returns false
	 * on an empty path or when the removed PID is empty.
	 */
	public boolean removeLast() { 
		
		boolean isOK = false ; 
		
		if ( ! myPIDList.isEmpty() ) {
			String theRes = myPIDList.remove(myPIDList.size()-1) ;
			
			myTypeList.remove(myTypeList.size()-1) ;
			myIconList.remove(myIconList.size()-1); 
			myDispList.remove(myDispList.size()-1); 
			myNameList.remove(myNameList.size()-1); 
			myThumbnailList.remove(myThumbnailList.size()-1); 
			// After the removal, myPIDList.size() equals the old last index. This drops the stack
			// paired with the removed reference when one exists, and leaves a shorter instance
			// list alone.
			if ( myInstanceList.size() > myPIDList.size() ) {
				myInstanceList.remove(myPIDList.size()) ;
			}
			
			// The lists have already been shortened when false is returned here.
			if ( theRes == null || theRes.isEmpty() ) {
				return false ; 
		    }
			return true ;
		}
		
		return isOK ;
	}
	

	/**
	 * Copies every list, but the copy of myInstanceList holds the same ENOMAPInstanceStack
	 * objects. A stack changed through one path is therefore changed in the other too.
	 */
	public Object clone() {
		ENOMAPPath theRet = new ENOMAPPath() ;
	    theRet.myPIDList = new ArrayList<String>(this.myPIDList) ;
		
		theRet.myTypeList = new ArrayList<String>(this.myTypeList) ;
		
		theRet.myInstanceList = new ArrayList<ENOMAPInstanceStack>(this.myInstanceList) ;

		theRet.myIconList = new ArrayList<String>(this.myIconList) ;
		theRet.myDispList = new ArrayList<String>(this.myDispList) ;
		theRet.myNameList = new ArrayList<String>(this.myNameList) ;
		theRet.myThumbnailList = new ArrayList<String>(this.myThumbnailList) ;
		
		return theRet ; 
	}
	
	/**
	 * Always returns true.
	 */
	public boolean ClearPath() {
		myPIDList.clear() ;
		myTypeList.clear() ;
        myInstanceList.clear() ;

        myIconList.clear() ;
        myDispList.clear() ;
        myNameList.clear() ;
        myThumbnailList.clear() ;
		
		return true ;
	}
	
	
	/**
	 * Reference PIDs come first, then the instance PIDs of each stack in slot order; duplicates
	 * are kept.
	 */
	public List<String> getAllThePIDS( ) {
		List<String> theList = new ArrayList<String>()  ;
		theList.addAll(myPIDList) ;
		
		int theSize = myInstanceList.size() ;
		for ( int index = 0 ; index < theSize ; index ++ ) { 
			theList.addAll(myInstanceList.get(index).myInstancePIDList) ;			
		}
		
		return theList ;
	}
	
	/**
	 * Returns a copy, so callers can change it without touching the path.
	 */
	public List<String> getAllTheReferencePIDS( ) {
	List<String> theList = new ArrayList<String>()  ;
	theList.addAll(myPIDList) ;
	
	return theList ;

	}
	
    /**
     * Updates only the first occurrence of the PID; an unknown PID leaves everything unchanged.
     * The thumbnail is not touched, and the result is always true.
     */
    public boolean updatePIDFromFetch( String theFetchedPID , String theType , String theIcon , String theDisp , String theName ) {
		
    	int theIndex = myPIDList.indexOf(theFetchedPID) ; 
    	if ( theIndex >= 0 ) { 
    		myTypeList.set(theIndex, theType) ; 
    		myIconList.set(theIndex, theIcon) ;
    		myDispList.set(theIndex, theDisp) ;
    		myNameList.set(theIndex, theName) ;
    		
    	}

    	
		return true ; 
    }
	
    /**
     * For each incoming instance, finds the two references it links and keeps it only when both
     * are on the path, adjacent, and in the accepted order. Example: with PIDs [A,B,C], an
     * instance from C to B has from index 2 and to index 1. It passes when the last compute
     * direction is true or JSON relations are used, and is stored in slot 2.
     */
    public boolean updatePathListFromInstancesStack( ENOMAPInstanceStack theComingInstanceStack , ENOSessionSingleton mySingleton ) {
		
    	// Instances are stored only between adjacent PIDs, in the last compute direction
    	// unless JSON relations are used
    	
    	int theSize = theComingInstanceStack.getSize() ; 
    	
        int difSize = (myPIDList.size() - myInstanceList.size() ); 
        for ( int index = 0 ; index < difSize ; index++  ) {
        	ENOMAPInstanceStack aNewStack = new ENOMAPInstanceStack () ;
        	myInstanceList.add(aNewStack) ; 
        }
		
		for ( int index = 0 ; index < theSize ; index++ ) { 
			String theTheFromPID = theComingInstanceStack.getFromPID(index) ; 
			String theTheToPID = theComingInstanceStack.getToPID(index) ;
			String theInstancePID = theComingInstanceStack.getInstancePID(index) ;
			String theInstanceType = theComingInstanceStack.getInstanceType(index) ;
			String theInstanceName = theComingInstanceStack.getInstanceName(index) ;
			String theInstanceThumbnail = theComingInstanceStack.getThumbnail(index) ;
			
			// Double quotes are stripped from every field before lookup, so quoted PIDs still
			// match the plain ones in myPIDList.
			theTheFromPID = theTheFromPID.replaceAll("\"", "");
			theTheToPID = theTheToPID.replaceAll("\"", "");
			theInstancePID = theInstancePID.replaceAll("\"", "");
			theInstanceType = theInstanceType.replaceAll("\"", "");
			theInstanceName = theInstanceName.replaceAll("\"", "");
			theInstanceThumbnail = theInstanceThumbnail.replaceAll("\"", "");
			
			
			int theIndexOfTheInstanceInNewTo = myPIDList.indexOf(theTheToPID) ;
			int theIndexOfTheInstanceInNewFrom = myPIDList.indexOf(theTheFromPID ) ; 

			// True when from comes after to on the path. The next line requires this to equal the
			// last compute direction, unless JSON relations are enabled, which accepts both
			// orders.
			boolean isForward =  theIndexOfTheInstanceInNewFrom > theIndexOfTheInstanceInNewTo ;
			
			isForward = isForward == mySingleton.getLastComputeDirection() || ENORelNavSystemServices.doUseJSONRelations( )  ;
			isForward = (isForward) && ( theIndexOfTheInstanceInNewTo >= 0 ) && ( theIndexOfTheInstanceInNewFrom >= 0 ) ;			
			isForward = isForward && ((theIndexOfTheInstanceInNewFrom == (theIndexOfTheInstanceInNewTo-1)) || (theIndexOfTheInstanceInNewFrom == (theIndexOfTheInstanceInNewTo+1)) );
			
			
			if ( isForward ) {
				
				int slot = Math.max(theIndexOfTheInstanceInNewTo, theIndexOfTheInstanceInNewFrom);
				// The padding above makes myInstanceList at least as long as myPIDList, and slot
				// is an index into myPIDList, so this test holds here.
				if ( myInstanceList.size() > slot ) {
				// The instance is stored at the position of the later of its two references.
				ENOMAPInstanceStack theLocalInstanceStack = myInstanceList.get(slot) ; 
				
				theLocalInstanceStack.addInList( theTheFromPID, theInstancePID, theInstanceType, theTheToPID, theInstanceName , theInstanceThumbnail ) ;
				} else { 
					ENOMAPInstanceStack theLocalInstanceStack = new ENOMAPInstanceStack () ;
					theLocalInstanceStack.addInList( theTheFromPID, theInstancePID, theInstanceType, theTheToPID, theInstanceName , theInstanceThumbnail ) ;
                    myInstanceList.set(slot,theLocalInstanceStack) ;
				}
			}
		}
		
		return true ; 
    }
    
    /**
     * Exact, case-sensitive match on reference PIDs only; instance PIDs are not searched.
     */
    public boolean Contains( String theTestedID ) { 
    	  int theResDispatched = myPIDList.indexOf(theTestedID) ;
    	  
    	   return theResDispatched >= 0 ;     	
    }
    
    /**
     * Walking backwards removes a whole run of empty stacks at the end. With [S, empty, empty],
     * index 2 is removed, then index 1 has become the last slot and is removed too. Null slots
     * count as empty. Always returns true.
     */
    public boolean checkInstanceList( ) {
    	boolean isOK = true ;
    	 
    	int theSize = myInstanceList.size() ;
    	
    	// Only a trailing empty stack is removed. An earlier one is replaced by an empty stack,
    	// so position i still matches reference i.
    	for ( int index = theSize -1 ; index >= 0 ; index-- ) {
    		ENOMAPInstanceStack anInstanceStack = myInstanceList.get(index) ; 
    		if ( anInstanceStack == null || anInstanceStack.isAnEmptyItem()) { 
    			if ( index == myInstanceList.size() - 1 ) {
    				myInstanceList.remove(index) ;
    			} else {
    				myInstanceList.set(index, new ENOMAPInstanceStack ()) ;
    			}
    		}
    	}
    	
    	return isOK ;
    }
	
    /**
     * Equal when both paths have the same number of references and stacks and produce equal JSON;
     * null gives false. The size checks run before getJSONPart, whose padding would otherwise even
     * out the stack counts, and both paths are padded as a side effect.
     */
    public boolean weAreTheSame( ENOMAPPath theTestedPath ) {

    	boolean isOK = false ;
    	
    	if ( theTestedPath == null ) { 
    		return false;
    	} 
    	
    	isOK = true;
    	
    	isOK = isOK && ( theTestedPath.myPIDList.size() == myPIDList.size() ) ; 

    	if ( isOK ) { 
        	isOK = isOK && (  theTestedPath.myInstanceList.size() == myInstanceList.size() ) ;     		
    	}
    	
    	if ( isOK ) {
    		
    		JsonArray theJSONA = theTestedPath.getJSONPart() ; 
    		JsonArray theJSONB = getJSONPart() ; 
    		
            isOK =	theJSONA.equals( theJSONB ) ;  
    	}
    	
    	return isOK ;
    }
    
    /**
     * Keeps stacks for which isAnEmptyItem is false, and puts a dummy "0" instance linking
     * reference k to reference k+1 into every other slot k+1. Slot 0 is created empty only if the
     * list is empty. Example: PIDs [A,B,C] with no stacks become [empty, A to B dummy, B to C
     * dummy].
     */
    public boolean updatePathListFromEmtyStackIfNeeded (ENOSessionSingleton mySingleton ) {
    	
        int theDataNumber = myPIDList.size();
        
        if ( odt_mod ) {
 	       System.out.println("\n updatePathListFromEmtyStack : thePIDSize = " + theDataNumber ) ;          	    
        }

           /// We ensure a plain fill of empty instances
           
           ENOMAPInstanceStack firstInstanceStack = new ENOMAPInstanceStack ();

           if ( myInstanceList.isEmpty() ) {
               myInstanceList.add(firstInstanceStack) ; 
           }
           
        	// With fewer than two references the loop does not run, leaving only slot 0.
        	for (int  index = 0 ; index < (theDataNumber -1) ; index ++ ) { 
        		       		
           		String theFrom = myPIDList.get(index) ;  
           		String theTo = myPIDList.get(index + 1);

                if ( odt_mod ) {
                 	   System.out.println("\n from and to = \n" + theFrom + " " + theTo ) ; 
                }

           	String theInstance = "0";
           	String theInstanceType = "DummyType";
           	String theInstanceName = "DummyName" ;
           	String theTNName = "DummyThumbnail" ;

           	if ( myInstanceList.size() > index+1 && myInstanceList.get(index+1).isAnEmptyItem() == false ) { 
           		continue ; // an existing non-empty instance is kept
           	}
           	
              ENOMAPInstanceStack anInstanceStack = new ENOMAPInstanceStack () ;
              anInstanceStack.addInList( theFrom, theInstance , theInstanceType , theTo, theInstanceName , theTNName ) ; 
              // Each earlier iteration leaves the list at least index+1 long, so add appends
              // exactly at index+1.
              if ( myInstanceList.size() > index + 1 ) {
                  myInstanceList.set(index + 1 , anInstanceStack) ; 
              } else {
                  myInstanceList.add(anInstanceStack) ;
              }
              
        	
        }
        
        return true ; 
    }
    
    /**
     * Discards all existing stacks and rebuilds them: an empty slot 0, then one dummy "0" stack
     * per adjacent pair. The list ends with as many slots as references, or one slot when there
     * are none.
     */
    public boolean updatePathListFromEmtyStack ( ENOSessionSingleton mySingleton ) {
    	
        int theDataNumber = myPIDList.size();
        
       myInstanceList.clear();        	
        if ( odt_mod ) {
 	       System.out.println("\n updatePathListFromEmtyStack : thePIDSize = " + theDataNumber ) ;          	    
        }

           /// We ensure a plain fill of empty instances
           
           ENOMAPInstanceStack firstInstanceStack = new ENOMAPInstanceStack ();

           myInstanceList.add(firstInstanceStack) ; 
           
        	for (int  index = 0 ; index < (theDataNumber -1) ; index ++ ) { 
        		       		
           		String theFrom = myPIDList.get(index) ;  
           		String theTo = myPIDList.get(index + 1);

                if ( odt_mod ) {
                 	   System.out.println("\n from and to = \n" + theFrom + " " + theTo ) ; 
                }

           	String theInstance = "0";
           	String theInstanceType = "DummyType";
           	String theInstanceName = "DummyName" ;
           	String theTNName = "DummyThumbnail" ;

           	
              ENOMAPInstanceStack anInstanceStack = new ENOMAPInstanceStack () ;
              anInstanceStack.addInList( theFrom, theInstance , theInstanceType , theTo, theInstanceName , theTNName ) ; 
              myInstanceList.add( anInstanceStack) ; 
              
        	
        }
        
        return true ; 
    }
}
