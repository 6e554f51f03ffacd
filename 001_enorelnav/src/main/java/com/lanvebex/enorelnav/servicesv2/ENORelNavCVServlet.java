/*
 * Wraps calls to the CV navigate, fetch and search services for a given Context and turns their
 * answers into typed objects. The two navigate senders put a timestamped label on the request,
 * serialize it to UTF-8 JSON, run CVNavigate, then parse the returned text into one of two forms.
 * In full matches, each input object maps output keys to lists of output objects. In counts only,
 * each key maps to a single count. The fetch and search senders build a query parameter object and
 * return the library's JSONAnswer unchanged.
 */
package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.cv.query.navigation.CVNavigate;
import com.lanvebex.cv.query.search.CVSearch;
import com.lanvebex.cv.query.search.csl.CVSearchCSL;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateCSL;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateObject;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateOutputObject;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequest;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseCountObject;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseCountsOnly;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseCountsOnlyResult;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseReturnMatchesResult;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.query.CSLQueryParam;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class ENORelNavCVServlet
{
    public ENORelNavCVServlet() 
    {
        super();
    } 
    
    /**
     * The label is set on oQuery itself, so the caller's request object keeps it after the call; a
     * failure to parse the returned JSON propagates as an exception.
     */
    public CVNavigateResponse SendCVNavigateRequest(CVNavigateRequest oQuery, Context context, String oLabel) throws Exception
    {
    	CVNavigateResponse oResponse = new CVNavigateResponse();
    	// The label is "Relations_" plus the current time as dd/MM/yy HH:mm:ss, then "_" and
    	// oLabel when oLabel is non-empty. hh is the 12-hour clock with no AM/PM marker. A new
    	// SimpleDateFormat is made per call because that class is not thread-safe.
    	String label = "Relations_" + new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(new Date());
    	if (oLabel != null && !oLabel.isEmpty())
    	{
    		label += "_" + oLabel;
    	}
    	oQuery.setLabel(label);
    	String requestAsString = oQuery.writeValueAsString();
    	InputStream stream = new ByteArrayInputStream(requestAsString.getBytes(StandardCharsets.UTF_8));
		CVNavigate nav = new CVNavigate(context);
		String json = nav.run(stream);
        oResponse = stringToCVNavigateResponse(json);
		return oResponse;
    }
    
    /**
     * Same request flow as SendCVNavigateRequest, but the reply is read as per-key counts instead
     * of lists of output objects.
     */
    public CVNavigateResponseCountsOnly SendCVNavigateRequestCountsOnly(CVNavigateRequest oQuery, Context context, String oLabel) throws Exception
    {
    	CVNavigateResponseCountsOnly oResponse = null;
    	// HH is the 24-hour hour; a call at 14:05:09 with oLabel "x" gives a label ending in
    	// "14:05:09_x".
    	String label = "Relations_" + new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(new Date());
    	if (oLabel != null && !oLabel.isEmpty())
    	{
    		label += "_" + oLabel;
    	}
    	oQuery.setLabel(label);
    	String requestAsString = oQuery.writeValueAsString();
    	InputStream stream = new ByteArrayInputStream(requestAsString.getBytes(StandardCharsets.UTF_8));
		CVNavigate nav = new CVNavigate(context);
		String json = nav.run(stream);
		oResponse = stringToCVNavigateCountsOnlyResponse(json);
		return oResponse;
    }
    
    /**
     * Fetches the given resource URIs, passing slds as the file selection and predicates as the
     * predicate selection; the label uses the same prefix as the navigate senders.
     */
    public JSONAnswer SendCVFetchRequest(List<String> uriList, List<String> slds, List<String> predicates, Context context, String label) throws Exception
    {
    	JSONAnswer oResponse = null;
    	CVFetch cvfetch = new CVFetch(context);
		FetchQueryParam query = new FetchQueryParam();
		
		query.setResourceID(uriList);
		query.setSelectFile(slds);
		query.setSelectPredicate(predicates);
		String oLabel = "Relations_" + new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(new Date());
	    if (label != null && !label.isEmpty())
	    {
	    	oLabel += "_" + label;
	    }
		query.setLabel(oLabel);

		oResponse = cvfetch.run(query);
		return oResponse;
    }

    public JSONAnswer SendCVFetchRequestSelectCSL(List<String> uriList, List<String> slds, Context context, String label) throws Exception
	{
		JSONAnswer oResponse = null;
		CVFetch cvfetch = new CVFetch(context);
		FetchQueryParam query = new FetchQueryParam();
		
		query.setResourceID(uriList);
		query.setSelectCSL(slds);
		
		// This label has its own prefix, so CSL-selecting fetches can be told apart from the other
		// fetches by label.
		String oLabel = "Relations_Fetch_select_csl_" + new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(new Date());
		if (label != null && !label.isEmpty())
		{
			oLabel += "_" + label;
		}
		query.setLabel(oLabel);
		
		oResponse = cvfetch.run(query);
		return oResponse;		
		
	}
	
    /**
     * Runs a CSL search over the given URIs with a fixed label; csls is used both as the selected
     * CSL types and as the CSLs to select, and synthesis is turned off.
     */
    public JSONAnswer SendCVSearchCSL(List<String> uris, List<String> csls, List<String> predicateList, Context context) throws FederatedSearchException, IOException
	{
		CVSearchCSL cvsearch = new CVSearchCSL(context);
		CSLQueryParam query = new CSLQueryParam();
		query.setSelectPredicate(predicateList);
		query.setLabel("ENORIPE_AP_SendCVSearchCSL");
		query.setURIs(uris);
		query.setSelectedCSLType(csls);
		query.setWithSynthesisAttribute(false);
		query.setSelectCSL(csls);
		query.setWithSynthesis(false);
		JSONAnswer oResponse = cvsearch.run(query);
		return oResponse;
	}

	public JSONAnswer SendCVSearchToFetchURIs(List<String> urisList, List<String> source, List<String> predicateList,
			Context context) throws FederatedSearchException, IOException
	{
    	String oQuery_i3dx = null;
        // Each URI becomes one [ds6w:i3dx]="uri" clause, joined with OR, so URIs a and b give
        // [ds6w:i3dx]="a" OR [ds6w:i3dx]="b". A null or empty list skips the search, and the
        // method returns null.
        if (urisList != null && !urisList.isEmpty())
    	{
    		oQuery_i3dx = urisList.stream().map(uri -> "[ds6w:i3dx]=\"" + uri + "\"").collect(Collectors.joining(" OR "));
    	}
        if (oQuery_i3dx != null && !oQuery_i3dx.isEmpty())
        {
	    	SearchQueryParam query = new SearchQueryParam();
	    	query.setLabel("ENORIPE_AP_fetch_URIs_data");
	    	query.setQuery(oQuery_i3dx);
			query.setSelectPredicate(predicateList);
			query.setTenant(context.getTenant());
			// The source is only set when at least one source is given; an empty list leaves it
			// unset.
			if(source.size() > 0)
				query.setSource(source);
			CVSearch cvsearch = new CVSearch(context);
			JSONAnswer oResponse = cvsearch.run(query);
			return oResponse;
        }
        return null;
	}

	/**
	 * Expects a top-level object with a result array. Each entry's input_object becomes the input
	 * object. Each key of its outputs object must hold an array of objects, and each of those is
	 * parsed by getCVNavigateOutputObject into a list stored under that key.
	 */
	private CVNavigateResponse stringToCVNavigateResponse(String response)
	{
		CVNavigateResponse oResponse = new CVNavigateResponse();
		List<CVNavigateResponseReturnMatchesResult> oResults = new ArrayList<CVNavigateResponseReturnMatchesResult>();
		
		JsonReader jsonReader = Json.createReader(new StringReader(response));
		JsonObject json = jsonReader.readObject();
		jsonReader.close();

		JsonArray result = json.getJsonArray("result");
	    
	    JsonObject outputs = null;
	    JsonObject jsonOutputObj = null;
	    for(int i = 0; i < result.size(); i++)
		{
			CVNavigateResponseReturnMatchesResult oResult = new CVNavigateResponseReturnMatchesResult();
			JsonObject obj = result.getJsonObject(i);
			// getCVNavigateObject returns null when physicalid is empty, so the input object can
			// be null here.
			oResult.setInputObject(getCVNavigateObject(obj.getJsonObject("input_object")));
			
			outputs = obj.getJsonObject("outputs");
			
			for(String outputKey : outputs.keySet())
			{
				JsonArray outArray = outputs.getJsonArray(outputKey);
				List<CVNavigateOutputObject> oOutputs = new ArrayList<CVNavigateOutputObject>();
				for(int j = 0; j < outArray.size();j++)
				{
					jsonOutputObj = outArray.getJsonObject(j);
					oOutputs.add(getCVNavigateOutputObject(jsonOutputObj));
				}
				oResult.addOutputKeyValue(outputKey, oOutputs);
			}
			oResults.add(oResult);
		}
		oResponse.setResults(oResults);
		return oResponse;
	}
	
	/**
	 * Same walk over the result array as stringToCVNavigateResponse, but each outputs key holds an
	 * object whose count member is read. For example, outputs {"a":{"count":3}} gives the key a
	 * with a count of 3.
	 */
	private CVNavigateResponseCountsOnly stringToCVNavigateCountsOnlyResponse(String response)
	{
		CVNavigateResponseCountsOnly oResponse = new CVNavigateResponseCountsOnly();
		List<CVNavigateResponseCountsOnlyResult> oResults = new ArrayList<CVNavigateResponseCountsOnlyResult>();
		
		JsonReader jsonReader = Json.createReader(new StringReader(response));
		JsonObject json = jsonReader.readObject();
		jsonReader.close();

		JsonArray result = json.getJsonArray("result");
	    
	    JsonObject outputs = null;
	    JsonObject outputObj = null;
	    for(int i = 0; i < result.size(); i++)
		{
			CVNavigateResponseCountsOnlyResult oResult = new CVNavigateResponseCountsOnlyResult();
			JsonObject obj = result.getJsonObject(i);
			oResult.setInputObject(getCVNavigateObject(obj.getJsonObject("input_object")));
			
			outputs = obj.getJsonObject("outputs");
			
			for(String outputKey : outputs.keySet())
			{
				CVNavigateResponseCountObject oCount = new CVNavigateResponseCountObject();
				outputObj = outputs.getJsonObject(outputKey);
				// getInt needs count to be a number, and reading it as an int drops any fraction.
				oCount.setCount(outputObj.getInt("count"));
				oResult.addOutputKeyValue(outputKey, oCount);
			}
			oResults.add(oResult);
		}
		
		oResponse.setResults(oResults);
		return oResponse;
	}
	
	/**
	 * Builds the input object. physicalid becomes the id. Each entry of the optional csls array
	 * becomes a CVNavigateCSL, with a missing uri, type, id or service read as an empty string.
	 * Every other key is stored as a custom attribute.
	 */
	private CVNavigateObject getCVNavigateObject(JsonObject obj)
	{
		CVNavigateObject co = new CVNavigateObject();
		
		/**
		 * Should not occur, but this prevents returning empty objects
		 */
		String physicalid = obj.getString("physicalid");
		if(physicalid == null || physicalid.isEmpty())
			return null;
			
		co.setPhysicalId(physicalid);

		JsonArray cslArray = obj.getJsonArray("csls");
		if(cslArray != null)
		{
			List<CVNavigateCSL> csls = new ArrayList<CVNavigateCSL>();
			for(int i = 0 ; i < cslArray.size() ; i++)
			{
				JsonObject cslObj = cslArray.getJsonObject(i);
				CVNavigateCSL o = new CVNavigateCSL();
				o.setURI( cslObj.getString("uri", ""));
				o.setType( cslObj.getString("type", ""));
				o.setId( cslObj.getString("id", ""));
				o.setService( cslObj.getString("service", ""));
				csls.add(o);
			}
			co.setCSLs(csls);
		}
		
		// physicalid and csls are skipped here because they were already mapped to their own
		// fields above.
		for (String key: obj.keySet())
		{
			if (key.equals("physicalid"))
				continue;
			
			if (key.equals("csls"))
				continue;
			
			Object result = null;
			JsonValue jsonValue = obj.get(key);
			JsonValue.ValueType valueType = jsonValue.getValueType();
			// Conversion rules: string arrays become List<String>, booleans become Boolean,
			// numbers become BigDecimal so no precision is lost, objects stay JsonObject, and
			// strings become String. A JSON null leaves result null, so that key is not stored.
			switch(valueType)
			{
				case ARRAY:
				try
				{
					JsonArray jsonArray = (JsonArray) jsonValue;
					List<String> values = new ArrayList<String>();
					for(int i = 0; i < jsonArray.size();i++)
					{
						// getString throws for a non-string element, and the catch below then
						// leaves result null, so an array such as [1,2] or ["a",1] is dropped
						// entirely.
						values.add(jsonArray.getString(i));
					}
					result = values;
				}
				catch(Exception ex)
				{
					
				}
				break;
			case TRUE:
				result = true;
				break;
			case FALSE:
				result = false;
				break;
			case NULL:
				break;
			case NUMBER:
				result = ((JsonNumber)jsonValue).bigDecimalValue();
				break;
			case OBJECT:
				result = ((JsonObject)jsonValue);
				break;
			case STRING:
				result = ((JsonString)jsonValue).getString();
				break;
			default:
				throw new UnsupportedOperationException();
			}
			if(result != null)
			{
				co.setCustomAttributes(key, result);
			}
		}
		return co;
		
	}
	
    /**
     * Builds one output object, recursing into the to and from objects and into each path, which
     * is a list of lists of output objects. matches is ignored, and every remaining key goes
     * through the same value conversion as getCVNavigateObject.
     */
    private CVNavigateOutputObject getCVNavigateOutputObject(JsonObject obj)
	{
		CVNavigateOutputObject co = new CVNavigateOutputObject();
		
		for (String key: obj.keySet())
		{
			if (key.equals("matches"))
				continue;
			
			// physicalid is also kept among the custom attributes below
			if (key.equals("physicalid"))
			{
				co.setPhysicalId(obj.getString("physicalid"));
			}
			// to, from and paths each end with continue, so they are not also stored as custom
			// attributes.
			if (key.equals("to"))
			{
				JsonObject toObj = obj.getJsonObject(key);
				co.setToObject(getCVNavigateOutputObject(toObj));
				continue;
			}
			if (key.equals("from"))
			{
				JsonObject fromObj = obj.getJsonObject(key);
				co.setFromObject(getCVNavigateOutputObject(fromObj));
				continue;
			}
			if (key.equals("paths"))
			{
				JsonArray paths = obj.getJsonArray(key);
				List<List<CVNavigateOutputObject>> navObjects = new ArrayList<List<CVNavigateOutputObject>>();
				for(int i = 0; i < paths.size();i++)
				{
					JsonArray subPaths = paths.getJsonArray(i);
					List<CVNavigateOutputObject> subNavObjects = new ArrayList<CVNavigateOutputObject>();
					CVNavigateOutputObject pathElement = null;
					for(int j = 0; j < subPaths.size(); j++)
					{
						JsonObject pathElementObj = subPaths.getJsonObject(j);
						pathElement = getCVNavigateOutputObject(pathElementObj);
						if(pathElement != null)
							subNavObjects.add(pathElement);						
					}
					// An empty inner array still adds an empty list, so the outer list keeps one
					// entry per path, in order.
					navObjects.add(subNavObjects);
				}
				co.setPaths(navObjects);
				continue;
			}
			
			Object result = null;
			JsonValue jsonValue = obj.get(key);
			JsonValue.ValueType valueType = jsonValue.getValueType();
			switch(valueType)
			{
				case ARRAY:
				try
				{
					JsonArray jsonArray = (JsonArray) jsonValue;
					List<String> values = new ArrayList<String>();
					for(int i = 0; i < jsonArray.size();i++)
					{
						values.add(jsonArray.getString(i));
					}
					result = values;
				}
				catch(Exception ex)
				{
					
				}
				break;
			case TRUE:
				result = true;
				break;
			case FALSE:
				result = false;
				break;
			case NULL:
				break;
			case NUMBER:
				result = ((JsonNumber)jsonValue).bigDecimalValue();
				break;
			case OBJECT:
				result = ((JsonObject)jsonValue);
				break;
			case STRING:
				result = ((JsonString)jsonValue).getString();
				break;
			default:
				throw new UnsupportedOperationException();
			}
			if(result != null)
			{
				co.setCustomAttributes(key, result);
			}
		}
		return co;
	}
	
}
