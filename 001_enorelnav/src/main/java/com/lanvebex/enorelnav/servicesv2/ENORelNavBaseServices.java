/*
 * Loads three JSON configurations from the classpath into static fields that every instance
 * shares: role-to-profile assignments, per-type relation profiles, and a folder of navigation
 * pattern files. It then uses them to build navigate requests and to fold navigate responses back
 * into a map session. The constructor runs a loader only while that loader's static field is still
 * null, so later instances reuse the first successful load. buildCVNavigateRequest turns named
 * pattern relations into numbered primitives, orders and patterns, and cutCVNavigateRequest splits
 * a large request into batches of at most MAX_NAVIGATE_PATTERNS patterns. The updateSession
 * methods recover the relation name from each output key to add objects, instances, references and
 * relations to the session, so they rely on loadPatterns having built _relationsMap first.
 */
package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateCSL;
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
import com.lanvebex.i3dxdomain.registry.i3DXDomainRegistryItem;
import com.lanvebex.i3dxdomain.registry.i3DXDomainRegistryManager;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ENORelNavBaseServices {

	/**
	 * Classpath folders for the two kinds of configuration. The profile file names below are built
	 * from PROFILES_FOLDER_PATH, and loadPatterns reads every file inside PATTERN_FOLDER_PATH.
	 */
	private static final String PROFILES_FOLDER_PATH = "RIPE/profiles/";
	private static final String PATTERN_FOLDER_PATH = "RIPE/patterns/";
	private static final String ENORELNAV_JSON_PROFILES = PROFILES_FOLDER_PATH + "ENORelNav_Profiles.json";
	private static final String ENORELNAV_JSON_BY_TYPE_PROFILES = PROFILES_FOLDER_PATH + "ENORelNav_By_Type_Profiles.json";
	/**
	 * getProfilesByRoles gives the InternalDS role the CSV role's profiles instead of looking up
	 * an entry of its own.
	 */
	private static final String INTERNAL_DS_ROLE = "InternalDS";
	private static final String CSV_ROLE = "CSV";
	
	/**
	 * Name prefixes of the relations that loadPatterns adds on top of the pattern files. The
	 * update methods compare output names against them to handle these relations as instance and
	 * reference links rather than ordinary relations.
	 */
	private static final String INSTANCES_FROM = "internal_instances_from";
	private static final String GET_REFERENCE_TO = "internal_get_reference_to_";
	
	/**
	 * Relation types for which loadPatterns creates a built-in reference relation, and which
	 * getObjectRelTypeIfReferenceNeeded matches against an object's taxonomy. Each name is
	 * appended to GET_REFERENCE_TO, e.g. "internal_get_reference_to_PLMInstance".
	 */
	private static final ArrayList<String> RELTYPES_TO_GET_REFERENCE = new ArrayList<>(Arrays.asList("PLMInstance", "Sub Requirement", "Specification Structure"));
	
	/**
	 * Parsed configurations. Each stays null until its loader succeeds, which is exactly what the
	 * isXxxLoaded checks test.
	 */
	private static ENORelNavProfiles _profilesJSON = null;
	private static ENORelNavByTypeProfiles _byTypeProfilesJSON = null;
	private static ENORelNavPatterns _patternsJSON = null;
	
	//Aide au parcours de patterns
	private static Map<String, ENORelNavPatternsRelation> _relationsMap = null;
	/**
	 * Name-keyed indexes rebuilt as a whole by loadPatterns and loadRolesAndProfiles. When a name
	 * appears twice, the entry seen last in the list replaces the earlier one.
	 */
	private static Map<String, ENORelNavPatternsCategory> _categoriesMap = null;
	private static Map<String, ENORelNavProfilesProfile> _profilesMap = null;
	/**
	 * getRelationsByTaxonomie looks a taxonomy string up here before computing anything, and
	 * returns the stored list directly when it is found.
	 */
	private static Map<String, List<String>> _relationsByTaxonomies = new HashMap<>();
	
	// Vrai si la variable d'environnement ADL_ODT_IN est définie
	static final boolean odt_mod = (System.getenv("ADL_ODT_IN") != null);
	/**
	 * Upper bound on patterns per request, used by cutCVNavigateRequest when splitting, e.g. 65
	 * patterns become batches of 30, 30 and 5.
	 */
	static final int MAX_NAVIGATE_PATTERNS = 30;
	
	/**
	 * Loads only the configurations that are still missing. A loader whose parsing fails leaves
	 * its field null, so the next construction retries it; once a field is set, nothing reloads
	 * it.
	 */
	public ENORelNavBaseServices() {
		if (!isRolesAndProfilesJSONLoaded()) {
			loadRolesAndProfiles();
		}
		if (!isByTypeProfilesJSONLoaded()) {
			loadByTypeProfiles();
		}
		if (!isPatternsJSONLoaded()) {
			loadPatterns();
		}
	}
	
	/**
	 * Vérifie que les profils sont bien chargé dans _profilesJSON
	 * @return true si chargé, false sinon
	 */
	public boolean isRolesAndProfilesJSONLoaded() {
		// Only non-null is tested, so a parsed file with zero profiles still counts as loaded.
		return _profilesJSON != null;
	}
	
	/**
	 * Vérifie que les profils sont bien chargé dans _byTypeProfilesJSON
	 * @return true si chargé, false sinon
	 */
	public boolean isByTypeProfilesJSONLoaded() {
		return _byTypeProfilesJSON != null;
	}
	
	/**
	 * Vérifie que les patterns sont bien chargé dans _patternsJSON
	 * @return true si chargé, false sinon
	 */
	public boolean isPatternsJSONLoaded() {
		return _patternsJSON != null;
	}
	
	/**
	 * Charge les profils dans _profilesJSON
	 */
	public void loadRolesAndProfiles() {

		JsonReader profileReader;

		// The profile file is read from the classpath as a single JSON object, and the reader is
		// closed before any conversion into model objects.
		InputStream profileStream = this.getClass().getClassLoader().getResourceAsStream(ENORELNAV_JSON_PROFILES);
		
		JsonObject root = null; 
			
		profileReader = Json.createReader(profileStream);
		root = profileReader.readObject();
		
		profileReader.close();
				
		// getNavProfilesFromJson returns null on malformed content, in which case _profilesJSON
		// and _profilesMap keep their previous values.
		ENORelNavProfiles jsonProfiles = getNavProfilesFromJson(root);
		
		if (jsonProfiles != null) {
			_profilesJSON = jsonProfiles;
			
			Map<String, ENORelNavProfilesRole> map_roles = null;
			
			// Assemblage des profils dans la map
			_profilesMap = new HashMap<>();
			// _profilesMap is replaced and filled from the profile list so getProfilesByRoles can
			// resolve a profile name in one lookup. With two profiles of the same name, the later
			// one wins.
			for (ENORelNavProfilesProfile profile : _profilesJSON.getRelationsByProfiles()) {
				String name = profile.getName();
				_profilesMap.put(name, profile);
			}
		}
	}
	
	/**
	 * Expects a "roles" object mapping each role to {"profiles": [names]}, a "profiles" array of
	 * {"name", "relations": [{"name", optional "showdetail"}], optional "nls"}, and an optional
	 * "excluded_relations_in_All_Relations" string array. Any exception, such as a missing
	 * required key or a non-string entry, is printed and turns the whole result into null, so one
	 * bad entry rejects the file.
	 */
	private ENORelNavProfiles getNavProfilesFromJson(JsonObject jsonObject) {
		try {
			ENORelNavProfiles jsonProfiles = new ENORelNavProfiles();
			
			// Assemblage des roles
			Map<String, ENORelNavProfilesRole> map_roles = new HashMap<>();
			JsonObject jsonRoles = jsonObject.getJsonObject("roles");
			for (String key_role : jsonRoles.keySet()) {
				JsonArray jsonRole_profiles = jsonRoles.getJsonObject(key_role).getJsonArray("profiles");
				ENORelNavProfilesRole role = new ENORelNavProfilesRole();
				
				List<String> role_profiles = new ArrayList<>();
				for (int i=0; i<jsonRole_profiles.size(); i++) {
					role_profiles.add(jsonRole_profiles.getString(i));
				}
				role.setProfiles(role_profiles);
				
				map_roles.put(key_role, role);
			}
			
			// Assemblage des profils
			List<ENORelNavProfilesProfile> profiles = new ArrayList<>();
			
			JsonArray relations_by_profiles = jsonObject.getJsonArray("profiles");
			for (int i=0; i < relations_by_profiles.size(); i++) {
				ENORelNavProfilesProfile profile = new ENORelNavProfilesProfile();
				
				JsonObject relation_by_profile = relations_by_profiles.getJsonObject(i);
				profile.setName(relation_by_profile.getString("name"));
				
				List<ENORelNavProfilesRelation> relations = new ArrayList<>();
				
				JsonArray jsonRelations = relation_by_profile.getJsonArray("relations");
				for (int j=0; j<jsonRelations.size(); j++) {
					ENORelNavProfilesRelation relation = new ENORelNavProfilesRelation();
					JsonObject jsonRelation = jsonRelations.getJsonObject(j);
					relation.setName(jsonRelation.getString("name"));
					
					List<String> showDetailArray = new ArrayList<>();
					// setShowDetail is called only when the key exists, so a relation without
					// "showdetail" keeps whatever its model class holds by default.
					if (jsonRelation.containsKey("showdetail")) {
						JsonArray jsonShowDetailArray = jsonRelation.getJsonArray("showdetail");
						for (int k=0; k<jsonShowDetailArray.size(); k++) {
							showDetailArray.add(jsonShowDetailArray.getString(k));
						}
						relation.setShowDetail(showDetailArray);
					}
					relations.add(relation);
				}
				profile.setRelations(relations);
				
				// "nls" is optional; without it setNls is not called for that profile.
				if (relation_by_profile.containsKey("nls")) {
					JsonObject jsonNls = relation_by_profile.getJsonObject("nls");
					Map<String, String> nls = new HashMap<>();
					for (String key_nl : jsonNls.keySet()) {
						String nl = jsonNls.getString(key_nl);
						nls.put(key_nl, nl);
					}
					profile.setNls(nls);
				}
				
				profiles.add(profile);
			}
			
			// Defaults to an empty list when the key is absent, so the exclusion lookups search an
			// empty list rather than finding none.
			List<String> excluded_relations_in_All_Relations = new ArrayList<>();
			if (jsonObject.containsKey("excluded_relations_in_All_Relations")) {
				JsonArray jsonExcluded_relations_in_All_Relations = jsonObject.getJsonArray("excluded_relations_in_All_Relations");
				for (int i=0; i<jsonExcluded_relations_in_All_Relations.size(); i++) {
					excluded_relations_in_All_Relations.add(jsonExcluded_relations_in_All_Relations.getString(i));
				}
			}
			
			jsonProfiles.setProfilesByRoles(map_roles);
			jsonProfiles.set_relationsByProfiles(profiles);
			jsonProfiles.setExcludedRelationsInAllRelations(excluded_relations_in_All_Relations);
			
			
			return jsonProfiles;
		} 
		catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Charge les profils by type dans _byTypeProfilesJSON
	 */
	public void loadByTypeProfiles() {
		
		JsonReader profileReader;

		InputStream profilesInputStream = null;
		profilesInputStream = this.getClass().getClassLoader().getResourceAsStream(ENORELNAV_JSON_BY_TYPE_PROFILES);
		
		profileReader = Json.createReader(profilesInputStream);
		JsonObject root = profileReader.readObject();
		profileReader.close();
		
		ENORelNavByTypeProfiles jsonProfiles = null;
		
		// Same read sequence as loadRolesAndProfiles. A null parse result leaves
		// _byTypeProfilesJSON unchanged, so the next construction tries again.
		jsonProfiles = getNavByTypeProfilesFromJson(root);
			
		if (jsonProfiles != null) 
			_byTypeProfilesJSON = jsonProfiles;
	}
	
	/**
	 * Expects a "profiles_by_type" array of {"name": type, "relations": [{"name", optional
	 * "showdetail"}]}; relation entries reuse the profile relation model. Any exception is printed
	 * and yields null for the whole file.
	 */
	private ENORelNavByTypeProfiles getNavByTypeProfilesFromJson(JsonObject jsonObject) {
		try {
			ENORelNavByTypeProfiles jsonProfiles = new ENORelNavByTypeProfiles();
			
			List<ENORelNavByTypeProfilesType> profilesByType = new ArrayList<>();
			
			JsonArray profils_by_type = jsonObject.getJsonArray("profiles_by_type");
			for (int i=0; i < profils_by_type.size(); i++) {
				ENORelNavByTypeProfilesType profileByType = new ENORelNavByTypeProfilesType();
				
				JsonObject profil_by_type = profils_by_type.getJsonObject(i);
				profileByType.setName(profil_by_type.getString("name"));
				
				List<ENORelNavProfilesRelation> profilesRelations = new ArrayList<>();
				
				JsonArray jsonRelations = profil_by_type.getJsonArray("relations");
				for (int j=0; j<jsonRelations.size(); j++) {
					ENORelNavProfilesRelation relation = new ENORelNavProfilesRelation();
					JsonObject jsonRelation = jsonRelations.getJsonObject(j);
					relation.setName(jsonRelation.getString("name"));
					
					List<String> showDetailArray = new ArrayList<>();
					if (jsonRelation.containsKey("showdetail")) {
						JsonArray jsonShowDetailArray = jsonRelation.getJsonArray("showdetail");
						for (int k=0; k<jsonShowDetailArray.size(); k++) {
							showDetailArray.add(jsonShowDetailArray.getString(k));
						}
						relation.setShowDetail(showDetailArray);
					}
					profilesRelations.add(relation);
				}
				
				profileByType.setrelations(profilesRelations);
				profilesByType.add(profileByType);
			}
		   
			jsonProfiles.setProfilesByType(profilesByType);
			
			return jsonProfiles;
		} 
		catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Charge les patterns dans _patternsJSON
	 */
	public void loadPatterns() {
		// Recupere les fichiers
		URL url = getClass().getClassLoader().getResource(PATTERN_FOLDER_PATH);
		
		// The folder is listed through java.io.File, so the pattern resources must be reachable as
		// a directory on the file system. If the URL is not a valid URI, its raw path is used
		// instead.
		File file = null;

		try {
			file = new File(url.toURI());
		} 
		catch (URISyntaxException e) {
			file = new File(url.getPath());
		}
		
		ENORelNavPatterns jsonPatterns = null;
		ENORelNavPatterns currentJsonPatterns = null;
		
		if (file != null) {
			File[] files = file.listFiles();
			// Each file is parsed on its own and merged. The first parsed result becomes the base,
			// and each later one has its relations and categories appended to copies of the base
			// lists. listFiles promises no particular order, so the order of relations in the
			// merged list is not fixed.
			for (File jsonFile : files) {
				try (InputStream patternsStream = new FileInputStream(jsonFile);
						JsonReader patternsReader = Json.createReader(patternsStream)) {
					
					JsonObject root = patternsReader.readObject();
					
					// A parse failure inside getNavPatternsFromJson yields null. For the first
					// file, this lets the next file become the base. For a later file, the merge
					// step ends in the catch below, which reports the file name and leaves the
					// base untouched.
					currentJsonPatterns = getNavPatternsFromJson(root);
					
					if (jsonPatterns == null) {
						jsonPatterns = currentJsonPatterns;
					}
					else {
						// Merge des 2 JSON
						List<ENORelNavPatternsRelation> relations = new ArrayList<>(jsonPatterns.getRelations());
						List<ENORelNavPatternsCategory> categories = new ArrayList<>(jsonPatterns.getCategories());
						relations.addAll(currentJsonPatterns.getRelations());
						categories.addAll(currentJsonPatterns.getCategories());
						
						jsonPatterns.setRelations(relations);
						jsonPatterns.setCategories(categories);
					}
				}
				catch (Exception e) {
					System.out.println("ERROR file " + jsonFile.getName() + ": " + e.getMessage());
				}
			}
		}	
			
		// The built-in relations are added only after the files are merged, so they exist only
		// when at least one file parsed.
		if (jsonPatterns != null) {
			
			// Relation vers Instances
			ENORelNavPatternsRelation relation_instance_from = new ENORelNavPatternsRelation();
			ENORelNavPatternsQuery query_instance_from = new ENORelNavPatternsQuery();
			ENORelNavPatternsClassicDefinition def_instance_from = new ENORelNavPatternsClassicDefinition();
			ENORelNavPatternsQualityFilter filter_instance_from = new ENORelNavPatternsQualityFilter();
			
			// internal_instances_from is one relation primitive over PLMInstance links in the
			// "from" direction with mode "return_rel". buildCVNavigateRequestForGetInstances uses
			// it.
			relation_instance_from.setName(INSTANCES_FROM);
			def_instance_from.setNavigationType("relation");
			filter_instance_from.setRelType("PLMInstance");
			def_instance_from.setQualityFilter(filter_instance_from);
			def_instance_from.setDirection("from");
			def_instance_from.setMode("return_rel");
			query_instance_from.setDefinitions(Arrays.asList(def_instance_from));
			relation_instance_from.setQueries(Arrays.asList(query_instance_from));
			
			jsonPatterns.getRelations().add(relation_instance_from);
			
			// Relation vers Reference pour chaque type de RELTYPES_TO_GET_REFERENCE
			for (String reltype : RELTYPES_TO_GET_REFERENCE) {
				// One internal_get_reference_to_<type> relation is created per entry of
				// RELTYPES_TO_GET_REFERENCE. It navigates "to" over that relation type with no
				// mode set, and buildCVNavigateRequestForGetReferences uses it.
				ENORelNavPatternsRelation relation_get_reference = new ENORelNavPatternsRelation();
				ENORelNavPatternsQuery query_get_reference = new ENORelNavPatternsQuery();
				ENORelNavPatternsClassicDefinition def_get_reference = new ENORelNavPatternsClassicDefinition();
				ENORelNavPatternsQualityFilter filter_get_reference = new ENORelNavPatternsQualityFilter();
				
				relation_get_reference.setName(GET_REFERENCE_TO + reltype);
				def_get_reference.setNavigationType("relation");
				filter_get_reference.setRelType(reltype);
				def_get_reference.setQualityFilter(filter_get_reference);
				def_get_reference.setDirection("to");
				query_get_reference.setDefinitions(Arrays.asList(def_get_reference));
				relation_get_reference.setQueries(Arrays.asList(query_get_reference));
				
				jsonPatterns.getRelations().add(relation_get_reference);
			}
			
			// The indexes are built from the final list. Because the built-ins come last, a file
			// relation that uses one of their names is replaced in _relationsMap by the built-in.
			_patternsJSON = jsonPatterns;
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
	 * Parses one pattern file with a required "relations" array and an optional "categories"
	 * array. The switch reads a relation's keys in any order and ignores unknown keys. Any
	 * exception prints its message and returns null for the entire file.
	 */
	private ENORelNavPatterns getNavPatternsFromJson(JsonObject jsonObject) {
		try {
			ENORelNavPatterns jsonPatterns = new ENORelNavPatterns();
			
			JsonArray jsonRelations = jsonObject.getJsonArray("relations");
			
			List<ENORelNavPatternsRelation> relations = new ArrayList<>();
			
			for (int i=0; i<jsonRelations.size(); i++) {
				ENORelNavPatternsRelation relation = new ENORelNavPatternsRelation();
				
				JsonObject jsonRelation = jsonRelations.getJsonObject(i);
				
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
							Map<String, String> nls = new HashMap<>();
							for (String key_nl : jsonNls.keySet()) {
								String nl = jsonNls.getString(key_nl);
								nls.put(key_nl, nl);
							}
							relation.setNls(nls);
							break;
						case "queries":
							JsonArray jsonQueries = jsonRelation.getJsonArray("queries");
							
							List<ENORelNavPatternsQuery> queries = new ArrayList<>();
							
							// Each query object needs a "definition" array. "keepTypes",
							// "removeTypes" and "attributes" are optional and default to empty
							// lists, which buildCVNavigateRequest later copies into the pattern
							// type filters and the attribute list.
							for (int j=0; j<jsonQueries.size(); j++) {
								ENORelNavPatternsQuery query = new ENORelNavPatternsQuery();
								
								JsonObject jsonQuery = jsonQueries.getJsonObject(j);
								
								List<ENORelNavPatternsDefinition> definitions = new ArrayList<>();
								JsonArray jsonDefinitions = jsonQuery.getJsonArray("definition");
								for (int k=0; k<jsonDefinitions.size(); k++) {
									ENORelNavPatternsDefinition definition = convertToENORelNavPatternsDefinition(jsonDefinitions.getJsonObject(k));
									definitions.add(definition);
									
									// A top-level definition with navigationType "csl" registers
									// its csl_type on the relation; definitions nested inside an
									// order are not inspected here. These CSL types later become
									// the request's selectCSLs, while the definitions themselves
									// produce no primitive.
									if (definition instanceof ENORelNavPatternsClassicDefinition &&
										 ((ENORelNavPatternsClassicDefinition)definition).getNavigationType().equals("csl")) {
										String csl = ((ENORelNavPatternsClassicDefinition)definition).getQualityFilter().getCSLType();
										if (csl != null && !csl.isEmpty()) {
											relation.addCSLType(csl);
										}
									}
								}
								List<String> keepTypesList = new ArrayList<>();
								if (jsonQuery.containsKey("keepTypes")) {
									JsonArray jsonKeepTypes = jsonQuery.getJsonArray("keepTypes");
									for (int k=0; k<jsonKeepTypes.size(); k++) {
										keepTypesList.add(jsonKeepTypes.getString(k));
									}
								}
								
								List<String> removeTypesList = new ArrayList<>();
								if (jsonQuery.containsKey("removeTypes")) {
									JsonArray jsonRemoveTypes = jsonQuery.getJsonArray("removeTypes");
									for (int k=0; k<jsonRemoveTypes.size(); k++) {
										removeTypesList.add(jsonRemoveTypes.getString(k));
									}
								}
								
								List<String> attributes = new ArrayList<>();
								if (jsonQuery.containsKey("attributes")) {
									JsonArray jsonAttributes = jsonQuery.getJsonArray("attributes");
									for (int k=0; k<jsonAttributes.size(); k++) {
										attributes.add(jsonAttributes.getString(k));
									}
								}
								query.setAttributes(attributes);
								query.setKeepTypesList(keepTypesList);
								query.setRemoveTypes(removeTypesList);
								query.setDefinitions(definitions);
								queries.add(query);
							}
							
							relation.setQueries(queries);
							break;
						case "keepInputTypes":
							JsonArray jsonKeepInputTypes = jsonRelation.getJsonArray("keepInputTypes");
							List<String> keepInputTypes = new ArrayList<>();
							for (int j=0; j<jsonKeepInputTypes.size(); j++) {
								keepInputTypes.add(jsonKeepInputTypes.getString(j));
							}
							relation.setKeepInputTypes(keepInputTypes);
							break;
						case "display_name_attributes":
							JsonArray jsonAtributeName = jsonRelation.getJsonArray("display_name_attributes");
							List<String> attname = new ArrayList<>();
							for (int j=0; j<jsonAtributeName.size(); j++) {
								attname.add(jsonAtributeName.getString(j));
							}
							relation.setDisplay_name_attributes(attname);
							break;
						default:
							break;
					}
				}
				
				relations.add(relation);
			}
			
			jsonPatterns.setRelations(relations);
			
			// Without a "categories" key setCategories is not called, and the categories stay at
			// the model's default.
			if (jsonObject.containsKey("categories")) {
				JsonArray jsonCategories = jsonObject.getJsonArray("categories");
				
				List<ENORelNavPatternsCategory> categories = new ArrayList<>();
				
				for (int i=0; i<jsonCategories.size(); i++) {
					JsonObject jsoncategory = jsonCategories.getJsonObject(i);
					ENORelNavPatternsCategory category = new ENORelNavPatternsCategory();
					
					category.setName(jsoncategory.getString("name"));
					
					Map<String, String> nls = new HashMap<>();
					if (jsoncategory.containsKey("nls")) {
						JsonObject jsonNls = jsoncategory.getJsonObject("nls");
						for (String key_nl : jsonNls.keySet()) {
							String nl = jsonNls.getString(key_nl);
							nls.put(key_nl, nl);
						}
						category.setNls(nls);
					}
					
					categories.add(category);
				}
				
				jsonPatterns.setCategories(categories);
			}
			
			return jsonPatterns;
		} 
		catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Builds one definition recursively. An object holding its own "definition" array becomes an
	 * orders definition, whose children are parsed by this same method and cast to the classic
	 * kind. Children must therefore be plain definitions: a child with its own "definition" array
	 * fails the cast, and the caller's catch rejects the file. Any other object becomes a classic
	 * definition read key by key.
	 */
	private ENORelNavPatternsDefinition convertToENORelNavPatternsDefinition(JsonObject jsonObject) {
		ENORelNavPatternsDefinition definition = null;
		
		if (jsonObject.containsKey("definition")) {
			definition = new ENORelNavPatternsOrdersDefinition();
			
			JsonArray jsonDefs = jsonObject.getJsonArray("definition");
			
			List<ENORelNavPatternsClassicDefinition> definitions = new ArrayList<>();
			for (int i=0; i<jsonDefs.size(); i++) {
				ENORelNavPatternsClassicDefinition otherDefinition = new ENORelNavPatternsClassicDefinition();
				otherDefinition = (ENORelNavPatternsClassicDefinition) convertToENORelNavPatternsDefinition(jsonDefs.getJsonObject(i));
				definitions.add(otherDefinition);
			}
			
			((ENORelNavPatternsOrdersDefinition)definition).setDefinitions(definitions);
		}
		else {
			definition = new ENORelNavPatternsClassicDefinition();
			for (String key : jsonObject.keySet()) {
				switch (key) {
					case "navigationType":
						((ENORelNavPatternsClassicDefinition)definition).setNavigationType(jsonObject.getString("navigationType"));
						break;
					case "direction":
						((ENORelNavPatternsClassicDefinition)definition).setDirection(jsonObject.getString("direction"));
						break;
					case "mode":
						((ENORelNavPatternsClassicDefinition)definition).setMode(jsonObject.getString("mode"));
						break;
					case "qualityFilter":
						// Every quality-filter field is optional and set only when present.
						// convertClassicDefinitionToPrimitive later puts only the non-null ones
						// into the primitive filter.
						JsonObject jsonQualityFilter = jsonObject.getJsonObject("qualityFilter");
						ENORelNavPatternsQualityFilter qualityFilter = new ENORelNavPatternsQualityFilter();
						
						if (jsonQualityFilter.containsKey("rel_type")) {
							qualityFilter.setRelType(jsonQualityFilter.getString("rel_type"));
						}
						
						if (jsonQualityFilter.containsKey("bo_type")) {
							qualityFilter.setBOType(jsonQualityFilter.getString("bo_type"));
						}
						
						if (jsonQualityFilter.containsKey("role")) {
							qualityFilter.setRole(jsonQualityFilter.getString("role"));
						}
						if (jsonQualityFilter.containsKey("semantics")) {
							qualityFilter.setSemantics(jsonQualityFilter.getString("semantics"));
						}
						if (jsonQualityFilter.containsKey("sr_id")) {
							qualityFilter.setSRId(jsonQualityFilter.getString("sr_id"));
						}
						if (jsonQualityFilter.containsKey("path_type")) {
							qualityFilter.setPathType(jsonQualityFilter.getString("path_type"));
						}
						if (jsonQualityFilter.containsKey("csl_type")) {
							qualityFilter.setCSLType(jsonQualityFilter.getString("csl_type"));
						}
						if (jsonQualityFilter.containsKey("bo_attributes")) {
							List<JsonObject> boAttributes = new ArrayList<>();
							JsonArray jsonBOAttributes = jsonQualityFilter.getJsonArray("bo_attributes");
							for (int i=0; i<jsonBOAttributes.size(); i++) {
								boAttributes.add(jsonBOAttributes.getJsonObject(i));
							}
							qualityFilter.setBOAttributes(boAttributes);
						}
						if (jsonQualityFilter.containsKey("rel_attributes")) {
							List<JsonObject> relAttributes = new ArrayList<>();
							JsonArray jsonRelAttributes = jsonQualityFilter.getJsonArray("rel_attributes");
							for (int i=0; i<jsonRelAttributes.size(); i++) {
								relAttributes.add(jsonRelAttributes.getJsonObject(i));
							}
							qualityFilter.setRelAttributes(relAttributes);
						}
						((ENORelNavPatternsClassicDefinition)definition).setQualityFilter(qualityFilter);
						
						break;
					case "navigate_rel_rel":
						((ENORelNavPatternsClassicDefinition)definition).setNavigationRelRel(jsonObject.getString("navigate_rel_rel"));
						break;
					default:
						break;
				}
			}
		}
		
		// "iteration" is read for both kinds, so an order and each of its children can carry their
		// own count. It becomes the iter of the matching pattern or order entry in the request.
		if (jsonObject.containsKey("iteration")) {
			definition.setIteration(jsonObject.getInt("iteration"));
		}
		
		return definition;
	}
	
/* 
 * Roles / Profiles
 */
	
	public List<String> getRoles() {
		// Returns role names in the roles map's key order, or an empty list when the profiles
		// failed to load.
		List<String> roles = new ArrayList<>();
		if (_profilesJSON != null) {
			Set<String> roles_list_Values = _profilesJSON.getProfilesByRoles().keySet();
			for (String role : roles_list_Values) {
				roles.add(role);
			}
		}
		return roles;
	}
	
	public List<String> getProfiles() {
		// Profile names in file order, including repeats if the file lists a name twice.
		List<String> profiles = new ArrayList<>();
		if (_profilesJSON != null) {
			List<ENORelNavProfilesProfile> profiles_list = _profilesJSON.getRelationsByProfiles();
			for (ENORelNavProfilesProfile profile : profiles_list) {
				profiles.add(profile.getName());
			}
		}
		return profiles;
	}
	
	public List<ENORelNavProfilesProfile> getProfilesByRoles(List<String> roles) {
		// Profile names from all requested roles are gathered into a set, so a profile shared by
		// two roles comes back once. Role and profile names missing from the configuration are
		// skipped, and the result follows the HashSet's order, not the file's.
		List<ENORelNavProfilesProfile> relation_profiles = new ArrayList<>();
		Set<String> profilesList = new HashSet<>();
		
		if (_profilesJSON != null && _profilesMap != null) {
			Map<String, ENORelNavProfilesRole> roleList = _profilesJSON.getProfilesByRoles();
			for (String role : roles) {
				// Example: roles [InternalDS, CSV] both resolve to the CSV entry, and its profiles
				// are returned once.
				if (role.equals(INTERNAL_DS_ROLE)) {
					role = CSV_ROLE;
				}
				if (roleList.containsKey(role)) {
					profilesList.addAll(roleList.get(role).getProfiles());
				}
			}
			
			// Cherche les profils correspondants
			for (String profile : profilesList) {
				if (_profilesMap.containsKey(profile)) {
					relation_profiles.add(_profilesMap.get(profile));
				}
			}
		}
		
		return relation_profiles;
	}
	
	public List<String> getExcludedRelationsInAllRelationMode() {
		// Falls back to a new empty list only when profiles are not loaded; otherwise it returns
		// the list held by the loaded profiles.
		List<String> excluded_relations_in_All_Relations = new ArrayList<>();
		if (_profilesJSON != null) {
			excluded_relations_in_All_Relations = _profilesJSON.getExcludedRelationsInAllRelations();
		}
		return excluded_relations_in_All_Relations;
	}
	
/* 
 * Relations par Type
 */
	
	public List<String> getRelationsByType(String type) {
		// Only the first type profile whose name equals type is used. Its relation names pass
		// through a set, so duplicates collapse and file order is lost. An unknown type, or
		// unloaded by-type profiles, gives an empty list.
		Set<String> relationsSet = new HashSet<>();
		
		// Assemblage des profils
		if (_byTypeProfilesJSON != null) {
			List<ENORelNavByTypeProfilesType> profiles_by_type = _byTypeProfilesJSON.getProfilesByType();
			for (ENORelNavByTypeProfilesType profile : profiles_by_type) {
				if (profile.getName().equals(type)) {
					List<ENORelNavProfilesRelation> relations = profile.getRelations();
					for (ENORelNavProfilesRelation rel : relations) {
						relationsSet.add(rel.getName());
					}
					break;
				}
			}
			
		}
		return new ArrayList<>(relationsSet);
	}
	
	public List<ENORelNavPatternsRelation> getPatternRelationsByType(String type) {
		// Resolves the names from getRelationsByType against _relationsMap and drops names with no
		// loaded pattern. loadPatterns must have built the map first.
		List<ENORelNavPatternsRelation> relations = new ArrayList<>();
		for (String relation : getRelationsByType(type)) {
			if (_relationsMap.containsKey(relation)) {
				relations.add(_relationsMap.get(relation));
			}
		}
		return relations;
	}
	
/*
 * Patterns
 */
	public ENORelNavPatterns getPatterns() {
		return _patternsJSON;
	}
	
	public Map<String, ENORelNavPatternsRelation> getPatternsRelationMap() {
		// Returns the shared static index itself, so callers see whatever loadPatterns last
		// stored; it is null until patterns load.
		return _relationsMap;
	}
	
	public Map<String, ENORelNavPatternsCategory> getPatternsCategoriesMap() {
		return _categoriesMap;
	}
	
	public List<ENORelNavProfilesRelation> getPatternsFromByTypeProfiles() {
		// Walks every type profile in file order and keeps the first relation seen for each name.
		// The result is ordered by first appearance, and a later relation with the same name is
		// dropped even if its showdetail differs.
		List<ENORelNavProfilesRelation> relationsSet = new ArrayList<>();
		Set<String> relationsStringSet = new HashSet<>();
		
		// Assemblage des profils
		if (_byTypeProfilesJSON != null) {
			List<ENORelNavByTypeProfilesType> profiles_by_type = _byTypeProfilesJSON.getProfilesByType();
			for (ENORelNavByTypeProfilesType profile : profiles_by_type) {
				List<ENORelNavProfilesRelation> relations = profile.getRelations();
				for (ENORelNavProfilesRelation rel : relations) {
					String name = rel.getName();
					
					if (!relationsStringSet.contains(name)) {
						relationsStringSet.add(name);
						relationsSet.add(rel);
					}
				}
			}
		}
		return relationsSet;
	}
	
	public List<ENORelNavProfilesRelation> getPatternsFromByTypeProfilesWithoutExcludedPatterns() {
		// Same walk as getPatternsFromByTypeProfiles, but names in the excluded list are skipped.
		// Both configurations must be loaded; otherwise the result is empty.
		List<ENORelNavProfilesRelation> relationsSet = new ArrayList<>();
		Set<String> relationsStringSet = new HashSet<>();
		
		// Assemblage des profils
		if (_byTypeProfilesJSON != null && _profilesJSON != null) {
			List<ENORelNavByTypeProfilesType> profiles_by_type = _byTypeProfilesJSON.getProfilesByType();
			List<String> excluded_patterns = _profilesJSON.getExcludedRelationsInAllRelations();
			for (ENORelNavByTypeProfilesType profile : profiles_by_type) {
				List<ENORelNavProfilesRelation> relations = profile.getRelations();
				for (ENORelNavProfilesRelation rel : relations) {
					String name = rel.getName();
					
					if (!relationsStringSet.contains(name) && !excluded_patterns.contains(name)) {
						relationsStringSet.add(name);
						relationsSet.add(rel);
					}
				}
			}
		}
		return relationsSet;
	}
	
	public List<String> getDefaultAttributeList() {
		// Builds a new mutable list on each call, so a caller can extend it without affecting
		// later calls.
		List<String> attributesList = new ArrayList<>(Arrays.asList("ds6w:responsible", "ds6w:identifier", "ds6w:modified", "ds6w:label", "ds6w:type",
				"ds6w:businessType", "ds6w:globaltype", "revision", "taxonomies", "cestamp", "ds6wg:revision", "ds6w:status", "owner", "ds6w:project",
				"ds6w:dataSource", "ds6w:i3dx"));
		
		return attributesList;
	}
	
	public List<String> getPublicationsPatterns() {
		// Returns the same eight pattern names, as a new list on each call.
		List<String> patterns = new ArrayList<>(Arrays.asList("v6_port_owner_to", "v6_port_owner_from", "v6_import_from", "v6_import_to", 
				"v6_publication_from", "v6_publication_to", "v6_input_to", "v6_input_from"));
		return patterns;
	}
	
/* 
 * Navigate API
 */

	public CVNavigateRequest buildCVNavigateRequest(List<String> inputPhids, List<String> relationNameList, 
			List<String> ongoingAttributeList, String flag, boolean isGhostManaged) {
		
		// For every query of each named relation, each classic definition becomes one numbered
		// primitive. Each order becomes a numbered order whose children also become primitives.
		// The query's entries are grouped under one pattern key with its own type filters.
		// Primitive and order ids both count from 1 across the whole request, so ids stay unique
		// when several relations are combined.
		ArrayList<String> CVNav_GhostObjectsToExclude = new ArrayList<>(Arrays.asList("XCADAssemblyRepReference", "XCADAssemblyRepInstance",
				 "SIMObjSimulationCategoryReference", "SIMObjSimulationCategoryInstance", "LPPrivateRepReference", 
				 "LPPrivateRepInstance", "DMUValidationReviewInstance", "DMUValidationReviewReference", "DIFViewStream",
				 "DIFBackgroundViewRep", "DIFViewStreamInstance", "DIFBackgroundViewRepInstance"));
		
		List<String> relationNameList_NE = relationNameList;
		// Only the exact flag "countsOnly" changes primitive modes through
		// convertClassicDefinitionToPrimitive; the flag is passed into the request unchanged.
		boolean isCountOnly = flag.equals("countsOnly");
		
		List<Map<String, CVNavigateRequestPrimitive>> primitivesTab = new ArrayList<>();
		Map<String, List<CVNavigateRequestOrdersDefinition>> ordersTab = new HashMap<>();
		Map<String, List<CVNavigateRequestPatternsDefinition>> patternsTab = new HashMap<>();
		Map<String, CVNavigateRequestPatternTypeFilters> patternTypeFilters = new HashMap<>();
		Set<String> CSLTypesTab = new HashSet<>();
		
		// Working copy of the caller's attributes that grows with each pattern's attributes,
		// leaving the caller's list as it was.
		ArrayList<String> attributes = new ArrayList<>(ongoingAttributeList);
		
		int primitive_index = 0; //Index of last primitive added (Used and incremented)
		int order_index = 0;//Index of last order added (Used and incremented)
		
		
		//Cas n°1: ALL PATTERNS
		if (_patternsJSON != null) {
			
			for (String relationName : relationNameList_NE) {
				// Names with no loaded pattern are skipped without error. If patterns never
				// loaded, the request is built with empty primitives and patterns.
				if (_relationsMap.containsKey(relationName)) {
					ENORelNavPatternsRelation relation = _relationsMap.get(relationName);
					
					// Ajoute les cslTypes à rappatrier liés à la relation
					List<String> CSLTypes = relation.getCSLTypes();
					// CSL types from all selected relations are collected once into a set and sent
					// as selectCSLs, whether or not the relation yields any pattern.
					if (!CSLTypes.isEmpty()) {
						CSLTypesTab.addAll(CSLTypes);
					}

					for (ENORelNavPatternsQuery navQuery : relation.getQueries()) {
						
						List<ENORelNavPatternsDefinition> defList = navQuery.getDefinitions();
						List<String> navKeepTypeList = navQuery.getKeepTypesList();
						List<String> navRemoveTypeList = navQuery.getRemoveTypes();
						List<String> navAttributes = navQuery.getAttributes();
						
						List<CVNavigateRequestPatternsDefinition> orderedQueries = new ArrayList<>();
						
						for (ENORelNavPatternsDefinition oDef : defList) {
							
							CVNavigateRequestPatternsDefinition cvnavigatePattern = new CVNavigateRequestPatternsDefinition();
							
							if (oDef instanceof ENORelNavPatternsOrdersDefinition) { //Case n°2: ORDER (not primitive)
								
								// Building the order definition
								ENORelNavPatternsOrdersDefinition orderJson = (ENORelNavPatternsOrdersDefinition) oDef;
								List<ENORelNavPatternsClassicDefinition> orderQueries = orderJson.getDefinitions();
								
								List<CVNavigateRequestOrdersDefinition> cvnavigateOrderPatternList = new ArrayList<>();
								
								for (ENORelNavPatternsClassicDefinition orderQuery : orderQueries) {
									
									// Each child of an order gets its own primitive and id, and
									// the order lists those ids with each child's iteration.
									// Example: an order with two children, built when three
									// primitives already exist, adds primitives 4 and 5 and stores
									// order "1" as [{id 4}, {id 5}].
									CVNavigateRequestPrimitive primitive = convertClassicDefinitionToPrimitive(orderQuery, 
											relation.isInstanceMananagement(), isCountOnly);
									
									primitive_index++;
									primitive.setId(primitive_index);
									
									Map<String, CVNavigateRequestPrimitive> tabPrim_Primitive = new HashMap<>();
									tabPrim_Primitive.put(primitive.getPrimitiveSort(), primitive);

									primitivesTab.add(tabPrim_Primitive);
									
									CVNavigateRequestOrdersDefinition cvnavigateOrderPattern = new CVNavigateRequestOrdersDefinition();
									cvnavigateOrderPattern.setId(primitive.getId());
									cvnavigateOrderPattern.setIter(orderQuery.getIteration());
									cvnavigateOrderPatternList.add(cvnavigateOrderPattern);
								}
								
								// Orders are keyed by their number as a string.
								// cutCVNavigateRequest builds the same string from a pattern
								// entry's id to fetch them back.
								order_index++;
								ordersTab.put(String.valueOf(order_index), cvnavigateOrderPatternList);
								
								int ordIter = orderJson.getIteration();
								
								// The pattern entry for an order holds the order number, not a
								// primitive id. The isAnOrder flag tells cutCVNavigateRequest to
								// look that id up among the orders.
								cvnavigatePattern.setIsAnOrder(true);
								cvnavigatePattern.setId(order_index);
								cvnavigatePattern.setIter(ordIter);
								
								orderedQueries.add(cvnavigatePattern);
								
								
							} 
							else { // Case n° 1
								ENORelNavPatternsClassicDefinition oQuery = (ENORelNavPatternsClassicDefinition) oDef;
								
								// Avoid to insert CSL Patterns here
								if (!oQuery.getNavigationType().equals("csl")) {
									
									// A plain definition becomes one primitive, and its pattern
									// entry reuses that primitive's id together with the
									// definition's iteration.
									CVNavigateRequestPrimitive primitive = convertClassicDefinitionToPrimitive(oQuery, 
											relation.isInstanceMananagement(), isCountOnly);
									
									primitive_index++;
									primitive.setId(primitive_index);
									
									Map<String, CVNavigateRequestPrimitive> tabPrim_Primitive = new HashMap<>();
									tabPrim_Primitive.put(primitive.getPrimitiveSort(), primitive);

									primitivesTab.add(tabPrim_Primitive);
									
									
									int ordIter = oQuery.getIteration();
									
									cvnavigatePattern.setId(primitive_index);
									cvnavigatePattern.setIter(ordIter);
									
									orderedQueries.add(cvnavigatePattern);
								}
                            }
						}
						
						// Il faut vérifier qu'il s'est repassé quelquechose pour ajouter le pattern à la query
						if (orderedQueries.size() > 0) {
							// The key joins a fixed prefix, the last primitive number used and the
							// relation name with double underscores, e.g.
							// "RELATIONS_QUERY__3__v6_import_from". The number keeps keys distinct
							// when one relation has several queries. The update methods take the
							// third "__" part to recover the relation name, so that name must not
							// itself contain "__".
							String key = "RELATIONS_QUERY__" + (primitive_index) + "__" + relationName;
							
							patternsTab.put(key, orderedQueries);
							
							CVNavigateRequestPatternTypeFilters pTFilters = new CVNavigateRequestPatternTypeFilters();
							pTFilters.setTypesToReturn(new ArrayList<>(navKeepTypeList));
							// The types not to return start with the fixed ghost-object list,
							// followed by the query's removeTypes. The LinkedHashSet drops
							// duplicates while keeping that order.
							Set<String> typesToNot = new LinkedHashSet<>(CVNav_GhostObjectsToExclude);
							typesToNot.addAll(navRemoveTypeList);
							pTFilters.setTypesToNotReturn(new ArrayList<>(typesToNot));
							
							// Add attributes
							Set<String> attributesSet = new LinkedHashSet<>(attributes);
							attributesSet.addAll(navAttributes);
							
							if (attributesSet.contains("ds6w:reserved")) {
								attributesSet.add("ds6w:reservedBy");
							}
							
							attributes = new ArrayList<>(attributesSet);
							
							patternTypeFilters.put(key, pTFilters);
						}
					}
				}
			}
		}
		
		// Initialize query body
		CVNavigateRequest navigateRequest = new CVNavigateRequest();
		// Orders are set only when at least one was built; otherwise that field stays at the
		// request's default.
		navigateRequest.setInputPhids(inputPhids);
		navigateRequest.setFlags(new ArrayList<>(Arrays.asList(flag)));
		navigateRequest.setPrimitives(primitivesTab);
		if (ordersTab.size() > 0) {
			navigateRequest.setOrders(ordersTab);
		}
		navigateRequest.setPatterns(patternsTab);
		navigateRequest.setPatternTypeFilters(patternTypeFilters);
		navigateRequest.setAttributes(attributes);
		navigateRequest.setWithGhostObjects(isGhostManaged);
		navigateRequest.setSelectCSLs(new ArrayList<>(CSLTypesTab));
		
		return navigateRequest;
	}
	
	/**
	 * The navigation type, compared case-insensitively, picks the sort and the quality-filter
	 * fields to copy. "relation" gives sort "rel" with rel_type, bo_type, rel_attrs and bo_attrs.
	 * "sr" gives sort "sr" with semantics, role and sr_id. "path" also gives "sr", but puts
	 * path_type into the primitive's type. Single values are wrapped in one-element lists, and
	 * absent values are left out.
	 */
	private CVNavigateRequestPrimitive convertClassicDefinitionToPrimitive(ENORelNavPatternsClassicDefinition oQuery, 
				boolean isInstanceManaged, boolean isCountOnly) {
		
		CVNavigateRequestPrimitive primitive = new CVNavigateRequestPrimitive();
		
		ENORelNavPatternsQualityFilter filter_from_profile = oQuery.getQualityFilter();
		
		String navigationType = oQuery.getNavigationType().toLowerCase();
		String sort = "";
		String direction = oQuery.getDirection();
		// Values are either string lists or attribute filter lists
		Map filter = new HashMap<>();
		String type = null;
		
		if (navigationType.equals("relation")) {
			sort = "rel";
			
			String rel_type = filter_from_profile.getRelType();
			String bo_type = filter_from_profile.getBOType();
			List<JsonObject> rel_attributes = filter_from_profile.getRelAttributes();
			List<JsonObject> bo_attributes = filter_from_profile.getBOAttributes();
			
			if (rel_type != null) {
				filter.put("rel_type", new ArrayList<>(Arrays.asList(rel_type)));
			}
			if (bo_type != null) {
				filter.put("bo_type", new ArrayList<>(Arrays.asList(bo_type)));
			}
			if (rel_attributes != null) {
				filter.put("rel_attrs", rel_attributes);
			}
			if (bo_attributes != null) {
				filter.put("bo_attrs", bo_attributes);
			}
			
		}
		else if (navigationType.equals("sr")) {
			sort = "sr";
			
			String semantics = filter_from_profile.getSemantics();
			String role = filter_from_profile.getRole();
			String sr_id = filter_from_profile.getSRId();
			
			if (semantics != null) {
				filter.put("semantics", new ArrayList<>(Arrays.asList(semantics)));
			}
			if (role != null) {
				filter.put("role", new ArrayList<>(Arrays.asList(role)));
			}
			if (sr_id != null) {
				filter.put("sr_id", new ArrayList<>(Arrays.asList(sr_id)));
			}
		}
		else if (navigationType.equals("path")) {
			sort = "sr";
			
			String path_type = filter_from_profile.getPathType();
			
			if (path_type != null) {
				type = path_type;
			}
		}
		
		// On vérifie que notre sort n'est pas vide ce qui est le cas si un type de navigation n'est pas reconnue
		if (!sort.isEmpty()) {
			
			// The primitive name joins direction and sort. A relation definition with direction
			// "from" gives "navigate_from_rel", and a path definition with direction "to" gives
			// "navigate_to_sr". For an unrecognised navigation type, none of these fields is set
			// and the primitive is returned as constructed.
			String primSort = "navigate_" + direction + "_" + sort;
			String mode = oQuery.getMode();
			
			if (sort.equals("rel")) {
				// If relation is instance managed, it's forced to return_rel unless it's a countsOnly navigation in the "from" direction
				if (isInstanceManaged && (!isCountOnly || !direction.equals("from"))) {
					// Example for an instance-managed relation: a returnMatches request with
					// direction "from" gives "return_rel", countsOnly with "from" keeps the
					// definition's mode, and countsOnly with "to" gives "return_rel".
					mode = "return_rel";
				}
				// Only relation primitives carry navigate_rel_rel; sr and path primitives do not
				// get it.
				primitive.setNavigateRelRel(oQuery.getNavigationRelRel());
			}
			
			primitive.setPrimitiveSort(primSort);
			primitive.setMode(mode);
			primitive.setFilter(filter);
			primitive.setType(type);
		}
		
		return primitive;
	}
	
	/*
	 * Modèle de Request vers l'instance
	 */
	public CVNavigateRequest buildCVNavigateRequestForGetInstances(List<String> inputPhids, List<String> ongoingAttributeList) {
		// A returnMatches request over only the built-in internal_instances_from relation, with
		// ghost objects turned off.
		return buildCVNavigateRequest(inputPhids, Arrays.asList(INSTANCES_FROM), ongoingAttributeList, "returnMatches", false);
	}
	
	/*
	 * Modèle de Request vers la Reference (selon le type donnée, voir RELTYPES_TO_GET_REFERENCE)
	 */
	public CVNavigateRequest buildCVNavigateRequestForGetReferences(List<String> inputPhids, List<String> ongoingAttributeList, Set<String> relsNeedReference) {
		// Each relation type maps to its built-in relation name, e.g. "Sub Requirement" becomes
		// "internal_get_reference_to_Sub Requirement". A type outside RELTYPES_TO_GET_REFERENCE
		// gives a name with no loaded pattern, which buildCVNavigateRequest skips.
		ArrayList<String> listRelToGetReference = new ArrayList<>();
		for (String reltype : relsNeedReference) {
			listRelToGetReference.add(GET_REFERENCE_TO + reltype);
		}
		return buildCVNavigateRequest(inputPhids, listRelToGetReference, ongoingAttributeList, "returnMatches", false);
	}
	
	/* Renvoie les patterns des types d'une taxonomie, plus ceux de All_Types */
	public List<String> getRelationsByTaxonomie(String taxonomies) {
		
		// Null or empty input returns an empty list before any lookup.
		ArrayList<String> relationslist = new ArrayList<>();
		
		if (taxonomies == null || taxonomies.isEmpty()) {
			return relationslist;
		}
		
		Set<String> relationsSet = new HashSet<>();
		
		if (_relationsByTaxonomies.containsKey(taxonomies)) {
			return _relationsByTaxonomies.get(taxonomies);
		}
		
		// Les types (sauf All_Types) sont séparer par des / donc on split 
		String listtaxo[] = taxonomies.split("/");
		

		// Recherche les patterns correspondants au profils "One_Type"
		for (String taxo : listtaxo) {
			// Each "/"-separated segment is looked up as a type name, and All_Types is added
			// afterwards. Example: "reltypes/PLMInstance" unions the relations of type profiles
			// named "reltypes", "PLMInstance" and "All_Types", and segments with no profile add
			// nothing. The union is a HashSet, so no order is kept.
			relationsSet.addAll(getRelationsByType(taxo));
		}
		
		// On récupère aussi les patterns "All_Types"
		relationsSet.addAll(getRelationsByType("All_Types"));
		
		relationslist = new ArrayList<>(relationsSet);
		
		return relationslist;
	}
	
	
	public List<CVNavigateRequest> cutCVNavigateRequest(CVNavigateRequest initialCVnavigateReq) {
		
		// Each batch copies the request-level fields and keeps only its own pattern keys and type
		// filters. It then pulls in the orders and primitives those patterns reference by id, so
		// each batch is a complete request that can be sent on its own.
		List<CVNavigateRequest> finalListCVnavigateReq = new ArrayList<>();
		
		// Get the info of the initial CVnavigate Request
		Map<String, List<CVNavigateRequestPatternsDefinition>> allpattern_map = initialCVnavigateReq.getPatterns();
		Map<String, CVNavigateRequestPatternTypeFilters> allPatternTypeFilters = initialCVnavigateReq.getPatternTypeFilters();
				
		// pattern keys
		List<String> patternsKeys = new ArrayList<>(allpattern_map.keySet());

		// Keys follow the pattern map's key order, so which patterns share a batch depends on that
		// order, not on the order they were built.
		ArrayList<List<String>> output = cut(patternsKeys, MAX_NAVIGATE_PATTERNS);

		List<Map<String, CVNavigateRequestPrimitive>> oAllPrimitivesList = initialCVnavigateReq.getPrimitives();
		Map<String, List<CVNavigateRequestOrdersDefinition>> oOrdersMap_Old = initialCVnavigateReq.getOrders();
				
		for (List<String> oListKeyPrimitive : output) {
			CVNavigateRequest oNewCVnavigateReq2= new CVNavigateRequest();
			
			// Each batch is labelled with a fixed prefix and the current time to the second, so
			// batches built in the same second share a label.
			Date curDate = new Date();
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			String label = "Relational Explorer-" + format.format(curDate);
			
			oNewCVnavigateReq2.setLabel(label);
			oNewCVnavigateReq2.setAttributes(initialCVnavigateReq.getAttributes());
			oNewCVnavigateReq2.setFlags(initialCVnavigateReq.getFlags());
			oNewCVnavigateReq2.setInputPhids(initialCVnavigateReq.getInputPhids());
			oNewCVnavigateReq2.setWithGhostObjects(initialCVnavigateReq.getWithGhostObjects());
			
			//Patterns
			Map<String, List<CVNavigateRequestPatternsDefinition>> newpattern_map = new HashMap<>(allpattern_map);
			Map<String, CVNavigateRequestPatternTypeFilters> newPatternTypeFilters = new HashMap<>(allPatternTypeFilters);
			
			// The copies keep only this batch's keys. The same keys are then removed from the maps
			// obtained from the initial request, so each later batch works on what is left.
			newpattern_map.keySet().retainAll(oListKeyPrimitive);
			newPatternTypeFilters.keySet().retainAll(oListKeyPrimitive);
			
			allpattern_map.keySet().removeAll(oListKeyPrimitive);
			allPatternTypeFilters.keySet().removeAll(oListKeyPrimitive);
			
			oNewCVnavigateReq2.setPatterns(newpattern_map);
			oNewCVnavigateReq2.setPatternTypeFilters(newPatternTypeFilters);

			List<Integer> keySortNumber = new ArrayList<>();
			List<Integer> keyListOrder = new ArrayList<>();
			// Entries flagged as orders contribute order ids; the other entries contribute
			// primitive ids directly.
			for (String key : newpattern_map.keySet()) {
				List<CVNavigateRequestPatternsDefinition> Orders_def_List = newpattern_map.get(key);

				for (CVNavigateRequestPatternsDefinition oOrder_def : Orders_def_List) {
					if (oOrder_def.isAnOrder()) {
						keyListOrder.add(oOrder_def.getId());
					} else {
						keySortNumber.add(oOrder_def.getId());
					}
				}
			}
			
			Map<String, List<CVNavigateRequestOrdersDefinition>> oOrdersMap_new = new HashMap<>();
			// Each order's child primitive ids are added too, so the batch carries every primitive
			// its orders use. Example: a batch whose patterns hold primitive 2 and order 1 with
			// children 4 and 5 keeps primitives 2, 4 and 5 and order "1".
			for (Integer id_order : keyListOrder) {
				List<CVNavigateRequestOrdersDefinition> oOrdersList = oOrdersMap_Old.get(String.valueOf(id_order));
				for (CVNavigateRequestOrdersDefinition aOdef : oOrdersList) {
					keySortNumber.add(aOdef.getId());
				}
				oOrdersMap_new.put(String.valueOf(id_order), oOrdersList);
			}
			oNewCVnavigateReq2.setOrders(oOrdersMap_new);
			
			//PrimitivesList
			List<Map<String, CVNavigateRequestPrimitive>> oPrimitivesList_new = new ArrayList<>();
			
			// Each primitive map holds a single entry keyed by its sort, so its first entry is the
			// primitive. It is kept when its id is among the collected ids, in the initial
			// request's order.
			for (Map<String, CVNavigateRequestPrimitive> aPrim : oAllPrimitivesList) {
				Map.Entry<String, CVNavigateRequestPrimitive> entry = aPrim.entrySet().stream().findFirst().get();
				CVNavigateRequestPrimitive primObj = entry.getValue();
				if (keySortNumber.contains(primObj.getId())) {
					oPrimitivesList_new.add(aPrim);
				}
			}
			
			oNewCVnavigateReq2.setPrimitives(oPrimitivesList_new);
			finalListCVnavigateReq.add(oNewCVnavigateReq2);
		}
			
		return finalListCVnavigateReq;
		
	}
	
	/**
	 * Splits the keys into consecutive chunks of MaxLength, where only the last chunk can be
	 * shorter. With 65 keys and 30, 65/30 is 2 with remainder 5, so three lists are made, and key
	 * index 61 lands in list 61/30 = 2. An empty key list yields no chunks, and
	 * cutCVNavigateRequest then returns no request.
	 */
	private ArrayList<List<String>> cut(List<String> oPatKey, int MaxLength) {

		// The target number of list in output
		int numberOfOutputList = oPatKey.size() / MaxLength;
		if (oPatKey.size() % MaxLength != 0) {
			numberOfOutputList = numberOfOutputList + 1;
		}

		// The resulting list 
		ArrayList<List<String>> output = new ArrayList<>(numberOfOutputList);
		for (int i = 0; i < numberOfOutputList; i++) {
			output.add(new ArrayList<>());
		}

		// Logic to fill the list within the list 
		for (int i = 0; i < oPatKey.size(); i++) {
			output.get(i / MaxLength).add(oPatKey.get(i));
		}

		return output;
	}
	
/*
 * UPDATE SESSION
 */
	
	public Set<String> updateSessionWithNavigateResponse(ENOMapSession oMapSession, CVNavigateResponse oCVnavigateResponse) {
		// Adds a returnMatches response to the session and returns the physical ids of every
		// output object under a known pattern. For each result, the input object and its "i3dx:"
		// CSLs are added first. Each output key is then mapped back to its pattern relation, and
		// its outputs are linked either as instance and reference pairs or as named relations.
		Set<String> aListNewObjects = new HashSet<>();
		
		Map<String, ENORelNavPatternsRelation> oPatternsRelationMap = getPatternsRelationMap();
		
		for (CVNavigateResponseReturnMatchesResult oResult : oCVnavigateResponse.getResults()) {
			// Input object to assembly
			CVNavigateObject inputObject = oResult.getInputObject();
			String id_physic_parent = inputObject.getPhysicalId();
			
			Map<String, Object> objCustomAttributes_parent = inputObject.getCustomAttributes();
			
			List<CVNavigateCSL> cslParentObject = inputObject.getCSLs();
			
			ENOMapObject tmpInputObject = oMapSession.addAndGetMapObject(id_physic_parent, objCustomAttributes_parent, true);
			
			if (!cslParentObject.isEmpty()) {
				for (CVNavigateCSL csl : cslParentObject) {
					String cslURI = csl.getURI();
					if (cslURI != null && !cslURI.isEmpty() && cslURI.startsWith("i3dx:")) {
						oMapSession.addCSLRelation(new ENOMapCSLRelation(id_physic_parent, csl));
					}
				}
			}
			
			for (Map.Entry<String, List<CVNavigateOutputObject>> tabNavigationOutput : oResult.getOutputs().entrySet()) {
				// The relation name is the third "__" part of the output key, so
				// "RELATIONS_QUERY__3__v6_import_from" gives "v6_import_from". The direction is
				// the text after its last underscore, here "from". Outputs whose name has no
				// loaded pattern are skipped.
				String NBQuery = tabNavigationOutput.getKey().split("__")[2];
				String direction = NBQuery.substring(NBQuery.lastIndexOf('_') + 1);
				ENORelNavPatternsRelation oRel = oPatternsRelationMap.containsKey(NBQuery) ? oPatternsRelationMap.get(NBQuery) : null;

				if (oRel == null) {
					continue;
				}
				
				List<CVNavigateOutputObject> listNavObjects = tabNavigationOutput.getValue();
				
				for (CVNavigateOutputObject aNavObject : listNavObjects) {
					
					String id_physic_child = aNavObject.getPhysicalId();
					Map<String, Object> objCustomAttributes_child = aNavObject.getCustomAttributes();
					
					ENOMapObject tmpOutput = oMapSession.addAndGetMapObject(id_physic_child, objCustomAttributes_child, true);
					
					aListNewObjects.add(tmpOutput.getPhysicalId());
					
					CVNavigateObject oFromObject = aNavObject.getFromObject();
					CVNavigateObject oToObject = aNavObject.getToObject();
					
					String from = null;
					String to = null;
					
					// When the output carries both ends of a link, both ends are added to the
					// session and the link is oriented by the pattern's direction. Without them,
					// the output is linked straight to the input object.
					if (oFromObject != null && oToObject != null) {
						
						String id_physic_from = oFromObject.getPhysicalId();
						
						// Adds both ends of the relation to the session
						
						oMapSession.addAndGetMapObject(id_physic_from, oFromObject.getCustomAttributes(), true);
						
						String id_physic_to = oToObject.getPhysicalId();
						
						ENOMapObject tmpToObject = oMapSession.addAndGetMapObject(id_physic_to, oToObject.getCustomAttributes(), true);
						
						// Used for instance-managed relations and for internal_instances_from.
						// With direction "from", the output starts the relation and the from-end
						// ends it; with "to", the from-end starts it and the output ends it. The
						// to-end then records the output as an instance paired with the from-end,
						// and the output takes the to-end as its reference.
						if (oRel.isInstanceMananagement() || NBQuery.equals(INSTANCES_FROM)) {
							if (direction.equals("from")) {
								from = id_physic_child;
								to = id_physic_from;
							} else if (direction.equals("to")) {
								from = id_physic_from;
								to = id_physic_child;
							}
							// Activity 1: adding instance to the "to" object
							tmpToObject.addInstance(id_physic_child, id_physic_from);
							// Activity 2: adding reference to the current object
							tmpOutput.setReference(id_physic_to);
							
							// internal_instances_from only fills in instances and references; no
							// session relation is recorded for it.
							if (!NBQuery.equals(INSTANCES_FROM)) {
								// Activity 3: adding relation for instance and ref
								oMapSession.addAndGetMapRelation(new ENOMapRelation(from, to, NBQuery));
							}
							
						}
						else {
							// for any relation which is not instance managed
							if (direction.equals("from")) {
								// For an ordinary relation the ends are swapped when the pattern's
								// direction is "from", so the stored relation runs from the
								// returned to-end to the from-end.
								from = id_physic_to;
								to = id_physic_from;
							} else if (direction.equals("to")) {
								from = id_physic_from;
								to = id_physic_to;
							}
							
							ENOMapRelation addedRel = oMapSession.addAndGetMapRelation(new ENOMapRelation(from, to, NBQuery));
							
							// Only attributes that are named in the pattern's
							// display_name_attributes and present on the output object are copied.
							// The map is set on the relation only when at least one of them
							// matched.
							Map<String, Object> display_name_attributes = new HashMap<>();
							for (String att : oRel.getDisplay_name_attributes()) {
								if (objCustomAttributes_child.containsKey(att)) {
									display_name_attributes.put(att, objCustomAttributes_child.get(att));
								}
							}
							
							if (display_name_attributes.size() > 0) {
								addedRel.setDisplayNameAttributesMap(display_name_attributes);
							}
						}
					}
					else { // Case in which the output doesn't have any "from" or "to" (means 1 node near the first one), 
						//in this case, the relation type assumed to be the one defined by the query; 
						//from the 1st object (input/exploded one) to the considered output
						
						if (NBQuery.startsWith("internal_get_reference_to_")) {
							
							// For the built-in reference relations, the input is recorded as an
							// instance of the output with no paired object, and the output becomes
							// the input's reference.
							tmpOutput.addInstance(id_physic_parent, null);
							tmpInputObject.setReference(id_physic_child);
							
						} else {
							// Any other single-node output becomes a relation from the input
							// object to the output, named after the pattern.
							oMapSession.addAndGetMapRelation(new ENOMapRelation(id_physic_parent, id_physic_child, NBQuery));
						}
					}
				}
			}
		}
		
		return aListNewObjects;
	}
	
	/*
	 * UPDATE SESSION COUNT_ONLY
	 */
	
	public void updateSessionWithNavigateCountOnlyResponse(ENOMapSession oMapSession,
				CVNavigateResponseCountsOnly oCVnavigateResponse) {
		// Records per-input counts only. Each output key is mapped to its pattern name as in the
		// returnMatches update, and a positive count is stored in the input's relation counts
		// under that name. A zero count stores nothing, so an earlier value under that name is
		// left as it was. No output objects or relations are added.
		Map<String, ENORelNavPatternsRelation> oPatternsRelationMap = getPatternsRelationMap();
		
		for (CVNavigateResponseCountsOnlyResult oResult : oCVnavigateResponse.getResults()) {
			// Input object to assembly
			CVNavigateObject inputObject = oResult.getInputObject();
			String id_physic_parent = inputObject.getPhysicalId();
			Map<String, Object> objCustomAttributes_parent = inputObject.getCustomAttributes();
			
			ENOMapObject tmpInputObject = oMapSession.addAndGetMapObject(id_physic_parent, objCustomAttributes_parent, false);
			
			for (Map.Entry<String, CVNavigateResponseCountObject> tabNavigationOutput : oResult.getOutputs().entrySet()) {
				String NBQuery = tabNavigationOutput.getKey().split("__")[2];
				
				ENORelNavPatternsRelation oRel = oPatternsRelationMap.containsKey(NBQuery) ? oPatternsRelationMap.get(NBQuery) : null;

				if (oRel == null) continue;
				
				CVNavigateResponseCountObject listNavObjects = tabNavigationOutput.getValue();
						
				int nbObj = listNavObjects.getCount();
				if (nbObj > 0)
					tmpInputObject.getRelationsCounts().put(NBQuery, nbObj);
			}
		}
	}

	/*
	 * Update Session With ReturnPath Response
	 */
	public Set<String> updateSessionWithNavigateReturnPathsResponse(ENOMapSession oMapSession,
				CVNavigateResponse oCVnavigateResponse) {
			
		// Performs the same session update as updateSessionWithNavigateResponse, and additionally
		// turns each returned path into an ENOMAPSubPath attached to the relation created for that
		// output. The input object's CSLs and the built-in reference case are not handled here.
		Set<String> aListNewObjects = new HashSet<>();
		Map<String, ENORelNavPatternsRelation> oPatternsRelationMap = getPatternsRelationMap();
		
		for (CVNavigateResponseReturnMatchesResult oResult : oCVnavigateResponse.getResults()) {
			// Input object to assembly
			CVNavigateObject inputObject = oResult.getInputObject();
			String id_physic_parent = inputObject.getPhysicalId();
			Map<String, Object> objCustomAttributes_parent = inputObject.getCustomAttributes();
			
			ENOMapObject tmpInputObject = oMapSession.addAndGetMapObject(id_physic_parent, objCustomAttributes_parent, true);

			for (Map.Entry<String, List<CVNavigateOutputObject>> tabNavigationOutput : oResult.getOutputs().entrySet()) {
				String NBQuery = tabNavigationOutput.getKey().split("__")[2];
				String direction = NBQuery.substring(NBQuery.lastIndexOf('_') + 1);
				ENORelNavPatternsRelation oRel = oPatternsRelationMap.containsKey(NBQuery) ? oPatternsRelationMap.get(NBQuery) : null;

				if (oRel == null) continue;
				
				List<CVNavigateOutputObject> listNavObjects = tabNavigationOutput.getValue();
				
				for (CVNavigateOutputObject aNavObject : listNavObjects) {
					
					String id_physic_child = aNavObject.getPhysicalId();
					Map<String, Object> objCustomAttributes_child = aNavObject.getCustomAttributes();
					ENOMapObject tmpOutput = oMapSession.addAndGetMapObject(id_physic_child, objCustomAttributes_child, true);

					aListNewObjects.add(tmpOutput.getPhysicalId());
					
					List<List<CVNavigateOutputObject>> oPathList = aNavObject.getPaths();
					
					List<ENOMAPSubPath> oAllSubpathList = new ArrayList<>();
					// These two lists collect the current path's objects node by node and are
					// cleared after each path, so every subpath starts empty; the per-edge lists
					// below are created fresh for each path.
					List<String> aListPhysicalId = new ArrayList<>();
					List<String> aListLabel = new ArrayList<>();
					
					for (List<CVNavigateOutputObject> oSubPath : oPathList) {
						
						List<String> oSPLabelType = new ArrayList<>();
						List<String> oSPLabelName = new ArrayList<>();
						List<String> oSPLabelRelType = new ArrayList<>();
						List<String> oSPLabelSemantics = new ArrayList<>();
						List<String> oSPLabelDirection = new ArrayList<>();
						List<String> oSPLabelRole = new ArrayList<>();

						for (CVNavigateOutputObject oNObject : oSubPath) {
							// A node with a physical id is a path object contributing its id and
							// label. A node without an id but with a primitive property is an edge
							// whose rel_type, role, semantics and direction fill the edge lists,
							// with empty strings in the name and last lists. A node with neither
							// is ignored.
							String oPID = oNObject.getPhysicalId() != null ? oNObject.getPhysicalId() : "";
							Object oLabel_Obj = oNObject.getProperty("ds6w:label");
							Object oPrimitive_Obj = oNObject.getProperty("primitive");
							Object oSemantics_Obj = oNObject.getProperty("semantics");
							Object oRole_Obj = oNObject.getProperty("role");
							Object oRelType_Obj = oNObject.getProperty("rel_type");
						
							String oLabel = oLabel_Obj != null ? oLabel_Obj.toString() : "";
							String oDirection = "";
							String oPrimitive = "";
							if (oPrimitive_Obj != null) {
								oPrimitive = oPrimitive_Obj.toString();
								// The edge direction is read from the primitive name, so
								// "navigate_to_rel" gives "to"; any other primitive leaves it
								// empty.
								if (oPrimitive.contains("navigate_from_")) {
									oDirection = "from";
								} else if (oPrimitive.contains("navigate_to_")) {
									oDirection = "to";
								}
							}
							String oSemantics = oSemantics_Obj != null ? oSemantics_Obj.toString() : "";
							String oRole = oRole_Obj != null ? oRole_Obj.toString() : "";
							String oRelType = oRelType_Obj != null ? oRelType_Obj.toString() : "";

							if (!oPID.isEmpty()) {
								aListPhysicalId.add(oPID);
								aListLabel.add(oLabel);
							} else if (!oPrimitive.isEmpty()) {
								oSPLabelType.add(oRelType);
								oSPLabelName.add("");
								oSPLabelRelType.add(oRole);
								oSPLabelSemantics.add(oSemantics);
								oSPLabelDirection.add(oDirection);
								oSPLabelRole.add("");
							}
							continue;
						}
						
						// Each path is closed with the output object itself, so every subpath ends
						// at the output.
						aListPhysicalId.add(id_physic_child);
						Object oLabel_Obj = aNavObject.getProperty("ds6w:label");
						String oLabelChild = oLabel_Obj != null ? oLabel_Obj.toString() : "";

						aListLabel.add(oLabelChild);
						ENOMAPSubPath oSubPathObj = new ENOMAPSubPath(aListPhysicalId, aListLabel, oSPLabelType,
								oSPLabelName, oSPLabelRelType, oSPLabelSemantics, oSPLabelDirection, oSPLabelRole);
						// The parent relation id is a placeholder until the relation for this
						// output is created below; every subpath then gets that relation's name.
						oSubPathObj.myParentRelationId = "Unknown";
						oSubPathObj.myParentRelationType = NBQuery;
						oAllSubpathList.add(oSubPathObj);
						
						aListPhysicalId.clear();
						aListLabel.clear();
					}

					CVNavigateObject oFromObject = aNavObject.getFromObject();
					CVNavigateObject oToObject = aNavObject.getToObject();
					
					String from = null;
					String to = null;
					
					if (oFromObject != null && oToObject != null) {
						
						String id_physic_from = oFromObject.getPhysicalId();
						// Adds both ends of the relation to the session
						oMapSession.addAndGetMapObject(id_physic_from, oFromObject.getCustomAttributes(), true);
						String id_physic_to = oToObject.getPhysicalId();
						ENOMapObject tmpToObject = oMapSession.addAndGetMapObject(id_physic_to, oToObject.getCustomAttributes(), true);
						
						// As in updateSessionWithNavigateResponse, only instance-managed relations
						// and the built-in instance pattern record the output as an instance; the
						// others are named by their two ends.
						if (oRel.isInstanceMananagement() || NBQuery.equals(INSTANCES_FROM)) {
							if (direction.equals("from")) {
								from = id_physic_child;
								to = id_physic_from;
							} else if (direction.equals("to")) {
								from = id_physic_from;
								to = id_physic_child;
							}
							
							tmpToObject.addInstance(id_physic_child, id_physic_from);
							tmpOutput.setReference(id_physic_to);
						} else if (direction.equals("from")) {
							from = id_physic_to;
							to = id_physic_from;
						} else if (direction.equals("to")) {
							from = id_physic_from;
							to = id_physic_to;
						}

						// Every output except those of internal_instances_from gets a relation
						// carrying its subpaths here, instance-managed ones included. This differs
						// from updateSessionWithNavigateResponse.
						if (!NBQuery.equals(INSTANCES_FROM)) {
							ENOMapRelation addedRel = oMapSession.addAndGetMapRelation(new ENOMapRelation(from, to, NBQuery));
							String addedRelName = addedRel.getName();
							
							for (int i=0; i<oAllSubpathList.size(); i++) {
								oAllSubpathList.get(i).myParentRelationId = addedRelName;
							}
	                        
	                        addedRel.setSubPathList(oAllSubpathList);
						}
					}
					else {
						// Without both ends, the relation runs from the input object to the output
						// and still receives the subpaths.
						ENOMapRelation addedRel = oMapSession.addAndGetMapRelation(new ENOMapRelation(id_physic_parent, id_physic_child, NBQuery));
						String addedRelName = addedRel.getName();
						
						for (int i=0; i<oAllSubpathList.size(); i++) {
							oAllSubpathList.get(i).myParentRelationId = addedRelName;
						}
                        
                        addedRel.setSubPathList(oAllSubpathList);
					}
				}
			}
		}
		
		return aListNewObjects;
	}
	
	
	/*
	 * Utils
	 */
	
	public String getObjectRelTypeIfReferenceNeeded(ENOMapObject oObject) {
		
		// Returns the first entry of RELTYPES_TO_GET_REFERENCE for which "reltypes/" plus that
		// entry begins the object's rel-type taxonomy, or null if none does. Example:
		// "reltypes/PLMInstance" gives "PLMInstance". The test is a plain prefix match, so a
		// longer type name that starts with one of the three also matches.
		String mt = null;
		
		if (oObject.getRelTypesTaxonomies() != null) {
			for (String types : RELTYPES_TO_GET_REFERENCE) {
				if (oObject.getRelTypesTaxonomies().startsWith("reltypes/" + types)) {
					mt = types;
					break;
				}
			}
		}

		return mt;
	}

	/**
	 * Get CSL patterns if there is any for the csl name + the node
	 * @param cslName CSL type to look for
	 * @param oObject node whose taxonomies give the candidate patterns
	 * @param direction suffix the pattern names must end with
	 * @return names of the matching patterns
	 */
	public List<String> getCSLPatternsFromSource(String cslName, ENOMapObject oObject, String direction) {
		
		// The candidates are the patterns from the object's taxonomy, as returned by
		// getRelationsByTaxonomie. A pattern is kept when its name ends with "_" plus the
		// direction, e.g. "_from", and one of its CSL types equals cslName. A null object or an
		// empty taxonomy gives an empty list, and duplicates collapse through the set.
		Set<String> cslPatternsSet = new HashSet<>();
		
		String endOfPatternName = "_" + direction;
		
		if (oObject != null) {
			String taxo = oObject.getRelTypesTaxonomies();
			if (taxo != null && !taxo.isEmpty()) {

				List<String> patternList = getRelationsByTaxonomie(taxo);
				
				for (String pattern : patternList) {
					ENORelNavPatternsRelation oPattern = _relationsMap.get(pattern);
					if (oPattern != null && oPattern.getName().endsWith(endOfPatternName) && oPattern.getCSLTypes().size() > 0) {
						for (String c : oPattern.getCSLTypes()) {
							if (c.equals(cslName)) {
								cslPatternsSet.add(oPattern.getName());
							}
						}
					}
				}
			}
		}
		
		return new ArrayList<>(cslPatternsSet);
	}
	
	/**
	 * Fait une liste des CSLTypes à partir d'une liste de patterns 
	 * @param patterns noms des patterns
	 * @return les CSLTypes de ces patterns
	 */
	public Set<String> getCSLTypesFromRelations(Set<String> patterns) {
		
		// Unknown pattern names are skipped, and CSL types shared by several patterns are merged
		// by the set.
		Set<String> cslTypesSet = new HashSet<>();
		
		for (String pattern : patterns) {
			ENORelNavPatternsRelation oPattern = _relationsMap.get(pattern);
			if (oPattern != null && !oPattern.getCSLTypes().isEmpty()) {
				cslTypesSet.addAll(oPattern.getCSLTypes());
			}
		}
		
		return cslTypesSet;
	}
	
	/**
	 * Asks the registry manager singleton for the registry items matching the given URIs. Because
	 * of the Class.forName probe, a missing registry class is printed and produces an empty map
	 * instead of an exception. Other failures propagate to the caller.
	 */
	private Map<i3DXDomainRegistryItem, List<String>> getDomainMapping(String[] uris) throws Exception {
		Map<i3DXDomainRegistryItem, List<String>> oCustomMap = new HashMap<>();
		try {
			Class.forName("com.lanvebex.i3dxdomain.registry.i3DXDomainRegistryManager");
			i3DXDomainRegistryManager manager = i3DXDomainRegistryManager.getInstance();

			oCustomMap = manager.getDomainRegistryItemsFromURIs(uris);
		} 
		catch (ClassNotFoundException e) {
			System.out.println(e);
		}
		return oCustomMap;
	}
	
	// Renseigne le service des cibles CSL à partir du registre de domaines i3dx
	public void updateCSLRelationsServicesFromi3DXDomain(List<ENOMapCSLRelation> aCSLRelations) throws Exception {
		
		// Groups CSL relations by target URI, so one registry call covers each distinct URI and
		// the service found for a URI reaches every relation that points at it.
		Map<String, List<ENOMapCSLRelation>> aMapUrlCSL = new HashMap<>();
		for(ENOMapCSLRelation aRelation : aCSLRelations) {
			String uri = aRelation.getCSLTarget().getURI();
			if (!aMapUrlCSL.containsKey(uri)) {
				aMapUrlCSL.put(uri, new ArrayList<>());
            }
			aMapUrlCSL.get(uri).add(aRelation);
		}
		
		String[] uriAssemblyArray = aMapUrlCSL.keySet().toArray(new String[0]);
		Map<i3DXDomainRegistryItem, List<String>> oCustomMap = getDomainMapping(uriAssemblyArray);
		
		// Each registry item lists the URIs it serves; items without a service are skipped, and
		// URIs that are not in the grouping map are ignored. A relation whose URI no item lists
		// keeps its current service. Example: an item with service S that lists two URIs sets S on
		// all relations pointing at either of them.
		for (Map.Entry<i3DXDomainRegistryItem, List<String>> entry : oCustomMap.entrySet()) {
			i3DXDomainRegistryItem itemRegistryItem = entry.getKey();
			List<String> aUrlList = entry.getValue();
			String itemService = itemRegistryItem.getService();
			if (itemService == null) continue;
			
			for (String itemUrl : aUrlList) {
				List<ENOMapCSLRelation> aRel = aMapUrlCSL.get(itemUrl);
				if (aRel == null) continue;
				
				for (ENOMapCSLRelation oRelCSL : aRel) {
					if (oRelCSL != null) {
						if (oRelCSL.getCSLTarget() != null) {
							oRelCSL.getCSLTarget().setService(itemService);
						}
					}
				}
			}
		}
	}
	
	
	
}
