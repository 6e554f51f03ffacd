/*
 * Loads relation, profile, procedure and general-property configuration from class-path resources
 * into static caches, and turns that configuration into navigation query text. Two relation
 * sources coexist: semicolon-separated records from a properties file kept in _generic_data_map,
 * and JSON pattern files parsed into ENOMAPRelationDefinition lists, with
 * ENORelNavSystemServices.doUseJSONRelations choosing between them. Reverse maps built from these
 * caches find the relation key matching a relationship type, role, semantics and direction, either
 * globally or through per-session maps held on ENOSessionSingleton. The query builders fill
 * templates from ENORelNav_PostData.properties with item and pattern fragments numbered by running
 * ids. The JSON builder splits its relation list in halves when the pattern count exceeds
 * maxNavigatePatterns.
 */
package com.lanvebex.enorelnav.services;

import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import matrix.db.Context;

/**
 * Configuration caches are static and shared by every instance, while the orders fields further
 * down belong to the instance. One instance therefore holds the working state of one JSON query
 * build at a time, and builds that run in parallel each need their own instance.
 */
public class ENORelNavBaseServices {

    // Resources and config
    static final String I = "/";
    //
    // the place where the json config files are stored (relations, profiles,
    // procedure)
    static final String theResourceDir = "RIPE" + I + "resources" + I;
    static final String theResourceDirOnly = "RIPE" + I + "resources";

    /**
     * The variants with a trailing separator prefix file names read through getResourceAsStream.
     * The Only variants name the folder itself and are passed to getResource when the folder is
     * listed to find every profile, pattern or procedure file.
     */
    static final String theProfileDir = "RIPE" + I + "profiles" + I;
    static final String theProfileDirOnly = "RIPE" + I + "profiles";

    static final String thePatternDir = "RIPE" + I + "patterns" + I;
    static final String thePatternDirOnly = "RIPE" + I + "patterns";

    static final String theProcedureDir = "RIPE" + I + "procedures" + I;
    static final String theProcedureDirOnly = "RIPE" + I + "procedures";
    //
    static final boolean odt_mod = (System.getenv("ADL_ODT_IN") != null);
    /**
     * Read once at class load like odt_mod. When the ENORELNAV_FORCE_LABEL_MODE variable exists,
     * the label is written into queries even while odt_mod is set.
     */
    static final boolean odt_force_label_mod = (System.getenv("ENORELNAV_FORCE_LABEL_MODE") != null);

    /**
     * Properties resource holding the query templates, keyed by template name such as
     * ENORELNAV_GENERIC_UNV. getDataForQuery loads it into _post_data_map on first use and serves
     * every later call from that map.
     */
    private static final String ENORELNAV_GMA_DATA = theResourceDir + "ENORelNav_PostData.properties";
    private static Map<String, String> _post_data_map = null;

    /**
     * Properties resource for the non-JSON relation mode: each value is a semicolon-separated
     * record whose fields are picked by the generic index constants further down.
     */
    private static final String ENORELNAV_GENERIC_DATA = theResourceDir + "ENORelNav_GenericRelData.properties";
    /**
     * Fallback pattern file, read only when no specific file is set by environment and the pattern
     * folder listing finds no *_Patterns.json file.
     */
    private static final String ENORELNAV_RELATION_JSON = thePatternDir + "ENORelNav_Standard_Patterns.json";
    /**
     * Bare resource name, not prefixed by thePatternDir, used in place of any specific file when
     * ADL_MAP_USE_RELATION_TST_JSON exists.
     */
    private static final String ENORELNAV_RELATION_JSON_TST = "ENORelNav_GenericRelDataTST.json";

    private static Map<String, String> _generic_data_map = null;
    /**
     * Relation definitions parsed from the JSON pattern files, in load order. Null means
     * loadRelationsJSON has not run yet. Later files are appended, and name lookups scan to the
     * end of the list, so a later definition with the same name wins.
     */
    private static ArrayList<ENOMAPRelationDefinition> _new_generic_data_map = null;
    /**
     * Definitions whose dbsource or source key is non-empty, with their names mirrored in the next
     * list. Both start empty so the name getter returns a list before loading, and
     * loadRelationsJSON replaces both when it creates the main list.
     */
    private static ArrayList<ENOMAPRelationDefinition> _new_not_exalead_generic_data_map = new ArrayList<ENOMAPRelationDefinition>();
    private static ArrayList<String> _new_not_exalead_generic_data_map_Name_Only = new ArrayList<String>();
    /**
     * Reverse lookup built by GetEntryKeyforRelType from the properties records: the key is the
     * relationship type followed directly by the direction, and the value is the record key.
     */
    private static Map<String, String> _reverse_generic_data_map = null;
    /**
     * Reverse lookup built by GetEntryKeyforSR: the key is role, semantics and direction joined by
     * underscores, and the value is the record key.
     */
    private static Map<String, String> _reverse_generic_SR_data_map = null;
    /**
     * Reverse lookup built by GenerateFullReverseMap that also includes the relationship type, in
     * an order that depends on the direction; the four-argument GetnewKeyList defines the layout.
     */
    private static Map<String, String> _reverse_generic_FULL_data_map = null;
    /**
     * Multi-map from a query set signature to every relation name that declares a set with that
     * signature. UpdateCurrentJSONMap narrows it to one name per signature on the session object.
     */
    private static Map<String, List<String>> _reverse_generic_JSON_data_map = null;
    /**
     * Procedures parsed from *_Procedures.json files; null until loadProceduresJSON reads at least
     * one procedure object.
     */
    private static ArrayList<ENOMAPProcedureDefinition> _procedure_catalog_JSON_data_map = null;

    private static final String ENORELNAV_GENERAL_PROPERTIES_DATA = theResourceDir + "ENORelNav_GeneralProperties.properties";
    private static Map<String, String> _general_properties_data_map = null;
    /**
     * Each list below is built lazily from one semicolon-separated general property, with double
     * quotes stripped from every entry. When the property is missing the list stays null, and the
     * property is looked up again on the next call.
     */
    private static ArrayList<String> _known_type_data_list = null;
    private static ArrayList<String> _undesirable_type_data_list = null;
    private static ArrayList<String> _supported_type_data_list = null;
    private static ArrayList<String> _toNotReturn_type_data_list = null;
    /**
     * Union of the graph view and detail view attribute lists without duplicates.
     * standard_attributes_update builds it and the add_attributes_for_* methods extend it.
     */
    private static ArrayList<String> _standard_attributes_data_list = null;
    private static ArrayList<String> _unknown_synchrostatus_sr_data_list = null;
    private static ArrayList<String> _attributes_for_graphview_data_list = null;
    private static ArrayList<String> _attributes_for_detailview_data_list = null;

    /**
     * Fallback profile file, used only when no specific file is set and the profile folder holds
     * no *_Profiles.json file.
     */
    private final static String ENORELNAV_JSON_PROFILE = theProfileDir + "ENORelNav_Profiles.json";
    private final static String ENORELNAV_JSON_PROFILE_TST = "ENORelNav_ProfilesTST.json";

    /**
     * Maps a profile name to its relation names joined by semicolons. A value may end with :: and
     * a semicolon list of other profile names until CheckAndCompleteProfiles replaces that suffix
     * with those profiles' relations.
     */
    private static Map<String, String> _profile_data_map = null;
    /**
     * Maps a role name to semicolon-joined profile names; a role found in several files
     * accumulates the profiles of all of them.
     */
    private static Map<String, String> _role_data_map = null;
    /**
     * The by-type maps receive the roles_by_type and profiles_by_type content, which loadProfiles
     * reads when a profile file lacks the roles or profiles key.
     */
    private static Map<String, String> _profile_by_type_data_map = null;
    private static Map<String, String> _role_by_type_data_map = null;
    /**
     * Maps a relation name to the names listed under its showdetail key. Lists are stored per
     * relation, so the same relation in two profiles keeps the list loaded last.
     */
    private static Map<String, List<String>> _sub_relation_data_map = null;
    private static Map<String, List<String>> _sub_relation_by_type_data_map = null;
    /**
     * Maps the name of a relation, profile or category to a map from two-letter language code to
     * display text. The map is created eagerly and never replaced, and the first translation map
     * registered for a name is kept.
     */
    private static Map<String, Map<String, String>> _lang_relation_data_map = new HashMap<String, Map<String, String>>();

    /**
     * Field positions inside a semicolon-separated record of ENORelNav_GenericRelData.properties,
     * passed as dataTypeId to getDataForGenericQuery. In JSON mode only the first constant and
     * genericDirectionForCompute read definition data; the others return the relation name.
     */
    public static int genericPostDataDefinitonName = 0;
    public static int genericDirection = 1;
    public static int genericDirectionForCompute = 2;
    public static int genericFirstFilter = 3;
    public static int genericRelationship = 4;
    public static int genericBO = 5;
    public static int genericBOtype = 6;
    public static int genericSR = 7;
    public static int genericRole = 8;
    public static int genericSemantics = 9;

    /**
     * Defaults returned by getNbQueries and getNbMaxInputIntem until getGeneralProperties reads
     * nb_queries or nb_max_input_item.
     */
    private static int myNbQueries = 20;
    private static int myNbMaxInputItem = 2000;

    /**
     * Item template for a semantic relation step. DIRECTION_VALUE becomes the lower-case
     * direction, so from with id 3 gives a navigate_from_sr item with id 3, filtered on one role
     * and one semantics.
     */
    private final static String item_model = "{\"navigate_DIRECTION_VALUE_sr\":{\"id\":ID_VALUE,\"filter\":{\"role\":[\"ROLE_VALUE\"],\"semantics\":[\"SEMANTIC_VALUE\"]}}}";
    /**
     * Relationship item template. RET_TYPE_VALUE is inserted without added quotes, so callers pass
     * names that are already quoted, such as "t1","t2".
     */
    private final static String item_model_for_relation = "{\"navigate_DIRECTION_VALUE_rel\":{\"id\":ID_VALUE,\"filter\":{\"rel_type\":[RET_TYPE_VALUE]}}}";
    /**
     * Path-type item template with the placeholder PATH_TYPE_VALUE; the JSON builder declares its
     * own local template instead.
     */
    private final static String item_model_for_pathtype = "{\"navigate_DIRECTION_VALUE_sr\":{\"id\":ID_VALUE,\"type\":\"PATH_TYPE_VALUE\"}}";
    /**
     * A named pattern: its name maps to a list of sub-pattern references, each written with
     * sub_pattern_model.
     */
    private final static String global_pattern_model = "\"PATTERN_NAME\": [LIST_OF_SUB_PATTERN]";
    /**
     * Reference to an item id with an iteration count; the id has to match an item of the same
     * query.
     */
    private final static String sub_pattern_model = "{\"id\": ID_VALUE,\"iter\": ITER_VALUE}";

    /* Create the query for ORDERS */
    private final static String sub_pattern_model_orders = "{\"orderid\": ID_VALUE,\"iter\": ITER_VALUE}";
    /**
     * Order pattern keyed by the numeric order id. Entries are collected into
     * patternsForOrdersQuery and end up in the orders placeholder of the query templates.
     */
    private final static String global_pattern_orders_model = "\"PATTERN_NUMBER\" : [LIST_OF_SUB_PATTERN]";
    /**
     * Running id for the items and order patterns built by GetNavigationPatternsForOrders. The
     * JSON builder seeds it from its own counter and copies it back afterwards, so ids stay unique
     * within one query.
     */
    private int orderCurrentID = 0;
    private String theOrderCurrentRelationDefinitionName = "";
    /**
     * Items of order queries are moved into the main item list right after each complex query. The
     * order patterns stay here until the whole query text is assembled.
     */
    private List<String> itemsForOrdersQuery = new ArrayList<String>();
    private List<String> patternsForOrdersQuery = new ArrayList<String>();
 
    private static int useGlobalType = 0;
    /**
     * Cached after the first successful read by getPassportURL.
     */
    private static String myPassportURL = "";
    /**
     * Last externally visible URL rebuilt by getLastURL. It is shared by all requests and returned
     * when the forwarding headers are absent.
     */
    private static String myLastValideURL = "";

    /* this map is used to set a display name by relationship type */
    private static Map<String, List<String>> _display_name_attributes = null;

    /**
     * Pattern count above which the property builder flags an error status and the JSON builder
     * splits its relation list.
     */
    static final int maxNavigatePatterns=31;

    /*
     * Returns the post data template stored under the given key, with the resource id filled in.
     */
    public String getDataForQuery(String theKey, String theResourceId) throws Exception {
        String r = null;
        // The first call reads the whole properties resource into the cache, and later calls use
        // the cached map. The stream is closed by try-with-resources even when load throws, and in
        // that case the exception leaves this method.
        if (_post_data_map == null) {
            Properties p = new Properties();
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(ENORELNAV_GMA_DATA)) {
                p.load(in);
            }
            _post_data_map = new HashMap<String, String>();

            for (Map.Entry m : p.entrySet()) {
                String k = (String) m.getKey();
                String v = (String) m.getValue();
                ENORelNavSystemServices.doPrintln(k + " = " + v);
                if (k != null) {
                    _post_data_map.put(k, v);
                }
            }
        }


        if (_post_data_map != null) {
            r = _post_data_map.get(theKey);
            // String.replace substitutes every literal RESOURCE_ID, so a template that names the
            // resource twice gets the id in both places.
            r =  r.replace("RESOURCE_ID", theResourceId);
        }

        return r;
    }

    /**
     * Maps each relation name to its post data definition name. In JSON mode this is the
     * usespecific value; in property mode it is the first field of the record.
     */
    public Map<String, String> getRelations() throws Exception {
        // The property cache is filled here in both modes, before the JSON branch is chosen.
        getGenericData();
        Map<String, String> map = new HashMap<String, String>();

        if (ENORelNavSystemServices.doUseJSONRelations()) {
            if (_new_generic_data_map == null) {
                // It load the data
                loadRelationsJSON();
            }
            if (_new_generic_data_map != null) {
                int size = _new_generic_data_map.size();
                for (int i = 0; i < size; i++) {
                    String theName = _new_generic_data_map.get(i).getMyName();
                    String theData = _new_generic_data_map.get(i).getMyUseSpecific();
                    // none is the default that loadRelationsJSON stores when a definition has no
                    // usespecific key, and it is reported as an empty string.
                    if (theData.equals("none")) {
                        theData = "";
                    }
                    map.put(theName, theData);
                }
            }
        } else {


            if (_generic_data_map != null) {
                for (Map.Entry m : _generic_data_map.entrySet()) {
                    String key = (String) m.getKey();
                    // In property mode the value is field genericPostDataDefinitonName of the
                    // record, so the record A;from;... yields A.
                    String data = getDataForGenericQuery(key, genericPostDataDefinitonName);
                    if (key != null && !key.isEmpty()) {
                        map.put(key, data);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Loads ENORelNav_GenericRelData.properties once and returns the cached map itself rather than
     * a copy, so a change made by one caller is seen by every other user.
     */
    public Map<String, String> getGenericData() throws Exception {
        if (_generic_data_map == null) {
            ENORelNavSystemServices.doPrintln(" read " + ENORELNAV_GENERIC_DATA);
            Properties p = new Properties();
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(ENORELNAV_GENERIC_DATA)) {
                p.load(in);
            }
            _generic_data_map = new HashMap<String, String>();

            for (Map.Entry m : p.entrySet()) {
                String k = (String) m.getKey();
                String v = (String) m.getValue();
                ENORelNavSystemServices.doPrintln(k + " = " + v);
                if (k != null) {
                    _generic_data_map.put(k, v);
                }
            }
        }

        return _generic_data_map;
    }

    /**
     * Returns one field of a relation's configuration. In JSON mode the definition with the given
     * name is searched. In property mode the record is split on semicolons and dataTypeId picks
     * the field.
     */
    public String getDataForGenericQuery(String theKey, int dataTypeId) throws Exception {
        String r = null;

        if (ENORelNavSystemServices.doUseJSONRelations()) {
            if (_new_generic_data_map == null) {
                // It load the data
                loadRelationsJSON();
            }

            if (_new_generic_data_map != null) {
                int size = _new_generic_data_map.size();
                // The scan does not stop at a match, so when two files declare the same name the
                // later definition decides the result.
                for (int i = 0; i < size; i++) {
                    String theName = _new_generic_data_map.get(i).getMyName();
                    if (theName.equals(theKey)) {
                        // Only the post data name and the compute path read definition data. Every
                        // other field id returns the relation name itself, which lets the
                        // reverse-map builders run in both modes.
                        if (dataTypeId == genericPostDataDefinitonName) {
                            String theData = _new_generic_data_map.get(i).getMyUseSpecific();
                            if (theData.equals("none")) {
                                theData = "";
                            }
                            r = theData;
                        } else if (dataTypeId == genericDirection) {
                            r = theName;
                        } else if (dataTypeId == genericDirectionForCompute) {
                            String theData = _new_generic_data_map.get(i).getMyComputePath();
                            if (theData.equals("none")) {
                                theData = "";
                            }
                            r = theData;
                        } else if (dataTypeId == genericFirstFilter) {
                            r = theName;
                        } else if (dataTypeId == genericRelationship) {
                            r = theName;
                        } else if (dataTypeId == genericBO) {
                             r = theName;
                        } else if (dataTypeId == genericBOtype) {
                             r = theName;
                        }

                         else if (dataTypeId == genericSR) {
                            r = theName;
                        } else if (dataTypeId == genericRole) {
                            r = theName;
                        } else if (dataTypeId == genericSemantics) {
                            r = theName;
                        }
                    }
                }
            }
        } else 
        {

            if (_generic_data_map == null) {
                getGenericData();
            }

            if (_generic_data_map != null) {
                String generic_data = _generic_data_map.get(theKey);
                if (generic_data != null) {
                    // Example: the record X;from;to;f;r1,r2|r3 with dataTypeId genericRelationship
                    // (4) gives r1,r2|r3. split drops trailing empty fields, so a record ending in
                    // ;; returns null rather than an empty string for those positions, and an id
                    // past the end also returns null.
                    String[] options = generic_data.split(";");
                    if (dataTypeId < options.length) {
                        r = options[dataTypeId];
                    }
                }
            }
        }
        return r;
    }

    /**
     * Finds the record key for a relationship type and direction. The global reverse map is built
     * once from every record. The lookup then prefers the map on the ENOSessionSingleton argument
     * when that map is set.
     */
    public String GetEntryKeyforRelType(ENOSessionSingleton t, String theRelVal,String theDir) throws Exception {
        String entryKey = null;

        if (_generic_data_map == null) {
            getGenericData();
        }

        if (_generic_data_map != null) {
            if (_reverse_generic_data_map == null) {
                _reverse_generic_data_map = new HashMap<String, String>();

                // Generate the Map for case MATCHINPUT and we have not SR.
                for (Map.Entry m : _generic_data_map.entrySet()) {
                    String key = (String) m.getKey();
                    String relationships = getDataForGenericQuery(key, genericRelationship);
                    if (relationships != null) {
                        // Only the part before the first | is registered, so r1,r2|r3 registers r1
                        // and r2 but not r3.
                        String[] rels = relationships.split("\\|");
                        if (rels.length > 1) {
                            // If there are several options we take only the first one
                            relationships = rels[0];
                        }
                        String theDirection = getDataForGenericQuery(key, genericDirection);
                        if (relationships != null) {
                            // Each comma-separated type is joined to the direction without a
                            // separator: record K with r1,r2 and direction from registers r1from
                            // and r2from, both pointing to K. When two records register the same
                            // text, the one met later in HashMap order replaces the other.
                            String[] rel = relationships.split(",");
                            for (String r : rel) {
                                String newKey = key;
                                if (r.isEmpty() == false) {
                                    r = r + theDirection;

                                    r = r.replaceAll("\"", "");
                                    newKey = newKey.replaceAll("\"", "");
                                    _reverse_generic_data_map.put(r, newKey);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Quotes are stripped here as they were when the map was filled, so a quoted "r1" with
        // from still finds r1from.
        String theKeyMap = theRelVal + theDir;
        theKeyMap = theKeyMap.replaceAll("\"", "");
        // When the per-session map exists it is the only map consulted, even if it lacks the key.
        // The global map serves as the source only when the session map was never built.
        if (t._current_reverse_generic_data_map != null) {
            entryKey = t._current_reverse_generic_data_map.get(theKeyMap);
        } else {
            entryKey = _reverse_generic_data_map.get(theKeyMap);
        }

        return entryKey;
    }

    /**
     * The getters below hand out the live shared caches rather than copies. Most return null until
     * their loader has run, and only GetProfileMap_by_type triggers loading itself.
     */
    public Map<String, String> GetReverseMap() {
        return _reverse_generic_data_map;
    }

    public Map<String, String> GetReverseSRMap() {
        return _reverse_generic_SR_data_map;
    }

    public Map<String, String> GetGenericMap() {
        return _generic_data_map;
    }

    public ArrayList<ENOMAPRelationDefinition> GetNewGenericMap() {
        return _new_generic_data_map;
    }

    public ArrayList<String> GetNewNotExaleadGenericMap_Name() {
        return _new_not_exalead_generic_data_map_Name_Only;
    }


    public Map<String, List<String>> GetJSONGenericReverseMap() {
        return _reverse_generic_JSON_data_map;
    }

    public Map<String, List<String>> GetJSONSubRelationMap() {
        return _sub_relation_data_map;
    }

    public Map<String, String> GetJSONCurrentGenericReverseMap( ENOSessionSingleton t) {
         return t._current_reverse_generic_JSON_data_map;
    }
    public Map<String, Map<String, String>> GetJSONLangMap() {
        return _lang_relation_data_map;
    }

    public Map<String, String> GetCurrentGenericReverseMap( ENOSessionSingleton t) {
         return t._current_reverse_generic_data_map;
    }

  public Map<String, String>  GetCurrentGenericSRReverseMap( ENOSessionSingleton t) {
         return t._current_reverse_generic_SR_data_map;
    }

    public Map<String, String>  GetCurrentGenericFULLReverseMap( ENOSessionSingleton t) {
         return t._current_reverse_generic_FULL_data_map;
    }

    public Map<String, String> GetRoleMap() {
        return _role_data_map;
    }

    public Map<String, String> GetProfileMap() {
        return _profile_data_map;
    }

    public Map<String, String> GetRoleMap_by_type() {
        return _role_by_type_data_map;
    }

    public Map<String, String> GetProfileMap_by_type() {
        if (_profile_by_type_data_map == null) 
        {
            loadProfiles();
        }
        return _profile_by_type_data_map;
    }

    public Map<String, String>  GetReverseFullMap() {
         return _reverse_generic_FULL_data_map;
    }

    public ArrayList<ENOMAPProcedureDefinition> GetProceduresMap() {
        return _procedure_catalog_JSON_data_map;
    }

    /**
     * Loads ENORelNav_GeneralProperties.properties once. While copying the entries, it updates the
     * numeric limits from nb_queries and nb_max_input_item.
     */
    public Map<String, String> getGeneralProperties() throws Exception {
        if (_general_properties_data_map == null) {
            ENORelNavSystemServices.doPrintln(" read " + ENORELNAV_GENERAL_PROPERTIES_DATA);
            Properties p = new Properties();
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(ENORELNAV_GENERAL_PROPERTIES_DATA)) {
                p.load(in);
            }
            _general_properties_data_map = new HashMap<String, String>();

            for (Map.Entry m : p.entrySet()) {
                String k = (String) m.getKey();
                String v = (String) m.getValue();
                ENORelNavSystemServices.doPrintln(k + " = " + v);
                if (k != null) {
                    _general_properties_data_map.put(k, v);
                }
                // nb_queries
                if ((k != null) && (k.equals("nb_queries"))) {
                    // Integer.parseInt throws NumberFormatException for a non-numeric value, and
                    // that exception leaves this method.
                    myNbQueries = Integer.parseInt(v);
                }

                // nb_max_input_item
                if ((k != null) && (k.equals("nb_max_input_item"))) {
                    myNbMaxInputItem = Integer.parseInt(v);
                }

            }
        }

        return _general_properties_data_map;
    }

    /**
     * Builds the list from known_types split on semicolons with quotes removed. An empty property
     * value still yields a list with one empty entry, because splitting an empty string returns
     * one element.
     */
    public ArrayList<String> getKnownTypes() throws Exception {
        String[] pdata = null;

        if (_known_type_data_list == null) {
            Map<String, String> map = getGeneralProperties();
            if (map != null) {
                String data = map.get("known_types");
                if (data != null) {
                    pdata = data.split(";");
                    int size = pdata.length;
                    if (size > 0) {
                        _known_type_data_list = new ArrayList<String>();

                        for (int i = 0; i < size; i++) {
                            String c = pdata[i];
                            if (c != null) {
                                c = c.replaceAll("\"", "");
                                _known_type_data_list.add(c);
                            }
                        }
                    }
                }
            }
        }

        return _known_type_data_list;
    }

    /**
     * Same parsing as getKnownTypes, applied to supported_types.
     */
    public ArrayList<String> getSupportedTypes() throws Exception {
        String[] pdata = null;

        if (_supported_type_data_list == null) {
            Map<String, String> map = getGeneralProperties();
            if (map != null) {
                String data = map.get("supported_types");
                if (data != null) {
                    pdata = data.split(";");
                    int size = pdata.length;
                    if (size > 0) {
                        _supported_type_data_list = new ArrayList<String>();

                        for (int i = 0; i < size; i++) {
                            String c = pdata[i];
                            if (c != null) {
                                c = c.replaceAll("\"", "");
                                _supported_type_data_list.add(c);
                            }
                        }
                    }
                }
            }
        }

        return _supported_type_data_list;
    }

    /**
     * Same parsing as getKnownTypes, applied to undesirable_types.
     */
    public ArrayList<String> getUndesirableTypes() throws Exception {
        String[] pdata = null;

        if (_undesirable_type_data_list == null) {
            Map<String, String> map = getGeneralProperties();
            if (map != null) {
                String data = map.get("undesirable_types");
                if (data != null) {
                    pdata = data.split(";");
                    int size = pdata.length;
                    if (size > 0) {
                        _undesirable_type_data_list = new ArrayList<String>();

                        for (int i = 0; i < size; i++) {
                            String c = pdata[i];
                            if (c != null) {
                                c = c.replaceAll("\"", "");
                                _undesirable_type_data_list.add(c);
                            }
                        }
                    }
                }
            }
        }

        return _undesirable_type_data_list;
    }

    // Json profile and roles

    public boolean loadProfiles() {
        // Loads the profile files when any of the three maps checked below is missing, then
        // expands profile references. The returned value only says whether the profile or role map
        // exists afterwards, not whether each file loaded.
        boolean r = true;

        if ((_profile_data_map == null) || (_role_data_map == null) || _profile_by_type_data_map == null) {
            String fileName = null;
            fileName = ENORELNAV_JSON_PROFILE;

            // ENORELNAV_JSON_PROFILE_SPECIFIC_FILE names one resource to load instead of the
            // profile folder. The test variable ADL_MAP_USE_TST_JSON overrides it with a bare file
            // name.
            String specificFileForProfiles = System.getenv("ENORELNAV_JSON_PROFILE_SPECIFIC_FILE");
            if (System.getenv("ADL_MAP_USE_TST_JSON") != null) {
                specificFileForProfiles = ENORELNAV_JSON_PROFILE_TST;
            }

            // A specific file is loaded alone, and the folder files and the standard file are then
            // ignored.
            if ((specificFileForProfiles != null) && (specificFileForProfiles.length() > 0)) // Overload File Name if set specific profile file
            {
                JsonObject jsonObject;
                jsonObject = readJsonResource(specificFileForProfiles);
                loadProfiles(jsonObject);
            } else {
                // Load profile file for all profile files
                List<String> profilefiles = getAllProfilesFilesName();

                // Every *_Profiles.json file found by listing the profile folder is merged into
                // the same maps, in the order the file system lists them.
                if ((profilefiles != null) && (profilefiles.size() > 0)) {

                    for (int i = 0; i < profilefiles.size(); i++) {
                        {
                            String profileFile = theProfileDir + profilefiles.get(i);
                            JsonObject jsonObject = readJsonResource(profileFile);
                            // With &&, once r turns false the remaining loadProfiles calls are
                            // skipped, so files after the first failed one are not merged.
                            r = r && loadProfiles(jsonObject);
                        }
                    }

                } else if ((fileName != null) && (fileName.length() > 0)) {
                    // The standard profile file is read only when the folder listing returned
                    // nothing.
                    JsonObject jsonObject = readJsonResource(fileName);
                    loadProfiles(jsonObject);
                }
            }

            // A second pass handles one more level of nesting. With A = r1::B, B = r2::C and C =
            // r3, the first pass may write r1;r2::C into A if A is visited before B is expanded,
            // and the second pass then turns A into r1;r2;r3.
            if (CheckAndCompleteProfiles()) {
                CheckAndCompleteProfiles();
            }
        }

        // The result is recomputed here, so a false value from the file loop above is not reported
        // to the caller.
        if (_profile_data_map != null || (_role_data_map != null))
            r = true;
        else
            r = false;

        return r;
    }

    /**
     * Returns the profile names in HashMap order, after loading the profiles if needed.
     */
    public ArrayList<String> profilesList() throws Exception {
        ArrayList<String> List_Of_Profiles = new ArrayList<String>();

        if (loadProfiles() && _profile_data_map != null) {
            for (Map.Entry m : _profile_data_map.entrySet()) {
                if (m != null) {
                    String v = (String) m.getKey();
                    List_Of_Profiles.add(v);
                }
            }
        }

        return List_Of_Profiles;
    }

    /**
     * Splits the expanded profile value on semicolons; an unknown profile gives an empty list.
     */
    public ArrayList<String> relationListFromProfile(String theProfile) throws Exception {
        ArrayList<String> List_Of_Relations = new ArrayList<String>();
        String[] pdata = null;
        String theData = null;

        if (loadProfiles() && _profile_data_map != null) {
            theData = _profile_data_map.get(theProfile);
            if (theData != null) {
                pdata = theData.split(";");
                if ((pdata != null) && (pdata.length > 0)) {
                    for (String rel : pdata) {
                        List_Of_Relations.add(rel);
                    }
                }
            }
        }

        return List_Of_Relations;

    }

    /**
     * Same as relationListFromProfile, but the value is looked up by type in the by-type profile
     * map.
     */
    public ArrayList<String> relationListFromProfileByType(String theTypeToConsider) throws Exception {
        ArrayList<String> List_Of_Relations = new ArrayList<String>();
        String[] pdata = null;
        String theData = null;

        if (loadProfiles() && _profile_by_type_data_map != null) {
            theData = _profile_by_type_data_map.get(theTypeToConsider);
            if (theData != null) {
                pdata = theData.split(";");
                if ((pdata != null) && (pdata.length > 0)) {
                    for (String rel : pdata) {
                        List_Of_Relations.add(rel);
                    }
                }
            }
        }

        return List_Of_Relations;

    }

    /**
     * Returns the showdetail names stored for the relation. The classic profile map has to exist
     * for the lookup to run.
     */
    public ArrayList<String> subRelationList(String theRel) {

        ArrayList<String> List_Of_SubRelations = new ArrayList<String>();

        if (loadProfiles() && _profile_data_map != null && _sub_relation_data_map != null) {
            List<String> theData = _sub_relation_data_map.get(theRel);

            if ((theData != null) && (theData.size() > 0)) {
                List_Of_SubRelations.addAll(theData);
            }
        }

        return List_Of_SubRelations;

    }

    /**
     * By-type counterpart of subRelationList, reading the sub relation map filled from the by-type
     * profiles.
     */
    public ArrayList<String> subRelationList_by_type(String theType) {

        ArrayList<String> List_Of_SubRelations = new ArrayList<String>();

        if (loadProfiles() && _profile_by_type_data_map != null && _sub_relation_by_type_data_map != null) {
            List<String> theData = _sub_relation_by_type_data_map.get(theType);

            if ((theData != null) && (theData.size() > 0)) {
                List_Of_SubRelations.addAll(theData);
            }
        }

        return List_Of_SubRelations;

    }

    /*
     * Expands profiles written as "relations::profiles" with the relations of the referenced profiles.
     * Returns true if at least one profile has been expanded.
     */
    private boolean CheckAndCompleteProfiles() {
        // Each rewrite uses put on a key that already exists. That does not structurally change
        // the HashMap, so the iteration over entrySet continues without a
        // ConcurrentModificationException.
        boolean r = false;

        if (_profile_data_map != null) {
            for (Map.Entry m : _profile_data_map.entrySet()) {
                String key = (String) m.getKey();
                String dataForThisProfile = (String) m.getValue();
                String newData = dataForThisProfile;

                if (dataForThisProfile != null) {
                    String[] res = dataForThisProfile.split("::");
                    // Only values with exactly one :: are expanded; a value with two :: separators
                    // is left as it is.
                    if (res.length == 2) {
                        newData = res[0];
                        String p = res[1];
                        if (p != null) {
                            String[] profiles = p.split(";");
                            int size = profiles.length;
                            for (int i = 0; i < size; i++) {
                                String add = null;

                                // Example: r1::B;C with B = r2 and C = r3 becomes r1;r2;r3. When
                                // nothing precedes the ::, the first referenced profile is added
                                // without a leading semicolon.
                                if (newData.isEmpty() == false) {
                                    newData = newData + ";";
                                }

                                add = _profile_data_map.get(profiles[i]);
                                // A reference to a missing or empty profile is logged, and the
                                // semicolon already added before it stays in the value.
                                if (add != null && add.isEmpty() == false) {
                                    newData = newData + add;
                                } else {
                                    ENORelNavSystemServices.forcePrintln("     ERROR CheckAndCompleteProfiles ");
                                    ENORelNavSystemServices.forcePrintln("     ERROR CheckAndCompleteProfiles : Unknown profile  = " + profiles[i]);
                                    ENORelNavSystemServices.forcePrintln("     ERROR CheckAndCompleteProfiles");
                                }
                            }
                        }

                        // true is returned for any value that contained ::, even when every
                        // referenced profile was unknown, and checkJSONProfile relies on this
                        // result.
                        r = true;
                        _profile_data_map.put(key, newData);
                    }
                }
            }
        }

        return r;
    }

    /**
     * Builds {profiles:[{name, relations:[...]}]} for every profile listed by the given roles. A
     * profile reached through two roles appears twice here, unlike in GetJSONForRolesNew, and the
     * result is null when no role map was loaded.
     */
    public JsonObject GetJSONForRoles(ArrayList<String> roles) throws Exception {
        if (ENORelNavSystemServices.doShowPub()) {
            return GetJSONForRolesNew(roles, false, "");
        }

        JsonObject r = null;
        ArrayList<String> theProfilesToKeep = new ArrayList<String>();

        loadProfiles();

        if (_role_data_map != null) {
            String p = null;
            for (Map.Entry m : _role_data_map.entrySet()) {
                String key = (String) m.getKey();
                String theProfilesForThisKey = (String) m.getValue();
                if (theProfilesForThisKey != null && key != null) {
                    // roles.contains uses exact string equality, so role names have to match the
                    // configured keys character for character.
                    if (roles.contains(key)) {

                        String[] profiles = theProfilesForThisKey.split(";");

                        for (String profile : profiles) {
                            theProfilesToKeep.add(profile);
                        }
                    }
                }
            }

            JsonArrayBuilder profileJSONArrayBuilder = Json.createArrayBuilder();

            int size = theProfilesToKeep.size();
            for (int i = 0; i < size; i++) {
                p = theProfilesToKeep.get(i);
                JsonArrayBuilder relationsArrayBuilder = null;
                ArrayList<String> theRelations = null;

                JsonObjectBuilder profileBuilder = Json.createObjectBuilder();
                theRelations = relationListFromProfile(p);

                relationsArrayBuilder = Json.createArrayBuilder();
                for (int j = 0; j < theRelations.size(); j++) {
                    relationsArrayBuilder.add(theRelations.get(j));
                }

                profileBuilder.add("name", p);
                profileBuilder.add("relations", relationsArrayBuilder);

                profileJSONArrayBuilder.add(profileBuilder);
            }

            JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
            jsonObjectBuilder.add("profiles", profileJSONArrayBuilder.build());
            r = jsonObjectBuilder.build();
        }

        return r;
    }

    /**
     * With bytype the roles are ignored, and a single {patterns:[...]} object lists every relation
     * of the by-type profiles. Otherwise the profiles of the given roles are listed with their
     * relations, optional showdetail names and translations for lang.
     */
    public JsonObject GetJSONForRolesNew(ArrayList<String> roles, boolean bytype, String lang) throws Exception {
        JsonObject r = null;
        ArrayList<String> theProfilesToKeep = new ArrayList<String>();
        ArrayList<String> theProfilesDone = new ArrayList<String>();

        loadProfiles();
        if (bytype) 
        {
            // getRelationsFromByTypeMode removes duplicates through a HashSet, so the order of the
            // patterns array is not defined.
            ArrayList<String> relations = getRelationsFromByTypeMode();

            JsonObjectBuilder profileBuilder = Json.createObjectBuilder();
            JsonArrayBuilder relationsArrayBuilder = Json.createArrayBuilder();
            for (int i = 0; i < relations.size(); i++) 
            {
                JsonObjectBuilder relationBuilder = Json.createObjectBuilder();
                relationBuilder.add("name", relations.get(i));
                // An empty lang skips every nls and nlsCategory field. A language missing from a
                // relation's translations skips just that field.
                if (lang.isEmpty() != true) 
                {
                    Map<String, String> langS = getLangForRelation(relations.get(i));
                    if ((langS != null) && (langS.containsKey(lang))) 
                    {
                        relationBuilder.add("nls", langS.get(lang));
                    }
                    Map<String, String> langCat = getLangForRelationCategorie(relations.get(i));
                    if ((langCat != null) && (langCat.containsKey(lang))) 
                    {
                        relationBuilder.add("nlsCategory", langCat.get(lang));
                    }
                }
                relationsArrayBuilder.add(relationBuilder);
            }
            profileBuilder.add("patterns", relationsArrayBuilder.build());
            JsonObject b = profileBuilder.build();
            return b;
        }

        if (_role_data_map != null) {
            String p = null;
            for (Map.Entry m : _role_data_map.entrySet()) 
            {
                String key = (String) m.getKey();
                String theProfilesForThisKey = (String) m.getValue();
                if (theProfilesForThisKey != null && key != null) 
                {
                    if (roles.contains(key)) 
                    {

                        String[] profiles = theProfilesForThisKey.split(";");

                        for (String profile : profiles) 
                        {
                            theProfilesToKeep.add(profile);
                        }
                    }
                }
            }

            JsonArrayBuilder profileJSONArrayBuilder = Json.createArrayBuilder();

            int size = theProfilesToKeep.size();
            for (int i = 0; i < size; i++) 
            {
                p = theProfilesToKeep.get(i);
                // The first occurrence of each profile is kept, in the order the roles were met
                // during the HashMap iteration.
                if (theProfilesDone.contains(p)) 
                {
                    continue;
                }
                theProfilesDone.add(p);
                JsonArrayBuilder relationsArrayBuilder = null;
                ArrayList<String> theRelations = null;

                JsonObjectBuilder profileBuilder = Json.createObjectBuilder();
                theRelations = relationListFromProfile(p);

           relationsArrayBuilder = Json.createArrayBuilder();
           for (int j = 0; j < theRelations.size(); j++) 
           {
               JsonObjectBuilder relationsBuilder = Json.createObjectBuilder();
               String theRelation = theRelations.get(j);
               // showdetail is written only for relations that have sub relations, as stored by
               // loadProfiles under the relation name.
               ArrayList<String> theSubRelations = subRelationList(theRelation);
               int numberOfSubRelation = theSubRelations.size();
               JsonArrayBuilder subrelationsJSON = Json.createArrayBuilder();
               relationsBuilder.add("name", theRelation);
               if (lang.isEmpty() != true) 
               {
                   Map<String, String> langS = getLangForRelation(theRelation);
                   if ((langS != null) && (langS.containsKey(lang))) 
                   {
                       relationsBuilder.add("nls", langS.get(lang));
                   }
                   Map<String, String> langCat = getLangForRelationCategorie(theRelation);
                   if ((langCat != null) && (langCat.containsKey(lang))) 
                   {
                       relationsBuilder.add("nlsCategory", langCat.get(lang));
                   }
               }
               if (numberOfSubRelation > 0) 
               {
                   for (int k = 0; k < numberOfSubRelation; k++) 
                   {
                       subrelationsJSON.add(theSubRelations.get(k));
                   }
                   relationsBuilder.add("showdetail", subrelationsJSON);
               }
               relationsArrayBuilder.add(relationsBuilder);
           }

                profileBuilder.add("name", p);
                if (lang.isEmpty() != true) 
                {
                    // Profile names are looked up in the same translation map, which loadProfiles
                    // fills from the two-letter keys of each profile object.
                    Map<String, String> langS = getLangForRelation(p);
                    if ((langS != null) && (langS.containsKey(lang))) 
                    {
                        profileBuilder.add("nls", langS.get(lang));
                    }
                }
                profileBuilder.add("relations", relationsArrayBuilder);

                profileJSONArrayBuilder.add(profileBuilder);
            }

            JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
            jsonObjectBuilder.add("profiles", profileJSONArrayBuilder.build());
            r = jsonObjectBuilder.build();
        }

        return r;
    }

    /**
     * Finds the record key for a role, semantics and direction. The global SR map is built once
     * from every record that has a role field. The session map on the ENOSessionSingleton argument
     * takes precedence when present.
     */
    public String GetEntryKeyforSR(ENOSessionSingleton t, String theRoleVal, String theSeamantics, String theDir) throws Exception {
        String entryKey = null;

        if (_generic_data_map == null) {
            getGenericData();
        }

        if (_generic_data_map != null) {
            if (_reverse_generic_SR_data_map == null) {
                _reverse_generic_SR_data_map = new HashMap<String, String>();
                for (Map.Entry m : _generic_data_map.entrySet()) {
                    String key = (String) m.getKey();
                    String roleVal = getDataForGenericQuery(key, genericRole);
                    String theDirection = getDataForGenericQuery(key, genericDirection);
                    String semanticsVal = getDataForGenericQuery(key, genericSemantics);
                    String theRole = roleVal;
                    String semantics = semanticsVal;
                    if (roleVal != null) {
                        if (semanticsVal == null) {
                            semantics = "";
                        }
                    }

                    // A role field with | holds alternatives, paired by position with the
                    // alternatives of the semantics field. GetnewKeyList builds one key per
                    // comma-separated role of each alternative.
                    if ((theRole != null) && (theRole.contains("|"))) {
                        List<String> allValues = GetnewKeyList(theRole, semantics, theDirection);
                        if (allValues != null) {
                            int size = allValues.size();
                            for (int i = 0; i < size; i++) {
                                String newKey = key;
                                String add = allValues.get(i);

                                add = add.replaceAll("\"", "");
                                newKey = newKey.replaceAll("\"", "");

                                _reverse_generic_SR_data_map.put(add, newKey);
                            }
                        }
                    } else if (theRole != null) {

                        // Without alternatives, every comma-separated role gets the same
                        // semantics: roles a,b with semantics s and direction to register a_s_to
                        // and b_s_to.
                        String[] roles = theRole.split(",");

                        for (String r : roles) {
                            String newKey = key;
                            String add = r;
                            add = add.replaceAll("\"", "");
                            semantics = semantics.replaceAll("\"", "");
                            // An entry is skipped only when both role and semantics are empty;
                            // role a with empty semantics and direction to still registers a__to.
                            if ((add.isEmpty() == false) || (semantics.isEmpty() == false)) {
                                add = add + "_" + semantics + "_" + theDirection;

                                add = add.replaceAll("\"", "");
                                newKey = newKey.replaceAll("\"", "");

                                _reverse_generic_SR_data_map.put(add, newKey);
                            }
                        }
                    }
                }
            }
        }
        // The lookup key repeats the format used above, role_semantics_direction with quotes
        // removed. Multi-step configurations are matched through the & joined form built in
        // GetEntryKeyforComplexMatch.
        String theKeyMap = theRoleVal + "_" + theSeamantics + "_" + theDir;
        theKeyMap = theKeyMap.replaceAll("\"", "");
        if (t._current_reverse_generic_SR_data_map != null) {
            entryKey = t._current_reverse_generic_SR_data_map.get(theKeyMap);
        } else {
            entryKey = _reverse_generic_SR_data_map.get(theKeyMap);
        }

        return entryKey;
    }

    /**
     * True when the post data definition name contains SPECIFIC anywhere, as a substring.
     */
    public boolean isSpecificQuery(String theKey) throws Exception {
        boolean y = false;

        String data = getDataForGenericQuery(theKey, genericPostDataDefinitonName);

        if (data != null && data.contains("SPECIFIC")) {
            y = true;
        }

        return y;
    }

    /**
     * True when the post data name contains _GENERIC_SR_; a null key returns false without any
     * lookup.
     */
    public boolean isGenericSRQuery(String theKey) throws Exception {
        boolean y = false;

        if (theKey != null) {
            String data = getDataForGenericQuery(theKey, genericPostDataDefinitonName);

            if (data != null && data.contains("_GENERIC_SR_")) {
                y = true;
            }
        }

        return y;
    }

    /**
     * Tries several lookups in turn and returns the first non-empty record key, or an empty
     * string. It tries the full map with the type, role and semantics lists, then a few fixed
     * first or last role and semantics pairs in the SR map, then all roles and semantics joined
     * with &, and finally the relationship type alone when exactly one is given.
     */
    public String GetEntryKeyforComplexMatch(ENOSessionSingleton t, List<String> theRelTypesVal, List<String> theBOTypesVal, List<String> args, List<String> theSeamantics,
            String theDir) throws Exception {
        String entryKey = "";
        entryKey = GetEntryKeyforComplexSR(t, theRelTypesVal, theBOTypesVal, args, theSeamantics, theDir);

        // The fixed pairs compare text after quote removal, so quoted and unquoted values are
        // treated alike. Which pair is tried depends on the first and last positions of the two
        // lists.
        if (entryKey.isEmpty() && (args.size() > 0) && (theSeamantics.size() > 0)) {
            String e0RoleVal = args.get(0).replaceAll("\"", "");
            String e0Seamantics = theSeamantics.get(0).replaceAll("\"", "");
            String last_currentRoleValue = args.get(args.size() - 1).replaceAll("\"", "");
            String last_currentSeamantics = theSeamantics.get(theSeamantics.size() - 1).replaceAll("\"", "");
            if (e0RoleVal.equals("5") && e0Seamantics.equals("5"))
            {
                entryKey = GetEntryKeyforSR(t, e0RoleVal, e0Seamantics, theDir);
            }
            else if (e0RoleVal.equals("87") && e0Seamantics.equals("1"))
            {
                entryKey = GetEntryKeyforSR(t, e0RoleVal, e0Seamantics, theDir);
            } else if (e0RoleVal.equals("4") && e0Seamantics.equals("5") && last_currentRoleValue.equals("5") && last_currentSeamantics.equals("5"))
            {
                entryKey = GetEntryKeyforSR(t, last_currentRoleValue, last_currentSeamantics, theDir);
            }
        }
        if (entryKey == null) {
            entryKey = "";
        }
        if (entryKey.isEmpty() && (theRelTypesVal != null) && (theSeamantics != null) && (theDir != null)) {
            String roleKey = "";
            String seamanticsKey = "";
            int size = args.size();
            // The joined form needs one semantics per role. Roles a,b with semantics s,t build a&b
            // and s&t and look up a&b_s&t_dir, which matches a record whose role and semantics
            // fields used & to chain steps.
            if (size == theSeamantics.size()) {
                for (int i = 0; i < size; i++) {
                    String role = args.get(i);
                    String seamantics = theSeamantics.get(i);
                    roleKey = roleKey + role;
                    seamanticsKey = seamanticsKey + seamantics;
                    if (i != size - 1) {
                        roleKey = roleKey + "&";
                        seamanticsKey = seamanticsKey + "&";
                    }
                }
                if (roleKey.isEmpty() == false) {
                    entryKey = GetEntryKeyforSR(t, roleKey, seamanticsKey, theDir);
                }
            }

            if (entryKey == null || entryKey.isEmpty()) {
                // The relationship type alone is tried only when a single type is given, through
                // the map keyed by type followed by direction.
                if ((theRelTypesVal.size() == 1)) {
                    String relType = theRelTypesVal.get(0);
                    entryKey = GetEntryKeyforRelType(t, relType, theDir);
                }
            }
        }

        if (entryKey == null || entryKey.isEmpty()) {
            entryKey = "";
        }
        return entryKey;
    }

    /**
     * Pairs role and semantics alternatives by position. Roles a,b|c with semantics s|t and
     * direction from give a_s_from, b_s_from and c_t_from. When the alternative counts differ the
     * list is empty, and split drops trailing empty alternatives, which can change a count.
     */
    private List<String> GetnewKeyList(String theRoleVal, String theSeamantics, String theDir) {
        List<String> r = new ArrayList<String>();
        if (theRoleVal != null && theSeamantics != null && theDir != null) 
        {
            String[] rolesArray = theRoleVal.split("\\|");
            String[] seamanticsArray = theSeamantics.split("\\|");
            int roleSize = rolesArray.length;
            int seamancticSize = seamanticsArray.length;

            if (roleSize == seamancticSize) 
            {
                for (int i = 0; i < roleSize; i++) 
                {
                    String roles = rolesArray[i];
                    String semantics = seamanticsArray[i];
                    String dir = theDir;
                    String[] role = roles.split(",");
                    for (String r1 : role) 
                    {
                        r1 = r1.replaceAll("\"", "");
                        semantics = semantics.replaceAll("\"", "");
                        if (r1.isEmpty() == false || semantics.isEmpty() == false) 
                        {
                            r1 = r1 + '_' + semantics + '_' + dir;
                            r1 = r1.replaceAll("\"", "");
                            r.add(r1);
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * Builds a navigation query from property records. Each | alternative of a record adds a
     * relationship item when a type is configured and one semantic relation item per & step of
     * role and semantics, and becomes a pattern named GENERIC_SR_, the last id and the upper-case
     * direction. In JSON mode the JSON builder is used instead.
     */
    public String getCompletDataForGenericSRQuery(List<String> roles, String resourceId, ENOSessionSingleton t) throws Exception {
        if (ENORelNavSystemServices.doUseJSONRelations()) {
            return getCompletDataForGenericSRQueryJSON(roles, resourceId, t);
        }
        String completeData = "";

        // The template holds LIST_OF_NAVIGATION_ITEMS and LIST_OF_NAVIGATION_PATTERNS, which are
        // filled at the end.
        String queryModel = getDataForQuery("ENORELNAV_GENERIC_SR", resourceId);

        // Read all info and recreate the query

        String listOfNavigationItems = "";
        String listOfList = "";

        int idaddItem = 0;
        List<String> itemsToAdd = new ArrayList<String>();
        List<String> patternsToAdd = new ArrayList<String>();
        // With no relation names the method returns an empty string, not the template.
        if (roles != null && roles.size() > 0) {
            int size = roles.size();
            for (int i = 0; i < size; i++) {
                String theRelationshipScheme = roles.get(i);
                String roleVal = getDataForGenericQuery(theRelationshipScheme, genericRole);
                String theDirection = getDataForGenericQuery(theRelationshipScheme, genericDirection);
                String semanticsVal = getDataForGenericQuery(theRelationshipScheme, genericSemantics);
                String relVal = getDataForGenericQuery(theRelationshipScheme, genericRelationship);
                String theRole = roleVal;
                String theSeamantics = semanticsVal;
                if (roleVal != null) {
                    if (semanticsVal == null) {
                        theSeamantics = "";
                    }
                }

                if ((theRole != null) && (theSeamantics != null) && (theDirection != null)) {
                    String[] rolesArray = theRole.split("\\|");
                    String[] seamanticsArray = theSeamantics.split("\\|");
                    String[] modeArray = relVal.split("\\|");

                    int roleSize = rolesArray.length;
                    int seamancticSize = seamanticsArray.length;

                    if (roleSize == seamancticSize) {
                        for (int roleIndex = 0; roleIndex < roleSize; roleIndex++) {
                            String roles2 = rolesArray[roleIndex];
                            String semantics = seamanticsArray[roleIndex];
                            String relVal2 = "";
                            // When there are fewer relationship alternatives than role
                            // alternatives, the remaining alternatives get no relationship item.
                            if (roleIndex < modeArray.length) {
                                relVal2 = modeArray[roleIndex];
                            }
                            String listOfNavigation_sr = null;
                            String listOfNavigation_rel = null;
                            String currentDirection = theDirection;

                            roles2 = roles2.replaceAll("\"", "");
                            semantics = semantics.replaceAll("\"", "");
                            currentDirection = currentDirection.replaceAll("\"", "");
                            listOfNavigation_rel = "";
                            listOfNavigation_sr = "";
                            if (relVal2.isEmpty() == false) {
                                // Ids are incremented before use, so the first item of a query has
                                // id 1, and items and sub-pattern references share the same
                                // numbering.
                                idaddItem++;
                                listOfNavigation_rel = item_model_for_relation.replace("DIRECTION_VALUE", currentDirection.toLowerCase()).replace("ID_VALUE", String.valueOf(idaddItem))
                                        .replace("RET_TYPE_VALUE", relVal2);
                                listOfNavigation_sr = sub_pattern_model.replace("ID_VALUE", String.valueOf(idaddItem)).replace("ITER_VALUE", "1");
                                // add item and add sub Pattern.
                            }

                            // An alternative with neither role nor semantics produces only its
                            // relationship item and a pattern referring to it, or nothing when no
                            // type is set.
                            if (roles2.isEmpty() && semantics.isEmpty()) {
                                if (listOfNavigation_rel.isEmpty() == false) {
                                    itemsToAdd.add(listOfNavigation_rel);
                                    patternsToAdd.add(global_pattern_model
                                            .replace("PATTERN_NAME", "GENERIC_SR_" + String.valueOf(idaddItem) + "_" + currentDirection.toUpperCase())
                                            .replace("LIST_OF_SUB_PATTERN", listOfNavigation_sr));
                                }
                                continue;
                            }

                            String[] seamantics = semantics.split("&");
                            String[] roleToTest = roles2.split("&");

                            int sizeTest1 = seamantics.length;
                            int sizeTest2 = roleToTest.length;
                            // Role and semantics need the same number of & steps; otherwise this
                            // alternative adds no semantic item and no pattern.
                            if (sizeTest1 == sizeTest2) {
                                String listOfNavigation = "";
                                for (int j = 0; j < sizeTest1; j++) {
                                    String role = roleToTest[j];
                                    String semant = seamantics[j];
                                    // Add an item
                                    idaddItem++;
                                    String aItem = item_model.replace("DIRECTION_VALUE", currentDirection.toLowerCase()).replace("ID_VALUE", String.valueOf(idaddItem)).replace("ROLE_VALUE", role)
                                            .replace("SEMANTIC_VALUE", semant);

                                    listOfNavigation_sr = sub_pattern_model.replace("ID_VALUE", String.valueOf(idaddItem)).replace("ITER_VALUE", "1");

                                    if (j > 0) {
                                        listOfNavigation = listOfNavigation + ",";
                                    }

                                    listOfNavigation = listOfNavigation + listOfNavigation_sr;

                                    // add item and add sub Pattern.
                                    itemsToAdd.add(aItem);
                                }

                                if (listOfNavigation_rel.isEmpty() == false) {
                                    // the relationship item was numbered before the role items of this entry
                                    String sub_listOfNavigation_sr = sub_pattern_model.replace("ID_VALUE", String.valueOf(idaddItem - sizeTest1)).replace("ITER_VALUE", "1");
                                    // In the "to" direction the relationship item comes first
                                    if (currentDirection.toLowerCase().equals("to")) // concat items
                                    {
                                        if (sub_listOfNavigation_sr.isEmpty() == false && listOfNavigation.isEmpty() == false) {
                                            sub_listOfNavigation_sr = sub_listOfNavigation_sr + ",";
                                        }
                                        // For to, the pattern lists ids 4, 5, 6; for other
                                        // directions the relationship reference comes last, giving
                                        // 5, 6, 4.
                                        listOfNavigation = sub_listOfNavigation_sr + listOfNavigation;
                                    } else {
                                        if (listOfNavigation.isEmpty() == false) {
                                            listOfNavigation = listOfNavigation + ",";
                                        }
                                        listOfNavigation = listOfNavigation + sub_listOfNavigation_sr;
                                    }
                                    itemsToAdd.add(listOfNavigation_rel);
                                }

                                // Add pattern
                                patternsToAdd.add(global_pattern_model.replace("PATTERN_NAME", "GENERIC_SR_" + String.valueOf(idaddItem) + "_" + currentDirection.toUpperCase())
                                        .replace("LIST_OF_SUB_PATTERN", listOfNavigation));

                            }
                        }
                    }
                }
            }
            // recree the query.
            size = itemsToAdd.size();

            // Items and patterns are joined with commas in the order they were added.
            for (int k = 0; k < size; k++) {
                listOfNavigationItems = listOfNavigationItems + itemsToAdd.get(k);
                if (k != size - 1) {
                    listOfNavigationItems = listOfNavigationItems + ",";
                }
            }

            size = patternsToAdd.size();

            for (int k = 0; k < size; k++) {
                listOfList = listOfList + patternsToAdd.get(k);
                if (k != size - 1) {
                    listOfList = listOfList + ",";
                }
            }

            ENORelNavSystemServices.doPrintln("\n INFORMATION : nb all patterns  " + size + "\n");

            // Over the limit, the ENOSeverity.Error status is set on the ENOSessionSingleton
            // argument and a message is printed, but the oversized query is still returned.
            if (size > maxNavigatePatterns)
            {
                t.myCurrentStatus = ENOSeverity.Error;
                System.out.println("\n ERROR ENOREL More than " + maxNavigatePatterns + " patterns " + size + "\n");
            }

            completeData = queryModel.replace("LIST_OF_NAVIGATION_ITEMS", listOfNavigationItems).replace("LIST_OF_NAVIGATION_PATTERNS", listOfList);
        }
        ENORelNavSystemServices.doPrintln("\n INFORMATION : nb items patterns  " + idaddItem + "\n");

        return completeData;
    }

    /**
     * Builds the global full reverse map once, from every record that has both a role and a
     * relationship field and whose post data name lacks SPECIFIC. It returns true in every case.
     */
    public boolean GenerateFullReverseMap() throws Exception {
        boolean r = true;

        if (_generic_data_map == null) {
            getGenericData();
        }

        if (_generic_data_map != null) {
            if (_reverse_generic_FULL_data_map == null) {
                _reverse_generic_FULL_data_map = new HashMap<String, String>();

                for (Map.Entry m : _generic_data_map.entrySet()) {
                    String key = (String) m.getKey();
                    String roleVal = getDataForGenericQuery(key, genericRole);
                    String theDirection = getDataForGenericQuery(key, genericDirection);
                    String semanticsVal = getDataForGenericQuery(key, genericSemantics);
                    String relVal = getDataForGenericQuery(key, genericRelationship);
                    String theDataName = getDataForGenericQuery(key, genericPostDataDefinitonName);
                    // SPECIFIC records are left out, so lookups in the full map cannot resolve to
                    // them.
                    if ((theDataName != null) && (!theDataName.contains("SPECIFIC"))) {
                        String roleVal1 = (roleVal);
                        String theSeamantics = semanticsVal;
                        if (roleVal1 != null) {
                            if (semanticsVal == null) {
                                theSeamantics = "";
                            }
                        }
                        if (roleVal1 != null && relVal != null) {
                            List<String> allValues = GetnewKeyList(relVal, roleVal1, theSeamantics, theDirection);
                            if (allValues != null) {
                                int size = allValues.size();
                                for (int i = 0; i < size; i++) {
                                    String newKey = key;
                                    String add = allValues.get(i);

                                    add = add.replaceAll("\"", "");
                                    newKey = newKey.replaceAll("\"", "");
                                    _reverse_generic_FULL_data_map.put(add, newKey);
                                }
                            }
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * Requires the same number of | alternatives in type, role and semantics, otherwise returns an
     * empty list. For to, one key is made per comma-separated type with the role list kept whole:
     * r1,r2 with a,b and s give r1_a,b_s_to and r2_a,b_s_to. For other directions, one key per
     * role keeps the type list whole, giving a_s_r1,r2_from and b_s_r1,r2_from.
     */
    private List<String> GetnewKeyList(String theRelVal, String theRoleVal, String theSeamantics, String theDir) {
        List<String> r = new ArrayList<String>();

        if (theRelVal != null && theRoleVal != null && theSeamantics != null && theDir != null) {
            String[] relArray = theRelVal.split("\\|");
            String[] rolesArray = theRoleVal.split("\\|");
            String[] seamanticsArray = theSeamantics.split("\\|");
            int relSize = relArray.length;
            int roleSize = rolesArray.length;
            int seamancticSize = seamanticsArray.length;

            if ((relSize == roleSize) && (roleSize == seamancticSize)) {
                for (int i = 0; i < roleSize; i++) {
                    String relVal = relArray[i];
                    String roles = rolesArray[i];
                    String semantics = seamanticsArray[i];
                    String dir = theDir;
                    String[] role = roles.split(",");
                    String[] rel = relVal.split(",");
                    // The comparison is case-sensitive, so only the exact text to selects the
                    // type-first layout.
                    if (theDir.equals("to")) // key starts with the relation type
                    {
                        for (String relAdd : rel) {
                            relAdd = relAdd.replaceAll("\"", "");
                            semantics = semantics.replaceAll("\"", "");
                            relVal = relVal.replaceAll("\"", "");
                            roles = roles.replaceAll("\"", "");

                            // Alternatives whose roles and semantics are both empty produce no key
                            // in either layout.
                            if (roles.isEmpty() && semantics.isEmpty()) {
                                continue;
                            }
                            String myAdd = relAdd + '_' + roles + '_' + semantics + '_' + dir;
                            myAdd = myAdd.replaceAll("\"", "");
                            r.add(myAdd);
                        }
                    } else {
                        for (String r1 : role) {
                            String r2 = r1.replaceAll("\"", "");
                            semantics = semantics.replaceAll("\"", "");
                            relVal = relVal.replaceAll("\"", "");

                            if (r2.isEmpty() && semantics.isEmpty()) {
                                continue;
                            }
                            String myAdd = r2 + '_' + semantics + '_' + relVal + '_' + dir;
                            myAdd = myAdd.replaceAll("\"", "");
                            r.add(myAdd);
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * Builds a single full-map key in the layout of the four-argument GetnewKeyList: r1_a_s_to for
     * to, and a_s_r1_from otherwise. Role, semantics and direction lose their quotes, while the
     * relationship type is used as given.
     */
    public String GetEntryKeyforComplexSR(ENOSessionSingleton t, String theRelVal, String theRoleVal, String theSeamantics, String theDir) throws Exception
    {
        String entryKey = null;

        if (_generic_data_map == null) {
            getGenericData();
        }

        if (_reverse_generic_FULL_data_map == null) {
            GenerateFullReverseMap();
        }

        String myRole = theRoleVal;
        myRole = myRole.replaceAll("\"", "");
        String mySemantics = theSeamantics;
        mySemantics = mySemantics.replaceAll("\"", "");

        String theDir2 = theDir.replaceAll("\"", "");

        String myKey;
        if (theDir2.equals("to")) {
            myKey = theRelVal + "_" + myRole + "_" + mySemantics + "_" + theDir2;
        } else {
            myKey = myRole + "_" + mySemantics + "_" + theRelVal + "_" + theDir2;
        }

        // The session full map on the ENOSessionSingleton argument, when present, is the only map
        // consulted.
        if (t._current_reverse_generic_FULL_data_map != null) {
            entryKey = t._current_reverse_generic_FULL_data_map.get(myKey);
        } else if (_reverse_generic_FULL_data_map != null) {
            entryKey = _reverse_generic_FULL_data_map.get(myKey);
        }

        return entryKey;
    }

    /**
     * List form used by GetEntryKeyforComplexMatch. It first loads the JSON definitions, the
     * property records and the full map if needed, then concatenates the positions into one key;
     * the bo type list does not take part in the key. An empty string means no match.
     */
    public String GetEntryKeyforComplexSR(ENOSessionSingleton t, List<String> theRelValList, List<String> theboTypeValList, List<String> theCurrentRole, List<String> theSeamantics,
            String theDir) throws Exception
    {
        String entryKey = null;
        if (_new_generic_data_map == null) {
            loadRelationsJSON();
        }

        if (_generic_data_map == null) {
            getGenericData();
        }

        if (_reverse_generic_FULL_data_map == null) {
            GenerateFullReverseMap();
        }

        if ((_reverse_generic_FULL_data_map != null) && (entryKey == null) && (theRelValList != null) && (theCurrentRole != null) && (theSeamantics != null)) {
            String theFinalKey = "";
            int size = theRelValList.size();

            int size2 = theCurrentRole.size();
            int size3 = theSeamantics.size();

            // The three lists need the same length; otherwise no lookup happens and an empty
            // string is returned.
            if ((size == size2) && (size2 == size3)) {
                for (int i = 0; i < size3; i++) {
                    String role = theCurrentRole.get(i);
                    String semantics = theSeamantics.get(i);
                    String relVal = theRelValList.get(i);

                    // Empty parts are skipped, and each non-empty part is joined to the key with
                    // an underscore.
                    if (role.isEmpty() == false) {
                        if (theFinalKey.isEmpty() == false) {
                            theFinalKey = theFinalKey + "_";
                        }
                        theFinalKey = theFinalKey + role;
                    }

                    if (semantics.isEmpty() == false) {
                        if (theFinalKey.isEmpty() == false) {
                            theFinalKey = theFinalKey + "_";
                        }
                        theFinalKey = theFinalKey + semantics;
                    }

                    // For to, each type goes in front of everything built so far: positions
                    // (r1,a,s) then (r2,b,t) give r2_r1_a_s_b_t_to. For other directions the types
                    // stay in place, giving a_s_r1_b_t_r2_from. With one position both layouts
                    // match GetnewKeyList.
                    if (relVal.isEmpty() == false) {
                        if (theDir.equals("to")) // if to => theRelVal + theRole + theSemantics
                        {
                            if (theFinalKey.isEmpty() == true) {
                                theFinalKey = relVal;
                            } else {
                                theFinalKey = relVal + "_" + theFinalKey;
                            }
                        } else // else theRole + theSemantics + theRelVal
                        {
                            if (theFinalKey.isEmpty() == false) {
                                theFinalKey = theFinalKey + "_";
                            }
                            theFinalKey = theFinalKey + relVal;
                        }

                    }

                }

                // The direction loses its quotes before it is appended, so a quoted to becomes to.
                theFinalKey = theFinalKey + "_" + theDir.replaceAll("\"", "");
                theFinalKey = theFinalKey.replaceAll("\"", "");
                if (t._current_reverse_generic_FULL_data_map != null) {
                    entryKey = t._current_reverse_generic_FULL_data_map.get(theFinalKey);
                } else {
                    entryKey = _reverse_generic_FULL_data_map.get(theFinalKey);
                }
            }
        }

        if (entryKey == null) {
            entryKey = "";
        }
        return entryKey;
    }

    public boolean loadRelationsJSON() {
        boolean r = true;

        // The check and the load run under the class lock, so callers arriving together on a first
        // use parse the pattern files once; the second caller finds the list already set when it
        // gets the lock.
        synchronized (ENORelNavBaseServices.class) {
        if (_new_generic_data_map == null) {
            String fileName = null;
            fileName = ENORELNAV_RELATION_JSON;

            // ENORELNAV_JSON_RELATION_SPECIFIC_FILE names one pattern resource to load alone, and
            // the test variable replaces it with the bare TST file name.
            String specificFileForRelations = System.getenv("ENORELNAV_JSON_RELATION_SPECIFIC_FILE");
            if (System.getenv("ADL_MAP_USE_RELATION_TST_JSON") != null) {
                specificFileForRelations = ENORELNAV_RELATION_JSON_TST;
            }

            if ((specificFileForRelations != null) && (specificFileForRelations.length() > 0)) // Overload File Name if set specific relation file
            {
                JsonObject jsonObject;
                jsonObject = readJsonResource(specificFileForRelations);

                r = loadRelationsJSON(jsonObject);
            }

            else {
                // Load relations file for all Relation files

                List<String> relationfiles = getAllRelationsFilesName();

                // Otherwise every *_Patterns.json file of the pattern folder is appended to the
                // same list. The standard file is used only when the folder yields no file.
                if ((relationfiles != null) && (relationfiles.size() > 0)) {

                    for (int i = 0; i < relationfiles.size(); i++) {
                        {
                            String patternFile = thePatternDir + relationfiles.get(i);
                            JsonObject jsonObject = readJsonResource(patternFile);
                            // Once r becomes false, && skips loading of the later files. The
                            // result is returned as it stands, unlike in loadProfiles.
                            r = r && loadRelationsJSON(jsonObject);
                        }
                    }

                } else if ((fileName != null) && (fileName.length() > 0)) {
                    JsonObject jsonObject = readJsonResource(fileName);
                    r = loadRelationsJSON(jsonObject);
                }
            }

        }
        }

        return r;
    }

    private JsonObject readJsonResource(String resourceName) {
        // getResourceAsStream looks the name up from the class path root. The reader is closed by
        // try-with-resources, and readObject needs the document to be a JSON object, otherwise it
        // raises a runtime exception.
        try (JsonReader reader = Json.createReader(this.getClass().getClassLoader().getResourceAsStream(resourceName))) {
            return reader.readObject();
        }
    }

    /*
     * RETURN entry key to execute the query or null
    */
    public String GetEntryKeyforComplexRelation(ENOSessionSingleton t, List<String> theRelValList, List<String> theboTypeValList, List<String> theCurrentRole, List<String> theSeamantics,
            String theDir) // JSON
    {
        // JSON-mode lookup. It returns null when JSON relations are off, when any list is null or
        // the sizes differ, or when no session JSON map exists.
        String entryKey = null;

        if (ENORelNavSystemServices.doUseJSONRelations() == false) {
            return entryKey;
        }

        // If any list is null do not try to match anything. 
        if ((theRelValList == null) || (theCurrentRole == null) || (theSeamantics == null)) {
            return entryKey;
        }
        {
            // The bo type list is sized here as well and has to match the other three.
            int size = theRelValList.size();

            int size2 = theCurrentRole.size();
            int size3 = theSeamantics.size();
            int size4 = theboTypeValList.size();

            if ((size != size2) || (size2 != size3) || (size2 != size4)) {
                return entryKey;
            }
        }

        // Each position contributes role, semantics, relationship type and bo type; empty ones are
        // skipped and the rest are joined with underscores, and the direction follows a percent
        // sign. Example: (a,s,r1,T) with direction from gives a_s_r1_T%from.
        String theFinalKey = "";

        for (int i = 0; i < theSeamantics.size(); i++) {
            String role = theCurrentRole.get(i);
            String semantics = theSeamantics.get(i);
            String relVal = theRelValList.get(i);
            String boType = theboTypeValList.get(i);

            if (role.isEmpty() == false) {
                if (theFinalKey.isEmpty() == false) {
                    theFinalKey = theFinalKey + "_";
                }
                theFinalKey = theFinalKey + role;
            }

            if (semantics.isEmpty() == false) {
                if (theFinalKey.isEmpty() == false) {
                    theFinalKey = theFinalKey + "_";
                }
                theFinalKey = theFinalKey + semantics;
            }

            if (relVal.isEmpty() == false) {
                if (theFinalKey.isEmpty() == false) {
                    theFinalKey = theFinalKey + "_";
                }
                theFinalKey = theFinalKey + relVal;
            }

            if (boType.isEmpty() == false) {
                if (theFinalKey.isEmpty() == false) {
                    theFinalKey = theFinalKey + "_";
                }
                theFinalKey = theFinalKey + boType;
            }

        }

        theFinalKey = theFinalKey + "%" + theDir.replaceAll("\"", "");
        theFinalKey = theFinalKey.replaceAll("\"", "");

        // t._current_reverse_generic_JSON_data_map contains the queries that are valid for the current session
        if (t._current_reverse_generic_JSON_data_map != null) {
            // Keys of this map come from _reverse_generic_JSON_data_map, whose keys are query set
            // signatures, so this key has to be laid out the way getSignature lays out a set.
            entryKey = t._current_reverse_generic_JSON_data_map.get(theFinalKey);
        }

        return entryKey;

    }

    /**
     * Narrows the signature multi-map to the relations named in the reference description. For
     * each signature, the first relation name contained in the description is stored on the
     * ENOSessionSingleton argument; a second match is logged and makes the result false, and the
     * first one stays.
     */
    public static boolean UpdateCurrentJSONMap(ENOSessionSingleton t, String theReferenceDescription) // JSON
    {
        boolean r = true;

        // When the global multi-map is null, the session map is left as it was and true is
        // returned.
        if (_reverse_generic_JSON_data_map != null) {
            t._current_reverse_generic_JSON_data_map = new HashMap<String, String>();
            for (Map.Entry m : _reverse_generic_JSON_data_map.entrySet()) {
                if (m != null) {
                    String theReferenceKey = (String) m.getKey();

                    String myDataToRegister = "";

                    List<String> theTestDescription = (List<String>) m.getValue();
                    for (int i = 0; i < theTestDescription.size(); i++) {
                        // contains is a substring test, so a relation named rel_a also matches a
                        // description that only mentions rel_ab.
                        if (theReferenceDescription.contains(theTestDescription.get(i))) {
                            if (myDataToRegister.isEmpty()) {
                                myDataToRegister = theTestDescription.get(i);
                                t._current_reverse_generic_JSON_data_map.put(theReferenceKey, myDataToRegister);
                            } else {
                                r = false;
                                ENORelNavSystemServices.doPrintln("\n UpdateCurrentJSONMap ERROR Key: " + theReferenceKey + " Values " + myDataToRegister + " and " + theTestDescription.get(i) + "\n");
                            }
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * Builds the three session reverse maps in the formats of GetEntryKeyforRelType,
     * GetEntryKeyforSR and GenerateFullReverseMap, keeping only records whose key appears as a
     * substring of the reference description. It locks the class, uses a fresh instance to reach
     * the instance methods, and returns true in every case.
     */
    public static synchronized boolean UpdateCurrentOLDMap(ENOSessionSingleton t, String theReferenceDescription2) throws Exception {
        boolean r = true;
        ENORelNavBaseServices p = new ENORelNavBaseServices();

        if (_generic_data_map == null) {
            p.getGenericData();
        }
        if (_generic_data_map != null) {
            // Each call replaces the session maps with new ones, so records no longer named in the
            // description drop out of the lookups.
            t._current_reverse_generic_data_map = new HashMap<String, String>();
            for (Map.Entry m : _generic_data_map.entrySet()) {
                String key = (String) m.getKey();
                String myDataToRegister = "unknown";
                if (theReferenceDescription2.contains(key)) 
                {
                    String relationships = p.getDataForGenericQuery(key, genericRelationship);
                    if (relationships != null) {
                        String[] rels = relationships.split("\\|");
                        if (rels.length > 1) {
                            // If there are several options we take only the first one
                            relationships = rels[0];
                        }
                        myDataToRegister = "unknown";
                        String theDirection = p.getDataForGenericQuery(key, genericDirection);
                        if (relationships != null) {
                            String[] rel = relationships.split(",");
                            for (String r2 : rel) 
                            {
                                String newKey = key;
                                if (r2.isEmpty() == false) 
                                {
                                    r2 = r2 + theDirection;

                                    r2 = r2.replaceAll("\"", "");
                                    newKey = newKey.replaceAll("\"", "");
                                    t._current_reverse_generic_data_map.put(r2, newKey);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (_generic_data_map != null) {
            // Second map: role_semantics_direction keys, built as in GetEntryKeyforSR.
            t._current_reverse_generic_SR_data_map = new HashMap<String, String>();
            for (Map.Entry m : _generic_data_map.entrySet()) 
            {
                String key = (String) m.getKey();
                if (theReferenceDescription2.contains(key)) 
                {
                    String myDataToRegister = "unknown";
                    String roleVal = p.getDataForGenericQuery(key, genericRole);
                    String theDirection = p.getDataForGenericQuery(key, genericDirection);
                    String semanticsVal = p.getDataForGenericQuery(key, genericSemantics);
                    String theRole = roleVal;
                    String theSeamantics = semanticsVal;
                    if (roleVal != null) {
                        if (semanticsVal == null) {
                            theSeamantics = "";
                        }
                    }

                    if ((theRole != null) && (theRole.contains("|"))) {
                        List<String> allValues = p.GetnewKeyList(theRole, theSeamantics, theDirection);
                        if (allValues != null) {
                            int size = allValues.size();
                            for (int i = 0; i < size; i++) {
                                String newKey = key;
                                String add = allValues.get(i);

                                add = add.replaceAll("\"", "");
                                newKey = newKey.replaceAll("\"", "");

                                t._current_reverse_generic_SR_data_map.put(add, newKey);
                            }
                        }
                    } else if (theRole != null) {

                        String[] roles = theRole.split(",");

                        for (String role2 : roles) {
                            String newKey = key;
                            String add = role2;
                            add = add.replaceAll("\"", "");
                            theSeamantics = theSeamantics.replaceAll("\"", "");
                            if ((add.isEmpty() == false) || (theSeamantics.isEmpty() == false)) {
                                add = add + "_" + theSeamantics + "_" + theDirection;

                                add = add.replaceAll("\"", "");
                                newKey = newKey.replaceAll("\"", "");

                                t._current_reverse_generic_SR_data_map.put(add, newKey);
                            }
                        }
                    }
                }
            }
        }

        if (_generic_data_map != null) {
            // Third map: full keys that also contain the relationship type, built as in
            // GenerateFullReverseMap and skipping SPECIFIC records.
            t._current_reverse_generic_FULL_data_map = new HashMap<String, String>();

            for (Map.Entry m : _generic_data_map.entrySet()) {
                String key = (String) m.getKey();

                if (theReferenceDescription2.contains(key)) {
                    String myDataToRegister = "unknown";
                    String roleVal = p.getDataForGenericQuery(key, genericRole);
                    String theDirection = p.getDataForGenericQuery(key, genericDirection);
                    String semanticsVal = p.getDataForGenericQuery(key, genericSemantics);
                    String relVal = p.getDataForGenericQuery(key, genericRelationship);
                    String theDataName = p.getDataForGenericQuery(key, genericPostDataDefinitonName);
                    if ((theDataName != null) && (!theDataName.contains("SPECIFIC"))) {
                        String roleVal1 = (roleVal);
                        String theSeamantics = semanticsVal;
                        if (roleVal1 != null) {
                            if (semanticsVal == null) {
                                theSeamantics = "";
                            }
                        }
                        if (roleVal1 != null && relVal != null) {
                            List<String> allValues = p.GetnewKeyList(relVal, roleVal1, theSeamantics, theDirection);
                            if (allValues != null) {
                                int size = allValues.size();
                                for (int i = 0; i < size; i++) {
                                    String newKey = key;
                                    String add = allValues.get(i);

                                    add = add.replaceAll("\"", "");
                                    newKey = newKey.replaceAll("\"", "");
                                    t._current_reverse_generic_FULL_data_map.put(add, newKey);
                                }
                            }
                        }
                    }
                }
            }

        }
        return r;
    }

    public String getCompletDataForGenericSRQueryJSON(List<String> roles, String resourceId, ENOSessionSingleton t) throws Exception {
        // Calls the list builder without splitting. When the pattern limit still forces a split
        // inside it, several queries come back and only the first is returned here.
        List<String> temp = getCompletDataForGenericSRQueryJSONList(roles, resourceId, t, false);
        // An empty list, which is what no relation names produce, gives an empty string.
        String completeData = temp.isEmpty() ? "" : temp.get(0);
        return completeData;
    }

    /*
     * Builds the JSON queries for the given relations. When a query holds too many patterns,
     * the relation list is split in two halves and a query is built for each half.
     */
    public List<String> getCompletDataForGenericSRQueryJSONList(List<String> roles, String resourceId, ENOSessionSingleton t, boolean doSplit) throws Exception {
        // With doSplit the list is cut at size / 2, so 5 names give 2 and 3. Each half is built
        // separately and may be split again when it still holds too many patterns.
        List<List<String>> roles_or_split = new ArrayList<List<String>>(0);

        // Without split the list is used unchanged as the only group. The recursive call below
        // asks for a split only for groups of at least two names, so both halves are non-empty.
        if (doSplit == false) 
        {
            roles_or_split.add(roles);
        } 
        else 
        {
            int numberOfRoles = roles.size();
            int middle = numberOfRoles / 2;

            List<String> roles1 = new ArrayList<String>(0);
            List<String> roles2 = new ArrayList<String>(0);

            roles1.addAll(roles.subList(0, middle));
            roles2.addAll(roles.subList(middle, numberOfRoles));

            roles_or_split.add(roles1);
            roles_or_split.add(roles2);
        }

        List<String> completeData_or_SPLIT = new ArrayList<String>(0);

        for (int doSplitId = 0; doSplitId < roles_or_split.size(); doSplitId++) {
            List<String> theSubRoles = roles_or_split.get(doSplitId);

            // The templates are fetched again for each half. The code below overwrites
            // queryModelUnv, so every half needs its own copy.
            String queryModelUnv = getDataForQuery("ENORELNAV_GENERIC_UNV", resourceId);
            // The three further templates are used with filter patterns, with order patterns, and
            // with both; their placeholders are filled near the end.
            String queryModelUnvFilter = getDataForQuery("ENORELNAV_GENERIC_UNV_FILTER", resourceId);
            String queryModelUnvOrders = getDataForQuery("ENORELNAV_GENERIC_UNV_ORDERS", resourceId);
            String queryModelUnvFilterOrders = getDataForQuery("ENORELNAV_GENERIC_UNV_FILTER_ORDERS", resourceId);

            // Simple navigation item definition
            String item_model_for_sr = "{\"navigate_DIRECTION_VALUE_sr\":{\"id\":ID_VALUE,\"filter\":{\"role\":[\"ROLE_VALUE\"],\"semantics\":[\"SEMANTIC_VALUE\"]}}}";
            // These locals hide the static templates of the same names within this method, and the
            // path template here uses the placeholder PATHTYPE_VALUE.
            String item_model_for_relation = "{\"navigate_DIRECTION_VALUE_rel\":{\"id\":ID_VALUE,\"filter\":{\"rel_type\":[RET_TYPE_VALUE]}}}";
            String item_model_for_pathtype = "{\"navigate_DIRECTION_VALUE_sr\":{\"id\":ID_VALUE,\"type\":\"PATHTYPE_VALUE\"}}";
            String global_pattern_model = "\"PATTERN_NAME\": [LIST_OF_SUB_PATTERN]";
            String sub_pattern_model = "{\"id\": ID_VALUE,\"iter\": ITER_VALUE}";

            /* Create the query for filter */
            String global_pattern_model_filter = "\"PATTERN_NAME\": {LIST_OF_FILTER_PATTERN}";
            // Filter patterns are keyed by the navigation pattern name and carry typesToReturn and
            // typesToNotReturn lists.
            String pattern_definition_filter = "\"typesToReturn\": [LIST_OF_TYPE_FOR_FILTER]";
            String pattern_definition_not_to_return_filter = "\"typesToNotReturn\": [LIST_OF_TYPE_FOR_FILTER]";

            // Item ids restart at 0 for each group, so each produced query numbers its items from
            // 1.
            int queryIterID = 0;
            List<String> itemsToAdd = new ArrayList<String>();
            // The instance fields for orders are cleared per group, so one instance builds only
            // one query at a time.
            itemsForOrdersQuery.clear();
            patternsForOrdersQuery.clear();
            List<String> patternsToAdd = new ArrayList<String>();
            List<String> patternToAddFilter = new ArrayList<String>();
            List<String> patternToAddPath = new ArrayList<String>();
            boolean haveFilter = false;
            boolean haveOrders = false;
            boolean getSubPath = t.myGetSubPath;

            if ((theSubRoles != null) && (theSubRoles.size() > 0)) {
                int size = theSubRoles.size();

                // Attributes to return: the standard ones plus the ones of each query
                List<String> tmpAttributes = new ArrayList<String>();
                // Standard attributes come first and each query set then adds its own. Duplicates
                // are removed before the attribute list is generated, keeping the first occurrence.
                ArrayList<String> standardAttributes = standard_attributes();
                if (standardAttributes != null) {
                    for (int k = 0; k < standardAttributes.size(); k++) {
                        tmpAttributes.add(standardAttributes.get(k));
                    }
                }

                for (int i = 0; i < size; i++) // Browse the complete list
                {
                    // Names without a loaded definition are skipped without a message.
                    ENOMAPRelationDefinition genericRelationDefinition = getRelationDefinitionFromName(theSubRoles.get(i));
                    if (genericRelationDefinition == null) {
                        continue;
                    }

                    String theSubDefinitionName = genericRelationDefinition.getMyName();

                    theOrderCurrentRelationDefinitionName = theSubDefinitionName;
                    // For a regroupable relation, the roles, semantics and relationship types of
                    // all its query sets accumulate. Items and one pattern are emitted only while
                    // handling the last set, and they carry the combined values.
                    boolean v = genericRelationDefinition.isRegroupAble();

                    // Values regrouped over all the query sets of a regroupable relation
                    String allRelTypes = "";
                    String allRoles = "";
                    String allSemantics = "";

                    // Instance management applies only when both the definition and the
                    // ENOSessionSingleton argument enable it.
                    boolean use_instance_management = genericRelationDefinition.GetUseInstanceManagement() && t.myIsInInstanceMode;

                    ArrayList<ENOMAPQueryDefinitionSet> listOfQueries = genericRelationDefinition.mylistOfQueries;

                    if (listOfQueries == null) {
                        continue;
                    }

                    int size2 = listOfQueries.size();
                    for (int vi = 0; vi < size2; vi++) 
                    {
                        ENOMAPQueryDefinitionSet theQuery = listOfQueries.get(vi);
                        if (theQuery == null) {
                            continue;
                        }

                        // Captured before the steps are walked; it decides whether this set adds a
                        // filter pattern.
                        boolean isAllFilterTypeQuery = theQuery.haveReturnObjectsCheck();

                        ArrayList<ENOMAPQueryDefinition> myQueryList = theQuery.myQueryList;
                        if (myQueryList == null) {
                            continue;
                        }

                        int size3 = myQueryList.size();
                        // Holds the direction of the last emitted item. It becomes part of the
                        // pattern name and stays NO_DIRECTION when the set emitted none.
                        String theCurrentDirection = "NO_DIRECTION";
                        String newItemTab1 = "";
                        for (int j = 0; j < size3; j++) 
                        {
                            ENOMAPQueryDefinition query_0 = myQueryList.get(j);
                            if (query_0 == null) {
                                continue;
                            }
                            String mode = query_0.getMode();

                            // With instance management, the last step of a set, when it is a
                            // relationship step, is forced to the return_rel mode.
                            if (use_instance_management && query_0.isRelationship() && (j == size3 - 1)) {
                                mode = "return_rel";
                            }

                            if (mode.isEmpty() == false) {
                                // The mode is wrapped so that replacing the filter key injects it:
                                // mode m turns "filter":{ into "mode":"m","filter":{ in the item
                                // text.
                                mode = "mode\":\"" + mode + "\",\"filter";
                            }

                            if (query_0.isSR()) 
                            {
                                String myrole = query_0.myrole;
                                String mysemantics = query_0.mysemantics;

                                // Roles and semantics are joined with commas across sets, and the
                                // joined text replaces ROLE_VALUE and SEMANTIC_VALUE inside the
                                // quoted template value.
                                if (v) {
                                    // In this case we regroup
                                    if (allRoles.isEmpty() == false) {
                                        allRoles = allRoles + ",";
                                    }
                                    if (allSemantics.isEmpty() == false) {
                                        allSemantics = allSemantics + ",";
                                    }
                                    allRoles = allRoles + myrole;
                                    allSemantics = allSemantics + mysemantics;
                                    myrole = allRoles;
                                    mysemantics = allSemantics;
                                }

                                if ((v == false) || (vi == size2 - 1)) 
                                {
                                    queryIterID++;
                                    String item = item_model_for_sr;
                                    String currentDirection1 = query_0.myDirection;
                                    String newItem_iter = String.valueOf(query_0.myIteration);
                                    theCurrentDirection = currentDirection1;
                                    if (mode.isEmpty() == false) {
                                        item = item.replace("filter", mode);
                                    }

                                    String aItem = item.replace("DIRECTION_VALUE", currentDirection1.toLowerCase()).replace("ID_VALUE", String.valueOf(queryIterID))
                                            .replace("ROLE_VALUE", myrole).replace("SEMANTIC_VALUE", mysemantics);

                                    String listOfNavigation_sr = sub_pattern_model.replace("ID_VALUE", String.valueOf(queryIterID)).replace("ITER_VALUE", newItem_iter);

                                    // Sub-pattern references of one set are joined with commas in
                                    // item order. This branch adds the comma by position, while
                                    // the others add it when the list is non-empty.
                                    if (j > 0) {
                                        newItemTab1 = newItemTab1 + ",";
                                    }
                                    newItemTab1 = newItemTab1 + listOfNavigation_sr;

                                    itemsToAdd.add(aItem); // Add SR
                                }
                            } else if (query_0.isRelationship()) {
                                String myrel_type = "\"" + query_0.myrel_type + "\"";
                                // Each relationship type is quoted before joining, so two sets
                                // with r1 and r2 give rel_type ["r1","r2"] in the regrouped item.
                                if (v) {
                                    // In this case we regroup
                                    if (allRelTypes.isEmpty() == false) {
                                        allRelTypes = allRelTypes + ",";
                                    }
                                    allRelTypes = allRelTypes + myrel_type;
                                    myrel_type = allRelTypes;
                                }

                                if ((v == false) || (vi == size2 - 1)) 
                                {
                                    queryIterID++;
                                    String currentDirection2 = query_0.myDirection;
                                    String newItem_iter = String.valueOf(query_0.myIteration);
                                    theCurrentDirection = currentDirection2;
                                    String item = item_model_for_relation;
                                    if (mode.isEmpty() == false) {
                                        item = item.replace("filter", mode);
                                    }
                                    String aItem = item.replace("DIRECTION_VALUE", currentDirection2.toLowerCase()).replace("ID_VALUE", String.valueOf(queryIterID)).replace("RET_TYPE_VALUE",
                                            myrel_type);
                                    String listOfNavigation_sr = sub_pattern_model.replace("ID_VALUE", String.valueOf(queryIterID)).replace("ITER_VALUE", newItem_iter);

                                    // Add rel qty filter
                                    if (query_0.myRelation_attributes != null && (query_0.myRelation_attributes.isEmpty() == false)) {
                                        String useData = query_0.myRelation_attributes.toString();
                                        // The JSON array from the rel_attributes entry of
                                        // qualityFilter is written as text just before the
                                        // rel_type key, giving "rel_attrs":[...],"rel_type":[...].
                                        aItem = aItem.replace("\"rel_type\"", "\"rel_attrs\":" + useData + "," + "\"rel_type\"");
                                    }

                                    if (newItemTab1.isEmpty() == false) {
                                        newItemTab1 = newItemTab1 + ",";
                                    }
                                    newItemTab1 = newItemTab1 + listOfNavigation_sr;
                                    itemsToAdd.add(aItem);
                                }
                            } else if (query_0.ispath()) {
                                String myPathType = query_0.myPathType;
                                if ((v == false) || (vi == size2 - 1)) 
                                {
                                    queryIterID++;
                                    String currentDirection2 = query_0.myDirection;
                                    String newItem_iter = String.valueOf(query_0.myIteration);
                                    theCurrentDirection = currentDirection2;
                                    String item = item_model_for_pathtype;
                                    // For paths the type key takes the mode, so mode m gives
                                    // "mode":"m","type":... . Only the lower-case type is matched,
                                    // which leaves PATHTYPE_VALUE untouched.
                                    if (mode.isEmpty() == false) {
                                        // we use the same tag
                                        item = item.replace("type", mode.replace("filter", "type"));
                                    }
                                    String aItem = item.replace("DIRECTION_VALUE", currentDirection2.toLowerCase()).replace("ID_VALUE", String.valueOf(queryIterID)).replace(
                                            "PATHTYPE_VALUE", myPathType);

                                    String listOfNavigation_sr = sub_pattern_model.replace("ID_VALUE", String.valueOf(queryIterID)).replace("ITER_VALUE", newItem_iter);

                                    if (j > 0) {
                                        newItemTab1 = newItemTab1 + ",";
                                    }
                                    newItemTab1 = newItemTab1 + listOfNavigation_sr;

                                    itemsToAdd.add(aItem);// Add Path
                                }
                            } else if (query_0.isComplex()) 
                            {
                                ArrayList<ENOMAPQueryDefinitionOrder> mySubDefinition = query_0.mySubDefinition;
                                int mySubDefinitionIteration = query_0.myIteration;

                                // Ids for the order stay unique. With queryIterID 3, an order
                                // holding one semantic step and one relationship step gives items
                                // 4 and 5 and order pattern 6, and numbering continues from 6.
                                orderCurrentID = queryIterID;
                                String listOfNavigation_orders = GetNavigationPatternsForOrders(mySubDefinition, mySubDefinitionIteration);
                                queryIterID = orderCurrentID;
                                // Add item to the global query.
                                itemsToAdd.addAll(itemsForOrdersQuery);
                                // Order items join the main list right away. Their order pattern
                                // remains in patternsForOrdersQuery and goes into the orders
                                // placeholder.
                                itemsForOrdersQuery.clear();
                                if (newItemTab1.isEmpty() == false) {
                                    newItemTab1 = newItemTab1 + ",";
                                }

                                newItemTab1 = newItemTab1 + listOfNavigation_orders;
                                // Any complex step switches the template choice to one that has an
                                // orders placeholder.
                                haveOrders = true;
                            }
                        }

                        if ((v == false) || (vi == size2 - 1)) {
                            // Example: last id 7, relation myRel and direction from give
                            // GENERIC_UNV_7__myRel__FROM; the id keeps names unique within the
                            // query.
                            String currentPatternID = "GENERIC_UNV_" + String.valueOf(queryIterID) + "__" + theSubDefinitionName + "__" + theCurrentDirection.toUpperCase();
                            patternsToAdd.add(global_pattern_model.replace("PATTERN_NAME", currentPatternID).replace("LIST_OF_SUB_PATTERN", newItemTab1));

                            // Here add the filter query in a buffer
                            if (isAllFilterTypeQuery) {
                                // Each filter entry reuses the pattern name and holds
                                // typesToReturn, typesToNotReturn, or both separated by a comma.
                                String filter_pattern_id = global_pattern_model_filter.replace("PATTERN_NAME", currentPatternID);
                                String filter_pattern_value = "";
                                if (theQuery.mytypesToReturnList.size() > 0) {
                                    filter_pattern_value = pattern_definition_filter.replace("LIST_OF_TYPE_FOR_FILTER", theQuery.getFormatedToReturn());
                                }
                                if (theQuery.theSizeOfToNotReturnList() > 0) {
                                    if (filter_pattern_value.isEmpty() == false) {
                                        filter_pattern_value = filter_pattern_value + ",";
                                    }
                                    filter_pattern_value = filter_pattern_value + pattern_definition_not_to_return_filter.replace("LIST_OF_TYPE_FOR_FILTER", theQuery.getFormatedNOTToReturn());
                                }
                                filter_pattern_id = filter_pattern_id.replace("LIST_OF_FILTER_PATTERN", filter_pattern_value);
                                haveFilter = true;
                                patternToAddFilter.add(filter_pattern_id);
                            }

                            if (getSubPath) {
                                // Adds a returnPaths flag keyed by the pattern name; the entries
                                // are gathered into a patternFlags object further down.
                                patternToAddPath.add("\"" + currentPatternID + "\":{\"flags\":  [\"returnPaths\" ]}");
                            }
                        }

                        // Add the list of attributes for this sub relation.
                        if (theQuery.haveAttributes()) 
                        {
                            // Attributes are gathered from every set, including sets of a
                            // regroupable relation that emit no pattern.
                            tmpAttributes.addAll(theQuery.myAttributes);
                        }
                    }
                }

                // recreate the query.
                String listOfNavigationItems = "";
                int sizeItems = itemsToAdd.size();
                for (int k = 0; k < sizeItems; k++) {
                    listOfNavigationItems = (listOfNavigationItems + itemsToAdd.get(k));
                    if (k != sizeItems - 1) {
                        listOfNavigationItems = (listOfNavigationItems + ",");
                    }
                }

                String listOfOrdersItems = "";
                // Order patterns are joined separately because they fill LIST_OF_ORDERS_ITEMS
                // rather than the navigation patterns.
                int sizeOrders = patternsForOrdersQuery.size();
                for (int k = 0; k < sizeOrders; k++) {
                    listOfOrdersItems = listOfOrdersItems + patternsForOrdersQuery.get(k);
                    if (k != sizeOrders - 1) {
                        listOfOrdersItems = listOfOrdersItems + ",";
                    }
                }
                ENORelNavSystemServices.doPrintln("\n INFORMATION : nb all patterns  " + sizeOrders + "\n");

                String listOfList = "";
                int sizePatterns = patternsToAdd.size();
                for (int k = 0; k < sizePatterns; k++) {
                    listOfList = listOfList + patternsToAdd.get(k);
                    if (k != sizePatterns - 1) {
                        listOfList = listOfList + ",";
                    }
                }
                ENORelNavSystemServices.doPrintln("\n INFORMATION : nb all patterns  " + sizePatterns + "\n");

                String unvFilterItems = "";
                int sizeFilter = patternToAddFilter.size();
                for (int k = 0; k < sizeFilter; k++) {
                    unvFilterItems = unvFilterItems + patternToAddFilter.get(k);
                    if (k != sizeFilter - 1) {
                        unvFilterItems = unvFilterItems + ",";
                    }
                }

                String allPathToAdd = "";
                int sizePath = patternToAddPath.size();
                for (int k = 0; k < sizePath; k++) 
                {
                    allPathToAdd = allPathToAdd + patternToAddPath.get(k);
                    if (k != sizePath - 1) {
                        allPathToAdd = allPathToAdd + ",";
                    }
                }

                // Select the query model depending on filters and orders
                if (haveFilter) {
                    // Filter alone selects the filter template and orders alone the orders
                    // template. When both are present the combined template below replaces that
                    // choice, and with neither the plain template stays.
                    queryModelUnv = queryModelUnvFilter.replace("LIST_OF_FILTER_PATTERNS", unvFilterItems);
                } else if (haveOrders) {
                    queryModelUnv = queryModelUnvOrders.replace("LIST_OF_ORDERS_ITEMS", listOfOrdersItems);
                }
                if (haveFilter && haveOrders) {
                    queryModelUnv = queryModelUnvFilterOrders.replace("LIST_OF_FILTER_PATTERNS", unvFilterItems).replace("LIST_OF_ORDERS_ITEMS", listOfOrdersItems);
                }

                String completeData = queryModelUnv.replace("LIST_OF_NAVIGATION_ITEMS", listOfNavigationItems).replace("LIST_OF_NAVIGATION_PATTERNS", listOfList);

                // The flags, and below them the file attribute part, are inserted right after the
                // text returnMatches"], of the template. String.replace inserts at every
                // occurrence, and nowhere when the text is absent.
                if (getSubPath && (sizePath > 0)) {
                    String GlobalPathFlag = "\"patternFlags\" : { " + allPathToAdd + "},";
                    completeData = completeData.replace("returnMatches\"],", "returnMatches\"]," + GlobalPathFlag);
                }

                String queryPartForFileAttributes = t.getQueryPartForFileAttributes();
                if (queryPartForFileAttributes.isEmpty() == false) {
                    completeData = completeData.replace("returnMatches\"],", "returnMatches\"]," + queryPartForFileAttributes);
                }

                // Duplicates are removed keeping the first occurrence, so standard attributes keep
                // their place ahead of query-specific ones. The result replaces the
                // ,"attributes":[""] placeholder of the template.
                if (tmpAttributes.isEmpty() == false) {
                    // Clean attributes
                    List<String> newAttributesList = new ArrayList<>();
                    for (int k = 0; k < tmpAttributes.size(); k++) {
                        if (newAttributesList.contains(tmpAttributes.get(k)) == false) {
                            newAttributesList.add(tmpAttributes.get(k));
                        }
                    }
                    // Generate attribute list
                    String attributeList = GiveMeAttributesString(newAttributesList);
                    if (attributeList.isEmpty() == false) {
                        completeData = completeData.replace(",\"attributes\":[\"\"]", attributeList);
                    }
                }

                // Here add the code for set the label.

                String newDate = "";

                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                // get current date time with Calendar()
                Calendar cal = Calendar.getInstance();
                newDate = dateFormat.format(cal.getTime());

                // Label rules: without odt_mod the label carries the current time. With odt_mod
                // there is no label unless odt_force_label_mod is set, and then the fixed text
                // Date-for-ODT replaces the time.
                boolean label_mode = !odt_mod;

                if (odt_mod) {
                    newDate = "Date-for-ODT";
                }

                if (odt_force_label_mod) {
                    label_mode = true;
                }

                if (label_mode) {
                    // replaceFirst takes a regular expression, so the brace is escaped; only the
                    // first opening brace, the start of the query object, receives the label.
                    completeData = completeData.replaceFirst("\\{", "{ \"label\" : \"Relational Explorer-" + newDate + "\", ");
                }

                // This runs after the insertions that rely on returnMatches"],, so they still find
                // their anchor before it is replaced by countsOnly.
                if (t.mycountsOnly) {
                    completeData = completeData.replace("returnMatches\"],", "countsOnly\"],");
                }

                // Ghost mode inserts "with_ghost_objects": true right before the "version" key of
                // the template.
                if (t.isGhostMode()) {
                    completeData = completeData.replace("\"version\"", "\"with_ghost_objects\": true, \"version\"");
                }

                // When it holds more than one relation, the oversized query is discarded and
                // replaced by the queries of its two halves.
                if (sizePatterns > maxNavigatePatterns && theSubRoles.size() > 1) {
                    // A group with one relation is never split, so a single relation over the
                    // limit yields one oversized query. Larger groups are rebuilt as two halves,
                    // each of which may split again.
                    ENORelNavSystemServices.forcePrintln("\n WARNING SPLIT: ENORel to many patterns  " + sizePatterns + " on " + maxNavigatePatterns + "\n");
                    completeData_or_SPLIT.addAll(getCompletDataForGenericSRQueryJSONList(theSubRoles, resourceId, t, true));
                } else {
                    completeData_or_SPLIT.add(completeData);
                }
            }
        }

        return completeData_or_SPLIT;
    }

    public static ENOMAPRelationDefinition getRelationDefinitionFromName(String theRelID) {
        ENOMAPRelationDefinition r = null;
        // Loads the JSON definitions through a temporary instance when needed. The scan continues
        // to the end, so the last definition with the name wins, and an unknown name gives null.
        if (_new_generic_data_map == null) {
            // It load the data
            ENORelNavBaseServices base = new ENORelNavBaseServices();
            base.loadRelationsJSON();
        }

        if (_new_generic_data_map != null) {
            int size = _new_generic_data_map.size();
            String theName = null;
            for (int i = 0; i < size; i++) {
                theName = _new_generic_data_map.get(i).getMyName();

                if ((theName != null) && (theName.equals(theRelID))) {
                    r = _new_generic_data_map.get(i);
                }
            }
        }
        return r;
    }

    // Checks that the JSON relation definitions are valid
    public boolean checkJSONRelation() {
        boolean r = true;

        if (_new_generic_data_map == null) {
            r = loadRelationsJSON();
        }

        if (_new_generic_data_map == null) {
            r = false;
        }

        if (r == true) // ok continue we have data
        {
            if (_new_generic_data_map != null) {
                int size = _new_generic_data_map.size();
                for (int i = 0; i < size; i++) {
                    // The check runs before && r, so every definition is checked and reports its
                    // own problems even after an earlier one failed.
                    r = _new_generic_data_map.get(i).doCheckENOMAPRelationDefinition() && r;
                }
            } else {
                r = false;
            }
        }

        return r;
    }

    // Checks that the JSON profiles are loaded and that no profile references another one
    public boolean checkJSONProfile() {
        boolean r = true;

        if ((_profile_data_map == null) || (_role_data_map == null)) {
            r = loadProfiles();
        }

        if ((_profile_data_map == null) || (_role_data_map == null)) {
            r = false;
        }

        if (r == true) // ok continue we have data.
        {
            // CheckAndCompleteProfiles also expands what it finds. It returns true when a value
            // still held :: after loading, and here that counts as failure.
            r = !CheckAndCompleteProfiles();
        }

        return r;
    }

    public boolean ClearJSONFiles() {
        // Only four caches are reset. The by-type profile, role and sub relation maps, the
        // translation map, display name attributes and the property reverse maps keep their
        // content, so a later load merges by-type entries into what remains and earlier
        // translations still take precedence.
        _new_generic_data_map = null;
        _profile_data_map = null;
        _role_data_map = null;
        _procedure_catalog_JSON_data_map = null;
        ENORelNavSystemServices.forcePrintln("     INFORMATION   ");
        ENORelNavSystemServices.forcePrintln("     INFORMATION  ClearJSONFiles called ");
        ENORelNavSystemServices.forcePrintln("     INFORMATION   ");

        return true;
    }

    //
    public List<String> getAllProfilesFilesName() {

        // Lists the profile folder as a file-system directory through the URL of the class-path
        // resource, percent-decoding the path so names with spaces resolve. When the folder lies
        // inside an archive, File.list returns null and the list is empty. Only file names are
        // returned, in the order File.list gives them.
        List<String> returnValue = new ArrayList<String>();
        URL url = this.getClass().getClassLoader().getResource(theProfileDirOnly);
        String folderName = "";
        File folder = null;

        if (url != null) {
            folderName = url.getFile();
            if ((folderName != null) && (folderName.isEmpty() == false)) {
                try {
                    String decodePath = URLDecoder.decode(folderName, "UTF-8");
                    folder = new File(decodePath);
                } catch (Exception e) {
                    ENORelNavSystemServices.doPrintln("\n NAVERROR getAllProfilesFilesName Decode : " + "\n");
                    e.printStackTrace();
                }
            }
        }

        if (folder != null) {
            String[] listOfFiles = folder.list();
            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    // The suffix test is case-sensitive.
                    if ((listOfFiles[i].endsWith("_Profiles.json") == true)) {
                        returnValue.add(listOfFiles[i]);
                    }

                }
            }
        }
        return returnValue;
    }

    //
    public List<String> getAllRelationsFilesName() {
        // Same listing as getAllProfilesFilesName, applied to *_Patterns.json files in the pattern
        // folder.
        List<String> returnValue = new ArrayList<String>();
        URL url = this.getClass().getClassLoader().getResource(thePatternDirOnly);
        String folderName = "";
        File folder = null;

        if (url != null) {
            folderName = url.getFile();
            if ((folderName != null) && (folderName.isEmpty() == false)) {
                try {
                    String decodePath = URLDecoder.decode(folderName, "UTF-8");
                    folder = new File(decodePath);
                } catch (Exception e) {
                    ENORelNavSystemServices.doPrintln("\n NAVERROR getAllRelationsFilesName Decode : " + "\n");
                    e.printStackTrace();
                }
            }
        }

        if (folder != null) {
            String[] listOfFiles = folder.list();
            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    if ((listOfFiles[i].endsWith("_Patterns.json") == true)) {
                        returnValue.add(listOfFiles[i]);
                    }
                }
            }
        }
        return returnValue;
    }

    //
    public List<String> getAllProceduresFilesName() {
        // Same listing as getAllProfilesFilesName, applied to *_Procedures.json files in the
        // procedure folder.
        List<String> returnValue = new ArrayList<String>();
        URL url = this.getClass().getClassLoader().getResource(theProcedureDirOnly);
        String folderName = "";
        File folder = null;

        if (url != null) {
            folderName = url.getFile();
            if ((folderName != null) && (folderName.isEmpty() == false)) {
                try {
                    String decodePath = URLDecoder.decode(folderName, "UTF-8");
                    folder = new File(decodePath);
                } catch (Exception e) {
                    ENORelNavSystemServices.doPrintln("\n NAVERROR getAllProceduresFilesName Decode : " + "\n");
                    e.printStackTrace();
                }
            }
        }

        if (folder != null) {
            String[] listOfFiles = folder.list();
            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    if ((listOfFiles[i].endsWith("_Procedures.json") == true)) {
                        returnValue.add(listOfFiles[i]);
                    }
                }
            }
        }
        return returnValue;
    }

    /*
     * load profiles
     */
    public boolean loadProfiles(JsonObject theProfile_Json) {
        // Merges one profile file into the shared maps. The classic maps receive roles and
        // profiles; when a file lacks one of these keys, its by-type counterpart is read into the
        // by-type maps instead. Roles accumulate profiles across files, and profiles are stored
        // with their relations and any :: reference list.
        if (theProfile_Json != null) {

            String allProfilesForRole = "";
            // New fields if not already present created
            if ((_profile_data_map == null) || (_sub_relation_data_map == null) || (_role_data_map == null)) {
                _profile_data_map = new HashMap<String, String>();
                _sub_relation_data_map = new HashMap<String, List<String>>();
                _role_data_map = new HashMap<String, String>();
            }

            if (_profile_by_type_data_map == null || (_role_by_type_data_map == null) ||   (_sub_relation_by_type_data_map == null)  ) {
                _profile_by_type_data_map = new HashMap<String, String>();
                _sub_relation_by_type_data_map = new HashMap<String, List<String>>();
                _role_by_type_data_map = new HashMap<String, String>();
            }

            Map<String, String> roleDatamap = _role_data_map;
            Map<String, String> profileDatamap = _profile_data_map;
            Map<String, List<String>> subRelationMap = _sub_relation_data_map;
            
            JsonObject roleJsonTopLevelObject = theProfile_Json.getJsonObject("roles");
            
            JsonArray profileJsonTopLevelObject = theProfile_Json.getJsonArray("profiles");
            // The role and profile sides switch independently, and sub relations go to the by-type
            // map as soon as either side switched. A file with roles but profiles_by_type
            // therefore stores its showdetail lists in the by-type map.
            if (roleJsonTopLevelObject == null) {
                // Switch to the by type maps
                roleJsonTopLevelObject = theProfile_Json.getJsonObject("roles_by_type");
                roleDatamap = _role_by_type_data_map;
                subRelationMap = _sub_relation_by_type_data_map;
            }
         
            if (profileJsonTopLevelObject == null) {
                // Switch to the by type maps
                profileJsonTopLevelObject = theProfile_Json.getJsonArray("profiles_by_type");
                profileDatamap = _profile_by_type_data_map;
                subRelationMap = _sub_relation_by_type_data_map;
            }

            // Without roles a dummy role object is used so that the profiles are still loaded
            if (roleJsonTopLevelObject == null) {
                // The placeholder entry only makes sizeRole positive so that profile parsing still
                // runs; the role loop skips it.
                JsonObjectBuilder doubleJason = Json.createObjectBuilder();
                doubleJason.add("DUMMY", "DUMMY");
                roleJsonTopLevelObject = doubleJason.build();
            }

            if ((roleJsonTopLevelObject != null) && (profileJsonTopLevelObject != null)) {
                int sizeRole = roleJsonTopLevelObject.size();
                int sizeProfile = profileJsonTopLevelObject.size();

                if ((sizeRole > 0) && (sizeProfile > 0)) {
                    for (String role : roleJsonTopLevelObject.keySet()) {
                        if (role.equals("DUMMY")) {
                            continue;
                        }

                        String allProfilesForRole2 = "";

                        // Profiles of a role seen in an earlier file are kept: role R with p1 in
                        // one file and p2;p3 in another ends as p1;p2;p3.
                        if (roleDatamap.containsKey(role)) {
                            allProfilesForRole2 = roleDatamap.get(role) + ";";
                        }

                        JsonObject jo = roleJsonTopLevelObject.getJsonObject(role);
                        // Each role value has to be an object with a profiles array of strings.
                        JsonArray listOfProfiles = jo.getJsonArray("profiles");

                        int size = listOfProfiles.size();
                        for (int i = 0; i < size; i++) {
                            String nameProfile = listOfProfiles.getString(i);
                            allProfilesForRole2 = allProfilesForRole2 + listOfProfiles.getString(i);
                           
                            if ((nameProfile != null) && (nameProfile.isEmpty() == false) && (allProfilesForRole.contains(nameProfile) == false)) {
                                if (allProfilesForRole.isEmpty() == false) {
                                    allProfilesForRole = allProfilesForRole + ";";
                                }
                                allProfilesForRole = allProfilesForRole + nameProfile;
                            }

                            if (i < size - 1) {
                                allProfilesForRole2 = allProfilesForRole2 + ";";
                            }
                        }
                        if ((role != null) && (role.isEmpty() == false)) {
                            if ((allProfilesForRole2 != null) && (allProfilesForRole2.isEmpty() == false)) {
                                // The first role loaded is also registered as the default role
                                if (roleDatamap.isEmpty()) {
                                    // The InternalDS entry copies the profiles of whichever role
                                    // the JSON object iteration yields first into an empty map,
                                    // once per target map. It is not updated when later roles or
                                    // files are loaded.
                                    roleDatamap.put("InternalDS", allProfilesForRole2);
                                    ENORelNavSystemServices.doPrintln("InternalDS Value : " + allProfilesForRole2);
                                }

                                roleDatamap.put(role, allProfilesForRole2);
                                ENORelNavSystemServices.doPrintln(role.toString() + " Value : " + allProfilesForRole2);
                            }
                        }
                    }

                    for (int i = 0; i < sizeProfile; i++) {
                        JsonObject currentPrifleJSON = profileJsonTopLevelObject.getJsonObject(i);
                        
                        String profileName = "";
                        String allRelationForProfile = "";
                        String allProfilesForProfile = "";

                        Map<String, String> profileNLS = new HashMap<String, String>();
                        
                        // Recognized profile keys are name, relations, profiles and any two-letter
                        // key, which is taken as a language code; other keys are logged and
                        // ignored.
                        for (String nameTop : currentPrifleJSON.keySet()) {
                            if (nameTop.equals("name")) {
                                profileName = currentPrifleJSON.getString("name");                                
                            } else if (nameTop.equals("relations")) {
                                JsonArray listOfRelations = currentPrifleJSON.getJsonArray("relations");
                                int sizeAllRels = listOfRelations.size();
                                for (int j = 0; j < sizeAllRels; j++) {
                                    JsonObject relJSON = listOfRelations.getJsonObject(j);
                                    
                                    String name = "";
                                    List<String> subRelationList = new ArrayList<String>();
                                    for (String allKeyInRelJSON : relJSON.keySet()) {
                                        if (allKeyInRelJSON.equals("name")) {
                                            name = relJSON.getString("name");
                                            // Relation names are joined with semicolons by array
                                            // index, giving r1;r2 for two named relations.
                                            allRelationForProfile = allRelationForProfile + name;
                                            if (j < sizeAllRels - 1) {
                                                allRelationForProfile = allRelationForProfile + ";";
                                            }
                                        } else if (allKeyInRelJSON.equals("showdetail")) { 
                                            
                                            JsonArray listOfSub = relJSON.getJsonArray("showdetail");

                                            int sizeAllsubRel = listOfSub.size();
                                            for (int i2 = 0; i2 < sizeAllsubRel; i2++) {
                                                subRelationList.add(listOfSub.getString(i2));
                                            }

                                        } else {
                                            ENORelNavSystemServices.forcePrintln("     ERROR loadProfiles ");
                                           ENORelNavSystemServices.forcePrintln("     ERROR loadProfiles : Unknown key  = " + allKeyInRelJSON);
                                           ENORelNavSystemServices.forcePrintln("     ERROR loadProfiles");
                                        }
                                    }

                                    // Sub relations are stored on the relation key, not on the profile.
                                    if (!name.isEmpty() && (subRelationList.size() > 0)) 
                                    {
                                        subRelationMap.put(name, subRelationList);
                                        ENORelNavSystemServices.doPrintln(name + " Value : " + subRelationList.toString());
                                        
                                    }                                   
                                }                              
                            } else if (nameTop.equals("profiles")) {
                                // Referenced profile names are joined the same way and are
                                // attached after :: further down.
                                JsonArray listOfProfiles = currentPrifleJSON.getJsonArray("profiles");

                                int sizeAllRels = listOfProfiles.size();
                                for (int j = 0; j < sizeAllRels; j++) {
                                    allProfilesForProfile = allProfilesForProfile + listOfProfiles.getString(j);
                                    if (j < sizeAllRels - 1) {
                                        allProfilesForProfile = allProfilesForProfile + ";";
                                    }
                                } 
                            } else if (nameTop.length() == 2) {
                                // A two letter key is a language code holding a translation
                                String nlsString = currentPrifleJSON.getString(nameTop);
                                profileNLS.put(nameTop, nlsString);
                                if (odt_mod) {
                                    System.out.println("\n NLS categorie found : " + nameTop + " , " + nlsString);
                                }
                            }
                            else       
                            { 
                                ENORelNavSystemServices.forcePrintln("     ERROR loadProfiles ");
                                ENORelNavSystemServices.forcePrintln("     ERROR loadProfiles : Unknown key  = " + nameTop);
                                ENORelNavSystemServices.forcePrintln("     ERROR loadProfiles");
                            }                         
                        }

                        if (!profileName.isEmpty()) {
                            // Example: relations r1,r2 and profiles p3,p4 are stored as
                            // r1;r2::p3;p4 until CheckAndCompleteProfiles expands the reference.
                            if (!allProfilesForProfile.isEmpty())
                                allRelationForProfile = allRelationForProfile + "::" + allProfilesForProfile;

                            // A profile name loaded from a later file replaces the earlier value
                            // rather than merging with it.
                            profileDatamap.put(profileName, allRelationForProfile);
                            ENORelNavSystemServices.doPrintln(profileName + " Value : " + allRelationForProfile);
                            if (profileName.isEmpty() == false && (allProfilesForRole.contains(profileName) == false)) {
                                if (allProfilesForRole.isEmpty() == false) {
                                    allProfilesForRole = allProfilesForRole + ";";
                                }
                                allProfilesForRole = allProfilesForRole + profileName;
                            }

                            if( profileNLS.isEmpty() == false  && (!_lang_relation_data_map.containsKey(profileName)))
                            {
                                _lang_relation_data_map.put(profileName, profileNLS);
                            }
                        }
                    }
                }
            }
        }

        // Returns true for any non-null object, even when it held no roles or profiles.
        return theProfile_Json != null ? true : false;
    }

    /*
     * return true if the new JSON has been loaded update the map if needed.
     */
    public boolean loadRelationsJSON(JsonObject theRelations_Json) {
        // Appends the relations of one pattern file to the shared list. It registers each query
        // set signature in the multi-map and records the translations of relations and categories.
        if (theRelations_Json != null) {
            // All four collections are created together for the first file, and later files append
            // to them.
            if (_new_generic_data_map == null) {
                _new_generic_data_map = new ArrayList<ENOMAPRelationDefinition>();
                _new_not_exalead_generic_data_map = new ArrayList<ENOMAPRelationDefinition>();
                _new_not_exalead_generic_data_map_Name_Only = new ArrayList<String>();
                _reverse_generic_JSON_data_map = new HashMap<String, List<String>>();
            }
            // Treatement of the category translations
            
            JsonArray categorieArray = theRelations_Json.getJsonArray("categories");

            // Categories only carry translations, a name plus two-letter language keys; the first
            // translation map registered for a name is kept.
            if (categorieArray != null)
            {
                
                int sizeCategorie = categorieArray.size();
                if (sizeCategorie > 0)
                {
                    for (int i = 0; i < sizeCategorie; i++) 
                    {
                        JsonObject jsonObject = categorieArray.getJsonObject(i);
                        Map<String, String> nlsCategorie = new HashMap<String, String>();
                        String relValue = "";
                        for (String leftTopName : jsonObject.keySet()) {
                            ENORelNavSystemServices.doPrintln(leftTopName.toString() );
                            if (leftTopName.equals("name")) {
                                relValue = jsonObject.getString("name");
                            } 
                            else if (leftTopName.length() == 2) {
                                // A two letter key is a language code holding a translation
                                String nlsString = jsonObject.getString(leftTopName);
                                nlsCategorie.put(leftTopName, nlsString);
                                if (odt_mod) {
                                    System.out.println("\n NLS categorie found : " + leftTopName + " , " + nlsString);
                                }
                            }
                        }
                        
                        if( nlsCategorie.isEmpty() == false  && (!_lang_relation_data_map.containsKey(relValue)))
                        {
                            _lang_relation_data_map.put(relValue, nlsCategorie);
                        }
                    }
                }
            }
            
            JsonArray relationArray = theRelations_Json.getJsonArray("relations");

            // A file with categories but no relations still counts as loaded.
            if (relationArray == null) {
                return theRelations_Json != null ? true : false;
            }

            int sizeAllRels = (relationArray != null) ? relationArray.size() : 0;
            if (sizeAllRels > 0) {
                for (int j = 0; j < sizeAllRels; j++) {

                    JsonObject jsonObject = relationArray.getJsonObject(j);
                   
                    String relValue = "";
                    // none marks an absent computepath or usespecific value;
                    // getDataForGenericQuery and getRelations turn it into an empty string.
                    String myComputePath = "none";
                    String use_Specific = "none";

                    String dbsource ="";
                    String dbURL="";

                    ENOMAPRelationDefinition oneRelation = new ENOMAPRelationDefinition();
                    
                    // Keys are handled in the order keySet yields them. Values that need the
                    // relation name, such as display_name_attributes, see it only if name was
                    // handled earlier.
                    for (String leftTopName : jsonObject.keySet()) {
                        ENORelNavSystemServices.doPrintln(leftTopName.toString());
                        
                        if (leftTopName.equals("name")) {
                            relValue = jsonObject.getString("name");
                            ENORelNavSystemServices.doPrintln("Relation name = " + relValue);
                            oneRelation.setName(relValue);
                        } 
                        else if (leftTopName.equals("computepath")) {
                            myComputePath = jsonObject.getString("computepath");
                            oneRelation.setComputePath(myComputePath);
                        } else if (leftTopName.equals("usespecific")) {
                            use_Specific = jsonObject.getString("usespecific");
                            oneRelation.setUseSpecific(use_Specific);

                        } else if (leftTopName.equals("keepInputTypes")) {
                            JsonArray subsubJsonObject = jsonObject.getJsonArray("keepInputTypes");
                            ArrayList<String> listOfkeepTypes = new ArrayList<String>();
                            int sizeOfKeepTypes = subsubJsonObject.size();
                            for (int i = 0; i < sizeOfKeepTypes; i++) {
                                listOfkeepTypes.add(subsubJsonObject.getString(i));
                            }
                            oneRelation.setInputToReturn( listOfkeepTypes );
                        } else if (leftTopName.equals("dbsource")) {
                            dbsource = jsonObject.getString("dbsource");
                            oneRelation.mydbsource = dbsource;
                        } else if (leftTopName.equals("source")) {
                            // dbsource and source set the same field, so when both appear the one
                            // handled last wins.
                            dbsource = jsonObject.getString("source");
                             oneRelation.mydbsource = dbsource;
                        }
                        else if (leftTopName.equals("url")) {
                            dbURL = jsonObject.getString("url");
                            oneRelation.mydbURL = dbURL;
                         }
                        else if (leftTopName.equals("instanceManagement")) {
                            // getBoolean without a default needs a JSON boolean value, while
                            // reflexive falls back to true when its value is not a boolean.
                            boolean isRel = jsonObject.getBoolean("instanceManagement");
                            oneRelation.setUseInstanceManagement(isRel);
                        } else if (leftTopName.equals("reflexive")) {
                            boolean isI = jsonObject.getBoolean("reflexive", true);
                            oneRelation.setReflexive(isI);
                        } else if (leftTopName.equals("display_name_attributes")) {
                            if (_display_name_attributes == null) {
                                _display_name_attributes = new HashMap<String, List<String>>();
                            }
                            JsonArray attributes_array = jsonObject.getJsonArray("display_name_attributes");
                            if ((attributes_array != null) && (relValue.isEmpty() == false)) {
                                List<String> list_of_names = new ArrayList<>();
                                int size = attributes_array.size();
                                if (size > 0) {
                                    for (int i = 0; i < size; i++) {
                                        list_of_names.add(attributes_array.getString(i));
                                    }
                                    _display_name_attributes.put(relValue, list_of_names);
                                }
                            }

                        } else if (leftTopName.equals("queries")) {
                            // queries is an array of query sets. Each set holds a definition array
                            // of elementary steps plus optional keepTypes, keepInputTypes,
                            // removeTypes and attributes arrays.
                            JsonArray subsubJsonObject = jsonObject.getJsonArray("queries");
                            int sizeOfQueries = subsubJsonObject.size();

                            ArrayList<String> typesForSR = new ArrayList<String>();

                            for (int i = 0; i < sizeOfQueries; i++) {
                                JsonObject oneSerialQueryArray = subsubJsonObject.getJsonObject(i);
                                ENOMAPQueryDefinitionSet oneQuerySet = new ENOMAPQueryDefinitionSet();

                                if (oneSerialQueryArray != null) {
                                    ENORelNavSystemServices.doPrintln("oneSerialQueryArray = " + oneSerialQueryArray.toString());
                                    for (String allSerialkey : oneSerialQueryArray.keySet()) {
                                        if (allSerialkey.equals("definition")) {
                                            JsonArray subsubDataJsonObject = oneSerialQueryArray.getJsonArray("definition");
                                            int sizeOfData = subsubDataJsonObject.size();
                                            for (int y = 0; y < sizeOfData; y++) {
                                                JsonObject currentElementaryQuery = subsubDataJsonObject.getJsonObject(y);
                                                if (currentElementaryQuery != null) {
                                                    ENORelNavSystemServices.doPrintln("currentElementaryQuery = " + currentElementaryQuery.toString());
                                                                                                      
                                                    String navigationType = "";
                                                    String mydirection = "";
                                                    // Defaults used when a step omits a key: iteration
                                                    // 1, empty strings for the other fields, and no
                                                    // relation attribute filter.
                                                    int myIteration = 1;
                                                    String typeForQueryfilter = "";
                                                    String boForQueryfilter = "";
                                                    String semanticsForQueryfilter = "";
                                                    String roleForQueryfilter = "";

                                                    String theMode = "";

                                                    String pathTypeForQueryfilter = "";

                                                    JsonArray rel_attrs = null;

                                                     ArrayList<ENOMAPQueryDefinitionOrder> mySubQueryList= new ArrayList<ENOMAPQueryDefinitionOrder>();

                                                    for (String elementaryQuerykeys : currentElementaryQuery.keySet()) {
                                                        if (elementaryQuerykeys.equals("navigationType")) {
                                                            navigationType = currentElementaryQuery.getString("navigationType");
                                                            ENORelNavSystemServices.doPrintln("key = " + navigationType);
                                                        } 
                                                        else if (elementaryQuerykeys.equals("direction")) {
                                                            mydirection = currentElementaryQuery.getString("direction");
                                                            ENORelNavSystemServices.doPrintln("direction = " + mydirection);
                                                        } else if (elementaryQuerykeys.equals("mode")) {
                                                            theMode = currentElementaryQuery.getString("mode");
                                                            ENORelNavSystemServices.doPrintln("mode = " + theMode);
                                                        } 
                                                        else if (elementaryQuerykeys.equals("iteration")) {
                                                            myIteration = currentElementaryQuery.getInt("iteration");
                                                            ENORelNavSystemServices.doPrintln("iteration = " + String.valueOf(myIteration));
                                                        } else if (elementaryQuerykeys.equals("qualityFilter")) {
                                                            // The qualityFilter keys rel_type, bo_type,
                                                            // semantics, role, path_type and rel_attributes fill
                                                            // the step; other keys are ignored without a
                                                            // message.
                                                            JsonObject subTab = currentElementaryQuery.getJsonObject("qualityFilter");
                                                            for (String value : subTab.keySet()) {
                                                                if (value.equals("rel_type")) {
                                                                    typeForQueryfilter = subTab.getString("rel_type");
                                                                } else if (value.equals("bo_type")) {
                                                                    boForQueryfilter = subTab.getString("bo_type");
                                                                }
                                                                else if (value.equals("semantics")) 
                                                                {
                                                                    semanticsForQueryfilter = subTab.getString("semantics");
                                                                } 
                                                                else if (value.equals("role")) 
                                                                {
                                                                     roleForQueryfilter = subTab.getString("role");
                                                                } 
                                                                else if (value.equals("path_type")) 
                                                                {
                                                                    pathTypeForQueryfilter = subTab.getString("path_type");
                                                                } 
                                                                
                                                                else if (value.equals("rel_attributes")) 
                                                                {
                                                                    rel_attrs = subTab.getJsonArray("rel_attributes");
                                                                }

                                                            }
                                                        }
                                                        
                                                        else if (elementaryQuerykeys.equals("definition"))
                                                        {
                                                              // A definition key inside a step describes nested
                                                              // steps. GiveMeDefinition turns it into an
                                                              // ENOMAPQueryDefinitionOrder, which is passed to the
                                                              // step constructor in the sub list.
                                                              ENOMAPQueryDefinitionOrder myquery = GiveMeDefinition(currentElementaryQuery);
                                                              if( myquery != null )
                                                              {
                                                                  mySubQueryList.add(myquery);
                                                              }
                     
                                                        }

                                                    }
                                                   
                                                    ENOMAPQueryDefinition myquerystored = new ENOMAPQueryDefinition(mydirection, navigationType, myIteration,
                                                            typeForQueryfilter, boForQueryfilter, semanticsForQueryfilter, roleForQueryfilter, theMode, pathTypeForQueryfilter, mySubQueryList);
                                                    oneQuerySet.add(myquerystored);
                                                    // The relation attribute filter is set after
                                                    // construction. getCompletDataForGenericSRQueryJSONList reads it.
                                                    myquerystored.myRelation_attributes = rel_attrs;

                                                }
                                            }
                                        }

                                        else if (allSerialkey.equals("keepTypes")) {
                                            JsonArray subsubDataJsonObject = oneSerialQueryArray.getJsonArray("keepTypes");
                                            ArrayList<String> myTypesToAdd = new ArrayList<String>();

                                            int sizeOfKeepTypes = subsubDataJsonObject.size();
                                            for (int q = 0; q < sizeOfKeepTypes; q++) {
                                                myTypesToAdd.add(subsubDataJsonObject.getString(q));
                                            }
                                            oneQuerySet.setToReturn( myTypesToAdd );
                                        }
                                        
                                        else if (allSerialkey.equals("keepInputTypes")) {
                                            JsonArray subsubDataJsonObject = oneSerialQueryArray.getJsonArray("keepInputTypes");
                                            ArrayList<String> myTypesToAdd = new ArrayList<String>();

                                            int sizeOfKeepTypes = subsubDataJsonObject.size();
                                            for (int q = 0; q < sizeOfKeepTypes; q++) {
                                                myTypesToAdd.add(subsubDataJsonObject.getString(q));
                                            }
                                            oneQuerySet.setInputToReturn( myTypesToAdd  );
                                        }                
                                        
                                        else if (allSerialkey.equals("removeTypes")) {
                                            JsonArray subsubDataJsonObject = oneSerialQueryArray.getJsonArray("removeTypes");
                                            ArrayList<String> myTypesToAdd = new ArrayList<String>();

                                            int sizeOfKeepTypes = subsubDataJsonObject.size();
                                            for (int q = 0; q < sizeOfKeepTypes; q++) {
                                                myTypesToAdd.add(subsubDataJsonObject.getString(q));
                                            }
                                            oneQuerySet.setNOTToReturn( myTypesToAdd  );
                                        }
                                       
                                        else if (allSerialkey.equals("attributes")) {
                                            JsonArray subsubDataJsonObject = oneSerialQueryArray.getJsonArray("attributes");
                                            ArrayList<String> listOfAttributes = new ArrayList<String>();

                                            int sizeOfData = subsubDataJsonObject.size();
                                            for (int y = 0; y < sizeOfData; y++) {
                                                listOfAttributes.add(subsubDataJsonObject.getString(y));
                                            }
                                            oneQuerySet.setAttributes( listOfAttributes );
                                        }
                                        
                                        else {
                                            ENORelNavSystemServices.forcePrintln("     ERROR loadRelationsJSON ");
                                            ENORelNavSystemServices.forcePrintln("     ERROR loadRelationsJSON : Unknown key  = " + allSerialkey);
                                            ENORelNavSystemServices. forcePrintln("     ERROR loadRelationsJSON"); 
                                        }

                                    } // all key in the set
                                }
   
                                // The signature is taken once the set is complete, and the
                                // relation name registered is the one set so far. For the
                                // signature to point to this relation's name, name has to be
                                // handled before queries.
                                oneRelation.add(oneQuerySet);
                                // Store the query Key in the _reverse_generic_JSON_data_map map
                                ENORelNavSystemServices.doPutInMultiMap(_reverse_generic_JSON_data_map, oneQuerySet.getSignature(), oneRelation.getMyName());
                            } // Next Serial

                        } // end of query declaration 
                        // A two letter key is a language code holding a translation
                        else if (leftTopName.length() == 2) {
                            // Two-letter keys at relation level are language codes, and their
                            // texts go into the definition's own translation map.
                            String nlsString = jsonObject.getString(leftTopName);
                            oneRelation.myNLSTab.put(leftTopName, nlsString);
                            if (odt_mod) {
                                System.out.println("\n NLS found : " + leftTopName + " , " + nlsString);
                            }
                        }
                    }

                    // Every parsed relation is appended, named or not, so several files can
                    // contribute definitions with the same name.
                    _new_generic_data_map.add(oneRelation);
                     // The translation map of the definition itself is shared with the language
                     // cache, not copied.
                     if( oneRelation.haveLangNLS( ) && (!_lang_relation_data_map.containsKey(oneRelation.getMyName())))
                     {
                            _lang_relation_data_map.put(oneRelation.getMyName(), oneRelation.myNLSTab);
                    }
                    
                    // Definitions with a non-empty source are also recorded in the secondary list
                    // and its name list.
                    if (oneRelation.mydbsource.isEmpty() == false) {
                        _new_not_exalead_generic_data_map.add(oneRelation);
                        _new_not_exalead_generic_data_map_Name_Only.add(oneRelation.getMyName());
                    }

                    ENORelNavSystemServices.doPrintln( " INFORMATION loadRelationsJSON Relation added : " + oneRelation.toString() );

                }
            } // Go to the next relation
        }

        return theRelations_Json != null ? true : false;
    }

    private ENOMAPQueryDefinitionOrder  GiveMeDefinition(JsonObject currentElementaryQuery)
    {
        ENOMAPQueryDefinitionOrder r = null;
        // Reads the nested definition array of a step together with the step's own iteration,
        // which defaults to 1. It returns an ENOMAPQueryDefinitionOrder of the nested steps, or
        // null when the array is missing or empty.
        JsonArray subsubDataJsonObject = currentElementaryQuery.getJsonArray("definition");
        
        int theNewIteration = currentElementaryQuery.getInt("iteration", 1);
        ArrayList<ENOMAPQueryDefinition> array = null;

        if (subsubDataJsonObject != null) 
        {
            int sizeOfData = subsubDataJsonObject.size();
            if (sizeOfData > 0) 
            {
                array = new ArrayList<ENOMAPQueryDefinition>();
            }
            for (int y = 0; y < sizeOfData; y++) 
            {
                JsonObject currentElementaryQuery2 = subsubDataJsonObject.getJsonObject(y);
                if (currentElementaryQuery2 != null) {
                    ENORelNavSystemServices.doPrintln("currentElementaryQuery = " + currentElementaryQuery2.toString());

                    String navigationType = "";
                    String mydirection = "";
                    int myIteration = 1;
                    String typeForQueryfilter = "";
                    String boForQueryfilter = "";
                    String semanticsForQueryfilter = "";
                    String roleForQueryfilter = "";
                    String theMode = "";

                    String pathTypeForQueryfilter = "";

                    ArrayList<ENOMAPQueryDefinitionOrder> mySubArrayList = new ArrayList<ENOMAPQueryDefinitionOrder>();
                    for (String elementaryQuerykeys : currentElementaryQuery2.keySet()) {
                        if (elementaryQuerykeys.equals("navigationType")) {
                            navigationType = currentElementaryQuery2.getString("navigationType");
                            ENORelNavSystemServices.doPrintln("key = " + navigationType);
                        } else if (elementaryQuerykeys.equals("direction")) {
                            mydirection = currentElementaryQuery2.getString("direction");
                            ENORelNavSystemServices.doPrintln("direction = " + mydirection);
                        } else if (elementaryQuerykeys.equals("mode")) {
                            theMode = currentElementaryQuery2.getString("mode");
                            ENORelNavSystemServices.doPrintln("mode = " + theMode);
                        } else if (elementaryQuerykeys.equals("iteration")) {
                            myIteration = currentElementaryQuery2.getInt("iteration");
                            ENORelNavSystemServices.doPrintln("iteration = " + String.valueOf(myIteration));
                        } else if (elementaryQuerykeys.equals("qualityFilter")) {
                            JsonObject subTab2 = currentElementaryQuery2.getJsonObject("qualityFilter");
                            for (String value : subTab2.keySet()) 
                            {
                                if (value.equals("rel_type")) 
                                {
                                    typeForQueryfilter = subTab2.getString("rel_type");
                                } 
                                
                                else if (value.equals("bo_type")) 
                                {
                                    boForQueryfilter = subTab2.getString("bo_type");                      
                                }
                                else if (value.equals("semantics")) 
                                {
                                    semanticsForQueryfilter = subTab2.getString("semantics");
                                } 
                                else if (value.equals("role")) 
                                {
                                    roleForQueryfilter = subTab2.getString("role");
                                } else if (value.equals("path_type")) {
                                    pathTypeForQueryfilter = subTab2.getString("path_type");
                                }
                            }

                        // recursive
                        }
                        else if (elementaryQuerykeys.equals("definition"))
                        {
                            // Nested definitions recurse, so steps may contain orders to any
                            // depth.
                            ENOMAPQueryDefinitionOrder mySubEntryQueryDefinition = GiveMeDefinition( currentElementaryQuery2);
                            if( mySubEntryQueryDefinition != null)
                            {
                                mySubArrayList.add( mySubEntryQueryDefinition );
                            }
                        }
                    }
                    ENOMAPQueryDefinition myquerystored = new ENOMAPQueryDefinition( mydirection, navigationType, myIteration,
                            typeForQueryfilter, boForQueryfilter, semanticsForQueryfilter, roleForQueryfilter, theMode, pathTypeForQueryfilter, mySubArrayList);
                     
                    // Flags the step as part of a sub definition.
                    myquerystored.myIsSubDefinition = true;

                    array.add(myquerystored);
                    
                } // End the subquery not null
            } // all defintion 
        }

        if( array != null && array.size() > 0 )
        {
            
            r = new ENOMAPQueryDefinitionOrder(  array, theNewIteration );
        }
        
        return r;
    }
       
    public static int getNbQueries() {
        return myNbQueries;
    }

    public static int getNbMaxInputIntem() {
        return myNbMaxInputItem;
    }

    private String GetNavigationPatternsForOrders(ArrayList<ENOMAPQueryDefinitionOrder> mySubArrayList, int mySubDefinitionIteration) {
        String r = "";
        if( mySubArrayList != null)
        {
            // Concatenates the order references returned for each entry directly, without
            // separators; each call also adds items and an order pattern to the instance lists.
            int size =  mySubArrayList.size();
            for( int i = 0; i < size; i++)
            {
                ENOMAPQueryDefinitionOrder mySubEntryQueryDefinition = mySubArrayList.get(i);
                String theIntermediatePattern = GetNavigationPatternsForOrders(mySubEntryQueryDefinition);
                r = r + theIntermediatePattern;
            }
        }
        return r;
    }

    private String GetNavigationPatternsForOrders(ENOMAPQueryDefinitionOrder theQuery) {
        String r = "";
        ENOMAPQueryDefinition query_0 = null;
        boolean isSubQuery = false;
        int j = 0;

        if (theQuery != null) {
            // Iteration of the order itself, written into the returned reference; the steps keep
            // their own iteration counts in their sub-patterns.
            int myIteration = theQuery.myIteration;

            ArrayList<ENOMAPQueryDefinition> myQueryList = theQuery.myQueryList;

            String myrole = "";
            String mysemantics = "";
            String myrel_type = "";
            String mode = "";

            if (myQueryList != null) {
                int size = myQueryList.size();

                String theCurrentDirection = "NO_DIRECTION";

                String newItemTab1 = "";

                String item_model_for_sr = "{\"navigate_DIRECTION_VALUE_sr\":{\"id\":ID_VALUE,\"filter\":{\"role\":[\"ROLE_VALUE\"],\"semantics\":[\"SEMANTIC_VALUE\"]}}}";
                String item_model_for_relation = "{\"navigate_DIRECTION_VALUE_rel\":{\"id\":ID_VALUE,\"filter\":{\"rel_type\":[RET_TYPE_VALUE]}}}";

                for (j = 0; j < size; j++) // browse after
                {
                    query_0 = myQueryList.get(j);
               
                    if (query_0 == null) {
                        continue;
                    }
                    mode = query_0.getMode();

                    // Same mode wrapping as in the main builder, injected in place of the filter
                    // key of the item template.
                    if (mode.isEmpty() == false) {
                        mode = "mode\":\"" + mode + "\",\"filter";
                    }

                    if (query_0.isSR()) {
                        myrole = query_0.myrole;
                        mysemantics = query_0.mysemantics;

                        if (isSubQuery == false) 
                        {
                            // Items take the next orderCurrentID, continuing the numbering of the
                            // main query.
                            orderCurrentID ++;

                            String item = item_model_for_sr;

                            String currentDirection1 = query_0.myDirection;
                            theCurrentDirection = currentDirection1;
                            String newItem_iter = String.valueOf(query_0.myIteration);
                            if (mode.isEmpty() == false) {
                                item = item.replace("filter", mode);
                            }

                            String aItem = item.replace("DIRECTION_VALUE", currentDirection1.toLowerCase()).replace("ID_VALUE", String.valueOf(orderCurrentID)).replace("ROLE_VALUE", myrole)
                                    .replace("SEMANTIC_VALUE", mysemantics);

                            String listOfNavigation_sr = sub_pattern_model.replace("ID_VALUE", String.valueOf(orderCurrentID));
                            listOfNavigation_sr = listOfNavigation_sr.replace("ITER_VALUE", newItem_iter);

                            if (newItemTab1.isEmpty() == false) {
                                newItemTab1 = newItemTab1 + ",";
                            }
                            newItemTab1 = newItemTab1 + listOfNavigation_sr;

                            itemsForOrdersQuery.add(aItem); //Add SR
                        }

                    } else if (query_0.isRelationship()) 
                    {

                        myrel_type = "\"" + query_0.myrel_type + "\"";
                        if (isSubQuery == false) 
                        {
                            orderCurrentID++;
                            String currentDirection2 = query_0.myDirection;
                            theCurrentDirection = currentDirection2;
                            String newItem_iter = String.valueOf(query_0.myIteration);

                            String item = item_model_for_relation;

                            if (mode.isEmpty() == false) {
                                item = item.replace("filter", mode);
                            }

                            String aItem = item.replace("DIRECTION_VALUE", currentDirection2.toLowerCase()).replace("ID_VALUE", String.valueOf(orderCurrentID)).replace("RET_TYPE_VALUE", myrel_type);

                            String listOfNavigation_rel = sub_pattern_model.replace("ID_VALUE", String.valueOf(orderCurrentID));
                            listOfNavigation_rel = listOfNavigation_rel.replace("ITER_VALUE", newItem_iter);

                            if (newItemTab1.isEmpty() == false) {
                                newItemTab1 = newItemTab1 + ",";
                            }

                            newItemTab1 = newItemTab1 + listOfNavigation_rel;

                            itemsForOrdersQuery.add(aItem);// Add rel type
                        }
                    }

                    else if (query_0.ispath()) 
                    {
                        // path navigation is not handled in orders
                    }
                }

                if (isSubQuery == false) 
                {
                    String order_pattern_id = global_pattern_orders_model;

                    // Example: starting from 3, one semantic step and one relationship step take
                    // ids 4 and 5. The order pattern gets 6 and reads "6" : [{"id": 4,...},{"id":
                    // 5,...}], and the method returns {"orderid": 6,"iter": n}.
                    orderCurrentID++;

                    order_pattern_id = order_pattern_id.replace("PATTERN_NUMBER", String.valueOf(orderCurrentID)).replace("LIST_OF_SUB_PATTERN", newItemTab1);
                    patternsForOrdersQuery.add(order_pattern_id);

                    r = sub_pattern_model_orders.replace("ID_VALUE", String.valueOf(orderCurrentID));
                    r = r.replace("ITER_VALUE", String.valueOf(myIteration));
                }
            }
        }

        return r;
    }

    /*
     * useGlobalType: 0 = not read yet, 1 = "globaltype" property set to yes,
     * 2 = property missing or not set to yes.
    */
    public boolean getUseGlobalType() throws Exception {
        // The environment variables are read on every call while the property is read once.
        // ENORELNAV_NO_GLOBALTYPE_MODE wins over ENORELNAV_FORCE_GLOBALTYPE_MODE, and both win
        // over the property.
        boolean noGT = System.getenv("ENORELNAV_NO_GLOBALTYPE_MODE") != null;
        boolean forceGT = System.getenv("ENORELNAV_FORCE_GLOBALTYPE_MODE") != null;

        if (useGlobalType == 0) // we check
        {
            Map<String, String> map = getGeneralProperties();
            if (map != null) {
                String data = map.get("globaltype");
                if (data != null) {
                    String[] pdata = data.split(";");
                    int size = pdata.length;
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            String c = pdata[i];
                            // Any semicolon part equal to yes, Yes or YES sets 1. A present
                            // property without such a part leaves 0, which becomes 2 below, and a
                            // missing property sets 2 directly.
                            if (c != null && (c.equals("yes") || c.equals("Yes") || c.equals("YES"))) {
                                useGlobalType = 1;
                            }
                        }
                    }
                } else {
                    useGlobalType = 2;
                }
            }
        }
        // case null map or erro
        if (useGlobalType == 0) {
            useGlobalType = 2;
        }

        return noGT ? false : (forceGT ? true : (useGlobalType == 1 ? true : false));
    }

    // synchronized because it can be called by several threads; the property is read only once
    public static synchronized String getPassportURL(Context context) {
        // Tries PASSPORT_URL_WSDL first and uses it as read; otherwise it uses PASSPORT_URL with a
        // trailing slash added. When neither is set, the exception is caught and printed, the
        // method returns what the last lookup gave, and the next call looks again.
        if (myPassportURL == null || myPassportURL.isEmpty()) {
            try {
                myPassportURL = PropertyUtil.getEnvironmentProperty(context, "PASSPORT_URL_WSDL");
                // PASSPORT_URL if necessary
                if (myPassportURL == null || myPassportURL.isEmpty()) {
                    myPassportURL = PropertyUtil.getEnvironmentProperty(context, "PASSPORT_URL");
                    if (myPassportURL == null || myPassportURL.isEmpty()) {
                        ENORelNavSystemServices.doPrintln("No passport URL found in conf");
                        throw new Exception("Passport url is missing from configuration");
                    } else {
                        if (myPassportURL != null && !myPassportURL.isEmpty()) {
                            // Only the PASSPORT_URL value receives the trailing slash.
                            if (!myPassportURL.endsWith("/")) {
                                myPassportURL = myPassportURL + "/";
                            }
                        }
                    }
                } else {
                    ENORelNavSystemServices.doPrintln("Set passport url to {}" + myPassportURL);
                }
            } catch (Exception e) {
                System.out.println("ENORELNAV ERROR in NavBase:getPassportURL" + e.getStackTrace());
            }

        }
        return myPassportURL;
    }

    /**
     * Rebuilds the URL the client used from the x-forwarded-proto, x-forwarded-host and
     * x-forwarded-port headers plus the request URI. It stores the result as the shared fallback
     * returned when those headers are missing.
     */
    public static String getLastURL(HttpServletRequest request) {
        String newReq = myLastValideURL;
        try {
            String scheme = request.getHeader("x-forwarded-proto");
            String host = request.getHeader("x-forwarded-host");

            String port = "";
            if (scheme != null && host != null) {
                scheme = scheme.toLowerCase();
                host = host.toLowerCase();

                port = request.getHeader("x-forwarded-port");
                // A host header that already contains a colon carries its own port, so the port
                // header is ignored.
                if (host.indexOf(":") > -1) {
                    port = "";
                } else {

                    // The default port of the scheme is dropped: https with 443 or http with 80
                    // adds nothing, and https with 8443 adds :8443. A missing port header adds
                    // nothing.
                    port = ((port != null) ? (("https".equals(scheme) && "443".equals(port)) || ("http".equals(scheme) && "80".equals(port)) ? "" : ":" + port) : "");
                }

                String prox = scheme + "://" + host + port;
                newReq = prox + request.getRequestURI();
                // The fallback is static, so a request without forwarding headers gets the URL
                // rebuilt for the last request that had them.
                myLastValideURL = newReq;
            }
        } catch (Exception e) {
            System.out.println("ENORELNAV ERROR in NavBase:getLastURL" + e.getStackTrace());
        }
        return newReq;
    }

    // default types to not return.
    public ArrayList<String> toNotReturnTypes() throws Exception {
        String[] pdata = null;
        // With ENORELNAV_DO_NO_USE_GENERIC_TONOTRETURNTYPE set, the property is not read. A list
        // loaded before the variable appeared is still returned; otherwise the result is null.
        boolean doNoUseGenericToNoReturn = (System.getenv("ENORELNAV_DO_NO_USE_GENERIC_TONOTRETURNTYPE") != null);

        if ((_toNotReturn_type_data_list == null) && !doNoUseGenericToNoReturn) {
            Map<String, String> map = getGeneralProperties();
            if (map != null) {

                String data = map.get("to_not_return_types");
                if (data != null) {
                    pdata = data.split(";");
                    int size = pdata.length;
                    if (size > 0) {
                        _toNotReturn_type_data_list = new ArrayList<String>();

                        for (int i = 0; i < size; i++) {
                            String c = pdata[i];
                            if (c != null) {
                                c = c.replaceAll("\"", "");
                                _toNotReturn_type_data_list.add(c);
                            }
                        }
                    }
                }
            }
        }

        return _toNotReturn_type_data_list;
    }

    // list of unknown synchronisation status for SR
    public ArrayList<String> unknown_synchrostatus_sr() throws Exception {
        String[] pdata = null;

        // Parsed from unknown_synchrostatus_sr like the other type lists, and null while the
        // property is missing.
        if (_unknown_synchrostatus_sr_data_list == null) {
            Map<String, String> map = getGeneralProperties();
            if (map != null) {
                String data = map.get("unknown_synchrostatus_sr");
                if (data != null) {
                    pdata = data.split(";");
                    int size = pdata.length;
                    if (size > 0) {
                        _unknown_synchrostatus_sr_data_list = new ArrayList<String>();

                        for (int i = 0; i < size; i++) {
                            String c = pdata[i];
                            if (c != null) {
                                c = c.replaceAll("\"", "");
                                _unknown_synchrostatus_sr_data_list.add(c);
                            }
                        }
                    }
                }
            }
        }
        return _unknown_synchrostatus_sr_data_list;
    }

    public String GiveMeAttributesString(List<String> list_of_names) {
        String r = "";
        // Example: a and b give , "attributes": ["a","b"]. Quotes inside the names are removed
        // first, and an empty list gives an empty string.
        if (list_of_names.isEmpty() == false) {
            r = ", \"attributes\": [";
            for (int i = 0; i < list_of_names.size(); i++) {
                if (i > 0) {
                    r = r + ",";
                }

                String a = list_of_names.get(i).replaceAll("\"", "");
                r = r + "\"" + a + "\"";
            }
            r = r + "]";
        }

        return r;
    }

    public List<String> get_display_name_attributes(String theRel) {
        // Null before any relation declared display_name_attributes, and also for relations that
        // did not declare it.
        if (_display_name_attributes == null) {
            return null;
        }
        return _display_name_attributes.get(theRel);
    }

    // GET the attribute to return info for the view
    // Graphview
    public ArrayList<String> attributes_for_graphview() throws Exception {
        // Lazy access; the update holds the lock of this instance while reading
        // attributes_for_graphview.
        if (_attributes_for_graphview_data_list == null) {
            attributes_for_graphview_update();
        }
        return _attributes_for_graphview_data_list;
    }

    private synchronized void attributes_for_graphview_update() throws Exception {
        String[] pdata = null;
        Map<String, String> map = getGeneralProperties();
        String data = null;
        if (map != null) {
            data = map.get("attributes_for_graphview");
            if (data != null) {
                pdata = data.split(";");
                int size = pdata.length;
                if (size > 0) {
                    _attributes_for_graphview_data_list = new ArrayList<String>();

                    for (int i = 0; i < size; i++) {
                        String c = pdata[i];
                        if (c != null) {
                            c = c.replaceAll("\"", "");
                            _attributes_for_graphview_data_list.add(c);
                        }
                    }
                }
            }
        }
    }

    // GET the attribute to return info for the view
    // Detailview
    public ArrayList<String> attributes_for_detailview() throws Exception {
        if (_attributes_for_detailview_data_list == null) {
            attributes_for_detailview_update();
        }
        return _attributes_for_detailview_data_list;
    }

    private synchronized void attributes_for_detailview_update() throws Exception {
        String[] pdata = null;
        Map<String, String> map = getGeneralProperties();
        String data = null;
        if (map != null) {
            data = map.get("attributes_for_detailview");
            if (data != null) {
                pdata = data.split(";");
                int size = pdata.length;
                if (size > 0) {
                    _attributes_for_detailview_data_list = new ArrayList<String>();

                    for (int i = 0; i < size; i++) {
                        String c = pdata[i];
                        if (c != null) {
                            c = c.replaceAll("\"", "");
                            _attributes_for_detailview_data_list.add(c);
                        }
                    }
                }
            }
        }
    }

    // GET the attribute to return in the query
    // --> the union of the graph view and detail view attributes
    
    public ArrayList<String> standard_attributes() throws Exception {
        // Built once as the union of the graph view and detail view lists.
        if (_standard_attributes_data_list == null) {
            standard_attributes_update();
        }
        return _standard_attributes_data_list;
    }

    private synchronized void standard_attributes_update() throws Exception 
    {    
        // Both source lists are loaded first. The graph view entries come first, then the detail
        // view entries not already present.
        attributes_for_graphview();
        attributes_for_detailview();
         _standard_attributes_data_list = new ArrayList<String>();
        
        // Build from the two list.
        for (int i = 0; i < _attributes_for_graphview_data_list.size(); i++) 
        {
            // Build a list without redundant attributes
            if (_standard_attributes_data_list.contains( _attributes_for_graphview_data_list.get(i) )  == false)
            {
                _standard_attributes_data_list.add(_attributes_for_graphview_data_list.get(i));
            }
        }
          for (int i = 0; i < _attributes_for_detailview_data_list.size(); i++) 
        {
              // Build a list without redundant attributes
            if (_standard_attributes_data_list.contains( _attributes_for_detailview_data_list.get(i) )  == false)
            {
                _standard_attributes_data_list.add(_attributes_for_detailview_data_list.get(i));
            }
        }
    }
    
    
    
    public synchronized boolean add_attributes_for_detailview(String data) throws Exception 
    {
        boolean r = false;
        attributes_for_detailview();
        standard_attributes();
        
        // Returns true only when the name is new to the detail view list, and the standard list
        // also gains it unless it is already there, so later queries include it. Nothing is
        // written back to the properties file.
        if (_attributes_for_detailview_data_list.contains(data) == false) 
        {
            _attributes_for_detailview_data_list.add(data);
            r = true;
             
            // Build only what is not already existing
            if (_standard_attributes_data_list.contains(data) == false) 
            {
                 _standard_attributes_data_list.add( data );
            }
        }
        
        return r;
    }

     public synchronized boolean add_attributes_for_graphview(String data) throws Exception 
    {
        boolean r = false;
        attributes_for_graphview();
        // Initalize the standard list if needed
        standard_attributes();
        
        // Same rule for the graph view list: true only for a new name, which is also added to the
        // standard list when missing there.
        if (_attributes_for_graphview_data_list.contains(data) == false) 
        {
            _attributes_for_graphview_data_list.add(data);
            r = true;
            // Build only what is not already existing
            if (_standard_attributes_data_list.contains(data)  == false) 
            {
                 _standard_attributes_data_list.add( data );
            }
       }       
        return r;
    }

/*
 * Return the translation map of the given name
*/
    public Map<String,String> getLangForRelation(String theReason)
    {
        Map<String,  String> r = null;
        if ( (_lang_relation_data_map != null)
                && (_lang_relation_data_map.containsKey(theReason) ) )
        {
            // Returns the stored map itself for a relation, profile or category name, or null.
            r = _lang_relation_data_map.get(theReason);
        }
       
        return r;
    }

    public Map<String,String> getLangForRelationCategorie(String theReason)
    {
        Map<String,  String> r = null;
        
        String newKey = "";
        
        // Category lookup uses the name with every _from and _to removed, so a_to_b_from becomes
        // a_b.
        if(theReason.contains("_from") || theReason.contains("_to") )
        {
             newKey = theReason.replace("_from", "");
             newKey = newKey.replace("_to", "");
        } 
   
        if ( 
                (_lang_relation_data_map != null)
                && (_lang_relation_data_map.containsKey(newKey) ) )
        {
            r = _lang_relation_data_map.get(newKey);
        }
     
        return r;
    }

    public ArrayList<ENOMAPRelationDefinition> getRelationsForComputedPath( String thePath)
    {
        // useAll selects every definition used in compute paths when the path is null, empty or
        // contains use-auto-by-type-relations. Otherwise a definition named n is kept when the
        // path contains #n#, so #r1##r2# keeps r1 and r2.
        boolean useAll = (thePath == null) || thePath.isEmpty() || thePath.contains("use-auto-by-type-relations");

        ArrayList<ENOMAPRelationDefinition> r = new ArrayList<ENOMAPRelationDefinition>();

        if (_new_generic_data_map == null) {
            // It load the data
            loadRelationsJSON( );
        }

        if (_new_generic_data_map != null) 
        {
            int size = _new_generic_data_map.size();
            for (int i = 0; i < size; i++) {
                String theName = _new_generic_data_map.get(i).getMyName();
                String myComputePath = _new_generic_data_map.get(i).getMyComputePath();
                String toSearch = "#" + theName + "#";
                
                if ( (_new_generic_data_map.get(i).isUsedInComputePath() == true)
                        &&  (useAll ||
                        thePath.contains(toSearch))) {
                    r.add(_new_generic_data_map.get(i));
                }
            }
        }
        return r;
    }

    public ArrayList<String> getRelationshipsForComputedPath(  String theRelation)
    {
        ArrayList<String> r = new ArrayList<String>();

        // First-level relationships of the matched definitions are merged and de-duplicated
        // through a HashSet, so their order is not defined.
        ArrayList<ENOMAPRelationDefinition> enoMapRel = getRelationsForComputedPath(theRelation);
        if( enoMapRel != null )
        {
            int size = enoMapRel.size();
            for (int i = 0; i < size; i++) 
            {
                ENOMAPRelationDefinition current =  enoMapRel.get(i);
                if (current != null && current.isUsedInComputePath() )
                {
                   r.addAll(current.getFirstLevelRelship() );
                }
            }
        }
        
        if( r != null && ( r.isEmpty() == false ) ){
            // Remove Duplicate here 
            Set<String> hs = new HashSet<>();
            hs.addAll(r);
            r.clear();
            r.addAll(hs);
        }
        
        return r;
    }

    public ArrayList<String> getRelationsFromByTypeMode()  
    {
        ArrayList<String> r = new ArrayList<String>();
 
       // Collects every relation of every by-type profile. It does not load profiles itself and
       // returns an empty list before they are loaded, and de-duplication through a HashSet leaves
       // the order undefined.
       if ( _profile_by_type_data_map != null) 
        {
            for (Map.Entry m : _profile_by_type_data_map.entrySet()) 
            {
                String data = (String) m.getValue();
                if (data != null) {
                    String[] pdata = data.split(";");
                    int size = pdata.length;
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            String c = pdata[i];
                            if (c != null) {
                                c = c.replaceAll("\"", "");
                                r.add(c);
                            }
                        }
                    }
                }
            }
        
        if( r != null && ( r.isEmpty() == false ) ){
            // Remove Duplicate here 
            Set<String> hs = new HashSet<>();
            hs.addAll(r);
            r.clear();
            r.addAll(hs);
        }
        }
        return r;
    }

    public ArrayList<String>  GetAvailableRelationsFromRoles( List<String> roles)
            throws Exception {
        ArrayList<String> theProfilesToKeep = new ArrayList<String>();
        ArrayList<String> theRelsOut = new ArrayList<String>();
 
        // Uses the loaded role map without loading it. With no role map the result is empty, and
        // the four generic names are not added either.
        if (_role_data_map != null) {
            String p = null;
            for (Map.Entry m : _role_data_map.entrySet()) {
                String key = (String) m.getKey();
                String theProfilesForThisKey = (String) m.getValue();
                if (theProfilesForThisKey != null && key != null) {
                    if (roles.contains(key)) {

                        String[] profiles = theProfilesForThisKey.split(";");

                        for (String profile : profiles) {
                            theProfilesToKeep.add(profile);
                        }
                    }
                }
            }

            int size = theProfilesToKeep.size();
            for (int i = 0; i < size; i++) 
            {
                p = theProfilesToKeep.get(i);
                ArrayList<String> theRelations = null;

                theRelations = relationListFromProfile(p);

                theRelsOut.addAll(theRelations);
            }

            // Remove Duplicate here 
            Set<String> hs = new HashSet<>();
            // Duplicates are removed before the four generic relation names are appended, so those
            // names come last.
            hs.addAll(theRelsOut);
            theRelsOut.clear();
            theRelsOut.addAll(hs);

            // Add the default relations
            theRelsOut.add("generic_structure_to");
            theRelsOut.add("generic_structure_from");
            theRelsOut.add("generic_context_to");
            theRelsOut.add("generic_context_from");
        }

        return theRelsOut;
    }
    
 
     public ArrayList<String> getRelationsNamesForInstanceManagement(String theRelation, String theRelationName)
    {
        // Keeps a definition name when instance management is on for it and the path selects it as
        // in getRelationsForComputedPath. When theRelationName is non-empty, the name also has to
        // contain theRelationName as a substring.
        boolean useAll = (theRelation == null) || theRelation.isEmpty() || theRelation.contains("use-auto-by-type-relations");

        ArrayList<String> r = new ArrayList<String>();

        if (_new_generic_data_map == null) {
            // It load the data
            loadRelationsJSON( );
        }

        if (_new_generic_data_map != null) 
        {
            int size = _new_generic_data_map.size();
            for (int i = 0; i < size; i++) {
                String theName = _new_generic_data_map.get(i).getMyName();
                boolean doInstance = _new_generic_data_map.get(i).GetUseInstanceManagement();
                String toSearch = "#" + theName + "#";
                
                boolean doCheck = (useAll || theRelation.contains(toSearch) == true);
                doCheck = doCheck && doInstance;
                
                if ((theRelationName != null) && !(theRelationName.isEmpty()) && !(theName.contains(theRelationName)))
                {
                     doCheck = false;
                }
                
                if ( doCheck == true) {
                    r.add(theName);
                }
            }
        }
        return r;
    }       

    public boolean loadProceduresJSON() {
        boolean r = true;

        if (_procedure_catalog_JSON_data_map == null) {
            // ENORELNAV_JSON_PROCEDURE_SPECIFIC_FILE names one resource to load alone; otherwise
            // every *_Procedures.json file of the procedure folder is loaded. There is no standard
            // fallback file, so when none is found the catalog stays null and the method still
            // returns true.
            String specificFileForProcedures = System.getenv("ENORELNAV_JSON_PROCEDURE_SPECIFIC_FILE");

            if ((specificFileForProcedures != null) && (specificFileForProcedures.length() > 0)) // Overload File Name if set specific procedure file
            {
                JsonObject jsonObject;
                jsonObject = readJsonResource(specificFileForProcedures);
                r = loadProceduresJSON(jsonObject);
            }

            else {
                // Load all procedure files
                List<String> Procedurefiles = getAllProceduresFilesName();

                if ((Procedurefiles != null) && (Procedurefiles.size() > 0)) {

                    for (int i = 0; i < Procedurefiles.size(); i++) {
                        {
                            String procedureFile = theProcedureDir + Procedurefiles.get(i);
                            JsonObject jsonObject = readJsonResource(procedureFile);
                            r = r && loadProceduresJSON(jsonObject);
                        }
                    }

                }
            }

        }

        return r;
    }

    public boolean loadProceduresJSON(JsonObject theProcedures_Json) {
        if (theProcedures_Json != null) {

            if (_procedure_catalog_JSON_data_map == null) {
                _procedure_catalog_JSON_data_map = new ArrayList<ENOMAPProcedureDefinition>();
            }

            // A file without the procedures array still creates the catalog, which stays empty.
            JsonArray proceduresJsonArray = theProcedures_Json.getJsonArray("procedures");
            if (proceduresJsonArray != null)
            {
                int sizeProcedures = proceduresJsonArray.size();
                if (sizeProcedures > 0) {
                    
                    for (int j = 0; j < sizeProcedures; j++) {
                       
                        JsonObject theProcedure_JSON = proceduresJsonArray.getJsonObject(j);
                        // Here we create a procedure object
                        ENOMAPProcedureDefinition newProcedure = new ENOMAPProcedureDefinition();
                        
                        // name and description are objects from language code to text, id is a
                        // string, and steps and sequences are arrays; other keys are ignored.
                        for (String currentKey : theProcedure_JSON.keySet() )  
                        {
                            ENORelNavSystemServices.doPrintln("Procedure current key = " + currentKey.toString());
                            if (currentKey.equals("name")) 
                            {
                                Map<String, String> confData = getMicroJSONdataAsString(theProcedure_JSON.getJsonObject("name") );
                                ENORelNavSystemServices.doPrintln("Procedure name = " +  confData.toString());
                                newProcedure.setName(confData);
                            } 
                            else if (currentKey.equals("description")) 
                            {
                                Map<String, String> confData = getMicroJSONdataAsString(theProcedure_JSON.getJsonObject("description") );
                                ENORelNavSystemServices.doPrintln("Procedure description = " + confData.toString());
                                newProcedure.setDescription(confData);
                            } 
                            else if (currentKey.equals("id")) 
                            {
                                String confData = theProcedure_JSON.getString("id");
                                ENORelNavSystemServices.doPrintln("Procedure Id = " + confData);
                                newProcedure.myId = confData;
                            } 
                            else if (currentKey.equals("steps")) 
                            {
                                ArrayList<ENOMAPStepDefinition> confData = getStepsJSONdataAsClass (theProcedure_JSON.getJsonArray("steps") );
                                ENORelNavSystemServices.doPrintln("Procedure steps = " + confData.toString());
                                newProcedure.mySteps = confData;
                            } 
                            else if (currentKey.equals("sequences")) 
                            {
                                Map<String, String> confData = getSequencesJSONdataAsMap (theProcedure_JSON.getJsonArray("sequences") );
                                newProcedure.mySequences = confData;
                            } 
                        }
                        // We store the new procedure
                        _procedure_catalog_JSON_data_map.add(newProcedure);
                        ENORelNavSystemServices.doPrintln( " INFORMATION loadProceduresJSON procedure added : " + newProcedure.toString() );
                    } // All procedures done continue
                }
            }
        }
        return theProcedures_Json != null ? true : false;
    }

    public  Map<String, String>        getMicroJSONdataAsString( JsonObject  theDataVal)
    {
        Map<String, String> r = new HashMap<String, String>();
        
        // Every value has to be a JSON string; getString throws ClassCastException otherwise.
        for (String nameofKey : theDataVal.keySet()) 
        {
            String aStringValue = theDataVal.getString(nameofKey);
            r.put(nameofKey, aStringValue);
        }
        return r;
    }
    
    public ArrayList<ENOMAPStepDefinition> getStepsJSONdataAsClass (JsonArray theDataVal) 
    {
        ArrayList<ENOMAPStepDefinition> r = new ArrayList<ENOMAPStepDefinition>();
        
        if (theDataVal != null)
        {
            int sizeSteps = theDataVal.size();
            if (sizeSteps > 0) 
            {
                for (int j = 0; j < sizeSteps; j++) 
                {
                    JsonObject theStep_JSON = theDataVal.getJsonObject(j);
                    ENOMAPStepDefinition newStep = new ENOMAPStepDefinition();
                    // Recognized step keys are name, description, id, relation, iter and
                    // keepTypes, and iter has to be a JSON number.
                    for (String currentKey : theStep_JSON.keySet() )  
                    {
                        if (currentKey.equals("name")) 
                        {
                            Map<String, String> confData = getMicroJSONdataAsString(theStep_JSON.getJsonObject("name") );
                            ENORelNavSystemServices.doPrintln("Step name = " +  confData.toString());
                            newStep.setName(confData);
                        } 
                        else if (currentKey.equals("description")) 
                        {
                            Map<String, String> confData = getMicroJSONdataAsString(theStep_JSON.getJsonObject("description") );
                            ENORelNavSystemServices.doPrintln("Step description = " + confData.toString());
                            newStep.setDescription(confData);
                        } 
                        else if (currentKey.equals("id")) 
                        {
                            String confData = theStep_JSON.getString("id");
                            ENORelNavSystemServices.doPrintln("Step id = " + confData.toString());
                            newStep.myId = confData;
                        } 
                        else if (currentKey.equals("relation")) 
                        {
                            String confData = theStep_JSON.getString("relation");
                            ENORelNavSystemServices.doPrintln("Step relation = " + confData.toString());
                            newStep.myRelation = confData;
                        }
                        else if (currentKey.equals("iter")) 
                        {
                            int confData = theStep_JSON.getInt("iter");
                            ENORelNavSystemServices.doPrintln("Step relation = " + confData);
                            newStep.myIteration = confData;
                        }
                        else if (currentKey.equals("keepTypes")) 
                        {
                            JsonArray subsubDataJsonObject = theStep_JSON.getJsonArray("keepTypes");
                            ENORelNavSystemServices.doPrintln("Step relation = " + subsubDataJsonObject.toString() );
                            if (subsubDataJsonObject != null)
                            {
                                int sizeOfKeepTypes = subsubDataJsonObject.size();
                                for (int q = 0; q < sizeOfKeepTypes; q++)
                                {
                                    String typeToNotReturnName = subsubDataJsonObject.getString(q);
                                    // keepTypes entries are stored in the step's
                                    // mytypesToNotReturnList field.
                                    newStep.mytypesToNotReturnList.add(typeToNotReturnName);
                                }
                            } 
                        }                      
                     } //  end all key for one step
                    r.add(newStep);
                } // all steps are register  
            }
        }  // test of null 
        return r;
    }

    public Map<String, String> getSequencesJSONdataAsMap (JsonArray theDataVal)
    {
        Map<String, String> r = new HashMap<String, String>();
        
        if (theDataVal != null)
        {
            int size = theDataVal.size();
            if (size > 0) {
                
                for (int j = 0; j < size; j++) 
                {
                    JsonObject jo = theDataVal.getJsonObject(j);
                    
                    // Each object maps sequence names to arrays of step ids joined with
                    // semicolons: {"s1":["a","b"]} gives s1 mapped to a;b. A later object with the
                    // same sequence name replaces the earlier value.
                    for (String key : jo.keySet()) {
                        String allStepsKey = "";
                        JsonArray listOfSteps = jo.getJsonArray(key);
                        if (listOfSteps != null)
                        {
                            int sizeuSize = listOfSteps.size();
                            if (sizeuSize > 0) {
                                for (int subJ = 0; subJ < sizeuSize; subJ++) 
                                {
                                    allStepsKey = allStepsKey + listOfSteps.getString(subJ);
                                    if (subJ != sizeuSize - 1)
                                    {
                                        allStepsKey = allStepsKey + ";";
                                    }
                                }
                            }
                            
                            r.put(key, allStepsKey);
                        }                    
                    }               
                } // All sequence keys defined we can register the map.
            }
        }

        return r;
    }
    
    public JsonObject GetJSONForProceduresList(String lang) throws Exception {
        JsonObject r = null;
        String UseLang = lang;
        // An empty language falls back to en.
        if (UseLang.isEmpty() == true)
        {
            UseLang = "en";
        }  
        // Loads the catalog if needed, and a null catalog gives a null result. The output is
        // {"Procedures":[{"id","name","description"}]}, with name and description in the chosen
        // language.
        if (loadProceduresJSON() && _procedure_catalog_JSON_data_map != null) {

            JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
            JsonArrayBuilder proceduresListBuilder = Json.createArrayBuilder();
            
            int size = _procedure_catalog_JSON_data_map.size();
           for (int i = 0; i < size; i++) 
           {
               ENOMAPProcedureDefinition telProcedure= _procedure_catalog_JSON_data_map.get(i);
               JsonObjectBuilder oneJsonObject = Json.createObjectBuilder();
               oneJsonObject.add("id", telProcedure.myId);
               oneJsonObject.add("name", telProcedure.myName.get(UseLang));
               oneJsonObject.add("description", telProcedure.myDescription.get(UseLang));
               proceduresListBuilder.add(oneJsonObject);
           }
           jsonObjectBuilder.add("Procedures", proceduresListBuilder);
           r = jsonObjectBuilder.build();
        }
        return r;
    }

    public ENOMAPProcedureDefinition getProcedure(String Id)
            throws Exception 
    {
        ENOMAPProcedureDefinition r = null;
        
        // Does not load the catalog. It returns null before loading, for a null or empty id, or
        // when no procedure has that id, and otherwise the first procedure with the id.
        if (_procedure_catalog_JSON_data_map == null || (Id == null) || (Id.isEmpty()) ) {}
        else
        {
            boolean find = false;
            int sizeOfProc = _procedure_catalog_JSON_data_map.size();
            for (int i = 0; i < sizeOfProc; i++) {
                if( find == false )
                {
                    ENOMAPProcedureDefinition theStepTest = _procedure_catalog_JSON_data_map.get(i);
                    if( ( theStepTest != null ) && Id.equals( theStepTest.myId ) )
                    {
                        r = theStepTest;
                        find = true;
                    }
                }     
            }
        }
        return r;
    }
}
