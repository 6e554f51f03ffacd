/*
 * Stores one navigated path as parallel lists: node physical IDs and labels, plus per-step
 * relationship types, object types, roles, semantics, directions and statuses, tagged with the
 * parent relation id and type. checkMe verifies that the list lengths line up and that every
 * direction is "to" or "from". getSRDefinitions walks the steps and turns each one with a
 * non-empty role into a status SR definition, padding the status list as it goes. clone gives a
 * copy with its own lists so either copy can be changed alone.
 */
package com.lanvebex.enorelnav.services;

import com.lanvebex.enorelstatus.services.ENOStatusSRDefinition;

import java.util.ArrayList;
import java.util.List;

/*** 
 * 
 * class  ENOMAPSubPath
 *  
 * */
@SuppressWarnings("nls")
public class ENOMAPSubPath implements Cloneable {

	/**
	 * The lists are parallel by position: index i of the per-step lists describes the link between
	 * node i and node i+1.
	 */
	public List<String> myPhysicalIDList = new ArrayList<String>();
	public List<String> myLabelList = new ArrayList<String>();
	public List<String> myRelTypeArray = new ArrayList<String>();
	public List<String> myBoTypeArray = new ArrayList<String>();
	public List<String> myRoleArray = new ArrayList<String>();
	public List<String> mySemanticsArray = new ArrayList<String>();
	public List<String> myDirection = new ArrayList<String>();
	public List<String> myStatus = new ArrayList<String>();
	/**
	 * checkMe requires both parent fields to be non-empty; getSRDefinitions passes them into every
	 * definition it builds.
	 */
	public String myParentRelationId = "";
	public String myParentRelationType = "";

	/**
	 * Copies every list with addAll, so the new object does not share the caller's lists; a null
	 * direction list leaves the direction empty, while any other null argument throws
	 * NullPointerException from addAll. The parent fields stay "".
	 */
	public ENOMAPSubPath(List<String> aPhysicalIDList, List<String> aLabelList, List<String> aRelTypeArray,
			List<String> aBoTypeArray, List<String> aRoleArray, List<String> aSemanticsArray,
			List<String> aDirection, List<String> aStatus) {
		myPhysicalIDList.addAll(aPhysicalIDList);
		myLabelList.addAll(aLabelList);
		myRelTypeArray.addAll(aRelTypeArray);
		myBoTypeArray.addAll(aBoTypeArray);
		myRoleArray.addAll(aRoleArray);
		mySemanticsArray.addAll(aSemanticsArray);
		myStatus.addAll(aStatus);

		if (aDirection!=null) {
			myDirection.addAll(aDirection);
		} else { 
			myDirection.clear();
		}

	} // Constructor

	public ENOMAPSubPath() {

	} // Constructor

	/**
	 * Builds the copy by hand instead of super.clone: new lists with the same String entries, plus
	 * both parent fields.
	 */
	@Override
	public Object clone() {

		ENOMAPSubPath theClone = new ENOMAPSubPath();
		theClone.myParentRelationId = this.myParentRelationId;
		theClone.myParentRelationType = this.myParentRelationType;
		theClone.myPhysicalIDList = new ArrayList<String>(this.myPhysicalIDList);
		theClone.myLabelList = new ArrayList<String>(this.myLabelList);
		theClone.myRelTypeArray = new ArrayList<String>(this.myRelTypeArray);
		theClone.myBoTypeArray = new ArrayList<String>(this.myBoTypeArray);
		theClone.myRoleArray = new ArrayList<String>(this.myRoleArray);
		theClone.mySemanticsArray = new ArrayList<String>(this.mySemanticsArray);
		theClone.myDirection = new ArrayList<String>(this.myDirection);
		theClone.myStatus = new ArrayList<String>(this.myStatus);

		return theClone;

	} // clone

	@Override
	public String toString() {

		String strToPrint = Dump();

		return strToPrint;

	} // toString

	/**
	 * Prints only the PIDs, relationship types, roles and statuses; labels, object types,
	 * semantics and directions are left out.
	 */
	public String Dump() {

		String strToPrint = "";

		strToPrint = strToPrint + " \n";
		strToPrint = strToPrint + " BEGIN Dump of a SubPath : ------------------";
		strToPrint = strToPrint + "\n PIDs : ";
		strToPrint = strToPrint + "\n" + myPhysicalIDList.toString();
		strToPrint = strToPrint + "\n " + "Relationships : ";
		strToPrint = strToPrint + "\n" + myRelTypeArray.toString();
		strToPrint = strToPrint + "\n " + "Role : ";
		strToPrint = strToPrint + "\n" + myRoleArray.toString();
		strToPrint = strToPrint + "\n " + "Status : ";
		strToPrint = strToPrint + "\n" + myStatus.toString();
		strToPrint = strToPrint + "\n " + "END Dump of a SubPath : ------------------ : \n";

		return strToPrint;

	} // Dump

	/**
	 * Returns null, not an empty list, when the role list is empty or no step has a non-empty
	 * role. A direction other than "to" or "from" on a step with a role throws, and the status
	 * list of this object may grow.
	 */
	public List<ENOStatusSRDefinition> getSRDefinitions() throws Exception {

		List<ENOStatusSRDefinition> response = null;

		String idSRSource;
		String idSRTarget;
		String idPhyRelation;

		int nbelem = myPhysicalIDList.size();
		int nbSR = myRoleArray.size();
		int nbSem = mySemanticsArray.size();

		if (myRoleArray.isEmpty()) { // No Data SR  
			return response;
		}

		// Stops one short of the node count because each step reads node i+1.
		for (int i = 0; i < nbelem - 1; i = i + 1) {

			if (!(myRoleArray.get(i).isEmpty())) { //  si SR 

				if (response == null) {
					response = new ArrayList<ENOStatusSRDefinition>();
				}

				 
				idSRSource = ""; 
				idSRTarget = ""; 
				idPhyRelation = ""; 
				// For IDs [A, B] and step 0 "to", source and relation are A and target is B; with
				// "from", source and relation are B and target is A.
				if (myDirection.get(i).equals("to")) {
					idSRSource = myPhysicalIDList.get(i);
					idSRTarget = myPhysicalIDList.get(i + 1);
					idPhyRelation = myPhysicalIDList.get(i);
				} else {
					if (myDirection.get(i).equals("from")) {
						idSRSource = myPhysicalIDList.get(i + 1);
						idSRTarget = myPhysicalIDList.get(i);
						idPhyRelation = myPhysicalIDList.get(i + 1);
					} else { // ERROR should not be there 
						throw new Exception("getSRDefinitions ERROR NO to/from direction");
					}
				}

				// pad the status list so that index i exists
				if (myStatus.size()<i+1) {
					// Pads with empty statuses so get(i) succeeds: with one status and i = 3, four
					// are added, giving five. The padding stays in myStatus.
					int nbMissing = i + 2 - myStatus.size();
					for(int kgen =0;kgen<nbMissing;kgen++) {
						myStatus.add("");
					}
				}
				ENOStatusSRDefinition myENOStatusSRDefinition = new ENOStatusSRDefinition(this.myParentRelationId,
						this.myParentRelationType, myRoleArray.get(i), mySemanticsArray.get(i), idSRSource,
						idPhyRelation, idSRTarget, myDirection.get(i), myStatus.get(i));
				// The rank is the step's position along the path.
				myENOStatusSRDefinition.myRankNumber = i;
				response.add(myENOStatusSRDefinition);

				
			} // si SR

		}

		return response;

	} // getSRDefinitions

	/**
	 * @return boolean
	 * check data in path    
	 */
	public boolean checkMe() {

		// Valid means both parent fields set, one label per node, one entry less than the node
		// count in every per-step list, and only "to" or "from" as directions; each later check
		// runs only if the earlier ones passed.
		boolean IsOK = true;
		int nbelem = myPhysicalIDList.size();
		int nbcontigu = myRelTypeArray.size();
		int nbcomplex = myLabelList.size();
		int nbBoType = myBoTypeArray.size();
		int nbSR = myRoleArray.size();
		int nbSem = mySemanticsArray.size();
		int nbDirection = myDirection.size();

		if (myParentRelationType.isEmpty()) {
			IsOK = false;
		}
		if (myParentRelationId.isEmpty()) {
			IsOK = false;
		}

		if (IsOK)  { 
		// Example: three PIDs need three labels and exactly two entries in each of the
		// relationship, object type, role, semantics and direction lists.
		if ((nbelem != nbcontigu + 1) || (nbelem != nbBoType + 1) || (nbelem != nbSR + 1) || (nbelem != nbSem + 1)
				|| (nbelem != nbDirection + 1) || (nbelem != nbcomplex)) {
			IsOK = false;
		} }

		// check direction
		if (IsOK) { 
		for (int i = 0; i < nbDirection; i = i + 1) {
			if ((!(myDirection.get(i).equals("to"))) && (!(myDirection.get(i).equals("from")))) {
				IsOK = false;
			}
		}}

		return IsOK;

	} // checkMe
}
