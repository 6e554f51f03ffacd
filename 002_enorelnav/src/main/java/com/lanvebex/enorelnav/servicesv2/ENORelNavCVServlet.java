/*
 * Sends navigation and fetch queries through the CV query classes and turns the navigation replies
 * into typed response objects. Each public method stamps the query with a label built from the
 * current local time and an optional caller id, then runs it with CVNavigate or CVFetch using the
 * given Context. A navigation request is serialized by CVNavigateRequest.writeValueAsString and
 * run as a UTF-8 stream. The reply text is then parsed with javax.json into either full match
 * lists or per-key counts. Both parsers use getCVNavigateObject for each input object, and the
 * full parser uses getCVNavigateOutputObject, which recurses into from, to and paths entries; the
 * class keeps no state between calls.
 */
package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.cv.query.navigation.CVNavigate;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateObject;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateOutputObject;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequest;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseCountObject;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseCountsOnly;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseCountsOnlyResult;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseReturnMatchesResult;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import matrix.db.Context;

public class ENORelNavCVServlet {

	/**
	 * Runs a full navigation. The label is written into queryNav before serialization, so the
	 * caller's request object is changed as a side effect. The reply must be a JSON object with a
	 * result array, as stringToCVNavigateResponse expects.
	 */
	public CVNavigateResponse SendCVNavigateRequest(CVNavigateRequest queryNav, Context context,String callerID)
			throws Exception {

		CVNavigateResponse cvResults = new CVNavigateResponse();
		String responseStr = "";
		
		// The timestamp uses the default time zone, and a new SimpleDateFormat is built on each
		// call, so no formatter is shared between threads.
		String contextStr = new SimpleDateFormat("dd/MM/yy hh:mm:ss").format(new Date());
		
		String label = "Relations_"+contextStr;
		// A null or empty callerID leaves the label as Relations_ plus the timestamp; otherwise
		// the id is appended after an underscore.
		if ( callerID != null && !callerID.isEmpty() ) {
			label+="_"+callerID;
		}
		queryNav.setLabel(label);
		
		// setLabel must come first, because writeValueAsString adds the label with
		// JsonObjectBuilder.add, which does not accept a null string.
		String jsonQueryStr = queryNav.writeValueAsString();
		// CVNavigate.run reads a stream, so the JSON text is encoded as UTF-8 bytes.
		InputStream inputStream = new ByteArrayInputStream(jsonQueryStr.getBytes(StandardCharsets.UTF_8));
		
		CVNavigate cvQuery = new CVNavigate(context);
		responseStr = cvQuery.run(inputStream);	
		
		cvResults = stringToCVNavigateResponse(responseStr);
			
		return cvResults;		
	}
	
	/**
	 * Same steps as SendCVNavigateRequest, but the reply is parsed as counts per output key
	 * instead of object lists. The request is only relabelled here, so whatever makes the reply
	 * carry counts must already be set in queryNav.
	 */
	public CVNavigateResponseCountsOnly SendCVNavigateRequestCountsOnly(CVNavigateRequest queryNav, Context context,String callerID) throws Exception {

		CVNavigateResponseCountsOnly cvResults = null;
		String responseStr = "";
		
		String contextStr = new SimpleDateFormat("dd/MM/yy hh:mm:ss").format(new Date());
		
		String label = "Relations_"+contextStr;
		if ( callerID != null && !callerID.isEmpty() ) {
			label+="_"+callerID;
		}
		queryNav.setLabel(label);
		
		String jsonQueryStr = queryNav.writeValueAsString();
		InputStream inputStream = new ByteArrayInputStream(jsonQueryStr.getBytes(StandardCharsets.UTF_8));
		
		CVNavigate cvQuery = new CVNavigate(context);
		responseStr = cvQuery.run(inputStream);	

		cvResults = stringToCVNavigateCountsOnlyResponse(responseStr);
			
		return cvResults;		
	}

	
	/**
	 * The physical ids, file selects and relation predicates go straight into a FetchQueryParam
	 * with the same label scheme. CVFetch's JSONAnswer is returned as is, with no parsing in this
	 * class.
	 */
	public JSONAnswer SendCVFetchRequest(List<String> objPhysicalIDs, List<String> selectFiles, List<String> selectedRels, Context context,String callerID) throws Exception {
		CVFetch cvQuery = new CVFetch(context);
				
		FetchQueryParam queryParameter =new FetchQueryParam();
		queryParameter.setResourceID(objPhysicalIDs);
		queryParameter.setSelectFile(selectFiles);
		queryParameter.setSelectPredicate(selectedRels);
		
		String contextStr = new SimpleDateFormat("dd/MM/yy hh:mm:ss").format(new Date());
		String label = "Relations_"+contextStr;
		if ( callerID != null && !callerID.isEmpty() ) {
			label+="_"+callerID;
		}
		queryParameter.setLabel(label);

		
		JSONAnswer fetchResults =cvQuery.run(queryParameter);	
		
		return fetchResults;
	}
		
	/**
	 * Expects {result:[{input_object:{...}, outputs:{key:[obj,...]}}]}. Each result entry becomes
	 * one CVNavigateResponseReturnMatchesResult, and each outputs key maps to its own list of
	 * converted output objects.
	 */
	private CVNavigateResponse stringToCVNavigateResponse(String sResults) {
		
		CVNavigateResponse cvnResponse=new CVNavigateResponse();
		List<CVNavigateResponseReturnMatchesResult> returnMatchesResults=new ArrayList<CVNavigateResponseReturnMatchesResult>();
		
		JsonObject jsonRootObject;
	    JsonReader jsonReader = Json.createReader(new StringReader(sResults));
	    //read json
	    jsonRootObject = jsonReader.readObject();
	    //close
	    jsonReader.close();
	    
	    // A reply with no result key yields null here, and the size() call in the loop then
	    // throws; an empty array gives a response with an empty list.
	    JsonArray jsonResults=jsonRootObject.getJsonArray("result");
	    JsonObject jObjectTemp=null;
	    JsonObject jOResult=null;
	    
	    CVNavigateResponseReturnMatchesResult returnMatchesResult=null;
	    Set<String> okeys= null;
	    List<CVNavigateOutputObject> outputObjects = null;
	    
	    for (int i = 0 ; i< jsonResults.size(); i++) {
	    	returnMatchesResult=new CVNavigateResponseReturnMatchesResult();
	    	jObjectTemp=jsonResults.getJsonObject(i);
	    	
	    	// The input object is null in the result when its physicalid is empty; see
	    	// getCVNavigateObject.
	    	returnMatchesResult.setInputObject(getCVNavigateObject(jObjectTemp.getJsonObject("input_object")));
	    	
	    	jOResult = jObjectTemp.getJsonObject("outputs");
	    	
	    	okeys=jOResult.keySet();
	    	for ( String okey : okeys) {
	    		JsonArray listObjects = jOResult.getJsonArray(okey);
	    		
	    		// A new list is made for each key, so keys never share a list. Example: outputs
	    		// {a:[o1,o2], b:[]} gives key a with two objects and key b with an empty list.
	    		outputObjects = new ArrayList<CVNavigateOutputObject>();
	    		for (int j=0; j<listObjects.size(); j++) {
	    			outputObjects.add(getCVNavigateOutputObject(listObjects.getJsonObject(j)));
	    		}
	    		
	    		returnMatchesResult.addOutputKeyValue(okey, outputObjects);
	    	}
	    	
	    	returnMatchesResults.add(returnMatchesResult);
	    }
	    
	    cvnResponse.setResults(returnMatchesResults);
	    
		
	    return cvnResponse;
	}

	/**
	 * Same walk as stringToCVNavigateResponse, but each outputs value must be an object holding an
	 * integer count. Example: outputs {a:{count:3}} gives key a with a count object holding 3.
	 */
	private CVNavigateResponseCountsOnly stringToCVNavigateCountsOnlyResponse(String sResults) {
		
		CVNavigateResponseCountsOnly cvnResponse=new CVNavigateResponseCountsOnly();
		List<CVNavigateResponseCountsOnlyResult> returnCountsOnlyResults=new ArrayList<CVNavigateResponseCountsOnlyResult>();
		
		JsonObject jsonRootObject;
	    JsonReader jsonReader = Json.createReader(new StringReader(sResults));
	    //read json
	    jsonRootObject = jsonReader.readObject();
	    //close
	    jsonReader.close();
	    
	    JsonArray jsonResults=jsonRootObject.getJsonArray("result");
	    JsonObject jObjectTemp=null;
	    JsonObject jOResult=null;
	    
	    CVNavigateResponseCountsOnlyResult returnMatchesResult=null;
	    Set<String> okeys= null;
	    CVNavigateResponseCountObject countObject=null;
	    
	    for (int i = 0 ; i< jsonResults.size(); i++) {
	    	returnMatchesResult=new CVNavigateResponseCountsOnlyResult();
	    	jObjectTemp=jsonResults.getJsonObject(i);
	    	
	    	returnMatchesResult.setInputObject(getCVNavigateObject(jObjectTemp.getJsonObject("input_object")));
	    	
	    	jOResult = jObjectTemp.getJsonObject("outputs");
	    	
	    	okeys=jOResult.keySet();
	    	for ( String okey : okeys) {
	    		JsonObject jCount = jOResult.getJsonObject(okey);
	    		
	    		countObject = new CVNavigateResponseCountObject();
	    		// getInt throws if count is missing or not a number, and that ends the whole
	    		// parse.
	    		countObject.setCount(jCount.getInt("count"));
	    		
	    		returnMatchesResult.addOutputKeyValue(okey, countObject);
	    	}
	    	
	    	returnCountsOnlyResults.add(returnMatchesResult);
	    }
	    
	    cvnResponse.setResults(returnCountsOnlyResults);
	    
		
	    return cvnResponse;
	}
		
	/**
	 * Copies physicalid into the typed field and every other member into the custom attribute map
	 * as plain Java values. Returns null when physicalid is empty, and getString throws when it is
	 * missing or not a string.
	 */
	private CVNavigateObject getCVNavigateObject( JsonObject jsonObj) {
		
		CVNavigateObject cvnObj = new CVNavigateObject();
		
		String physicalID=jsonObj.getString("physicalid");
		if ( physicalID == null || physicalID.isEmpty())
			return null;
		
		cvnObj.setPhysicalId(physicalID);
		Set<String> okeys= jsonObj.keySet();		
		// physicalid is skipped here because it is already held in its own field.
		for ( String okey : okeys) {
			if ( okey.equals("physicalid"))
				continue;
			
			JsonValue jSubsliece = jsonObj.get(okey);			
			JsonValue.ValueType ovType = jSubsliece.getValueType();
			Object ovValue = null;
			// Objects stay as JsonObject, numbers become BigDecimal so no precision is lost,
			// strings become String and booleans become Boolean. A JSON null leaves ovValue null,
			// so no attribute is stored.
			switch(ovType) {
		    case OBJECT:
		        ovValue = ( JsonObject )jSubsliece;
		        break;
	        case NUMBER:
	            ovValue = ( ( JsonNumber )jSubsliece ).bigDecimalValue();
	            break;
	        case STRING:
	            ovValue = ( ( JsonString )jSubsliece ).getString();
	            break;
		    case ARRAY:
	            // Only arrays of strings are kept. A non-string item makes getString throw, the
	            // exception is swallowed, and the whole attribute is dropped rather than partly
	            // filled.
	            try {
	            	ArrayList<String> arrayItems = new ArrayList<String>();
	    			JsonArray jsonIA =(JsonArray)jSubsliece;		
	    			for (int i = 0; i < jsonIA.size(); i++) {	    	    	   
	    				arrayItems.add(jsonIA.getString(i));
	    			}
	            	ovValue = arrayItems;
	            } catch (Exception ex) {
	            }
	            break;
	        case TRUE:
	            ovValue = true;
	            break;
	        case FALSE:
	            ovValue = false;
	            break;
	        case NULL:
	            break;
	        // Every JsonValue.ValueType constant is handled above, so this branch is reached only
	        // for a type outside that set.
	        default:
	            throw new UnsupportedOperationException();
			}    

			if( ovValue != null ) {
				cvnObj.setCustomAttributes(okey, ovValue);
			}
		}
		
		return cvnObj;
	}
	
	/**
	 * Converts one output entry: matches is skipped, from and to become linked objects converted
	 * recursively, paths becomes a list of lists, and everything else goes to custom attributes by
	 * the same rules as getCVNavigateObject. Unlike that method it never returns null, and a
	 * missing physicalid just leaves the field unset.
	 */
	private CVNavigateOutputObject getCVNavigateOutputObject(JsonObject jsonOutObj) {
		
		CVNavigateOutputObject cvnOutObj = new CVNavigateOutputObject();
		
		Set<String> okeys= jsonOutObj.keySet();		
		for ( String okey : okeys) {
			
			
			if ( okey.equals("matches"))
				continue;	
			
			// There is no continue here, so physicalid also falls through to the final else and is
			// stored as a custom attribute as well.
			if( okey.equals("physicalid")) {
				cvnOutObj.setPhysicalId(jsonOutObj.getString("physicalid"));
			}
			
	   		if ( okey.equals("to")) { 			
	   			// Recursion follows the nesting of from and to in the reply, and each nested entry
	   			// is converted the same way, including its own paths.
	   			CVNavigateOutputObject jObjectTemp = getCVNavigateOutputObject(jsonOutObj.getJsonObject(okey));
	   			cvnOutObj.setToObject(jObjectTemp);
	   			continue;
	   		} else if ( okey.equals("from")) { 	    	    	
	   			CVNavigateOutputObject jObjectTemp = getCVNavigateOutputObject(jsonOutObj.getJsonObject(okey));
	   			cvnOutObj.setFromObject(jObjectTemp);
	   			continue;
			} else if ( okey.equals("paths")) {				
				
				// paths is an array of arrays. Example: [[p1,p2],[p3]] becomes two lists, holding
				// two and one converted objects, with the order of each path kept.
				JsonArray jsonIA = jsonOutObj.getJsonArray(okey);	
				JsonObject jObjectTemp=null;
				
				CVNavigateOutputObject cvnTemp=null;
				List<List<CVNavigateOutputObject>> cvnOutObjArray2D = new ArrayList<List<CVNavigateOutputObject>>();
				
				for (int i = 0; i < jsonIA.size(); i++) {	    
					JsonArray jsonIA2D = jsonIA.getJsonArray(i);
					
					List<CVNavigateOutputObject> cvnOutObjArray1D = new ArrayList<CVNavigateOutputObject>();
					cvnTemp=null;
					for (int y = 0; y < jsonIA2D.size(); y++) {
						
						jObjectTemp = jsonIA2D.getJsonObject(y);
						
						cvnTemp = getCVNavigateOutputObject(jObjectTemp);
						if ( cvnTemp != null)
							cvnOutObjArray1D.add(cvnTemp);
					} 
					
					cvnOutObjArray2D.add(cvnOutObjArray1D);
				}
				
				cvnOutObj.setPaths(cvnOutObjArray2D);

			} else {			
				JsonValue jSubsliece = jsonOutObj.get(okey);	    	    		
						
				JsonValue.ValueType ovType = jSubsliece.getValueType();
				Object ovValue = null;
				switch(ovType) {
			    case OBJECT:	                
			        ovValue = ( JsonObject )jSubsliece;
			        break;
			    case NUMBER:
		            ovValue = ( ( JsonNumber )jSubsliece ).bigDecimalValue();
		            break;
		        case STRING:
		            ovValue = ( ( JsonString )jSubsliece ).getString();
		            break;
			    case ARRAY:
		            try {
		            	ArrayList<String> arrayItems = new ArrayList<String>();
		    			JsonArray jsonIA =(JsonArray)jSubsliece;		
		    			for (int i = 0; i < jsonIA.size(); i++) {	    	    	   
		    				arrayItems.add(jsonIA.getString(i));
		    			}
		            	ovValue = arrayItems;
		            } catch (Exception ex) {
		            }
		            break;
		        case TRUE:
		            ovValue = true;
		            break;
		        case FALSE:
		            ovValue = false;
		            break;
		        case NULL:
		            break;
		        default:
		            throw new UnsupportedOperationException();
				}    
	
				if( ovValue != null )
					cvnOutObj.setCustomAttributes(okey, ovValue);
			}
		}
	 	
		return cvnOutObj;
	}



}
