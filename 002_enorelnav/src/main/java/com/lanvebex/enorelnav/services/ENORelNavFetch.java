/*
 * Fetches display data (label, type, icon, thumbnail, responsible, modification date, identifier
 * and configured extra attributes) for physical ids through CVFetch and writes it into the session
 * model held by ENOSessionSingleton. Each postFetch variant picks its ids from a different source
 * (session map, all paths, or the indexed PID list), calls doCVFetch, then hands the answer to
 * updateAnswerFetch. The preFetch and isSmartFetch flags decide where results land: filling empty
 * fields of existing session objects, building new objects in theDummyMapObjectInSession, or
 * passing values to updatePIDFromFetch. postFetchForIsSupported reads the dummy objects afterwards
 * and uses getTypeHierarchy, whose static cache is shared by all instances.
 */
package com.lanvebex.enorelnav.services;

import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Fetches the information of the objects (label, type, icon...) through CVFetch and updates the session model.
 */

public class ENORelNavFetch {

	/**
	 * Shared by every instance; supplies the known types used by GetBestOne and the extra
	 * graph-view attributes added to each fetch query.
	 */
	private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();
	/**
	 * Created lazily inside getTypeHierarchy under the class lock; accessed only from that method.
	 */
	private static IPLMDictionaryPublicItf _dico = null;
	/**
	 * Type name to hierarchy cache, root type first, filled by getTypeHierarchy and never cleared,
	 * so a type's hierarchy is computed once per JVM.
	 */
	private static Map<String, List<String>> _map_type_info = null;


	/**
	 * Fetches session objects not yet fetched. With a non-empty predefinedMapObject only its keys
	 * are used, but each key is still looked up in the singleton's session map, so keys absent
	 * there are skipped. Returns true when nothing needs fetching, false when CVFetch gives no
	 * answer.
	 */
	public boolean postFetch (ENORelNavContext context,ENOSessionSingleton globalSingleton, HashMap<String, ENOMAPObject> predefinedMapObject ) throws Exception {
		
		boolean isOK = false;
		JSONAnswer answer = null; 
		
		Set<String> pidList =null;
		boolean usePrecalculatedMap = false;
		if (predefinedMapObject != null && !predefinedMapObject.isEmpty()  ) {
			pidList = predefinedMapObject.keySet();
			usePrecalculatedMap = true;
		} else {
		 pidList = globalSingleton.getKeySetOntheMapObjectInSession();
		}
		// The ids sent to CVFetch are the objects' myPhysicalId values collected in processedKey,
		// not the map keys themselves.
		Iterator<String> myIterator = pidList.iterator(); 
		
		//Step 1: Compute the filter		
		
		String filter = ""; 
		// The filter string is only tested for emptiness below; the query itself is built from
		// processedKey.
		boolean firstTag = true;
		int numberOfTags = 0;
		String currentPID ="";
		
		List<String> processedKey = new ArrayList<String>();
		
		while (myIterator.hasNext() ) {
			String currentKey= myIterator.next();
			if (currentKey == null)
				continue;
			
			ENOMAPObject cur  = globalSingleton.getENOMAPObject(currentKey);
			
			if (cur != null) {
			
				if (!cur.isAlreadyFetched()) {
					// Objects with a count key are only fetched from a predefined map
					if (!cur.myCountUniqueKey.isEmpty() && !usePrecalculatedMap)
						continue; 

					currentPID = cur.myPhysicalId;
					processedKey.add(currentPID);
					if (!firstTag)
						filter += " BOR ";
					filter +="physicalid:"+currentPID; 
					numberOfTags+=1;					
					firstTag = false;	
				}
			}
			
		}	

		// Empty when every object is already fetched, missing, or skipped for its count key, so no
		// CVFetch call is made.
		if (filter.isEmpty())
			return true;
		
		//Step 2: Fetch the processed keys
		globalSingleton.currentTime(" PostFetch avant doFetch  : ");
			answer = doCVFetch(context,globalSingleton, processedKey);
			globalSingleton.currentTime(" PostFetch after doFetch , avant updateFetch : ");
				
		//Step 3: Update the Model. Here we just handle the Map
		if (answer != null )
			isOK = updateAnswerFetch(answer, globalSingleton,true,false);
		
		globalSingleton.currentTime(" PostFetch after updateFetch : ");
		return isOK;
	}
	
	/**
	 * 
	 * @param CVFetch
	 * @param preFetch true, use predefined the pidList, false use the PID part
	 * @param isSmartFetch IF isSmartFetch & create dummy, we can not override the existing object
	 * @return
	 * @throws Exception
	 */
	public boolean updateFetch (JsonObject CVFetch,ENOSessionSingleton globalSingleton,boolean preFetch, boolean isSmartFetch) throws Exception {

		// Older JsonObject variant of updateAnswerFetch with the same three routing modes but
		// without identifier or dynamic attributes; a null input or missing results array counts
		// as success.
		globalSingleton.debugMode(); 
		if (CVFetch != null)
			ENORelNavSystemServices.doPrintln("input : "+CVFetch.toString());

		if (CVFetch == null) {
			return true;	
		} 

		JsonArray values = CVFetch.getJsonArray("results");
		
		if (values == null)
			return true;

		for (int i =0 ;i<values.size();i++) {	
			JsonObject firstObject = values.getJsonObject(i);

			JsonArray value = firstObject.getJsonArray("attributes");
			
			if (value == null)
				continue; 
			
			String icon = "";
			String id = "";
			String didValue = "";
			String name = "";
			
			String displayValue="";
			
			String type = "";
			String thumbnail = "";
			String responsible = "";
			String modified = "";
			String identifier = "";

			boolean isAtLeastOneAttribute = false;
			
			for (int k =0;k < value.size();k++) {	
				JsonObject attribute = value.getJsonObject(k);
				
				JsonValue jsonName = attribute.get("name") ;
				JsonValue jsonValue = attribute.get("value") ;
				
				String keyval = "fake";
				String valueval = "";
				
				if (jsonName != null) {
					keyval = jsonName.toString();
					// JsonValue.toString keeps the JSON quotes around strings, which is why every
					// value is stripped of quote characters before use.
					valueval = jsonValue.toString();
					
					// Names are matched with contains and the first matching branch wins, so the
					// order matters: for example "ds6w:label" ends in the label branch.
					if (keyval.contains("icon")) {
						icon = valueval;
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("physicalid")) {
						id = valueval;
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("resourceid")) {
						id = valueval;
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("ds6w:type")) {
						type =  GetBestOne(type, valueval.replaceAll("\"", ""));
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("label")) {
						name = valueval;
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("did")) {
						didValue = valueval;
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("preview_url")) {
						thumbnail = valueval;
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("dispValue")) {
						displayValue = valueval;
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("ds6w:responsible")) {
						responsible = valueval;
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("ds6w:modified")) {
						modified = valueval;
						isAtLeastOneAttribute = true;
					} else if (keyval.contains("ds6w:globaltype")) {
						didValue = valueval;
						isAtLeastOneAttribute = true;
					} 
				}
			}
			
			// Hits with no usable id are dropped, because the id is the key into the session maps.
			if (isAtLeastOneAttribute && !id.isEmpty()) {
				
				id = id.replaceAll("\"", "");
				
				name = name.replaceAll("\"", "");
				icon = icon.replaceAll("\"", "");
				thumbnail = thumbnail.replaceAll("\"", "");
				displayValue = displayValue.replaceAll("\"", "");
				
				type = type.replaceAll("\"", "");
				responsible = responsible.replaceAll("\"", "");
				modified = modified.replaceAll("\"", "");
				type  = type.replaceAll("\"", "");
							
				if (isSmartFetch) {
					// Smart fetch always builds a fresh object with the placeholder DID and
					// replaces any earlier entry with the same id.
					ENOMAPObject buildMapObject= new ENOMAPObject(id,name,"DummyDID",icon,type,thumbnail);
					globalSingleton.theDummyMapObjectInSession.put(id,buildMapObject); 
				} 
				else if (preFetch) { //preFetch == true
					ENOMAPObject buildMapObject = globalSingleton.getENOMAPObject(id);

					if (buildMapObject !=null) {
						// The existing object is not overridden, only its empty fields are filled
						buildMapObject.myIsFetched =  true;
						if (buildMapObject.myName.isEmpty())
							buildMapObject.myName = name;
						
						if (buildMapObject.myIcon.isEmpty())
							buildMapObject.myIcon = icon;
						
						if (buildMapObject.myThumbnail.isEmpty())
							buildMapObject.myThumbnail = thumbnail;
						
						if (buildMapObject.myType.isEmpty())
							buildMapObject.myType = type;
						
						if (buildMapObject.myResponsible.isEmpty())
							buildMapObject.myResponsible = responsible;
						
						if (buildMapObject.myModified.isEmpty())
							buildMapObject.myModified = modified;
					}
						
				} else { // Symbol With Context
					// Neither smart nor preFetch: the values are handed to the singleton, which
					// updates the entries for this PID.
					globalSingleton.updatePIDFromFetch(id,type,icon,displayValue,name);
				}
			}
		}		
		return true;
	}
	
	/**
	 * This method just delegate the invocation to the base services method.
	 * @param mql
	 * @param params
	 * @return 
	 * @throws Exception 
	 */
	public String getDataForQuery(String mql,String params) throws Exception{	
		// A new base-services instance is created per call; "Error" is returned only if that
		// instance were null.
		ENORelNavBaseServices baseServices = new ENORelNavBaseServices();
		String answer = "Error";		
		if (baseServices != null)
			answer = baseServices.getDataForQuery(mql,params);
		return answer;
	}
	
	

	/**
	 * Fetches every physical id appearing in any path. The HashSet removes duplicates, so an id
	 * shared by several paths is requested once, and empty ids are skipped.
	 */
	public boolean postFetchForPath (ENORelNavContext context,ENOSessionSingleton globalSingleton ) throws Exception {
		
		boolean isOK = false;
		JSONAnswer answer = null;

		List<String> alldupList = globalSingleton.getAllPIDsFromAllPaths();
		Set<String> pidList = new HashSet<String>(alldupList);			
		Iterator<String> myIterator = pidList.iterator();
		
		String filter = "";
		boolean firstTag = true;
		int numberOfTags = 0;
		
		List<String> processedKey = new ArrayList<String>();
			
			 
		 while (myIterator.hasNext() ) {
				String currentPID= myIterator.next();
				
				if( currentPID.isEmpty())
					continue;	

				if (!firstTag) {
					filter += " BOR ";
				}
				
				processedKey.add(currentPID);
				filter +="physicalid:"+currentPID; 
				numberOfTags+=1;
				firstTag = false;
				
			}
	
		if (filter.isEmpty()) // Nothing to fetch
			return true;

		answer = doCVFetch(context,globalSingleton, processedKey);
		
		if (answer != null )
			isOK = updateAnswerFetch(answer, globalSingleton,false,false);
		
		return isOK;
	}

	
	/**
	 * Retrieves the information of all the PIDs of the singleton, by bulks.
	 * @param context
	 * @param globalSingleton
	 * @return
	 * @throws Exception
	 */
	public boolean postFetchForInfo (ENORelNavContext context,ENOSessionSingleton globalSingleton ) throws Exception {

		boolean isOK = false;
		JSONAnswer answer = null; //for union
		
		int numberOfTotalPID = globalSingleton.getNbPID();
		int numberOfPIDForIteration = 1000;
		// Example: 2500 PIDs gives 2500/1000 = 2, plus 1, so 3 calls covering indices 0-999,
		// 1000-1999 and 2000-2499, the last end clamped to the total.
		int numberOfCall = getNbCalls(numberOfTotalPID,numberOfPIDForIteration);
		
		String physicalid_KeyWord = "physicalid";
		int startIndex = 0;
		int endIndex = numberOfPIDForIteration;
		for (int iterator=0;iterator<numberOfCall;iterator++)  {
			
			endIndex = startIndex + numberOfPIDForIteration;
			if (endIndex > numberOfTotalPID)
				endIndex =numberOfTotalPID;
			
			List<String> cacheListPID = new ArrayList<String>();
			
			String filterSub = physicalid_KeyWord+":"+globalSingleton.getTheWholePID();
			filterSub = filterSub.replaceAll("\",\"", " BOR "+physicalid_KeyWord+":");

			// Empty PIDs inside the index range are left out of the batch, so a batch may hold
			// fewer than 1000 ids.
			for (int indexinsideIteration = startIndex;indexinsideIteration < endIndex ; indexinsideIteration++)	{
				if (!globalSingleton.getPID(indexinsideIteration).isEmpty())
					cacheListPID.add(globalSingleton.getPID(indexinsideIteration));
			}

			startIndex += numberOfPIDForIteration;

			if (filterSub.isEmpty())
				isOK = true;
			else {
				// Only cacheListPID is sent to CVFetch; filterSub does not take part in the query.
				answer = doCVFetch(context,globalSingleton, cacheListPID);
				if (answer != null ) 
					isOK = updateAnswerFetch(answer, globalSingleton,false,true);
			}
			
		}
		
		return isOK;
	}
	
	/**
	 * Chooses between the type already stored for a hit and a newly seen ds6w:type value: the
	 * stored one is kept only when it is a known type, otherwise the new value wins. Once a known
	 * type is stored, later ds6w:type attributes of the same hit cannot replace it.
	 */
	public String GetBestOne(String current, String toEvaluate) {
		ArrayList <String>knownTypes = null;
		
		toEvaluate= toEvaluate.replaceAll("\"", "");
		current = current.replaceAll("\"", "");

		try {
			knownTypes = finalBbaseServices.getKnownTypes();
		} catch (Exception e) {
			e.printStackTrace();
			if (current.equals("Workspace"))	
				return current;
			
			if (current.equals("Workspace Vault"))	
				return current;
		}
		
		if (knownTypes != null && knownTypes.contains(current))
			return current;	
		
		return toEvaluate;
	}

	/**
	 * Computes whether each dummy map object has a supported type.
	 * @param context
	 * @param globalSingleton
	 * @return
	 * @throws Exception
	 */
	public boolean postFetchForIsSupported(ENORelNavContext context, ENOSessionSingleton globalSingleton) throws Exception {
		
		boolean returnValue = false;

		Context m1Ctx = null;
		Iterator<String> myIterator = globalSingleton.theDummyMapObjectInSession.keySet().iterator();
		m1Ctx = context.getdbContext();
		ENORelNavBaseServices baseServices = new ENORelNavBaseServices();
								
		 while (myIterator.hasNext() ) {
				String currentPID= myIterator.next();
				ENOMAPObject current = globalSingleton.theDummyMapObjectInSession.get(currentPID);
				
				if (current == null)	
					continue;
				
				String myType = current.myType;

				boolean isSupported = false;
				
				try {
					//Find the Parents
					List<String> typeHierarchy = getTypeHierarchy(m1Ctx, myType);
					ArrayList <String>supportedTypes = baseServices.getSupportedTypes();

					for ( int i =0 ;i< typeHierarchy.size();i++) {
						if (supportedTypes.contains(typeHierarchy.get(i)))
							isSupported  = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				current.isSupported = isSupported;
				
				returnValue = true;
			}
		 //End Of Loop
		
		 
		return returnValue;
	}
	
	/*
	 * Returns the type hierarchy, from the root type down to the given type, cached by type name.
	 * @param m1Ctx
	 * @param type_name
	 * @return
	 * @throws MatrixException
	 */
	public List<String> getTypeHierarchy(final Context m1Ctx, final String type_name) throws MatrixException {
		
		ENORelNavSystemServices.doPrintln("getTypeHierarchy IN");
		
		synchronized (ENORelNavFetch.class) {
		if (null == _dico) {
			_dico = new IPLMDictionaryPublicFactory().getDictionary();
		}
		
		if (null == _map_type_info) {
			_map_type_info = new HashMap<>();
		}
		
		List<String> aLstHierarchy = _map_type_info.get(type_name);
		
		if (null == aLstHierarchy) {
			ENORelNavSystemServices.doPrintln("Search the type hierarchy for "+ type_name);
			aLstHierarchy = new ArrayList<>();
			
			IPLMDictionaryPublicClassItf aClassItf = _dico.getClass(m1Ctx, type_name);
			// Types unknown to the dictionary fall back to the business type's parents, and only
			// the first parent listed is followed.
			if (null == aClassItf) {
				ENORelNavSystemServices.doPrintln("This type is not Unicorn ==> Retrieve the parent with ADK");
				
				final Vault vault = new Vault("");
				final BusinessType oBusinessType = new BusinessType(type_name, vault);				
				try {
					if (null != oBusinessType) {
						final StringList sLstParentClasses = oBusinessType.getParents(m1Ctx);
						if (sLstParentClasses.size() > 0) { 
							String strPrtntSls = (String) sLstParentClasses.get(0);
							ENORelNavSystemServices.doPrintln("Parent class name ["+ strPrtntSls + "]" );
							aLstHierarchy.addAll(getTypeHierarchy(m1Ctx, strPrtntSls));
						}
						else {
							ENORelNavSystemServices.doPrintln("No parent found");
						}
					}
				} catch (final Exception e) {
					ENORelNavSystemServices.doPrintln("Type does not exist");
				}
			}
			else {
				ENORelNavSystemServices.doPrintln("Class name [" + aClassItf.getName() + "]");
				final IPLMDictionaryPublicEntityItf aParentItf = aClassItf.getParent(m1Ctx);
				if (null == aParentItf) {
					ENORelNavSystemServices.doPrintln("No parent class found for " + type_name);
				}
				else {
					ENORelNavSystemServices.doPrintln("Parent class name [" + aParentItf.getName() + "]");
					aLstHierarchy.addAll(getTypeHierarchy(m1Ctx, aParentItf.getName()));
				}
			}
			aLstHierarchy.add(type_name);
			ENORelNavSystemServices.doPrintln("Type hierarchy for [" + type_name + "]" + "\n" + aLstHierarchy);
			
			// The entry is stored only after recursion finishes, so parents are cached before
			// their children.
			_map_type_info.put(type_name, aLstHierarchy);
		}
		
		ENORelNavSystemServices.doPrintln("getTypeHierarchy OUT");
		if(aLstHierarchy==null)
			aLstHierarchy = new ArrayList<>();
		return aLstHierarchy;
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param globalSingleton
	 * @param processedKey
	 * @return
	 * @throws Exception
	 */
	public JSONAnswer doCVFetch(ENORelNavContext context,ENOSessionSingleton globalSingleton, List<String> processedKey) throws Exception {
		
		
 		// Runs one CVFetch for the given ids, selecting the thumbnail, icon, fixed ds6w predicates
 		// plus any non-empty graph-view attributes, and adds the elapsed milliseconds to the
 		// singleton's myFetchTime.
 		long begin = System.nanoTime();
		CVFetch cvFetch = new CVFetch(context.getdbContext());

		FetchQueryParam queryParam = new FetchQueryParam();
		List<String> selectFile= new ArrayList <String>();
		List<String> predicate= new ArrayList <String>();

		selectFile.add("thumbnail_2d");
		selectFile.add("icon");
		predicate.add("ds6w:type"); //complex is ds6w:globaltype
		predicate.add("ds6w:label");
		predicate.add("ds6w:type");
		predicate.add("ds6w:responsible");
		predicate.add("ds6w:modified");
		predicate.add("ds6w:description");
		predicate.add("ds6w:modified");
		predicate.add("ds6w:identifier");
		
		ArrayList<String> mySetting = finalBbaseServices.attributes_for_graphview(); 

		if (mySetting != null) {
			for (int i=0;i<mySetting.size() ;i++) {
				// Null or empty setting entries are skipped so they never become predicates.
				if (mySetting.get(i) != null && !mySetting.get(i).isEmpty()  )
					predicate.add(mySetting.get(i));
			}
		}

		queryParam.setSelectFile(selectFile);
		queryParam.setSelectPredicate(predicate);
		queryParam.setResourceID(processedKey);
		queryParam.setLabel("Label for RE Fetch "+new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
		
		JSONAnswer result = cvFetch.run(queryParam);
		
		long end = System.nanoTime();
		// Nanoseconds to whole milliseconds with truncation: 2,500,000 ns counts as 2 ms.
		long timeFetch = (end-begin)/1000000;
		globalSingleton.myFetchTime += timeFetch;
		return result ;		
	}
	/**
	 * 
	 * @param JSONCVFetch
	 * @param globalSingleton
	 * @param preFetch
	 * @param isSmartFetch
	 * @return
	 * @throws Exception
	 */
	public boolean updateAnswerFetch (JSONAnswer JSONCVFetch,ENOSessionSingleton globalSingleton,boolean preFetch, boolean isSmartFetch) throws Exception {

		globalSingleton.debugMode(); 
		if (JSONCVFetch != null)
			ENORelNavSystemServices.doPrintln("input : "+JSONCVFetch.toString());
		
		int numberOfHit =  JSONCVFetch.getNbHit();
		
		for (int hitIndex=0;hitIndex <numberOfHit;hitIndex++){	
			JSONHit lcurrent_hit =JSONCVFetch.getHit(hitIndex);
			
			String icon = "";
			String id = "";
			String didValue = "";
			String name = "";
			
			String displayValue="";
			
			String type = "";
			String thumbnail = "";
			String responsible = "";
			String modified = "";
			String identifier = "";

			boolean isAtLeastOneAttribute = false;
			
			Map<String,String> myDynamicAttrributes = new HashMap<String,String>();
				
			for (JSONHit.HitAttribute attribute :lcurrent_hit.attributes){
							
				String keyval = attribute.name;
				// Only the first element of each attribute's value array is read.
				String valueval = (String) attribute.value.get(0); // Value is embedded in a String Array
								
				if (keyval.contains("icon")) {
					icon = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("physicalid")) {
					id = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("resourceid")) {
					id = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("ds6w:type")) {
					type =  GetBestOne(type, valueval.replaceAll("\"", ""));
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("label")) {
					name = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("did")) {
					didValue = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("preview_url")) {
					thumbnail = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("dispValue")) {
					displayValue = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("ds6w:responsible")) {
					responsible = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("ds6w:modified")) {
					modified = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("ds6w:globaltype")) {
					didValue = valueval;
					isAtLeastOneAttribute = true;
				} else if (keyval.contains("ds6w:identifier")) {
					identifier = valueval;
					isAtLeastOneAttribute = true;
				} else {

					// Repeated names within one hit are joined with commas: two "owner" attributes
					// with values a and b give "a,b".
					if (myDynamicAttrributes.containsKey(keyval)) {
						myDynamicAttrributes.put(keyval,myDynamicAttrributes.get(keyval)+","+valueval); //Separator is ","
					} else {
						myDynamicAttrributes.put(keyval,valueval);	
					}
					
				}
			}
			
			if (isAtLeastOneAttribute && !id.isEmpty()) {
				
				id = id.replaceAll("\"", "");
				
				name = name.replaceAll("\"", "");
				
				icon = icon.replaceAll("\"", "");
				thumbnail = thumbnail.replaceAll("\"", "");
				displayValue = displayValue.replaceAll("\"", "");
				
				type = type.replaceAll("\"", "");
				responsible = responsible.replaceAll("\"", "");
				modified = modified.replaceAll("\"", "");
				identifier = identifier.replaceAll("\"", "");
				
				if (isSmartFetch) {
					ENOMAPObject buildMapObject= new ENOMAPObject(id,name,"DummyDID",icon,type,thumbnail);
					// The new object is marked fetched; the empty-field checks also set
					// responsible, modified and identifier, which are not constructor arguments.
					if (buildMapObject !=null) {
						buildMapObject.myIsFetched =  true;
						if (buildMapObject.myName.isEmpty())
							buildMapObject.myName = name;
						
						if (buildMapObject.myIcon.isEmpty())
							buildMapObject.myIcon = icon;
						
						if (buildMapObject.myThumbnail.isEmpty())
							buildMapObject.myThumbnail = thumbnail;
						
						if (buildMapObject.myType.isEmpty())
							buildMapObject.myType = type;
						
						if (buildMapObject.myResponsible.isEmpty())
							buildMapObject.myResponsible = responsible;
						
						if (buildMapObject.myModified.isEmpty())
							buildMapObject.myModified = modified;
						
						if (buildMapObject.myIdentifier.isEmpty())
							buildMapObject.myIdentifier  = identifier;
					}
					// The dynamic attributes are attached only in smart-fetch mode; the other
					// modes ignore them.
					buildMapObject.myDynamicAttrributes = myDynamicAttrributes;
					globalSingleton.theDummyMapObjectInSession.put(id,buildMapObject); 
				} 
				else if (preFetch) { //preFetch == true
					// Hits whose id is not in the session map are ignored in preFetch mode.
					ENOMAPObject buildMapObject = globalSingleton.getENOMAPObject(id);

					if (buildMapObject !=null) {
						// The existing object is not overridden, only its empty fields are filled
						buildMapObject.myIsFetched =  true;
						if (buildMapObject.myName.isEmpty())
							buildMapObject.myName = name;
						
						if (buildMapObject.myIcon.isEmpty())
							buildMapObject.myIcon = icon;
						
						if (buildMapObject.myThumbnail.isEmpty())
							buildMapObject.myThumbnail = thumbnail;
						
						if (buildMapObject.myType.isEmpty())
							buildMapObject.myType = type;
						
						if (buildMapObject.myResponsible.isEmpty())
							buildMapObject.myResponsible = responsible;
						
						if (buildMapObject.myModified.isEmpty())
							buildMapObject.myModified = modified;
						
						if (buildMapObject.myIdentifier.isEmpty())
							buildMapObject.myIdentifier  = identifier;
					}
						
				} else { // Symbol With Context
					globalSingleton.updatePIDFromFetch(id,type,icon,displayValue,name);
				}
			}
		}		
		return true;
	}

	/**
	 * Integer division happens before the cast, then one is added, so 2500 with divisor 1000 gives
	 * 3; a divisor of zero or less gives 0 calls.
	 */
	public int getNbCalls(int iP,int divisor) {
		
		int cP = 0;
		if (divisor > 0)
			cP = (int) ((double)(iP/divisor)+1);
		
		return cP;
		
	}
}
