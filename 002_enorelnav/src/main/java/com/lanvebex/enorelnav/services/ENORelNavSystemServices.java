package com.lanvebex.enorelnav.services;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide switches for logging and optional modes. All state is static, so every thread and
 * session sees the same values.
 */
public class ENORelNavSystemServices {

	//private variables
	//to print on console or not
	private static boolean myDoThePrint = false;
	private static boolean myShowpubmode = true;
	private static boolean myUseJSONRelations = true;
	
	// printed logs can be stored in a file
    private final static String outputDirectory = System.getProperty("catalina.base") + "/logs/";
    private final static String outputJSONFile = outputDirectory + "/RIPECheckJSONFile.log";
    private static boolean useoutputJSONFile = false;
    private static File JSONFile = null;
    private static PrintWriter JSONPrintWriter = null;
    
	private static boolean myUseEnhancedStopAtRel = false;
    
    
    //static method to print string
    public static void doPrintln(String toPrint){
    	// Prints only when printing is on. Output goes to the file when file output is active,
    	// otherwise to the console, and each file line is flushed at once.
    	if (toPrint != null){
    		if (myDoThePrint){
    			if (useoutputJSONFile && JSONPrintWriter != null){
    				JSONPrintWriter.println(toPrint);
    				JSONPrintWriter.flush();
    			}
    			else{
    				System.out.println(toPrint);
    			}
    		}//if myDoThePrint
    	}//if (toPrint != null)
    }//doPrintln


    //static method to setup the print on console mode or off
    public static void doPrintOnOff(boolean printMode){
    	myDoThePrint = printMode;
    }//doPrintOnOff


    //static method to get the print on console mode or off
	public static boolean doPrintOnOff(){
    	return myDoThePrint;
    }//doPrintOnOff
    
    //static method to print a map
    public static String doGoodPrint(Map<String,String> toPrint){
        // Builds one "key : value" line per entry, joined by newlines in map iteration order. For
        // example, {a=1, b=2} gives "a : 1\nb : 2". A null or empty map gives " Empty Map ".
        String result = " Empty Map ";
    	
    	
    	if (toPrint != null){
    		
    		String keyElement = null;
        	String keyValue = null;
    		boolean isFirst = true;

    		for(Map.Entry<String, String> entry: toPrint.entrySet()) {
    			if (entry != null){
    				keyElement = "";
    		        if (!isFirst)
    		        	keyElement = result + "\n";

    		        isFirst = false;
    		        keyElement = keyElement + entry.getKey();
    		        keyValue = keyElement + " : ";
    		        result = keyValue + entry.getValue();
    			}//if (entry	  != null){
    		    
    		}//for 	(Map.Entry<String, String> entry
        }//if (toPrint != null){
    	
    	return result;
    }//doGoodPrint

    //static method to print a map of string lists
    public static String doGoodPrintL(Map<String,List<String>> toPrint){
        // Same layout as doGoodPrint, with each list printed by its toString. For example, {k=[x,
        // y]} gives "k : [x, y]".
        String result = " Empty Map ";
    	if (toPrint != null){
       		
    		String keyElement = null;
    		String keyValue = null;
    		boolean isFirst = true;
    		
    		for(Map.Entry<String, List<String>> entry: toPrint.entrySet()) {
    			if (entry != null){
    				keyElement = "";
    		        if (!isFirst)
    		        	keyElement = result + "\n";

    		        isFirst = false;
    		        keyElement = keyElement + entry.getKey();
    		        keyValue = keyElement + " : ";
    		        result = keyValue + entry.getValue();
    			}//if (entry	  != null){
    		    
    		}//for 	(Map.Entry<String, List<String>> entry
        }//if (toPrint != null){
    	
    	return result;
    }//doGoodPrintL

    //static method to add a value to the list of a key in a multi-value map
    public static boolean doPutInMultiMap(Map<String,List<String>> theMap, String key, String value){
    	// Appends value to the key's list and keeps duplicates. It returns false and leaves the
    	// map untouched if the map, key or value is null.
    	boolean result = false;
    	List<String> newList = null;
    	// if key is valid and if the MultiValue Map exist
    	// key and value cannot be null
    	if (theMap != null && key != null && value != null){
    		// get all values for key
    		newList = theMap.get(key);
    		// if no list exist for this key
    		if (newList == null)
    			// create new list
    			newList = new ArrayList<String>();
    		
    		// add value in the list
    		newList.add(value);
    		
    		// add again the list in the map
    		theMap.put(key, newList);
    		
    		result = true;
    	}//if (theMap != null ...){
    	
    	return result;
    }//doPutInMultiMap

    public static void doShowPub(boolean showPub){
    	myShowpubmode = showPub;
    }//doShowPub
    
    public static boolean doShowPub(){
    	
    	// Setting MAP_USE_PORT_MODE to any value forces true, whatever was passed to the setter.
    	boolean useSYSTEMVAR = (System.getenv("MAP_USE_PORT_MODE") != null);
    	return (myShowpubmode ||  useSYSTEMVAR);
    }//doShowPub

    public static void doUseJSONRelations(boolean useJSON){
    	myUseJSONRelations = useJSON;
    }//doUseJSONRelations
    
    public static boolean doUseJSONRelations(){
    	
    	boolean useSYSTEMVAR = (System.getenv("MAP_USE_JSON_RELATION_MODE") != null);
    	
    	boolean temp3 = (System.getenv("MAP_DO_NOT_USE_JSON_RELATION_MODE") != null);
    	
    	// MAP_DO_NOT_USE_JSON_RELATION_MODE wins over both the flag and
    	// MAP_USE_JSON_RELATION_MODE.
    	return ((myUseJSONRelations ||  useSYSTEMVAR) && !temp3);

    }//doUseJSONRelations

    public static boolean doUseOldOnlyRelation(){
    	
    	boolean temp3 = (System.getenv("MAP_NO_USE_OLD_RELATION_MODE") != null);
    	
    	// True unless MAP_NO_USE_OLD_RELATION_MODE is set, and no setter exists for it.
    	return !temp3;

    }//doUseOldOnlyRelation

    /**
     * Prints even when printing is off. File lines are not flushed here and wait for the next
     * flush.
     */
    public static void forcePrintln(String toPrint){
    	if (toPrint != null){
    		System.out.println(toPrint);
    		if (useoutputJSONFile && JSONPrintWriter != null){
    			JSONPrintWriter.println(toPrint);
    		}//if (JSONPrintWriter != null)
   		}//if (toPrint != null)
    }//forcePrintln

    /**
     * Synchronized so that concurrent callers never build writers at the same time.
     */
    public static synchronized boolean doUseJSONOutput(boolean useJSONOutput){

    	if (JSONPrintWriter != null){
    		// release the previous writer before switching
    		useoutputJSONFile = false;
    		JSONPrintWriter.close();
    		JSONPrintWriter = null;
    	}
    	if (useJSONOutput){
    		// create the file
    		JSONFile = new File(outputJSONFile);
    		if (JSONFile != null){
    			try {
    				// PrintWriter(File) truncates an existing log file and throws when the file
    				// cannot be created. The error is then reported through forcePrintln.
    				JSONPrintWriter = new PrintWriter(JSONFile);
    			} catch (Exception e4) {
    				forcePrintln("ERROR - Unable to create JSONPrintWriter file : " + e4.getMessage());
    			}
    			if (JSONPrintWriter != null)
    				useoutputJSONFile = true;
    		}//if (JSONFile != null){
    	}//if (useJSONOutput){
    	else
    		useoutputJSONFile = false;

    	// Tells the caller whether file output is active after the call.
    	return useoutputJSONFile;
    }//doUseJSONOutput(boolean useJSONOutput)
    
    public static void doUseEnhancedStopAtRel(boolean useEnhancedMode){
    	myUseEnhancedStopAtRel = useEnhancedMode;
    }//doUseEnhancedStopAtRel
    
    public static boolean doUseEnhancedStopAtRel(){
    	
    	boolean useSYSTEMVAR = (System.getenv("MAP_USE_ENHANCED_STOP_AT_REL_MODE") != null);
    	
    	boolean temp3 = (System.getenv("MAP_DO_NOT_USE_ENHANCED_STOP_AT_REL_MODE") != null);
    	
    	// The MAP_DO_NOT_ variable overrides both the flag and the enabling variable.
    	return ((myUseEnhancedStopAtRel ||  useSYSTEMVAR) && !temp3);

    }//doUseEnhancedStopAtRel    

    public static boolean doUseTolerantODTMode(){
    	
    	boolean useODTTolerant = (System.getenv("MAP_ODT_USE_TOLERANT_MODE") != null);
    	
    	return useODTTolerant;

    }//doUseTolerantODTMode    
}
