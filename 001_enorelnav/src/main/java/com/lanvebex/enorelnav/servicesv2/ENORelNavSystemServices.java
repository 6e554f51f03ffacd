/*
 * Process-wide switches and output helpers for the relation navigation code, all kept in static
 * fields so every caller shares one state. Logging goes through doPrintln, which writes only when
 * printing is switched on, and forcePrintln, which always writes to standard output. Both also
 * write to the log file once doUseJSONOutput(true) has opened it. Several mode getters combine a
 * setter-controlled flag with environment variables read on each call, and only the presence of a
 * variable counts, not its value. The remaining helpers format maps as text and append to a map of
 * lists.
 */
package com.lanvebex.enorelnav.servicesv2;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ENORelNavSystemServices
{

    /**
     * Gate for doPrintln only; forcePrintln ignores it. Off by default.
     */
    private static boolean myDoThePrint                   = false;
    /**
     * Default on, so doShowPub returns false only after doShowPub(false) and while
     * MAP_USE_PORT_MODE is unset.
     */
    private static boolean myShowpubmode                  = true;
    private static boolean myUseJSONRelations             = true;

    /**
     * Log folder under the servlet container's catalina.base directory; PrintWriter(File)
     * truncates the file each time doUseJSONOutput(true) opens it.
     */
    private static final String outputDirectory = System.getProperty("catalina.base") + "/logs/";
    private static final String outputJSONFile  = outputDirectory + "/" + "RIPECheckJSONFile.log";   

    /**
     * True only while JSONPrintWriter is open; doUseJSONOutput keeps the two in step.
     */
    private static boolean       useoutputJSONFile        = false;

    private static File JSONFile       = null;
    private static PrintWriter JSONPrintWriter  = null;

    private static boolean myUseEnhancedStopAtRel             = false;

    // --------------------------------------------------------------------
    // Display the logs in console or in the JSON output file
    // --------------------------------------------------------------------

    public static void doPrintln(String s)
    {
        // Null lines are dropped. With printing on, a line goes to the log file when file output
        // is enabled and the writer is open, otherwise to standard output.
        if (s!= null)
        {
            if (myDoThePrint)
            {
                if (useoutputJSONFile)
                {
                    if (JSONPrintWriter!= null)
                    {
                        JSONPrintWriter.println(s);
                        // Flushing each line keeps the file current even if the writer is never
                        // closed.
                        JSONPrintWriter.flush();
                    }
                    else
                    {
                        System.out.println(s);
                    }
                }
                else
                {
                    System.out.println(s);
                }
            }
        }
    }

    /**
     * Turns doPrintln output on or off; the overload without an argument reports the current
     * state.
     */
    public static void doPrintOnOff(boolean aValue)
    {

        myDoThePrint = aValue;
    }

    public static boolean doPrintOnOff()
    {
        return myDoThePrint;
    }

    /**
     * Builds one "key : value" line per entry, joined by newlines, by prefixing each new line with
     * the text built so far. For {a=1, b=2} the result is "a : 1\nb : 2" in the map's iteration
     * order; a null or empty map gives " Empty Map ".
     */
    public static String doGoodPrint(Map<String, String> amap)
    {
        String laux = " Empty Map ";

        boolean isfirst = true;

        String startsep = "";

        if (amap != null)
        {
            for (Map.Entry<String, String> entry : amap.entrySet())
            {
                if (entry!= null)
                {
                    // From the second entry on, the previous text becomes the prefix; the first
                    // entry discards the initial placeholder.
                    if (isfirst == false)
                    {
                        startsep = laux + "\n";
                    }
                    else
                    {
                        startsep = "";
                    }

                    isfirst = false;

                    laux = startsep + entry.getKey() + " : ";

                    laux = laux + entry.getValue();

                }
            }
        }
        return laux;
    }

    /**
     * Same layout as doGoodPrint, but each value is the list's own toString, e.g. "k : [x, y]".
     */
    public static String doGoodPrintL(Map<String, List<String>> amap)
    {
        String laux = " Empty Map ";

        boolean isfirst = true;

        String startsep = "";

        if (amap != null)
        {
            for (Map.Entry<String, List<String>> entry : amap.entrySet())
            {
                if (entry!= null)
                {
                    if (isfirst == false)
                    {
                        startsep = laux + "\n";
                    }
                    else
                    {
                        startsep = "";
                    }

                    isfirst = false;

                    laux = startsep + entry.getKey() + " : ";

                    laux = laux + entry.getValue();

                }
            }
        }
        return laux;
    }

    /**
     * Appends aval to the list stored under akey, creating the list on first use; duplicate values
     * are appended again. Returns false and leaves the map untouched if any argument is null.
     */
    public static boolean doPutInMultiMap(Map<String, List<String>> amap, String akey, String aval)
    {
        boolean doPutDone = false;
        if (amap!= null)
        {
            if (akey != null)
            {
                if (aval != null)
                {
                    List <String> alist = amap.get(akey);
                    if (alist == null)
                    {
                        alist = new ArrayList<String>();
                    }

                    alist.add(aval);
                    // The put is needed for a newly created list; for an existing list it stores
                    // the same reference again.
                    amap.put(akey,alist);
                    doPutDone = true;
                }
            }
        }
        return doPutDone;

    }

    public static void doShowPub(boolean aValue)
    {

        myShowpubmode = aValue;
    }

    /**
     * True if the flag is set or MAP_USE_PORT_MODE exists in the environment, so the variable can
     * force the mode on but not off.
     */
    public static boolean doShowPub()
    {
        int whatisenv = System.getenv("MAP_USE_PORT_MODE")!= null ? 1 : 0;
        return myShowpubmode || whatisenv == 1;
    }

    public static void doUseJSONRelations(boolean aValue)
    {

        myUseJSONRelations = aValue;
    }

    public static boolean doUseJSONRelations()
    {

        int whatisenvjson = System.getenv("MAP_USE_JSON_RELATION_MODE")!= null ? 1 : 0;

        int whatisnotenvjson = System.getenv("MAP_DO_NOT_USE_JSON_RELATION_MODE")!= null ? 1 : 0;

        // MAP_DO_NOT_USE_JSON_RELATION_MODE wins over both the flag and
        // MAP_USE_JSON_RELATION_MODE; only without it can the flag or the variable turn the mode
        // on.
        if (whatisnotenvjson == 1)
        {
            return false;
        }

        return myUseJSONRelations || whatisenvjson == 1;
    }

    /**
     * No setter backs this mode: it is on unless MAP_NO_USE_OLD_RELATION_MODE is defined.
     */
    public static boolean doUseOldOnlyRelation()
    {
        int whatisenvold = System.getenv("MAP_NO_USE_OLD_RELATION_MODE")!= null ? 1 : 0;

        if (whatisenvold == 1)
        {
            return false;
        }

        return true;
    }
    
    /**
     * Writes to standard output regardless of doPrintOnOff, and also to the log file when file
     * output is active.
     */
    public static void forcePrintln(String s)
    {
        if (s!= null)
        {
            System.out.println(s);

            if (useoutputJSONFile)
            {
                if (JSONPrintWriter != null)
                {
                    JSONPrintWriter.println(s);
                }
            }
        }
    }

    /**
     * Always closes any open writer first, so switching on again restarts the file from empty.
     * Returns whether file output is active afterwards: false for false, and false for true if the
     * writer could not be created, in which case the error goes to standard output only.
     */
    public static synchronized boolean doUseJSONOutput (boolean onoff)
    {
        if (JSONPrintWriter != null)
        {
            // Cleared before closing so doPrintln and forcePrintln stop routing to the file.
            useoutputJSONFile = false;
            JSONPrintWriter.close();
            JSONPrintWriter = null;
        }

        if (onoff)
        {
            JSONFile = new File(outputJSONFile);

            if (JSONFile != null)
            {
                try
                {
                    JSONPrintWriter = new PrintWriter(JSONFile);
                }
                catch (Exception eo)
                {
                    forcePrintln("ERROR - Unable to create JSONPrintWriter file : " + eo.getMessage());
                }

                if (JSONPrintWriter != null)
                {
                    useoutputJSONFile    = true;
                }
            }
        }
        else
        {
            useoutputJSONFile    = false;
        }

        return useoutputJSONFile;
    }
    
    public static void doUseEnhancedStopAtRel(boolean aValue)
    {

        myUseEnhancedStopAtRel = aValue;
    }

    /**
     * MAP_DO_NOT_USE_ENHANCED_STOP_AT_REL_MODE overrides everything; otherwise the flag or
     * MAP_USE_ENHANCED_STOP_AT_REL_MODE enables the mode, which is off by default.
     */
    public static boolean doUseEnhancedStopAtRel()
    {

        int whatisenvenhanced = System.getenv("MAP_USE_ENHANCED_STOP_AT_REL_MODE")!= null ? 1 : 0;

        int whatisnotenvenhanced = System.getenv("MAP_DO_NOT_USE_ENHANCED_STOP_AT_REL_MODE")!= null ? 1 : 0;

        if (whatisnotenvenhanced == 1)
        {
            return false;
        }

        return myUseEnhancedStopAtRel || whatisenvenhanced == 1;
    }   
    
    /**
     * Environment-only switch with no setter: on exactly when MAP_ODT_USE_TOLERANT_MODE is
     * defined.
     */
    public static boolean doUseTolerantODTMode()
    {       
        int whatisenvtolerantodt = System.getenv("MAP_ODT_USE_TOLERANT_MODE")!= null ? 1 : 0;
      
        return whatisenvtolerantodt == 1;
    }    
}
