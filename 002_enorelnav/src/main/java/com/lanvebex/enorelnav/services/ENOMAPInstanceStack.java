/*
 * Keeps navigated instances as six parallel lists: from id, instance id, type, to id, name and
 * thumbnail. addInList appends to all six only when the instance id is new, so position i in every
 * list describes one instance, and the getters read position i back. clone copies each list into a
 * new ArrayList, so the copy grows separately from the original.
 */
package com.lanvebex.enorelnav.services;

import java.util.ArrayList;
import java.util.List;

public class ENOMAPInstanceStack implements Cloneable 
{
	public List<String> myFromPIDList = new ArrayList<>();
	public List<String> myInstancePIDList = new ArrayList<>();
	public List<String> myInstanceTypeList = new ArrayList<>();
	public List<String> mytoPIDList = new ArrayList<>();
	public List<String> myInstanceNameList = new ArrayList<>();
	public List<String> myThumbnailList = new ArrayList<>();
	
 
	
	
	public ENOMAPInstanceStack()
	{
		
		
	}
	
	
 
	public boolean  addInList( String frompid, String AnInstncePID, String anInstanceType,  String topid,  String anInstanceName, String AnInstanceThumbnail)
	{
		boolean result = false;
		
		// Duplicates are detected by instance id alone; a repeated id returns false and leaves
		// every list unchanged.
		if ( !myInstancePIDList.contains (AnInstncePID)  )
		{
			 // The && chain would stop at the first add returning false, but ArrayList.add returns
			 // true, so all six lists are appended.
			 result  = ( myFromPIDList.add(frompid) &&
								myInstancePIDList.add(AnInstncePID) &&
				 				myInstanceTypeList.add(anInstanceType) &&
				 				mytoPIDList.add(topid) &&
				 				myInstanceNameList.add(anInstanceName) &&
				 				myThumbnailList.add(AnInstanceThumbnail)
			 				);
		}
		
		 return result;
	}

	

	

	@Override
	public Object clone()
	{
		ENOMAPInstanceStack  result =  new ENOMAPInstanceStack ();
		  
		result.myFromPIDList    = new ArrayList(myFromPIDList)   ;
		result.myInstancePIDList    = new ArrayList(myInstancePIDList)   ;
		result.myInstanceTypeList    = new ArrayList(myInstanceTypeList)   ;
		result.mytoPIDList    = new ArrayList(mytoPIDList)   ;
		result.myInstanceNameList    = new ArrayList(myInstanceNameList)   ;
		result.myThumbnailList    = new ArrayList(myThumbnailList)   ;
		
		  return result;
	}
	
	
	
	
public boolean ClearInstances()
{
	myFromPIDList.clear();
	myInstancePIDList.clear();
	mytoPIDList.clear();
	myInstanceTypeList.clear();
	myInstanceNameList.clear();
	myThumbnailList.clear();
	
	 return true;
}


/**
 * Clears the instance id, type and name lists but keeps the from ids, to ids and thumbnails, so
 * afterwards the six lists differ in length.
 */
public boolean ClearInstancesOnly()
{	
	myInstancePIDList.clear();
	myInstanceTypeList.clear();
	myInstanceNameList.clear();
	
	 return true;
}


/**
 * Each getter throws IndexOutOfBoundsException when i is outside its list.
 */
public String getFromPID(int i)
{
	return this.myFromPIDList.get( i);
}
public String getToPID(int i)
{
	return this.mytoPIDList.get( i);
}

public String getInstancePID(int i)
{
	return this.myInstancePIDList.get( i);
}
	
	
	public String getInstanceType(int i)
	{
		return this.myInstanceTypeList.get( i);
	}
	
	
	public String getInstanceName(int i)
	{
		return this.myInstanceNameList.get( i );
	}
	
	public String getThumbnail(int i)
	{
		return this.myThumbnailList.get( i );
	}
	
	/**
	 * Size is read from the from-id list, which keeps its entries through ClearInstancesOnly.
	 */
	public int getSize()
	{
		return  this.myFromPIDList.size() ;
	}


	/**
	 * Types and thumbnails are left out of the dump.
	 */
	public String toString() 
	{
		String result = " \n";
		result += "      BEGIN Dump of an InstanceStack : \n";
		result += "      fromPIDs : \n" ;
		result += "     " + this.myFromPIDList.toString() ;
		result += "\n";
		

		result += "      ToPIDs : \n" ;
		result += "     " + this.mytoPIDList.toString() ;
		result += "\n";
		
		
		
		result += "     Instances : \n";
		result += "     "  + this.myInstancePIDList.toString() ;
		result += "\n";
		result += "     Instances names : \n";
		result += "     "  + this.myInstanceNameList.toString() ;
		result += "\n";
		result += "      END Dump of an InstanceStack : \n";

		return result;
	}


	/**
	 * Emptiness is judged by the instance id list, so this is true after ClearInstancesOnly even
	 * when getSize is not zero.
	 */
	public boolean isAnEmptyItem()
	{
		return this.myInstancePIDList.isEmpty();
	}


	
}
