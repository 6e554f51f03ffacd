/*
 * Loads relational navigation configuration from JSON resources on the classpath and uses it to
 * build navigate requests, then applies their responses to session objects and relations. The
 * configuration has three parts: role-to-profile mappings, per-type relation profiles, and a
 * folder of relation pattern files. All parsed configuration lives in static fields shared by
 * every instance, and the constructor fills each set only while it is still null, so a failed load
 * is tried again on the next construction. A caller builds a request with buildCVNavigateRequest,
 * may split it with cutCVNavigateRequest into requests of at most MAX_NAVIGATE_PATTERNS pattern
 * keys, and passes each response to one of the three updateSession methods. Those methods expect
 * response output keys shaped RELATIONS_QUERY__<id>__<relation name>, as the request builder
 * produced them.
 */
package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.enorelnav.services.ENOMAPSubPath;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateObject;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateOutputObject;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequest;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequestOrdersDefinition;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequestPatternTypeFilters;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequestPatternsDefinition;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequestPrimitive;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseCountObject;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseCountsOnly;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseCountsOnlyResult;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateResponseReturnMatchesResult;
import com.lanvebex.enorelnav.servicesv2.JSON.patterns.ENORelNavPatterns;
import com.lanvebex.enorelnav.servicesv2.JSON.patterns.ENORelNavPatternsCategory;
import com.lanvebex.enorelnav.servicesv2.JSON.patterns.ENORelNavPatternsClassicDefinition;
import com.lanvebex.enorelnav.servicesv2.JSON.patterns.ENORelNavPatternsDefinition;
import com.lanvebex.enorelnav.servicesv2.JSON.patterns.ENORelNavPatternsOrdersDefinition;
import com.lanvebex.enorelnav.servicesv2.JSON.patterns.ENORelNavPatternsQualityFilter;
import com.lanvebex.enorelnav.servicesv2.JSON.patterns.ENORelNavPatternsQuery;
import com.lanvebex.enorelnav.servicesv2.JSON.patterns.ENORelNavPatternsRelation;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavByTypeProfiles;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavByTypeProfilesType;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavProfiles;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavProfilesProfile;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavProfilesRelation;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavProfilesRole;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class ENORelNavBaseServices {

    /**
     * Folder paths are resolved through the class loader, so they are relative to the classpath
     * root; the two profile file names below are built from the first folder path.
     */
    private static final String PROFILES_FOLDER_PATH = "RIPE" + File.separator + "profiles" + File.separator;
    private static final String PATTERN_FOLDER_PATH = "RIPE" + File.separator + "patterns" + File.separator;

    private static final String ENORELNAV_JSON_PROFILES = PROFILES_FOLDER_PATH + "ENORelNav_Profiles.json";
    private static final String ENORELNAV_JSON_BY_TYPE_PROFILES = PROFILES_FOLDER_PATH + "ENORelNav_By_Type_Profiles.json";
    private static final String INTERNAL_DS_ROLE = "InternalDS";
    private static final String CSV_ROLE = "CSV";
    /**
     * Name of the relation that loadPatterns adds to the pattern set in code rather than from a
     * file. buildCVNavigateRequestForGetInstances asks for this pattern alone, and when responses
     * are applied it is handled as an instance navigation that never creates a relation entry
     * between its two endpoints.
     */
    private static final String INSTANCES_FROM = "internal_instances_from";
    /**
     * Parsed profiles, shared by all instances; null means not loaded yet or the last parse
     * failed, which is what isRolesAndProfilesJSONLoaded tests.
     */
    private static ENORelNavProfiles _profilesJSON = null;
    private static ENORelNavByTypeProfiles _byTypeProfilesJSON = null;
    private static ENORelNavPatterns _patternsJSON = null;
    /**
     * Lookup tables rebuilt by loadPatterns from the merged pattern list, keyed by relation or
     * category name; when a name repeats, the entry put last replaces the earlier ones.
     */
    private static Map<String, ENORelNavPatternsRelation> _relationsMap = null;
    private static Map<String, ENORelNavPatternsCategory> _categoriesMap = null;
    /**
     * Profile lookup by name, filled by loadRolesAndProfiles and used by getProfilesByRoles to
     * turn a role's profile names into profile objects.
     */
    private static Map<String, ENORelNavProfilesProfile> _profilesMap = null;
    /**
     * Relation lists keyed by the raw taxonomy string, read by getRelationsByTaxonomie; unlike the
     * other static fields it starts as an empty map rather than null.
     */
    private static Map<String, List<String>> _relationsByTaxonomies = new HashMap<>();

    /**
     * True when the environment variable exists at class initialisation, whatever its value, and
     * fixed from then on.
     */
    final static boolean odt_mod = (System.getenv("ADL_ODT_IN") != null);
    /**
     * Largest number of pattern keys that cutCVNavigateRequest places in one request.
     */
    final static int MAX_NAVIGATE_PATTERNS = 30;

    /**
     * Each configuration set is loaded only if its static field is still null, so later instances
     * reuse what an earlier one parsed. A set whose parse failed stays null and is attempted again
     * on the next construction.
     */
    public ENORelNavBaseServices() {
        if (!isRolesAndProfilesJSONLoaded())
            loadRolesAndProfiles();

        if (!isByTypeProfilesJSONLoaded())
            loadByTypeProfiles();

        if (!isPatternsJSONLoaded())
            loadPatterns();
    }

    public boolean isRolesAndProfilesJSONLoaded() {
        return _profilesJSON != null;
    }

    public boolean isByTypeProfilesJSONLoaded() {
        return _byTypeProfilesJSON != null;
    }

    public boolean isPatternsJSONLoaded() {
        return _patternsJSON != null;
    }

    /**
     * Reads the profiles resource and parses it with getNavProfilesFromJson. Only on success does
     * it publish the result and rebuild the name-indexed profile map; on a parse failure both
     * static fields keep their previous values.
     */
    public void loadRolesAndProfiles() {

        InputStream fis = null;
        ENORelNavProfiles profiles = null;
        JsonReader reader = null;
        fis = this.getClass().getClassLoader().getResourceAsStream(ENORELNAV_JSON_PROFILES);

        // The resource must hold a single JSON object at its root.
        reader = Json.createReader(fis);
        JsonObject json = reader.readObject();
        // The reader can be closed before the model is built because the whole document is already
        // held in the JsonObject.
        reader.close();
        profiles = getNavProfilesFromJson(json);
        if (profiles != null) {
            _profilesJSON = profiles;
            fis = null;
            // A new map replaces the old one; if two profiles share a name, the later one in the
            // JSON array wins.
            _profilesMap = new HashMap<>();
            for (ENORelNavProfilesProfile profile : _profilesJSON.getRelationsByProfiles()) {
                _profilesMap.put(profile.getName(), profile);
            }
        }

    }

    /**
     * Expects a root "roles" object that maps each role name to an object with a "profiles" string
     * array. It also expects a "profiles" array of objects with "name", "relations" and an
     * optional "nls", plus an optional "excluded_relations_in_All_Relations" string array. Any
     * missing required key or wrong value type throws inside the try; the message is printed and
     * null is returned, which the caller treats as not loaded.
     */
    private ENORelNavProfiles getNavProfilesFromJson(JsonObject json) {
        ENORelNavProfiles profiles = null;
        try {
            profiles = new ENORelNavProfiles();
            Map<String, ENORelNavProfilesRole> rolesMap = new HashMap<>();
            JsonObject jsonRoles = json.getJsonObject("roles");

            for (String key : jsonRoles.keySet()) {
                // Each role's profile names are copied in array order; duplicates are kept here
                // and collapse later in the set used by getProfilesByRoles.
                JsonArray jsonProfiles = jsonRoles.getJsonObject(key).getJsonArray("profiles");
                ENORelNavProfilesRole role = new ENORelNavProfilesRole();
                List<String> profilesForRole = new ArrayList<>();
                for (int i = 0; i < jsonProfiles.size(); i++) {
                    profilesForRole.add(jsonProfiles.getString(i));
                }
                role.setProfiles(profilesForRole);
                rolesMap.put(key, role);
            }
            List<ENORelNavProfilesProfile> profilesList = new ArrayList<>();
            JsonArray jsonProfiles = json.getJsonArray("profiles");
            for (int i = 0; i < jsonProfiles.size(); i++) {
                ENORelNavProfilesProfile profile = new ENORelNavProfilesProfile();
                JsonObject jsonProfile = jsonProfiles.getJsonObject(i);
                profile.setName(jsonProfile.getString("name"));
                List<ENORelNavProfilesRelation> relations = new ArrayList<>();
                JsonArray jsonRelations = jsonProfile.getJsonArray("relations");
                for (int j = 0; j < jsonRelations.size(); j++) {
                    ENORelNavProfilesRelation relation = new ENORelNavProfilesRelation();
                    JsonObject jsonRelation = jsonRelations.getJsonObject(j);
                    relation.setName(jsonRelation.getString("name"));
                    // "showdetail" is optional; when it is absent the relation's show-detail list
                    // is not set at all, rather than set to an empty list.
                    if (jsonRelation.containsKey("showdetail")) {
                        List<String> showDetail = new ArrayList<>();
                        JsonArray jsonShowDetail = jsonRelation.getJsonArray("showdetail");
                        for (int k = 0; k < jsonShowDetail.size(); k++) {
                            showDetail.add(jsonShowDetail.getString(k));
                        }
                        relation.setShowDetail(showDetail);
                    }
                    relations.add(relation);
                }
                profile.setRelations(relations);
                // A profile without "nls" gets no nls map set.
                if (jsonProfile.containsKey("nls")) {
                    Map<String, String> nlsMap = new HashMap<>();
                    JsonObject jsonNls = jsonProfile.getJsonObject("nls");
                    for (String key : jsonNls.keySet()) {
                        nlsMap.put(key, jsonNls.getString(key));
                    }
                    profile.setNls(nlsMap);
                }
                profilesList.add(profile);
            }
            // An absent key gives an empty exclusion list rather than none.
            List<String> excluded_relations_in_All_Relations = new ArrayList<>();
            if (json.containsKey("excluded_relations_in_All_Relations")) {
                JsonArray jsonExcludedRelationsInAllRelations = json.getJsonArray("excluded_relations_in_All_Relations");
                for (int i = 0; i < jsonExcludedRelationsInAllRelations.size(); i++) {
                    excluded_relations_in_All_Relations.add(jsonExcludedRelationsInAllRelations.getString(i));
                }
            }
            profiles.setProfilesByRoles(rolesMap);
            profiles.set_relationsByProfiles(profilesList);
            profiles.setExcludedRelationsInAllRelations(excluded_relations_in_All_Relations);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            profiles = null;
        }
        return profiles;
    }

    /**
     * Follows the same load-then-publish rule as loadRolesAndProfiles: the static field is set
     * only when parsing succeeds, so a failure leaves it null.
     */
    public void loadByTypeProfiles() {
        JsonReader reader = null;
        reader = Json.createReader(this.getClass().getClassLoader().getResourceAsStream(ENORELNAV_JSON_BY_TYPE_PROFILES));
        JsonObject json = reader.readObject();
        reader.close();
        reader = null;
        ENORelNavByTypeProfiles profiles = null;

        profiles = getNavByTypeProfilesFromJson(json);
        if (profiles != null) {
            _byTypeProfilesJSON = profiles;
        }

    }

    /**
     * Expects a root "profiles_by_type" array. Each entry has a "name", which is a type name or
     * "All_Types" as looked up by getRelationsByTaxonomie, and a "relations" array shaped like
     * profile relations. Any parse error prints its message and yields null.
     */
    private ENORelNavByTypeProfiles getNavByTypeProfilesFromJson(JsonObject json) {
        ENORelNavByTypeProfiles profiles = null;
        try {
            profiles = new ENORelNavByTypeProfiles();
            List<ENORelNavByTypeProfilesType> profilesList = new ArrayList<>();
            JsonArray jsonProfilesByType = json.getJsonArray("profiles_by_type");
            for (int i = 0; i < jsonProfilesByType.size(); i++) {
                ENORelNavByTypeProfilesType profile = new ENORelNavByTypeProfilesType();
                JsonObject jsonProfile = jsonProfilesByType.getJsonObject(i);
                profile.setName(jsonProfile.getString("name"));
                List<ENORelNavProfilesRelation> relations = new ArrayList<>();
                JsonArray jsonRelations = jsonProfile.getJsonArray("relations");
                for (int j = 0; j < jsonRelations.size(); j++) {
                    ENORelNavProfilesRelation relation = new ENORelNavProfilesRelation();
                    JsonObject jsonRelation = jsonRelations.getJsonObject(j);
                    relation.setName(jsonRelation.getString("name"));
                    if (jsonRelation.containsKey("showdetail")) {
                        List<String> showDetail = new ArrayList<>();
                        JsonArray jsonShowDetail = jsonRelation.getJsonArray("showdetail");
                        for (int k = 0; k < jsonShowDetail.size(); k++) {
                            showDetail.add(jsonShowDetail.getString(k));
                        }
                        relation.setShowDetail(showDetail);
                    }
                    relations.add(relation);
                }
                profile.setrelations(relations);
                profilesList.add(profile);
            }
            profiles.setProfilesByType(profilesList);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            profiles = null;
        }
        return profiles;
    }

    /**
     * Parses every file in the patterns folder and concatenates their relations and categories
     * into one pattern set. It then appends the synthetic internal_instances_from relation and
     * rebuilds both name maps. A file that cannot be read or parsed is reported on standard output
     * and skipped, so the others still load; if no file yields patterns, nothing is published and
     * the static fields stay null.
     */
    public void loadPatterns() {
        ENORelNavPatterns patterns = null;
        ENORelNavPatterns tmpPatterns;
        // The folder is found through the class loader and turned into a File so that its entries
        // can be listed.
        URL url = this.getClass().getClassLoader().getResource(PATTERN_FOLDER_PATH);
        File folder = null;
        try {
            folder = new File(url.toURI());
        } catch (URISyntaxException e) {
            folder = new File(url.getPath());
        }

        if (folder != null) {
            // listFiles gives no defined order, so the merge order across files is not fixed, and
            // neither is which duplicate relation name ends up in the map.
            for (final File fileEntry : folder.listFiles()) {
                try (InputStream fis = new FileInputStream(fileEntry)) {
                    try (JsonReader r = Json.createReader(fis)) {
                        // Each file must hold one JSON object in the shape getNavPatternsFromJson
                        // expects.
                        JsonObject json = r.readObject();
                        tmpPatterns = getNavPatternsFromJson(json);
                        // The first parsed file becomes the accumulator; each later file is
                        // appended through fresh list copies, so the accumulator never shares a
                        // list with another file's object.
                        if (patterns == null) {
                            patterns = tmpPatterns;
                        } else {
                            List<ENORelNavPatternsRelation> tmpRelationsList = new ArrayList<>(patterns.getRelations());
                            List<ENORelNavPatternsCategory> tmpCategoriesList = new ArrayList<>(patterns.getCategories());
                            tmpRelationsList.addAll(tmpPatterns.getRelations());
                            tmpCategoriesList.addAll(tmpPatterns.getCategories());
                            patterns.setRelations(tmpRelationsList);
                            patterns.setCategories(tmpCategoriesList);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("ERROR file " + fileEntry.getName() + ": " + e.getMessage());
                }

            }
        }
        // The synthetic relation has one query with one classic definition: it navigates "from"
        // over relations of type PLMInstance in return_rel mode. It is added after all files, so
        // it replaces a file-defined relation of the same name in the map.
        if (patterns != null) {
            ENORelNavPatternsRelation relationForAllInstances = new ENORelNavPatternsRelation();
            ENORelNavPatternsQuery queryForAllInstances = new ENORelNavPatternsQuery();
            ENORelNavPatternsClassicDefinition definitionForAllInstances = new ENORelNavPatternsClassicDefinition();
            ENORelNavPatternsQualityFilter qualityFilterForAllInstances = new ENORelNavPatternsQualityFilter();
            relationForAllInstances.setName(INSTANCES_FROM);
            definitionForAllInstances.setNavigationType("relation");
            qualityFilterForAllInstances.setRelType("PLMInstance");
            definitionForAllInstances.setQualityFilter(qualityFilterForAllInstances);
            definitionForAllInstances.setDirection("from");
            definitionForAllInstances.setMode("return_rel");
            queryForAllInstances.setDefinitions(Arrays.asList(definitionForAllInstances));
            relationForAllInstances.setQueries(Arrays.asList(queryForAllInstances));
            patterns.getRelations().add(relationForAllInstances);
            _patternsJSON = patterns;
            // Both maps are rebuilt from scratch on each load and include the synthetic relation.
            _relationsMap = new HashMap<>();
            _categoriesMap = new HashMap<>();
            for (ENORelNavPatternsRelation relation : _patternsJSON.getRelations()) {
                _relationsMap.put(relation.getName(), relation);
            }
            for (ENORelNavPatternsCategory category : _patternsJSON.getCategories()) {
                _categoriesMap.put(category.getName(), category);
            }
        }

    }

    /**
     * Builds the model of one pattern file. Each relation object is read key by key, and keys not
     * handled in the switch are ignored. Each "queries" entry must carry a "definition" array,
     * while keepTypes, removeTypes and attributes default to empty lists; categories are optional
     * at file level. Any exception, including one from a malformed definition, discards the whole
     * file by returning null.
     */
    private ENORelNavPatterns getNavPatternsFromJson(JsonObject json) {
        ENORelNavPatterns patterns = null;
        try {
            patterns = new ENORelNavPatterns();
            JsonArray jsonRelations = json.getJsonArray("relations");
            List<ENORelNavPatternsRelation> relations = new ArrayList<>();
            for (int i = 0; i < jsonRelations.size(); i++) {
                ENORelNavPatternsRelation relation = new ENORelNavPatternsRelation();
                JsonObject jsonRelation = jsonRelations.getJsonObject(i);
                // Switching over the present keys means an absent optional key is simply never
                // set, leaving the relation's default for that field.
                for (String key : jsonRelation.keySet()) {
                    switch (key) {
                    case "name":
                        relation.setName(jsonRelation.getString("name"));
                        break;
                    case "computepath":
                        relation.setComputePath(jsonRelation.getString("computepath"));
                        break;
                    case "instanceManagement":
                        relation.setIsInstanceMananagement(jsonRelation.getBoolean("instanceManagement"));
                        break;
                    case "reflexive":
                        relation.setIsReflexiveManaged(jsonRelation.getBoolean("reflexive"));
                        break;
                    case "nls":
                        JsonObject jsonNls = jsonRelation.getJsonObject("nls");
                        Map<String, String> nlsMap = new HashMap<>();
                        for (String id : jsonNls.keySet()) {
                            nlsMap.put(id, jsonNls.getString(id));
                        }
                        relation.setNls(nlsMap);
                        break;
                    case "queries":
                        JsonArray jsonQueries = jsonRelation.getJsonArray("queries");
                        List<ENORelNavPatternsQuery> queries = new ArrayList<>();
                        for (int j = 0; j < jsonQueries.size(); j++) {
                            ENORelNavPatternsQuery query = new ENORelNavPatternsQuery();
                            JsonObject jsonQuery = jsonQueries.getJsonObject(j);
                            List<ENORelNavPatternsDefinition> definitions = new ArrayList<>();
                            // Each element of "definition" becomes either a classic definition or
                            // an ordered group, as decided by
                            // convertToENORelNavPatternsDefinition.
                            JsonArray jsonDefinitions = jsonQuery.getJsonArray("definition");
                            for (int k = 0; k < jsonDefinitions.size(); k++) {
                                definitions.add(convertToENORelNavPatternsDefinition(jsonDefinitions.getJsonObject(k)));
                            }
                            List<String> keepTypes = new ArrayList<>();
                            if (jsonQuery.containsKey("keepTypes")) {
                                JsonArray jsonKeepTypes = jsonQuery.getJsonArray("keepTypes");
                                for (int k = 0; k < jsonKeepTypes.size(); k++) {
                                    keepTypes.add(jsonKeepTypes.getString(k));
                                }
                            }
                            List<String> removeTypes = new ArrayList<>();
                            if (jsonQuery.containsKey("removeTypes")) {
                                JsonArray jsonRemoveTypes = jsonQuery.getJsonArray("removeTypes");
                                for (int k = 0; k < jsonRemoveTypes.size(); k++) {
                                    removeTypes.add(jsonRemoveTypes.getString(k));
                                }
                            }
                            List<String> attributes = new ArrayList<>();
                            if (jsonQuery.containsKey("attributes")) {
                                JsonArray jsonAttributes = jsonQuery.getJsonArray("attributes");
                                for (int k = 0; k < jsonAttributes.size(); k++) {
                                    attributes.add(jsonAttributes.getString(k));
                                }
                            }
                            query.setAttributes(attributes);
                            query.setKeepTypesList(keepTypes);
                            query.setRemoveTypes(removeTypes);
                            query.setDefinitions(definitions);
                            queries.add(query);
                        }
                        relation.setQueries(queries);
                        break;
                    case "keepInputTypes":
                        JsonArray jsonKeepInputTypes = jsonRelation.getJsonArray("keepInputTypes");
                        List<String> keepInputTypes = new ArrayList<>();
                        for (int k = 0; k < jsonKeepInputTypes.size(); k++) {
                            keepInputTypes.add(jsonKeepInputTypes.getString(k));
                        }
                        relation.setKeepInputTypes(keepInputTypes);
                        break;
                    case "display_name_attributes":
                        JsonArray jsonDisplayNameAttributes = jsonRelation.getJsonArray("display_name_attributes");
                        List<String> displayNameAttributes = new ArrayList<>();
                        for (int k = 0; k < jsonDisplayNameAttributes.size(); k++) {
                            displayNameAttributes.add(jsonDisplayNameAttributes.getString(k));
                        }
                        relation.setDisplay_name_attributes(displayNameAttributes);
                        break;
                    }
                }
                relations.add(relation);
            }
            patterns.setRelations(relations);
            // A category without "nls" gets no nls map set.
            if (json.containsKey("categories")) {
                JsonArray jsonCategories = json.getJsonArray("categories");
                List<ENORelNavPatternsCategory> categories = new ArrayList<>();
                for (int i = 0; i < jsonCategories.size(); i++) {
                    JsonObject jsonCategory = jsonCategories.getJsonObject(i);
                    ENORelNavPatternsCategory category = new ENORelNavPatternsCategory();
                    category.setName(jsonCategory.getString("name"));
                    Map<String, String> nlsMap = new HashMap<>();
                    if (jsonCategory.containsKey("nls")) {
                        JsonObject jsonNls = jsonCategory.getJsonObject("nls");
                        for (String id : jsonNls.keySet()) {
                            nlsMap.put(id, jsonNls.getString(id));
                        }
                        category.setNls(nlsMap);
                    }
                    categories.add(category);
                }
                patterns.setCategories(categories);

            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            patterns = null;
        }
        return patterns;
    }

    /**
     * Converts one definition object. An object that has its own "definition" array becomes an
     * ordered group; its children are converted recursively and cast to the classic type, so a
     * child with a nested "definition" key throws and the caller rejects the whole file. Any other
     * object becomes a classic definition, taking navigationType, direction, mode,
     * navigate_rel_rel and qualityFilter when present. An "iteration" value applies to either
     * kind.
     */
    private ENORelNavPatternsDefinition convertToENORelNavPatternsDefinition(JsonObject jsonObject) {
        ENORelNavPatternsDefinition definition = null;
        if (jsonObject.containsKey("definition")) {
            definition = new ENORelNavPatternsOrdersDefinition();
            JsonArray jsonDefinitions = jsonObject.getJsonArray("definition");
            List<ENORelNavPatternsClassicDefinition> definitions = new ArrayList<>();
            for (int i = 0; i < jsonDefinitions.size(); i++) {
                ENORelNavPatternsClassicDefinition tmpDef = new ENORelNavPatternsClassicDefinition();
                tmpDef = (ENORelNavPatternsClassicDefinition) convertToENORelNavPatternsDefinition(jsonDefinitions.getJsonObject(i));
                definitions.add(tmpDef);
            }
            ((ENORelNavPatternsOrdersDefinition) definition).setDefinitions(definitions);
        } else {
            definition = new ENORelNavPatternsClassicDefinition();
            for (String key : jsonObject.keySet()) {
                switch (key) {
                case "navigationType":
                    ((ENORelNavPatternsClassicDefinition) definition).setNavigationType(jsonObject.getString("navigationType"));
                    break;
                case "direction":
                    ((ENORelNavPatternsClassicDefinition) definition).setDirection(jsonObject.getString("direction"));
                    break;
                case "mode":
                    ((ENORelNavPatternsClassicDefinition) definition).setMode(jsonObject.getString("mode"));
                    break;
                case "navigate_rel_rel":
                    ((ENORelNavPatternsClassicDefinition) definition).setNavigationRelRel(jsonObject.getString("navigate_rel_rel"));
                    break;
                // Every quality filter field is optional; an absent key leaves that field unset.
                // convertClassicDefinitionToPrimitive tests each value against null before adding
                // it to the request filter.
                case "qualityFilter":
                    JsonObject jsonQualityFilter = jsonObject.getJsonObject("qualityFilter");
                    ENORelNavPatternsQualityFilter qualityFilter = new ENORelNavPatternsQualityFilter();
                    if (jsonQualityFilter.containsKey("rel_type"))
                        qualityFilter.setRelType(jsonQualityFilter.getString("rel_type"));
                    if (jsonQualityFilter.containsKey("bo_type"))
                        qualityFilter.setBOType(jsonQualityFilter.getString("bo_type"));
                    if (jsonQualityFilter.containsKey("role"))
                        qualityFilter.setRole(jsonQualityFilter.getString("role"));
                    if (jsonQualityFilter.containsKey("semantics"))
                        qualityFilter.setSemantics(jsonQualityFilter.getString("semantics"));
                    if (jsonQualityFilter.containsKey("sr_id"))
                        qualityFilter.setSRId(jsonQualityFilter.getString("sr_id"));
                    if (jsonQualityFilter.containsKey("path_type"))
                        qualityFilter.setPathType(jsonQualityFilter.getString("path_type"));
                    // Attribute conditions are kept as raw JsonObjects and passed into the request
                    // filter unchanged.
                    if (jsonQualityFilter.containsKey("bo_attributes")) {
                        List<JsonObject> objectToAdd = new ArrayList<>();
                        JsonArray jsonBOAttributes = jsonQualityFilter.getJsonArray("bo_attributes");
                        for (int i = 0; i < jsonBOAttributes.size(); i++) {
                            objectToAdd.add(jsonBOAttributes.getJsonObject(i));
                        }
                        qualityFilter.setBOAttributes(objectToAdd);
                    }
                    if (jsonQualityFilter.containsKey("rel_attributes")) {
                        List<JsonObject> objectToAdd = new ArrayList<>();
                        JsonArray jsonRelAttributes = jsonQualityFilter.getJsonArray("rel_attributes");
                        for (int i = 0; i < jsonRelAttributes.size(); i++) {
                            objectToAdd.add(jsonRelAttributes.getJsonObject(i));
                        }
                        qualityFilter.setRelAttributes(objectToAdd);
                    }
                    ((ENORelNavPatternsClassicDefinition) definition).setQualityFilter(qualityFilter);
                    break;
                }
            }
        }
        // Iteration is read as an int; without it the definition keeps its default, which
        // buildCVNavigateRequest copies into the request as is.
        if (jsonObject.containsKey("iteration")) {
            definition.setIteration(jsonObject.getInt("iteration"));
        }

        return definition;
    }

    /**
     * Role names in the order of the map's key set, or an empty list when profiles are not loaded.
     */
    public List<String> getRoles() {
        List<String> roles = new ArrayList<>();
        if (_profilesJSON != null) {
            for (String role : _profilesJSON.getProfilesByRoles().keySet()) {
                roles.add(role);
            }
        }
        return roles;
    }

    public List<String> getProfiles() {
        List<String> profiles = new ArrayList<>();
        if (_profilesJSON != null) {
            for (ENORelNavProfilesProfile profile : _profilesJSON.getRelationsByProfiles()) {
                profiles.add(profile.getName());
            }
        }
        return profiles;
    }

    /**
     * Collects the union of profile names for the given roles, looking up role InternalDS as CSV,
     * then resolves each name to its profile object. Unknown roles and names with no matching
     * profile are skipped, and duplicates across roles appear once. The result follows HashSet
     * order, not input order. Example: roles ["InternalDS"], with CSV mapped to ["A","B"], returns
     * the profiles named A and B.
     */
    public List<ENORelNavProfilesProfile> getProfilesByRoles(List<String> roles) {
        List<ENORelNavProfilesProfile> profiles = new ArrayList<>();
        Set<String> profilesSet = new HashSet<>();
        if (_profilesJSON != null && _profilesMap != null) {
            Map<String, ENORelNavProfilesRole> profilesByRoles = _profilesJSON.getProfilesByRoles();
            for (String role : roles) {
                // Reassigning the loop variable only changes the lookup key; the caller's list is
                // left as it was.
                if (role.equals(INTERNAL_DS_ROLE)) {
                    role = CSV_ROLE;
                }

                if (profilesByRoles.containsKey(role)) {

                    profilesSet.addAll(profilesByRoles.get(role).getProfiles());
                }
            }
            for (String profile : profilesSet) {
                if (_profilesMap.containsKey(profile)) {
                    profiles.add(_profilesMap.get(profile));
                }
            }
        }
        return profiles;
    }

    /**
     * Returns the exclusion list held by the loaded profiles, or a new empty list when profiles
     * are not loaded.
     */
    public List<String> getExcludedRelationsInAllRelationMode() {
        List<String> excluded_relations_in_All_Relations = new ArrayList<>();
        if (_profilesJSON != null) {
            excluded_relations_in_All_Relations = _profilesJSON.getExcludedRelationsInAllRelations();
        }
        return excluded_relations_in_All_Relations;
    }

    /**
     * Only the first by-type profile whose name equals the type contributes. Relation names are
     * deduplicated and returned in HashSet order, and an unknown type or unloaded data gives an
     * empty list.
     */
    public List<String> getRelationsByType(String type) {
        Set<String> relations = new HashSet<>();
        if (_byTypeProfilesJSON != null) {
            for (ENORelNavByTypeProfilesType profile : _byTypeProfilesJSON.getProfilesByType()) {
                if (profile.getName().equals(type)) {
                    for (ENORelNavProfilesRelation relation : profile.getRelations()) {
                        relations.add(relation.getName());
                    }
                    break;
                }
            }
        }
        return new ArrayList<>(relations);
    }

    /**
     * These getters hand out the shared static objects, so a caller that modifies them changes
     * what every instance sees.
     */
    public ENORelNavPatterns getPatterns() {
        return _patternsJSON;
    }

    public Map<String, ENORelNavPatternsRelation> getPatternsRelationMap() {
        return _relationsMap;
    }

    public Map<String, ENORelNavPatternsCategory> getPatternsCategoriesMap() {
        return _categoriesMap;
    }

    /**
     * Walks every by-type profile in order and keeps the first relation object seen for each name,
     * so a relation's showdetail comes from the first type that lists it.
     */
    public List<ENORelNavProfilesRelation> getPatternsFromByTypeProfiles() {
        List<ENORelNavProfilesRelation> patterns = new ArrayList<>();
        Set<String> patternsName = new HashSet<>();
        if (_byTypeProfilesJSON != null) {
            for (ENORelNavByTypeProfilesType profile : _byTypeProfilesJSON.getProfilesByType()) {
                for (ENORelNavProfilesRelation relation : profile.getRelations()) {
                    String name = relation.getName();
                    if (!patternsName.contains(name)) {
                        patternsName.add(name);
                        patterns.add(relation);
                    }

                }
            }
        }
        return patterns;
    }

    /**
     * Same first-wins walk as getPatternsFromByTypeProfiles, but names in the profiles file's
     * exclusion list are dropped. The result is empty unless both configuration sets are loaded.
     */
    public List<ENORelNavProfilesRelation> getPatternsFromByTypeProfilesWithoutExcludedPatterns() {
        List<ENORelNavProfilesRelation> patterns = new ArrayList<>();
        Set<String> patternsName = new HashSet<>();
        if (_byTypeProfilesJSON != null && _profilesJSON != null) {
            List<ENORelNavByTypeProfilesType> profilesTypes = _byTypeProfilesJSON.getProfilesByType();
            List<String> excludedProfiles = _profilesJSON.getExcludedRelationsInAllRelations();
            for (ENORelNavByTypeProfilesType profile : profilesTypes) {
                for (ENORelNavProfilesRelation relation : profile.getRelations()) {
                    String name = relation.getName();
                    if (!patternsName.contains(name) && !excludedProfiles.contains(name)) {
                        patternsName.add(name);
                        patterns.add(relation);

                    }

                }
            }
        }
        return patterns;
    }

    /**
     * A new mutable list on every call, so a caller may change it without affecting other callers.
     */
    public List<String> getDefaultAttributeList() {
        List<String> defaultAttributes = new ArrayList<>(Arrays.asList("ds6w:responsible", "ds6w:identifier", "ds6w:modified", "ds6w:label",
                "ds6w:type", "ds6w:businessType", "ds6w:globaltype", "revision", "taxonomies", "cestamp", "ds6wg:revision", "ds6w:status",
                "owner", "ds6w:project", "ds6w:dataSource"));
        return defaultAttributes;
    }

    /**
     * Also a new list on each call.
     */
    public List<String> getPublicationsPatterns() {
        List<String> defaultPatterns = new ArrayList<>(Arrays.asList("v6_port_owner_to", "v6_port_owner_from", "v6_import_from", "v6_import_to",
                "v6_publication_from", "v6_publication_to", "v6_input_to", "v6_input_from"));

        return defaultPatterns;
    }

    /**
     * Turns named patterns into one navigate request. Each query of each known pattern becomes one
     * patterns-map entry, whose definitions refer either to one primitive by primitive id or to an
     * ordered group by order id with isAnOrder set. Primitives and order groups are numbered from
     * 1 on separate counters across the whole request, and unknown pattern names are skipped.
     * Example: pattern "p", whose query holds a classic definition and an order of two classics,
     * gives primitives 1, 2 and 3, orders {"1": [2, 3]}, and key RELATIONS_QUERY__3__p.
     */
    public CVNavigateRequest buildCVNavigateRequest(List<String> inputPhids, List<String> patternsToUse, List<String> attributesToUse,
            String flag, boolean withGhostObjects) {
        // Types that every query excludes in addition to its own removeTypes.
        List<String> typesToNotReturn = new ArrayList<>(Arrays.asList("XCADAssemblyRepReference", "XCADAssemblyRepInstance",
                "SIMObjSimulationCategoryReference", "SIMObjSimulationCategoryInstance", "LPPrivateRepReference", "LPPrivateRepInstance",
                "DMUValidationReviewInstance", "DMUValidationReviewReference"));

        List<String> patternsList = patternsToUse;
        List<Object> primitives = new ArrayList<>();
        Map<String, List<CVNavigateRequestOrdersDefinition>> orders = new HashMap<>();
        Map<String, List<CVNavigateRequestPatternsDefinition>> CVNavigateRequestDefinition = new HashMap<>();
        Map<String, CVNavigateRequestPatternTypeFilters> typefilters = new HashMap<>();
        // The caller's list is copied; this copy grows as each query's attributes are merged in.
        List<String> attributes = new ArrayList<>(attributesToUse);

        int countPrimitiveId = 0;
        int countOrderId = 0;
        if (_patternsJSON != null) {
            for (String pattern : patternsList) {
                if (_relationsMap.containsKey(pattern)) {
                    ENORelNavPatternsRelation relationPattern = _relationsMap.get(pattern);
                    for (ENORelNavPatternsQuery query : relationPattern.getQueries()) {
                        List<ENORelNavPatternsDefinition> queryDefinitions = query.getDefinitions();
                        List<String> keepTypes = query.getKeepTypesList();
                        List<String> removeTypes = query.getRemoveTypes();
                        List<String> queryAttributes = query.getAttributes();
                        List<CVNavigateRequestPatternsDefinition> requestsDefinition = new ArrayList<>();

                        for (ENORelNavPatternsDefinition definition : queryDefinitions) {
                            CVNavigateRequestPatternsDefinition def = new CVNavigateRequestPatternsDefinition();
                            // Starting value only; both branches below replace it with the
                            // definition's own iteration.
                            int iteration = 1;
                            if (definition instanceof ENORelNavPatternsOrdersDefinition) {
                                ENORelNavPatternsOrdersDefinition orderDef = (ENORelNavPatternsOrdersDefinition) definition;
                                List<CVNavigateRequestOrdersDefinition> tmpOrder = new ArrayList<>();
                                // Every child of an ordered group becomes its own primitive, and
                                // the group records, in sequence, each child's primitive id with
                                // that child's iteration.
                                for (ENORelNavPatternsClassicDefinition tmpDef : orderDef.getDefinitions()) {
                                    CVNavigateRequestPrimitive classicPrimitive = convertClassicDefinitionToPrimitive(tmpDef,
                                            relationPattern.isInstanceMananagement());
                                    countPrimitiveId++;
                                    classicPrimitive.setId(countPrimitiveId);
                                    Map<String, CVNavigateRequestPrimitive> classicPrimitiveMap = new HashMap<>();
                                    // Each primitives element is a one-entry map from the
                                    // primitive sort, such as navigate_from_rel, to the primitive;
                                    // cutCVNavigateRequest reads that single entry back to find
                                    // the id.
                                    classicPrimitiveMap.put(classicPrimitive.getPrimitiveSort(), classicPrimitive);
                                    primitives.add(classicPrimitiveMap);
                                    CVNavigateRequestOrdersDefinition ordersDef = new CVNavigateRequestOrdersDefinition();
                                    ordersDef.setId(classicPrimitive.getId());
                                    ordersDef.setIter(tmpDef.getIteration());
                                    tmpOrder.add(ordersDef);

                                }
                                // Order ids come from a separate counter, so order 1 and primitive
                                // 1 can coexist; isAnOrder tells which space an id belongs to.
                                countOrderId++;
                                orders.put(String.valueOf(countOrderId), tmpOrder);
                                iteration = orderDef.getIteration();
                                def.setIsAnOrder(true);
                                def.setId(countOrderId);
                            } else {
                                ENORelNavPatternsClassicDefinition classicDef = (ENORelNavPatternsClassicDefinition) definition;
                                CVNavigateRequestPrimitive classicPrimitive = convertClassicDefinitionToPrimitive(classicDef,
                                        relationPattern.isInstanceMananagement());
                                countPrimitiveId++;
                                classicPrimitive.setId(countPrimitiveId);
                                Map<String, CVNavigateRequestPrimitive> classicPrimitiveMap = new HashMap<>();
                                classicPrimitiveMap.put(classicPrimitive.getPrimitiveSort(), classicPrimitive);
                                primitives.add(classicPrimitiveMap);
                                iteration = classicDef.getIteration();
                                def.setId(countPrimitiveId);
                            }

                            def.setIter(iteration);
                            requestsDefinition.add(def);
                        }
                        // The key uses the primitive counter after this query's definitions, so
                        // keys stay distinct as long as every query adds at least one primitive.
                        // The relation name is the third "__" part, which the update methods read
                        // back.
                        String patterns = "RELATIONS_QUERY__" + countPrimitiveId + "__" + pattern;
                        CVNavigateRequestDefinition.put(patterns, requestsDefinition);
                        CVNavigateRequestPatternTypeFilters tmpPTF = new CVNavigateRequestPatternTypeFilters();
                        tmpPTF.setTypesToReturn(new ArrayList<>(keepTypes));
                        // LinkedHashSet keeps the fixed exclusions first and drops repeats coming
                        // from removeTypes.
                        Set<String> mergeDiffTypes = new LinkedHashSet<>(typesToNotReturn);
                        mergeDiffTypes.addAll(removeTypes);
                        tmpPTF.setTypesToNotReturn(new ArrayList<>(mergeDiffTypes));
                        // Attributes accumulate over all queries of all patterns, so the final
                        // request asks for their union in first-seen order.
                        Set<String> mergeAttributes = new LinkedHashSet<>(attributes);
                        mergeAttributes.addAll(queryAttributes);
                        // Asking for ds6w:reserved also pulls in ds6w:reservedBy.
                        if (mergeAttributes.contains("ds6w:reserved")) {
                            mergeAttributes.add("ds6w:reservedBy");
                        }
                        attributes = new ArrayList<>(mergeAttributes);
                        typefilters.put(patterns, tmpPTF);

                    }
                }

            }
        }

        CVNavigateRequest request = new CVNavigateRequest();
        request.setInputPhids(inputPhids);
        request.setFlags(new ArrayList<>(Arrays.asList(flag)));
        request.setPrimitives(primitives);
        // Orders are set only when at least one ordered group exists; otherwise the request keeps
        // its default orders value.
        if (orders.size() > 0)
            request.setOrders(orders);
        request.setPatterns(CVNavigateRequestDefinition);
        request.setPatternTypeFilters(typefilters);
        request.setAttributes(attributes);
        request.setWithGhostObjects(withGhostObjects);

        return request;
    }

    /**
     * Maps a classic definition to a request primitive, lower-casing the navigation type so that
     * "Relation", "SR" and "Path" also match. "relation" filters on rel_type, bo_type and the
     * attribute lists, "sr" filters on semantics, role and sr_id, and "path" uses the sr primitive
     * with only a path type. Any other type leaves relOrSR empty and returns a primitive with
     * nothing set. The navigation type is always dereferenced, and the quality filter is
     * dereferenced for the three known types.
     */
    private CVNavigateRequestPrimitive convertClassicDefinitionToPrimitive(ENORelNavPatternsClassicDefinition definition,
            boolean isinstanceManagement) {
        CVNavigateRequestPrimitive navigatePrimitive = new CVNavigateRequestPrimitive();
        ENORelNavPatternsQualityFilter qualityFilter = definition.getQualityFilter();
        String sector = definition.getNavigationType().toLowerCase();
        String direction = definition.getDirection();
        String path_type = null;

        String relOrSR = "";
        Map<String, Object> filter = new HashMap<>();
        if (sector.equals("relation")) {
            relOrSR = "rel";
            String relType = qualityFilter.getRelType();
            String boType = qualityFilter.getBOType();
            List<JsonObject> relAttrs = qualityFilter.getRelAttributes();
            List<JsonObject> boAttrs = qualityFilter.getBOAttributes();
            if (relType != null) {
                // Single values are wrapped in one-element lists; for example, the synthetic
                // instance relation yields {"rel_type": ["PLMInstance"]}.
                filter.put("rel_type", new ArrayList<>(Arrays.asList(relType)));
            }
            if (boType != null) {
                filter.put("bo_type", new ArrayList<>(Arrays.asList(boType)));
            }
            if (relAttrs != null) {
                filter.put("rel_attrs", relAttrs);
            }
            if (boAttrs != null) {
                filter.put("bo_attrs", boAttrs);
            }
        } else if (sector.equals("sr")) {
            relOrSR = "sr";
            String semantics = qualityFilter.getSemantics();
            String role = qualityFilter.getRole();
            String srId = qualityFilter.getSRId();
            if (semantics != null) {
                filter.put("semantics", new ArrayList<>(Arrays.asList(semantics)));
            }
            if (role != null) {
                filter.put("role", new ArrayList<>(Arrays.asList(role)));
            }
            if (srId != null) {
                filter.put("sr_id", new ArrayList<>(Arrays.asList(srId)));
            }
        } else if (sector.equals("path")) {
            relOrSR = "sr";
            String pathType = qualityFilter.getPathType();

            if (pathType != null) {
                path_type = pathType;
            }
        }

        if (!relOrSR.isEmpty()) {
            // Sort name is built from direction and sector; for example, direction "to" with
            // navigation type "sr" or "path" gives navigate_to_sr.
            String primitiveSort = "navigate_" + direction + "_" + relOrSR;
            String mode = definition.getMode();
            if (relOrSR.equals("rel")) {
                // For a pattern flagged for instance management, the definition's mode is replaced
                // by return_rel whatever it was.
                if (isinstanceManagement) {
                    mode = "return_rel";
                }
                navigatePrimitive.setNavigateRelRel(definition.getNavigationRelRel());
            }

            navigatePrimitive.setPrimitiveSort(primitiveSort);
            navigatePrimitive.setMode(mode);
            navigatePrimitive.setFilter(filter);
            // Type is non-null only for path definitions that carry a path type.
            navigatePrimitive.setType(path_type);
        }
        return navigatePrimitive;
    }

    /**
     * Requests only the synthetic internal_instances_from pattern, with flag returnMatches and
     * without ghost objects; the update methods then treat its results as instance links.
     */
    public CVNavigateRequest buildCVNavigateRequestForGetInstances(List<String> inputPhids, List<String> attributesToUse) {
        return buildCVNavigateRequest(inputPhids, Arrays.asList(INSTANCES_FROM), attributesToUse, "returnMatches", false);
    }

    /**
     * Returns the relations for a slash-separated taxonomy string: each segment is looked up as a
     * type, and the relations of "All_Types" are always added. Example: "A/B" gives the union of
     * the relations for A, B and All_Types, deduplicated and in HashSet order. A null or empty
     * string gives an empty list, and a string already in _relationsByTaxonomies returns the
     * stored list directly.
     */
    public List<String> getRelationsByTaxonomie(String taxonomies) {
        List<String> relations = new ArrayList<>();
        Set<String> tmpRelations = new HashSet<>();
        if (taxonomies != null && !taxonomies.isEmpty()) {
            if (_relationsByTaxonomies.containsKey(taxonomies)) {
                relations = _relationsByTaxonomies.get(taxonomies);
            } else {
                String[] tmpTaxonomies = taxonomies.split("/");
                for (String str : tmpTaxonomies) {
                    tmpRelations.addAll(getRelationsByType(str));
                }
                tmpRelations.addAll(getRelationsByType("All_Types"));
                relations = new ArrayList<>(tmpRelations);
            }
        }
        return relations;
    }

    /**
     * Splits a request into parts of at most MAX_NAVIGATE_PATTERNS pattern keys, each carrying
     * only the primitives and order groups that its keys refer to. Attributes, flags, inputs and
     * the ghost flag are passed to every part as is, and each part gets a label with the current
     * time. As each part is built, its keys are also removed from the maps returned by the
     * original request's getters. A request with no pattern keys yields an empty list.
     */
    public List<CVNavigateRequest> cutCVNavigateRequest(CVNavigateRequest originRequest) {
        List<CVNavigateRequest> cutRequests = new ArrayList<>();
        Map<String, List<CVNavigateRequestPatternsDefinition>> definitions = originRequest.getPatterns();
        Map<String, CVNavigateRequestPatternTypeFilters> typeFilters = originRequest.getPatternTypeFilters();
        // Keys are taken from the map's key set, so which patterns share a part depends on that
        // set's order, not on the order in which they were built.
        ArrayList<List<String>> cutCVNavigateRequestKey = cut(new ArrayList<>(definitions.keySet()), MAX_NAVIGATE_PATTERNS);
        List<Object> primitivesList = originRequest.getPrimitives();
        Map<String, List<CVNavigateRequestOrdersDefinition>> ordersList = originRequest.getOrders();

        for (List<String> keys : cutCVNavigateRequestKey) {
            CVNavigateRequest request = new CVNavigateRequest();
            Date date = new Date();
            // A new formatter is made for each part; parts built within the same second share a
            // label.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            String label = sdf.format(date);
            request.setLabel("Relational Explorer-" + label);
            request.setAttributes(originRequest.getAttributes());
            request.setFlags(originRequest.getFlags());
            request.setInputPhids(originRequest.getInputPhids());
            request.setWithGhostObjects(originRequest.getWithGhostObjects());

            // Copies of the remaining maps are trimmed to this part's keys; earlier parts' keys
            // are already gone from the sources, so each copy holds only the current part.
            Map<String, List<CVNavigateRequestPatternsDefinition>> tmpDefinition = new HashMap<>(definitions);
            Map<String, CVNavigateRequestPatternTypeFilters> tmpTypeFilters = new HashMap<>(typeFilters);

            tmpDefinition.keySet().retainAll(keys);
            tmpTypeFilters.keySet().retainAll(keys);
            definitions.keySet().removeAll(keys);
            typeFilters.keySet().removeAll(keys);

            request.setPatterns(tmpDefinition);
            request.setPatternTypeFilters(tmpTypeFilters);

            // Collects the primitive ids this part needs: direct primitive references, plus every
            // primitive listed in any referenced order group.
            List<Integer> cutPrimitiveId = new ArrayList<>();
            List<Integer> cutOrdersId = new ArrayList<>();
            for (String key : tmpDefinition.keySet()) {
                List<CVNavigateRequestPatternsDefinition> patternsDefinition = tmpDefinition.get(key);
                for (CVNavigateRequestPatternsDefinition def : patternsDefinition) {
                    if (def.isAnOrder()) {
                        cutOrdersId.add(def.getId());
                    } else {
                        cutPrimitiveId.add(def.getId());
                    }
                }
            }
            Map<String, List<CVNavigateRequestOrdersDefinition>> tmpOrders = new HashMap<>();

            for (Integer orderId : cutOrdersId) {
                String orderIdStr = String.valueOf(orderId);
                // An order id here comes from an isAnOrder definition, and buildCVNavigateRequest
                // sets orders whenever it creates one.
                List<CVNavigateRequestOrdersDefinition> orderDef = ordersList.get(orderIdStr);
                for (CVNavigateRequestOrdersDefinition tmpOrderDef : orderDef) {
                    cutPrimitiveId.add(tmpOrderDef.getId());

                }
                // The group's list is put into the part as obtained, without copying.
                tmpOrders.put(orderIdStr, orderDef);
            }

            request.setOrders(tmpOrders);

            List<Object> primitives = new ArrayList<>();
            for (Object primitiveObj : primitivesList) {
                // Relies on each element being the one-entry map built by buildCVNavigateRequest;
                // the entry's primitive id decides whether the element belongs to this part.
                Map<String, CVNavigateRequestPrimitive> primitiveMap = (Map<String, CVNavigateRequestPrimitive>) primitiveObj;
                Entry<String, CVNavigateRequestPrimitive> primitiveEntry = primitiveMap.entrySet().stream().findFirst().get();

                int primId = primitiveEntry.getValue().getId();
                // Kept primitives stay in their original order.
                if (cutPrimitiveId.contains(primId)) {
                    primitives.add(primitiveObj);
                }
            }

            request.setPrimitives(primitives);

            cutRequests.add(request);
        }
        return cutRequests;
    }

    /**
     * Splits a list into consecutive slices of n items, the last possibly shorter, with the slice
     * count rounded up from size over n. Example: 65 keys with n = 30 give 3 slices, holding items
     * 0 to 29, 30 to 59 and 60 to 64, because item i goes to slice i / n. An empty list gives no
     * slices.
     */
    private ArrayList<List<String>> cut(List<String> originalList, int n) {
        int listSize = originalList.size();
        int numberSubList = listSize / n;
        if ((listSize % n) != 0) {
            numberSubList++;
        }

        final ArrayList<List<String>> listOfSubList = new ArrayList<List<String>>(numberSubList);
        for (int i = 0; i < numberSubList; i++) {

            listOfSubList.add(new ArrayList<String>());
        }

        for (int i = 0; i < listSize; i++) {
            int currentSubListNumber = i / n;
            String currentItem = originalList.get(i);
            listOfSubList.get(currentSubListNumber).add(currentItem);
        }
        return listOfSubList;
    }

    /**
     * Applies a returnMatches response to the session and returns the physical ids of every output
     * object. Each output key is parsed back into relation name and direction, and keys whose
     * relation is not in the pattern map are ignored. For each output object the session gains the
     * object plus one of three things, depending on what the response carries: a plain link from
     * the input, an instance link, or a directed relation with display attributes.
     */
    public Set<String> updateSessionWithNavigateResponse(ENOMapSession session, CVNavigateResponse response) {
        Set<String> cvPhids = new HashSet<>();
        Map<String, ENORelNavPatternsRelation> relationsMap = getPatternsRelationMap();
        for (CVNavigateResponseReturnMatchesResult entry : response.getResults()) {
            CVNavigateObject inputObject = entry.getInputObject();
            String inputPhid = inputObject.getPhysicalId();
            session.addAndGetMapObject(inputPhid, inputObject.getCustomAttributes(), true);
            for (Entry<String, List<CVNavigateOutputObject>> output : entry.getOutputs().entrySet()) {
                // Output keys look like RELATIONS_QUERY__<id>__<relation name>
                String key = output.getKey();
                // For RELATIONS_QUERY__3__v6_import_from the split yields three parts, and index 2
                // is v6_import_from.
                String[] keyValues = key.split("__");
                String relName = keyValues[2];
                // The last '_' segment of the relation name gives the navigation direction
                String direction = relName.substring(relName.lastIndexOf('_') + 1);
                ENORelNavPatternsRelation relationPattern = (relationsMap.containsKey(relName)) ? relationsMap.get(relName) : null;
                if (relationPattern == null) {
                    continue;
                }
                // Every output object is added to the session and its id returned, even when no
                // relation is recorded for it below.
                for (CVNavigateOutputObject obj : output.getValue()) {
                    String phid = obj.getPhysicalId();
                    Map<String, Object> attrs = obj.getCustomAttributes();
                    ENOMapObject mapObj = session.addAndGetMapObject(phid, attrs, true);
                    cvPhids.add(mapObj.getPhysicalId());
                    CVNavigateObject fromObject = obj.getFromObject();
                    CVNavigateObject toObject = obj.getToObject();
                    String from = null;
                    String to = null;

                    // When the response lacks either endpoint, only a link named after the
                    // relation, from the input object to the output object, is recorded.
                    if (fromObject == null || toObject == null) {
                        session.addAndGetMapRelation(new ENOMapRelation(inputPhid, phid, relName));
                        continue;
                    }
                    String fromPhid = fromObject.getPhysicalId();
                    session.addAndGetMapObject(fromPhid, fromObject.getCustomAttributes(), true);
                    String toPhid = toObject.getPhysicalId();
                    ENOMapObject toMapObject = session.addAndGetMapObject(toPhid, toObject.getCustomAttributes(), true);
                    // Instance-style handling, with the output object as the instance. Direction
                    // "from" runs the relation from the instance to fromPhid, and "to" runs it
                    // from fromPhid to the instance; any other direction leaves both ends null. In
                    // every case the instance is registered on the to object, and the output
                    // object's reference is set to toPhid.
                    if (relationPattern.isInstanceMananagement() || relName.equals(INSTANCES_FROM)) {
                        if (direction.equals("from")) {
                            from = phid;
                            to = fromPhid;
                        } else if (direction.equals("to")) {
                            from = fromPhid;
                            to = phid;
                        }
                        toMapObject.addInstances(phid);
                        mapObj.setReference(toPhid);
                        // The synthetic instances relation records only the instance link and the
                        // reference, with no relation entry between the endpoints.
                        if (!relName.equals(INSTANCES_FROM)) {
                            session.addAndGetMapRelation(new ENOMapRelation(from, to, relName));
                        }
                    } else {
                        // Ordinary relations use the response endpoints: "from" swaps them, giving
                        // toPhid to fromPhid, while "to" keeps fromPhid to toPhid.
                        if (direction.equals("from")) {
                            from = toPhid;
                            to = fromPhid;
                        } else if (direction.equals("to")) {
                            from = fromPhid;
                            to = toPhid;
                        }

                        ENOMapRelation outputMapRelation = session.addAndGetMapRelation(new ENOMapRelation(from, to, relName));
                        // Only attributes that are named in the pattern's display_name_attributes
                        // and present on the output object are copied, and the map is set on the
                        // relation only if at least one matched.
                        Map<String, Object> mappingRelationAttributes = new HashMap<>();
                        for (String attributeName : relationPattern.getDisplay_name_attributes()) {
                            if (attrs.containsKey(attributeName)) {
                                mappingRelationAttributes.put(attributeName, attrs.get(attributeName));
                            }
                        }
                        if (mappingRelationAttributes.size() > 0) {
                            outputMapRelation.setDisplayNameAttributesMap(mappingRelationAttributes);
                        }

                    }
                }
            }
        }
        return cvPhids;
    }

    /**
     * Applies a countsOnly response. For each input object and each output key whose relation is
     * known, it stores a positive count on the input object under the relation name; zero counts
     * add no entry. Several query keys for the same relation all write to the same name.
     */
    public void updateSessionWithNavigateCountOnlyResponse(ENOMapSession session, CVNavigateResponseCountsOnly response) {
        Map<String, ENORelNavPatternsRelation> relationsMap = getPatternsRelationMap();
        for (CVNavigateResponseCountsOnlyResult entry : response.getResults()) {
            CVNavigateObject inputObject = entry.getInputObject();
            String inputPhid = inputObject.getPhysicalId();
            ENOMapObject mapObj = session.addAndGetMapObject(inputPhid, inputObject.getCustomAttributes(), false);
            for (Entry<String, CVNavigateResponseCountObject> output : entry.getOutputs().entrySet()) {
                String key = output.getKey();
                String[] keyValues = key.split("__");
                String relName = keyValues[2];
                ENORelNavPatternsRelation relationPattern = (relationsMap.containsKey(relName)) ? relationsMap.get(relName) : null;
                if (relationPattern == null) {
                    continue;
                }
                CVNavigateResponseCountObject obj = output.getValue();
                int count = obj.getCount();
                if (count > 0) {
                    mapObj.getRelationsCounts().put(relName, count);
                }
            }

        }
    }

    /**
     * Applies a response that carries paths. Like updateSessionWithNavigateResponse it adds
     * objects and returns the output physical ids, and it also turns each path into an
     * ENOMAPSubPath attached to the resulting relation. Every result that has both endpoints is
     * treated instance-style here, whatever the pattern's instance-management flag says.
     */
    public Set<String> updateSessionWithNavigateReturnPathsResponse(ENOMapSession session, CVNavigateResponse response) {
        Set<String> cvPhids = new HashSet<>();
        Map<String, ENORelNavPatternsRelation> relationsMap = getPatternsRelationMap();
        for (CVNavigateResponseReturnMatchesResult entry : response.getResults()) {
            CVNavigateObject inputObject = entry.getInputObject();
            String inputPhid = inputObject.getPhysicalId();
            session.addAndGetMapObject(inputPhid, inputObject.getCustomAttributes(), true);
            for (Entry<String, List<CVNavigateOutputObject>> output : entry.getOutputs().entrySet()) {
                String key = output.getKey();
                String[] keyValues = key.split("__");
                String relName = keyValues[2];
                String direction = relName.substring(relName.lastIndexOf('_') + 1);
                ENORelNavPatternsRelation relationPattern = (relationsMap.containsKey(relName)) ? relationsMap.get(relName) : null;
                if (relationPattern == null) {
                    continue;
                }
                for (CVNavigateOutputObject obj : output.getValue()) {
                    String phid = obj.getPhysicalId();
                    Map<String, Object> attrs = obj.getCustomAttributes();
                    ENOMapObject mapObj = session.addAndGetMapObject(phid, attrs, true);
                    cvPhids.add(mapObj.getPhysicalId());
                    List<List<CVNavigateOutputObject>> paths = obj.getPaths();

                    List<ENOMAPSubPath> pathsList = new ArrayList<>();
                    List<String> phidsList = new ArrayList<>();
                    List<String> labelsList = new ArrayList<>();
                    // Path elements with a physical id are objects and feed the id and label
                    // lists. Elements without an id but with a primitive are steps and feed the
                    // step lists, taking their direction from the primitive name, with empty
                    // relation-name and via-object values. Elements with neither are dropped.
                    for (List<CVNavigateOutputObject> path : paths) {
                        List<String> mySubPathRelTypeList = new ArrayList<>();
                        List<String> mySubPathRelNameList = new ArrayList<>();
                        List<String> mySubPathSRRoleList = new ArrayList<>();
                        List<String> mySubPathSRSemanticsList = new ArrayList<>();
                        List<String> mySubPathSRDirList = new ArrayList<>();
                        List<String> mySubPathIsViaObjectsList = new ArrayList<>();

                        for (CVNavigateOutputObject pathObj : path) {
                            String pathObjPhid = "";
                            if (pathObj.getPhysicalId() != null)
                                pathObjPhid = pathObj.getPhysicalId();
                            // Path elements expose their data as named properties; a missing
                            // property becomes an empty string below.
                            Object tmpLabel = pathObj.getProperty("ds6w:label");
                            Object primitive = pathObj.getProperty("primitive");
                            Object semantics = pathObj.getProperty("semantics");
                            Object role = pathObj.getProperty("role");
                            Object relType = pathObj.getProperty("rel_type");
                            String pathObjLabel = (tmpLabel != null) ? tmpLabel.toString() : "";
                            String pathObjdir = "";
                            String primitiveString = "";
                            if (primitive != null) {
                                primitiveString = primitive.toString();
                                // For example, primitive navigate_to_sr gives direction "to"; a
                                // primitive naming neither direction leaves it empty.
                                if (primitiveString.contains("navigate_from_")) {
                                    pathObjdir = "from";
                                } else if (primitiveString.contains("navigate_to_")) {
                                    pathObjdir = "to";
                                }
                            }
                            String pathObjsemantics = (semantics != null) ? semantics.toString() : "";
                            String pathObjRole = (role != null) ? role.toString() : "";
                            String pathObjrelType = (relType != null) ? relType.toString() : "";

                            if (!pathObjPhid.isEmpty()) {
                                phidsList.add(pathObjPhid);
                                labelsList.add(pathObjLabel);
                            } else if (!primitiveString.isEmpty()) {
                                mySubPathRelTypeList.add(pathObjrelType);
                                mySubPathRelNameList.add("");
                                mySubPathSRRoleList.add(pathObjRole);
                                mySubPathSRSemanticsList.add(pathObjsemantics);
                                mySubPathSRDirList.add(pathObjdir);
                                mySubPathIsViaObjectsList.add("");

                            }

                        }
                        // Every sub path ends with the output object itself, after the objects
                        // found along the path.
                        phidsList.add(phid);
                        Object myLabel = obj.getProperty("ds6w:label");
                        labelsList.add((myLabel != null) ? myLabel.toString() : "");
                        ENOMAPSubPath subPath = new ENOMAPSubPath(phidsList, labelsList, mySubPathRelTypeList, mySubPathRelNameList,
                                mySubPathSRRoleList, mySubPathSRSemanticsList, mySubPathSRDirList, mySubPathIsViaObjectsList);
                        // Placeholder until the owning relation is known below; it stays "Unknown"
                        // for internal_instances_from results that have both endpoints, since no
                        // relation is created for them.
                        subPath.myParentRelationId = "Unknown";
                        subPath.myParentRelationType = relName;
                        pathsList.add(subPath);
                        // Cleared so the next path starts with empty object lists; the step lists
                        // are instead created fresh inside the loop.
                        phidsList.clear();
                        labelsList.clear();
                    }
                    CVNavigateObject fromObject = obj.getFromObject();
                    CVNavigateObject toObject = obj.getToObject();
                    String from = null;
                    String to = null;

                    // Without both endpoints, the sub paths hang off a link from the input object,
                    // and each records that relation's name as its parent id.
                    if (fromObject == null || toObject == null) {
                        ENOMapRelation mapRelation = session.addAndGetMapRelation(new ENOMapRelation(inputPhid, phid, relName));
                        String parentRelationId = mapRelation.getName();
                        for (int i = 0; i < pathsList.size(); i++) {
                            pathsList.get(i).myParentRelationId = parentRelationId;
                        }
                        mapRelation.setSubPathList(pathsList);
                        continue;
                    }
                    String fromPhid = fromObject.getPhysicalId();
                    session.addAndGetMapObject(fromPhid, fromObject.getCustomAttributes(), true);
                    String toPhid = toObject.getPhysicalId();
                    ENOMapObject toMapObject = session.addAndGetMapObject(toPhid, toObject.getCustomAttributes(), true);
                    // Same direction rule as the instance branch of
                    // updateSessionWithNavigateResponse: "from" runs from the output object to
                    // fromPhid, and "to" runs from fromPhid to the output object.
                    if (direction.equals("from")) {
                        from = phid;
                        to = fromPhid;
                    } else if (direction.equals("to")) {
                        from = fromPhid;
                        to = phid;
                    }
                    toMapObject.addInstances(phid);
                    mapObj.setReference(toPhid);
                    // Sub paths are attached only when a relation is created, so for
                    // internal_instances_from they are built but not stored.
                    if (!relName.equals(INSTANCES_FROM)) {
                        ENOMapRelation mapRelation = session.addAndGetMapRelation(new ENOMapRelation(from, to, relName));
                        String parentRelationId = mapRelation.getName();
                        for (int i = 0; i < pathsList.size(); i++) {
                            pathsList.get(i).myParentRelationId = parentRelationId;
                        }
                        mapRelation.setSubPathList(pathsList);
                    }
                }
            }
        }
        return cvPhids;
    }

}
