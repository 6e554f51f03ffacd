/*
 * Holds one relation or type count tied to a source id: the ids counted, a running number and the
 * keys that identify it. addInList and remove change myCountNbr and myList together and mirror ids
 * shaped like nested counts into myCountList. getJSONPart serializes the count, picks the source
 * from thread or session state and derives the direction from the name. It gets the number from
 * computedCountNbr, which, for super counts, sums the nested counts found in the session
 * singleton.
 */
package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ENOMAPCountObject {

	public int myId;
	public String myName ="";
	private int myCountNbr;
	private String myRelationOrTypeName = "";
	public int myDirection;
	public String mySourceID = "";
	public List<String> myList = new ArrayList<>();;
	public List<String> myCountList = new ArrayList<>();;   // the list of extracting Counts 
	public String myExtendedKey = "";
	public String myreferenceID = "";
	public String myLastUsedSourceID = "";
	
	public Map<String, String>myDynamicAttrributes = new HashMap<>();
	public String myCountUniqueKey= "";
	public boolean myIsExtracted = false;
	public int myLocalTransactionID = 0;
	/**
	 * Shared by all instances to look up the display-name attributes for myRelationOrTypeName.
	 */
	private final static ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();
	
	public ENOMAPCountObject( )
	{
	}
	
	
	public ENOMAPCountObject(int pId, String pName, String pRelationOrTypeName, int pDirection, String pSource, String extendedKey, String referenceId)
	{
		myId	    =    pId;
		myName 	=    pName;
		myCountNbr  = 0;
		myRelationOrTypeName    =    pRelationOrTypeName;
		myDirection = pDirection;
		mySourceID = pSource ;
		// Double quotes are stripped, so a quoted id such as "abc" in quotes is stored as abc.
		mySourceID =  mySourceID.replaceAll("\"", "");
        myList = new ArrayList();

		myExtendedKey  = extendedKey;	
		myreferenceID = referenceId;
		
	}
	
	public String dumpToString()
	{
		String resultat  = " ENOMAPCountObject DUMP ";
		if (myName != null)
		{
		resultat += " myId= " +  myId + " Name= " + myName + " myCountNbr= "  + myCountNbr + " MyUniqueID= " + this.getUniqueKey() ;
		}
		
		return resultat  + "\n";
	}

	
    public String toString() {
		try {
			// With null session and thread state, getJSONPart uses the plain source and the stored
			// count; any exception is printed and null is returned.
			return this.getJSONPart(null, null).toString();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    
    public JsonObject  getJSONPartFirsVersion() {
    	JsonObjectBuilder  OBuilder = Json.createObjectBuilder();
    	OBuilder.add("source", this.mySourceID);
    	String    direction = String.valueOf(myDirection);
    	OBuilder.add("direction", direction);
    	OBuilder.add("id", this.getUniqueKey());
    	OBuilder.add("name", myName);
    	String    count = String.valueOf(myCountNbr);
    	OBuilder.add("count", count);
		return OBuilder.build();
    }
    
    
	public JsonObject  getJSONPart(ENOSessionSingleton singleton, ENOThreadSingleton currentthreadSingleton) throws Exception
	{
    	JsonObjectBuilder  OBuilder = Json.createObjectBuilder();
    	
    	String mySource = this.mySourceID;
    	
    	// A non-empty reference id replaces the source, the same choice getUniqueKey makes.
    	if ( ! myreferenceID.isEmpty())
    	{
    		mySource = this.myreferenceID;
    	}
    	
    	// The source is chosen in this order. First comes the thread's global source id. Next, in
    	// a session with ecosystem count input, comes the thread's input id mapped from the source
    	// object's physical id. Otherwise mySource is used. myLastUsedSourceID keeps the mapped id
    	// in the second case, is reset to empty in the fallbacks and is left untouched in the
    	// first case.
    	if ( singleton != null && 
    		 currentthreadSingleton !=null && 
    	    	 !currentthreadSingleton.myGlobalSourceID.isEmpty()) 
    	{
    		OBuilder.add("source", currentthreadSingleton.myGlobalSourceID);
    	}
    
    	else   if (singleton != null && singleton.myEcoSystemWithCountInput == true)
   		{
   			ENOMAPObject realSource = singleton.getENOMAPObject(this.mySourceID);
   			if 	(	realSource != null 
   					&&
   					currentthreadSingleton != null
   					&&
   					(currentthreadSingleton.inInputNestedObjectArray.containsKey(realSource.myPhysicalId))
   				)
   			{
   			String  realCandidateInputID = currentthreadSingleton.inInputNestedObjectArray.get(realSource.myPhysicalId);	
   				OBuilder.add("source", realCandidateInputID);
   				this.myLastUsedSourceID  = realCandidateInputID; 
   			}
   			
   			else
   			{
   				OBuilder.add("source", mySource);
   				this.myLastUsedSourceID = ( "");

    		}
   		}
    	else
    	{
			OBuilder.add("source", mySource);
			this.myLastUsedSourceID = ( "");
    	}
    	
    	String direction = "";
    	// Direction comes from the name, not myDirection: _to gives out and is tested first, _from
    	// gives in, and anything else gives an empty string.
    	if ( this.myName.contains ("_to"))
    	{
    		direction =  "out";
    	}
    	else if (this.myName.contains ("_from"))
    	{
    		direction =  "in";
    	}
    	
    	
    	
    
    	OBuilder.add("direction", direction);
    	
    	OBuilder.add("id", this.getUniqueKey());
    	OBuilder.add("name", myName);
    	String    count = String.valueOf(this.computedCountNbr(singleton));
    	OBuilder.add("count", count);
    	
    	// display_name_attributes is added only when the lookup returns a non-null, non-empty
    	// list.
    	List<String> daa = finalBbaseServices.get_display_name_attributes(this.myRelationOrTypeName);
    	if ( daa != null)
    	{
    		if (daa.size() > 0)
    		{
    			JsonArrayBuilder   jsonA = Json.createArrayBuilder();
    			for (int k = 0; k <daa.size(); k++)
    			{
    				jsonA.add(daa.get(k));
    			}
    			
     			OBuilder.add("display_name_attributes", jsonA   );
    			
    		}
    	}
		return OBuilder.build();
	}
	
	
	
 
	
	public int getKey()
	{
		return myId;
	}
	
	/**
	 * Example: source A, relation R, direction 1 and extended key X give A_R_1_X; with no extended
	 * key the result is A_R_1. A non-empty reference id replaces A.
	 */
	public String getUniqueKey()
	{
		String  Btype = "";
		if ( !myExtendedKey.isEmpty())
		{
			 Btype = "_" + myExtendedKey;
		}
		String mysrc = this.myreferenceID;
		if ( mysrc == null || mysrc.isEmpty())
		{
			 mysrc = this.mySourceID;
		}
		String n  = mysrc + "_"   + 
				          myRelationOrTypeName + "_" + 
				          Integer.toString(myDirection) + Btype;
			
		return n;
	}
	
	public int countNbr()
	{
		return myCountNbr;
		
	}
	public int countNbrPlusPlus()
	{
		 myCountNbr++;
		 return myCountNbr;
		
	}
	
	public void  count(int count)
	{
		myCountNbr = count;
		
		
	}
	
	
	
	/**
	 * The counter goes up on every call, and ArrayList.add always appends, so adding the same id
	 * twice counts it twice.
	 */
	public boolean addInList(String databasePID)
	{
		myCountNbr++;
		if (isACountLight(databasePID))
		{
			myCountList.add(databasePID);
		}
		
		return myList.add(databasePID);
	}
	
	/**
	 * The counter goes down on every call, whether or not the id was in myList.
	 */
	public boolean remove(String databasePID)
	{
		myCountNbr--;
		if (isACountLight(databasePID))
		{
			myCountList.remove(databasePID);
		}		
		return myList.remove(databasePID);
	}
	
	// a source longer than a single physical id (32 chars) aggregates other counts
	public boolean  isSuperCount()
	{
		return (this.mySourceID.length() > 32);
	}
	
	/**
	 * True once any id classed as a nested count by isACountLight has been added.
	 */
	public boolean  isSuperCountOfCount()
	{
		return (this.myCountList.size() > 0);
	}
	
	
	
	/**
	 * For a super count with a session, the number is rebuilt: each id in myList that maps to a
	 * session count adds that count's own computed number, and any other id adds one. Example: ids
	 * a and b, where a maps to a count of 3, give 4. The getecosystem session command then
	 * overrides this with myList's size.
	 */
	public int   computedCountNbr(ENOSessionSingleton singleton)
	{
		int   myTrueCountNbr = myCountNbr;
		
		if ( this.isSuperCount() && (singleton != null) )
		{
			myTrueCountNbr = 0;
			for (int i =0; i <myList.size(); i++)
			{
				ENOMAPCountObject n = singleton.getENOMAPCountObject( myList.get(i));
				if (n == null)
				{
					myTrueCountNbr++;
				}
				else
				{
					myTrueCountNbr += n.computedCountNbr( singleton);
				}
			}
			
			
		}
		
		if (singleton != null  &&  singleton.myCurrentSessionCommand.equals("getecosystem") )
		{
			 myTrueCountNbr = this.myList.size();
			
		}
		
		return  myTrueCountNbr;
	}
	
	
	/**
	 * An id is a nested count when it has at least two underscore-separated parts and its first
	 * two parts are not both 32 characters long. Example: P1_REL_0 qualifies; two 32-character ids
	 * joined by _ do not, and an id without _ does not.
	 */
	public boolean isACountLight(String itemSource )
	{
		boolean IsCount = false;
		
		String[] tokens = itemSource.split("_");
		int l =  tokens.length;
		if ( l == 0 || l==1)
		{IsCount = false;}
		else 	if (l > 1)
		{
			String first = tokens[0];
			String second = tokens[1];
			if ( (first.length()   == 32  && second.length() == 32))
				{IsCount = false;}
			else	IsCount = true;	
		}
		 
		
		return IsCount;
	}
	
	public String newDump()
	{
		   String resultDump = "\n Count Dump Begin \n";
		  
		   resultDump += " The Unique Key       "  + this.getUniqueKey()+ "\n";
		   resultDump += " The Source           "  + this.mySourceID + "\n";
		   resultDump += " The Last Source      "  + this.myLastUsedSourceID + "\n";
		   resultDump += " The Name             "  + this.myName+ "\n";
		   resultDump += " The Count Unique Key "  + this.myCountUniqueKey + "\n";
		   resultDump += " The NbList           "  + Integer.toString(this.myList.size() )+ "\n";
		   
		   for (int i = 0; i< this.myList.size(); i++)
		   {
			   resultDump=  resultDump  + " ---  " + this.myList.get(i)+ "\n";
			   
		   }
		   resultDump+= " Count Dump End \n"; 
		
		
		
		return resultDump;
	}
	
	
	
	
	/**
	 * Matches the item against either the source id or the reference id.
	 */
	public boolean IsinTheSource(String itemSource )
	{
		
		boolean  result  = false;
		if (this.mySourceID.equals (itemSource))
		{
			 result  = true;
		}
		else  if (this.myreferenceID.equals (itemSource))
		{
			 result  = true;
		}
		return result;
	}
	
	
	
	
}
