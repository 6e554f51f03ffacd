package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.enorelstatus.services.ENOStatusSRDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to save a subpath between two objects
 */

public class ENOMAPSubPath implements Cloneable
{


 /**
  * Copies each given list into this subpath's own lists. Every list except the direction list must
  * be non-null.
  */
 public ENOMAPSubPath(List<String> physicalIDListArr, 
		 							List<String> labelArr, //Be careful to be coherent with pid list
		 							List<String> relTypeArr, 
		 							List<String> boTypeArr, 
		 							List<String> roleArr, 
		 							List<String> semanticsArr, 
		 							List<String> directionArr,
		 							List<String> statusesArr)
{
	myPhysicalIDList.addAll(physicalIDListArr);
	myLabelList.addAll(labelArr);
	myRelTypeArray.addAll(relTypeArr);
	myBoTypeArray.addAll(boTypeArr);
	myRoleArray.addAll(roleArr);
	mySemanticsArray.addAll(semanticsArr);
	myStatus.addAll(statusesArr);
	
	// A null direction list leaves the subpath with no directions. checkMe then accepts it only
	// when there is a single PID.
	if(directionArr != null){
		myDirection.addAll(directionArr);
	} else {
		myDirection.clear();
	}
}

public ENOMAPSubPath()
{
}



	@Override
	public Object clone()   {
		// Each list is copied, so the snapshot can be changed without touching this subpath. The
		// strings themselves are shared, since they are immutable.
		ENOMAPSubPath snapshot = new ENOMAPSubPath();
		
		snapshot.myParentRelationId = myParentRelationId;
		snapshot.myParentRelationType = myParentRelationType;
		
		snapshot.myPhysicalIDList = new ArrayList<>(myPhysicalIDList);
		snapshot.myLabelList = new ArrayList<>(myLabelList);
		snapshot.myRelTypeArray = new ArrayList<>(myRelTypeArray);
		snapshot.myBoTypeArray = new ArrayList<>(myBoTypeArray);
		snapshot.myRoleArray = new ArrayList<>(myRoleArray);
		snapshot.mySemanticsArray = new ArrayList<>(mySemanticsArray);
		snapshot.myDirection = new ArrayList<>(myDirection);
		snapshot.myStatus = new ArrayList<>(myStatus);
		
		return snapshot;
	}
	
	@Override
	public String toString(){
		return Dump();
	}


	public String Dump()
{
	String retStr=" \n BEGIN Dump of a SubPath : ------------------\n PIDs : \n";
	retStr += myPhysicalIDList.toString();
	retStr += "\n Relationships : \n";
	retStr += myRelTypeArray.toString();
	retStr += "\n Role : \n";
	retStr += myRoleArray.toString();
	retStr += "\n Status : \n";
	retStr += myStatus.toString();
	retStr += "\n END Dump of a SubPath : ------------------ : \n";
	return retStr;
}
	



/**
 * Builds one definition per link between PID i and PID i+1 whose role is non-empty. Returns null,
 * not an empty list, when there are no roles or no definition is built.
 */
public List<ENOStatusSRDefinition> getSRDefinitions() throws Exception
{
	List<ENOStatusSRDefinition> myDefList=null;
	int myPIDsize =  myPhysicalIDList.size();
	int myRoleSize = myRoleArray.size();
	int mySemSize = mySemanticsArray .size();
	
	if(myRoleArray.isEmpty()){
		return myDefList;
	}
	
	// With n PIDs there are n-1 links, so fewer than two PIDs produce no definition.
	for (int i = 0; i < myPIDsize -1; i++)
	{
		if (myRoleArray.get(i).isEmpty()) continue;
		// This link could have been reversed
		// Example: a van has device ; here in the subpath we have van -- has --> device
		// but we need to store [n] devices has van
		// So in the direction table it has a 'to' we need to check the following PID
		// if it has a 'from' we need to reverse what is in the said direction array
		String mySuccessor = null;
		String mySucc2 = null;
		String myPred2 = null;

		// "from" swaps the ends: with PIDs [A, B] and direction "from", the predecessor is B and
		// the second successor is A.
		if (myDirection.get(i).equals("to"))
		{
			myPred2  = myPhysicalIDList.get(i);
			mySucc2 = myPhysicalIDList.get(i+1);
			mySuccessor = myPhysicalIDList.get(i);
		}
		else if (myDirection.get(i).equals("from"))
		{
			
			myPred2  = myPhysicalIDList.get(i + 1);
			mySucc2 = myPhysicalIDList.get(i);
			mySuccessor = myPhysicalIDList.get(i + 1);
		} else {
			throw new Exception("getSRDefinitions ERROR NO to/from direction");
		}
		
		// Pad the status list so that index i exists
		while(myStatus.size() < (i+1)){
			myStatus.add("");
		}
		
		ENOStatusSRDefinition mySRDef = new ENOStatusSRDefinition(myParentRelationId,
																							myParentRelationType ,
																							myRoleArray.get(i),
																							mySemanticsArray.get(i),
																							myPred2,
																							mySuccessor,
																							mySucc2,
																							myDirection.get(i),
																							myStatus.get(i));
		// The rank is the link index within the subpath, and skipped links still count.
		mySRDef.myRankNumber = i;
		if(myDefList==null) myDefList = new ArrayList<>();
		myDefList.add(mySRDef);
		
		
	}
	return myDefList;
}

/**
 * A valid subpath has a non-empty parent relation id and type, n PIDs and n labels, and n-1 each
 * of relation types, object types, roles, semantics and directions. For example, 3 objects need 2
 * of each. Statuses are not checked.
 */
public boolean checkMe()
{
	boolean bRetVal=true;  // We start with an assumption that the structure is correct
	int iPIDSize=myPhysicalIDList.size();
	int iLabelSize=myLabelList.size();
	int iRelTypeSize=myRelTypeArray.size();
	int iRoleSize=myRoleArray.size();
	int iSemSize=mySemanticsArray.size();
	int iDirSize=myDirection.size();
	int iBoTypeSize=myBoTypeArray.size();
	
	if(myParentRelationType.isEmpty()) bRetVal=false;
	if(myParentRelationId.isEmpty() )  bRetVal=false;

	if(bRetVal)
	{
		if( (iPIDSize != (iRelTypeSize+1) )  ||
		    (iPIDSize != (iBoTypeSize +1 ))  ||   
			(iPIDSize != (iRoleSize+1))     ||
			(iPIDSize != (iSemSize +1))		||
			(iPIDSize != (iDirSize+1))		||
			(iPIDSize != iLabelSize)
		  )
		{
			bRetVal=false;
		}
	}
	if(bRetVal)
	{
		// Every direction must be exactly "to" or "from".
		for(int i=0; i < iDirSize;i++)
		{
			if(!myDirection.get(i).equals("to"))
				if(!myDirection.get(i).equals("from"))
					bRetVal=false;
		}
	}

	return bRetVal;

}


public String   myParentRelationId="";
public String   myParentRelationType="";
public List<String> myPhysicalIDList = new ArrayList<String>();	// The list of all objects PID in this subpath
public List<String> myLabelList = new ArrayList<String>();	        // The list of all objects labels in this subpath
public List<String> myRelTypeArray = new ArrayList<String>();		// The list of all Relationships types in this subpath
public List<String> myBoTypeArray = new ArrayList<String>();		// the list of all Object types in the subpath
public List<String> myRoleArray = new ArrayList<String>();		 	// the list of roles in the subpath
public List<String> mySemanticsArray = new ArrayList<String>();		// the list of all Object semantics in the subpath
public List<String> myDirection = new ArrayList<String>();			// 'to' or 'from'
public List<String> myStatus = new ArrayList<String>();			// the list of statuses in the subpath


}
