/*
 * Holds one relation definition read from configuration: its name, compute path, specific-usage
 * flag, localized names and an ordered list of query definition sets. Most predicates
 * (isRelationship, isSR, isFrom, isTo, isSuccessive, haveReturnObjectsCheck) fold the same test
 * over every query set, and isRegroupAble and isUsedInComputePath combine them. getMyComputePath
 * fills a default compute path into the stored field from the name, so callers that read the field
 * directly see the default only after that getter has run. doCheckENOMAPRelationDefinition
 * validates the name and every query set and logs what it finds.
 */
package com.lanvebex.enorelnav.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * class : ENOMAPRelationDefinition -> structure de données pour stocker les definitions
 *  
 * 
 *  		
 */

public class ENOMAPRelationDefinition

{

	// Main variables

	static final boolean ripe_use_children_computepath = System.getenv("RIPE_USE_CHILDREN_COMPUTEPATH") != null;
	/**
	 * Both environment flags are read once when the class loads and only their presence counts,
	 * not their value; getMyComputePath and getComputePathForAll combine them so that the "for
	 * all" flag wins over the "children" flag.
	 */
	static final boolean ripe_use_computepath_for_all = System.getenv("RIPE_USE_COMPUTEPATH_FOR_ALL") != null;
	private static final boolean theUseComputePathForAll = true;

	private String myName = "";
	/**
	 * The "undefine" marker means no compute path was configured; getMyComputePath replaces it
	 * with "from" or "to".
	 */
	private String myComputePath = "undefine";
	/**
	 * "none" is the default that isSpecific treats as no specific usage, like null or an empty
	 * string.
	 */
	private String myUseSpecific = "none";
	private boolean myUseInstanceManagement = false;
	private boolean isReflexive = true;

	/**
	 * Ordered query sets; signatures, first-level relationships and the toString numbering all
	 * follow this order.
	 */
	public ArrayList<ENOMAPQueryDefinitionSet> mylistOfQueries = new ArrayList<ENOMAPQueryDefinitionSet>();
	/**
	 * haveLangNLS only tests whether this map has any entry.
	 */
	public Map<String, String> myNLSTab = new HashMap<String, String>(); // localized in all the languages Name => Map(Nom,valeurnom)
	/**
	 * Replaced as a whole by setInputToReturn; hasInputToReturn tests it for emptiness.
	 */
	public ArrayList<String> mytypesInInputList = new ArrayList<String>();
	public String mydbsource = "";
	public String mydbURL = "";

	/**
	 * Builds a multi-line dump with the name and the raw compute path field, which still shows
	 * "undefine" if getMyComputePath has not run, then each query set numbered from 1 followed by
	 * its own toString.
	 */
	public String toString() {

		final String CR = "\n";
		String response = "";

		// for relation
		int i;
		int nbquery;

		response = response + CR + " Relation ++++begin++++ - " + "Name : " + myName + " - Computepath :" + myComputePath;

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			response = response + CR + " - Queries: ";
			for (i = 0; i < nbquery; i = i + 1) {
				response = response + CR + " --------------- Query nb : " + String.valueOf(i + 1) + " - ";
				response = response + mylistOfQueries.get(i).toString() + CR;
			} // for each query

		} // if present

		response = response + " Relation ++++end++++" + CR;

		return response;

	}

	public void setName(String aName) {
		this.myName = aName;

	} // setName

	public void setComputePath(String aComputePath) {
		this.myComputePath = aComputePath;

	} // setComputePath

	public void setUseSpecific(String aUseSpecific) {
		this.myUseSpecific = aUseSpecific;

	} // setUseSpecific

	/**
	 * Appends to the end of the list with no duplicate check; ArrayList.add always returns true.
	 */
	public boolean add(ENOMAPQueryDefinitionSet aQueryDefinitionSet) {

		return mylistOfQueries.add(aQueryDefinitionSet);

	} // add

	public void setUseInstanceManagement(boolean aUseInstanceManagement) {
		this.myUseInstanceManagement = aUseInstanceManagement;

	} // setUseInstanceManagement

	public boolean isReflexive() {
		return isReflexive;

	} // isReflexive

	public void setReflexive(boolean newIsReflexive) {
		this.isReflexive = newIsReflexive;

	} // setReflexive

	public String getMyName() {
		return myName;

	} // getMyName

	/**
	 * Resolves the compute path lazily and writes it back to the field. With neither environment
	 * flag set, or with the "for all" flag set, an "undefine" path becomes "from" when the name
	 * contains "_from" and "to" otherwise; for example "part_from" gives "from" and "part_to"
	 * gives "to". When only the children flag is set, the stored value is returned unchanged, so
	 * it may stay "undefine".
	 */
	public String getMyComputePath() {

		boolean useComputePath = true;
		if (ripe_use_children_computepath) {
			useComputePath = false;
		}

		if (ripe_use_computepath_for_all) {
			useComputePath = true;
		}

		if (useComputePath) {
			if (myComputePath.equals("undefine")) { // pas de Computepath dans la definition 
				if (myName.contains("_from")) { // sinon si from
					myComputePath="from";
				} else {
					myComputePath="to"; 
				}

			}
		}

		return myComputePath;

	} // getMyComputePath

	public String getMyUseSpecific() {
		return myUseSpecific;

	} // getMyUseSpecific

	/**
	 * Returns one signature per query set, in list order; an empty list gives an empty result.
	 */
	public ArrayList<String> getSignatures() { // uniquement pour les relations

		ArrayList<String> Signatures = new ArrayList<String>();

		// for relation
		int j;
		int nbquery;

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			for (j = 0; j < nbquery; j = j + 1) {
				Signatures.add(mylistOfQueries.get(j).getSignature());

			} // for each query

		} // if present

		return Signatures;

	} // getSignatures

	/**
	 * Same walk as getSignatures but collects each query set's old signature.
	 */
	public ArrayList<String> getOldSignatures() { // uniquement pour les relations / PRIORITAIRE

		ArrayList<String> Signatures = new ArrayList<String>();

		// for relation
		int j;
		int nbquery;

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			for (j = 0; j < nbquery; j = j + 1) {
				Signatures.add(mylistOfQueries.get(j).getOldSignature());

			} // for each query

		} // if present

		return Signatures;

	} // getOldSignatures

	/**
	 * Joins the old signatures with "|": ["A","B","C"] gives "A|B|C", a single entry gives it
	 * unchanged and no query set gives "".
	 */
	public String getOldSignature() { // uniquement pour les relations / PRIORITAIRE

		String Signatures = "";
		String Signature;

		// for relation
		int j;
		int nbsignature;

		ArrayList<String> arraySignature = getOldSignatures();

		if (arraySignature != null) {

			nbsignature = arraySignature.size();

			for (j = 0; j < nbsignature; j = j + 1) {
				Signature = arraySignature.get(j);
				if (j > 0)
					Signatures = Signatures + "|";
				Signatures = Signatures + Signature;

			} // for each query

		} // if present

		return Signatures;

	} // getOldSignature

	/**
	 * True only when there is at least one query set and every one is a relationship; an empty
	 * list gives false. The query call sits left of && so every query set is still asked after a
	 * false.
	 */
	public boolean isRelationship() { // uniquement pour les relations

		boolean isRel = false;

		// for relation
		int j;
		int nbquery;

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			if (nbquery > 0) {
				isRel = true;
			}
			for (j = 0; j < nbquery; j = j + 1) {
				isRel = mylistOfQueries.get(j).isRelationship() && isRel;
			} // for each query

		} // if present

		return isRel;

	} // isRelationship

	/**
	 * Same all-query-sets rule as isRelationship, applied to isSR.
	 */
	public boolean isSR() { // uniquement pour les relations

		boolean isSR = false;

		// for relation
		int j;
		int nbquery;

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			if (nbquery > 0) {
				isSR = true;
			}
			for (j = 0; j < nbquery; j = j + 1) {
				isSR = mylistOfQueries.get(j).isSR() && isSR;
			} // for each query

		} // if present

		return isSR;

	} // isSR

	
	/**
	 * True as soon as any query set is successive; the || short-circuits, so later query sets are
	 * not asked once one answers true. An empty list gives false.
	 */
	public boolean isSuccessive() {
		boolean hasSpecificSuccessive = false;
		if (this.mylistOfQueries != null) {
			int nbquery = this.mylistOfQueries.size();
			for (int j = 0; j < nbquery; j++) {
				hasSpecificSuccessive = hasSpecificSuccessive || mylistOfQueries.get(j).isSuccessive();
			}
		}
		return hasSpecificSuccessive;
	}

	/**
	 * True only for a non-null, non-empty value other than "none".
	 */
	public boolean isSpecific() {

		boolean hasSpecific = false;

		if ((myUseSpecific != null) && (!myUseSpecific.isEmpty()) && (!myUseSpecific.equals("none"))) {
			hasSpecific = true;
		}

		return hasSpecific;
	}

	/**
	 * A relation can be regrouped only when it has at least two query sets, none successive, all
	 * SR or all relationships, all "from" or all "to", and no query set asks for a return-objects
	 * check; one query set is never enough.
	 */
	public boolean isRegroupAble() {

		boolean isRegrp = false;

		if (mylistOfQueries != null) {
			if ((mylistOfQueries.size() > 1) && (!isSuccessive())) {
				if (isSR() || isRelationship()) {
					if (isTo() || isFrom()) {

						if (!haveReturnObjectsCheck()) {
							isRegrp = true;
						}
					} // isTO or isFrom

				} // isSRorRel

			}
		}

		return isRegrp;

	} // isRegroupAble

	/**
	 * True only when there is at least one query set and each one is "from"; an empty list gives
	 * false.
	 */
	public boolean isFrom() { // uniquement pour les relations

		boolean isFrom = false;

		// for relation
		int j;
		int nbquery;

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			if (nbquery > 0) {
				isFrom = true;
			}
			for (j = 0; j < nbquery; j = j + 1) {
				isFrom = mylistOfQueries.get(j).isFrom() && isFrom;
			} // for each query

		} // if present

		return isFrom;

	} // isFrom

	/**
	 * Same all-query-sets rule as isFrom, applied to the "to" direction.
	 */
	public boolean isTo() { // uniquement pour les relations

		boolean isTo = false;

		// for relation
		int j;
		int nbquery;

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			if (nbquery > 0) {
				isTo = true;
			}
			for (j = 0; j < nbquery; j = j + 1) {
				isTo = mylistOfQueries.get(j).isTo() && isTo;
			} // for each query

		} // if present

		return isTo;

	} // isTo

	/**
	 * True when any query set asks for a return-objects check; the call comes first so every query
	 * set is asked, and an empty list gives false.
	 */
	public boolean haveReturnObjectsCheck() {

		boolean doCheck = false;

		// for relation
		int j;
		int nbquery;

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			for (j = 0; j < nbquery; j = j + 1) {
				doCheck = mylistOfQueries.get(j).haveReturnObjectsCheck() || doCheck;
			} // for each query

		} // if present

		return doCheck;

	} // haveReturnObjectsCheck

	/**
	 * Reads the stored field, not getMyComputePath, so an "undefine" path counts only after that
	 * getter has resolved it to "from" or "to".
	 */
	public boolean isUsedInComputePath() { // uniquement pour les relations

		boolean result = ((isFrom() || isTo()) && isRelationship())
				&& (myComputePath.contentEquals("from") || myComputePath.contentEquals("to"));

		return result;
	} // isUsedInComputePath

	/**
	 * Runs every check even after one fails so all problems are logged, and returns false if any
	 * query set, the name rule or the name-suffix rule fails.
	 */
	public boolean doCheckENOMAPRelationDefinition() {

		boolean result;

		result = true;

		// for relation
		int j;
		int nbquery;

		if (myName != null) {
			ENORelNavSystemServices.doPrintln("\nINFORMATION - CheckRelationDefinition - Begin Relation name  " + myName);
		} else {
			ENORelNavSystemServices.doPrintln("\nINFORMATION - CheckRelationDefinition - Begin Relation name is empty ");
		}

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			for (j = 0; j < nbquery; j = j + 1) {
				// Calling the query check before && result keeps an earlier failure from skipping
				// the remaining query sets and their messages.
				result = mylistOfQueries.get(j).doCheckQueryDefinitionSet() && result;
			} // for each query

		} // if present

		// Name
		if ((myName == null) || (myName.contains("__"))) {
			result = false;
			ENORelNavSystemServices.forcePrintln("ERROR - CheckRelationDefinition - Relation must not have two \"__\" in the name  " + myName);
		}

		// ComputePath
		if ((myName != null) && ((myName.contains("_from")) || (myName.contains("_to")))) {
			;
		} else {
			// Reached when the name is null or contains neither "_from" nor "_to" anywhere; the
			// test is a substring match with contains.
			result = false;
			ENORelNavSystemServices.forcePrintln("ERROR - CheckRelationDefinition - Relation must have  \"_to\" or \"_from\" at the end of the name  " + myName);
		}

		// 2 - Compute Path
		if ((myComputePath.contentEquals("from")) || (myComputePath.contentEquals("to"))) {

			// A compute path on a non-relationship relation only prints a warning and leaves the
			// result unchanged.
			if (!isRelationship()) {
				ENORelNavSystemServices.forcePrintln(
						"WARNING - CheckRelationDefinition - Relation with ComputePath must be with Relationship only  : " + myName);
			}

		}

		if (myName != null) {
			ENORelNavSystemServices.doPrintln("INFORMATION - CheckRelationDefinition - End Relation name  " + myName);
		} else {
			ENORelNavSystemServices.doPrintln("INFORMATION - CheckRelationDefinition - End Relation name is empty ");
		}

		return result;

	} // doCheckENOMAPRelationDefinition

	public boolean haveLangNLS() {

		return (!myNLSTab.isEmpty());

	} // haveLangNLS

	/**
	 * Takes the relationship type of the first query in each set; each set's myQueryList must have
	 * an entry, otherwise get(0) throws IndexOutOfBoundsException.
	 */
	public ArrayList<String> getFirstLevelRelship() {

		ArrayList<String> Relationships = new ArrayList<String>();

		// for relation
		int j;
		int nbquery;

		if (mylistOfQueries != null) {
			nbquery = mylistOfQueries.size();
			for (j = 0; j < nbquery; j = j + 1) {
				Relationships.add(mylistOfQueries.get(j).myQueryList.get(0).myrel_type);
			} // for each query

		} // if present

		return Relationships;

	} // getFirstLevelRelship

	public boolean GetUseInstanceManagement() {
		return myUseInstanceManagement;

	} // GetUseInstanceManagement

	/**
	 * Simple means exactly one query set that is a relationship, holding exactly one query, with
	 * no types to return and an empty mode; the second test runs only after the first passed, so
	 * get(0) is safe there.
	 */
	public boolean isSimpleRelationship() {

		boolean result = false;

		// uniquement pour les relations simples

		if (mylistOfQueries != null) {
			if ((mylistOfQueries.size() == 1) && (mylistOfQueries.get(0).isRelationship())
					&& (mylistOfQueries.get(0).myQueryList.size() == 1)) {
				result = true;

			}

			// pas de return ,pas de mode
			if (result) {
				if ((!mylistOfQueries.get(0).mytypesToReturnList.isEmpty()) || (!mylistOfQueries.get(0).myQueryList.get(0).myMode.isEmpty())) {
					result = false;
				}
			}

		}

		return result;

	} // isSimpleRelationship

	/**
	 * Returns the single relationship type when isSimpleRelationship holds, otherwise "".
	 */
	public String getSimpleRelationship() {

		String result = "";

		// uniquement pour les relations simples

		if (isSimpleRelationship()) {

			result = mylistOfQueries.get(0).myQueryList.get(0).myrel_type;

		} // si simple

		return result;

	} // getSimpleRelationship

	// calcul
	public static boolean getComputePathForAll() {

		// Same flag combination as getMyComputePath: false only when the children flag is set and
		// the "for all" flag is not.
		boolean useComputePath = true;
		if (ripe_use_children_computepath) {
			useComputePath = false;
		}

		if (ripe_use_computepath_for_all) {
			useComputePath = true;
		}

		return useComputePath;

	} // getComputePathForAll

	/**
	 * Copies the given list, so later changes to the caller's list do not reach this object;
	 * always returns true.
	 */
	public boolean setInputToReturn(ArrayList<String> aList) {
		mytypesInInputList = new ArrayList<String>(aList);

		return true;

	} // setInputToReturn

	/**
	 * True when at least one input type was set through setInputToReturn.
	 */
	public boolean hasInputToReturn() { // uniquement pour les relations

		return !mytypesInInputList.isEmpty();

	} // hasInputToReturn

	public ArrayList<String> getInputToReturn() { // uniquement pour les relations

		return mytypesInInputList;
		
	} // getInputToReturn

} // class ENOMAPRelationDefinition
