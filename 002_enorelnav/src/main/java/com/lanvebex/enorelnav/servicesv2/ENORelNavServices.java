/*
 * Serves relation-navigation requests over an ENOMapSession cache. It fetches objects the session
 * lacks from the index through ENORelNavCVServlet, sends navigate requests grouped by relation
 * taxonomy, and turns the cached objects and relations into response objects or JSON. getEcosystem
 * fills unset parameters from the session, fetches and navigates, then builds either an
 * objects-and-links or an objects-by-patterns response; getRelationCount follows the same path
 * with count-only requests and adds each instance's counts to its reference. getSynchroStatus
 * loads sub-paths for relations, registers their representation definitions in an ENOStatusTOS and
 * writes the computed stamps back into the sub-paths. fullImport copies the steps that an
 * objects-and-links build recorded in one session into another session, and all cached state lives
 * in the sessions passed in.
 */
package com.lanvebex.enorelnav.servicesv2;

import com.lanvebex.enorelnav.services.ENOMAPSubPath;
import com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate.CVNavigateRequest;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavProfilesProfile;
import com.lanvebex.enorelnav.servicesv2.JSON.profiles.ENORelNavProfilesRelation;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavFullImportResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetEcosystemObjectsAndLinksResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetEcosystemObjectsByPatternsResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetEcosystemResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetRelationCount;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavGetRelationCountResponse;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapObject;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavMapRelation;
import com.lanvebex.enorelstatus.services.ENOStatusSRDefinition;
import com.lanvebex.enorelstatus.services.ENOStatusServices;
import com.lanvebex.enorelstatus.services.ENOStatusTOS;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.ws.rs.core.Response;

import matrix.db.Context;

public class ENORelNavServices {


    /**
     * Format value that makes getEcosystem build the objects-by-patterns response; every other
     * format string gives the objects-and-links response.
     */
    private final String OBJECTS_BY_PATTERNS_GETECO_FORMAT = "objectsByPatterns";

    /**
     * Apart from the constant above the class holds no fields; each method creates its own
     * ENORelNavBaseServices and ENORelNavCVServlet helpers.
     */
    public ENORelNavServices() {

    }

    /**
     * Each null Boolean or list argument falls back to the matching session setting, so a caller
     * passes null to keep the session defaults. Objects missing from the session are fetched
     * first. Ids the index cannot resolve to the same physical id are removed in place from the
     * caller's objectIds list and reported through setUnindexedObjects. The remaining ids are
     * navigated, a separate instances request follows, and the format picks the response builder.
     */
    public ENORelNavGetEcosystemResponse getEcosystem(ENOMapSession session, Context myContext, String language, List<String> objectIds, Boolean computeInstances, Boolean publications, Boolean ghost, Boolean onlyBetweenObjects, String relationsDirection, List<String> relations, List<String> excludedRelations, List<String> attributes, String format, Boolean fullImportStep) throws Exception {
        ENORelNavBaseServices base = new ENORelNavBaseServices();
        int offset = 1;
        int limit = 1;
        int level = 1;
        boolean onlyBetweenObjectsMode = false;
        // Only passed to the objects-and-links builder, where true stores the built objects and
        // links as a full-import step in the session; the by-patterns format ignores it.
        boolean skip_relations = false; // in case of full import only

        // resolve direction
        String direction = "both";
        List<String> computedAttributes = new ArrayList<String>();
        ENORelNavGetEcosystemResponse response = null;


        // Sanity checks
        if (session == null) {
            // All four checks run before any request is sent or any session state is touched.
            throw new Exception("Session can not be null");
        }
        if (myContext == null) {
            throw new Exception("Context can not be null");
        }
        if (language == null) {
            throw new Exception("Label can not be null");
        }
        // An empty id list is rejected rather than answered with an empty ecosystem.
        if (objectIds == null || objectIds.isEmpty()) {
            throw new Exception("ids can not be null or empty");
        }


        // Compute request parameters
        boolean computeInstancesMode = ((computeInstances != null) ?
                computeInstances :
                session.isComputedWithInstances());

        // As with computeInstancesMode above, a null argument defers to the session, and an
        // explicit true or false overrides the session value.
        boolean publicationsMode = ((publications != null) ?
                publications :
                session.isPublicationsMode());

        boolean ghostMode = ((ghost != null) ?
                ghost :
                session.isGhostMode());

        // Unlike the other modes, this one has no session default: null means false.
        if (onlyBetweenObjects != null) {
            onlyBetweenObjectsMode = onlyBetweenObjects;
        }

        // Maps the API's direction words to the substrings used to filter pattern names: "in"
        // becomes "from" and "out" becomes "to". Any other value, or null, keeps "both", which
        // turns off the direction filter in navigate and selects relations in both directions in
        // the builders.
        if (relationsDirection != null) {
            if (relationsDirection.equals("in")) {
                direction = "from";
            } else if (relationsDirection.equals("out")) {
                direction = "to";
            }
        }


        // An explicit list replaces the session list entirely rather than being merged with it.
        List<String> relationsToUse = (relations != null) ? relations : session.getRelations();
        List<String> excludedRelationsToUse = (excludedRelations != null) ? excludedRelations : session.getExcludedRelations();

        // if use-auto-by-type-relations is received, use it alone as a filter
        Set<String> relationsToUseSet = new HashSet<String>(relationsToUse);

        // When the auto marker is present, every other requested relation is dropped, so a request
        // of [marker, someRelation] behaves like [marker] alone. navigate then derives the
        // relations from each object's taxonomy.
        if (relationsToUseSet.contains("use-auto-by-type-relations")) {
            relationsToUseSet = new HashSet<String>(Arrays.asList(new String[]{"use-auto-by-type-relations"}));
        }

        // when ALL relations mode is enabled, we always exclude relations from this list
        if (session.isAllRelationsMode()) {
            // Adds in place to whichever excluded list was chosen above, so these patterns also
            // reach the response builder, which drops any relation whose pattern is excluded.
            excludedRelationsToUse.addAll(base.getExcludedRelationsInAllRelationMode());
        }

        // exclude relations from the session excluded relations list
        relationsToUseSet.removeAll(excludedRelationsToUse);

        // Exclusion wins over inclusion, because removeAll runs on the set: a pattern present in
        // both lists ends up absent here. The list is rebuilt from a HashSet, so its order is not
        // the order of the request.
        relationsToUse = new ArrayList<String>(relationsToUseSet);

        // build list of requested attributes (default ones + attributes for view)
        List<String> defaultAttributes = base.getDefaultAttributeList();

        // The LinkedHashSet keeps the default attributes first and in their order, and it drops
        // any requested attribute that repeats one of them. For example, defaults [a, b] plus
        // requested [b, c] give [a, b, c].
        Set<String> attributesSet = new LinkedHashSet<String>(defaultAttributes);

        // Requested attributes replace the session's view attributes rather than merging with
        // them; the defaults are always kept.
        if (attributes != null) {
            attributesSet.addAll(attributes);
        } else {
            attributesSet.addAll(session.getAttributesForView());
        }

        attributes = new ArrayList<String>(attributesSet);


        if (fullImportStep != null) {
            skip_relations = fullImportStep;
        }

        // 1) fetch the objects unknown to the session: the ones the index returns are
        // added to the session, the others are recorded as unindexed
        ENORelNavCVServlet Cvservlet = new ENORelNavCVServlet();
        // Passed as the icon attribute list of each fetch request, separately from the data
        // attributes.
        List<String> iconAttributes = Arrays.asList(new String[]{
                "icon",
                "thumbnail_2d"
        });

        // Collects ids that are neither cached with a matching physical id nor resolved by the
        // index to that id. These ids are left out of navigation and returned to the caller.
        Set<String> unindexedIds = new HashSet<String>();

        for (String objectId : objectIds) {
            // Objects already cached are not fetched again; each unknown id costs one fetch
            // request.
            ENOMapObject o = session.getMapObject(objectId);
            if (o == null) {
                o = new ENOMapObject();

                // Sends one fetch per id, so n unknown ids make n round trips. Only the first hit
                // of each answer is read.
                List<JSONHit> fetchResults = Cvservlet.SendCVFetchRequest(Arrays.asList(new String[]{objectId}), iconAttributes, attributes, myContext, language).results;

                // An empty answer leaves o without a physical id, which sends the id to
                // unindexedIds below.
                if (fetchResults.size() > 0) {

                    JSONHit result = fetchResults.get(0);

                    for (JSONHit.HitAttribute a : result.attributes) {

                        String name = a.getName();
                        String value = a.getValue();

                        Map<String, String> customAttributes = o.getCustomAttributes();

                        // Either attribute name sets the physical id; if a hit carries both, the
                        // later one wins. Every other attribute becomes a custom attribute.
                        if (name.equals("physicalid") || name.equals("resourceid")) {
                            o.setPhysicalId(value);
                        } else {
                            // A repeated attribute name is joined with ';' in arrival order. For
                            // example, values x and then y for the same name are stored as "x;y".
                            if (customAttributes.containsKey(name)) {
                                String previousValue = customAttributes.get(name);
                                value = previousValue + ";" + value;
                            }
                            o.setCustomAttribute(name, value);
                        }
                    }
                }
            }

            // Keeps the object only when its physical id equals the requested id. An index answer
            // with a different id, or with none, marks the id as unindexed. Cached objects also
            // pass through this test, and addAndGetMapObject is called for them again with their
            // current attributes.
            if (o != null && objectId.equals(o.getPhysicalId())) {
                session.addAndGetMapObject(objectId, o.getCustomAttributes(), false);
            } else {
                unindexedIds.add(objectId);
                continue;
            }
        }

        // send NAV requests and retreive objects ids
        objectIds.removeAll(unindexedIds);
        // navigate returns the requested ids plus any instance ids it found, and this set, not
        // objectIds, drives the response, so relations attached to instances take part. A separate
        // instances request then runs on whatever session.getReferencesToComputeInstances() yields
        // at that point, with the same attributes.
        Set<String> objectIds_pass1 = navigate(session, myContext, language, objectIds, computeInstancesMode, onlyBetweenObjectsMode, ghostMode, direction, relationsToUse, attributes);

        // 2) Send for instances (if needed)
        navigateForGetInstances(session, myContext, language, new ArrayList<String>(session.getReferencesToComputeInstances()), attributes);

        // build response
        if (format.equals(OBJECTS_BY_PATTERNS_GETECO_FORMAT)) {
            // Only the objects-and-links builder receives skip_relations, so a by-patterns request
            // never records a full-import step.
            response = buildGetEcosystemObjectsByPatternsResponse(objectIds_pass1, session, onlyBetweenObjectsMode, publicationsMode, ghostMode, direction, relationsToUse, excludedRelationsToUse);
        } else {
            response = buildGetEcosystemObjectsAndLinksResponse(objectIds_pass1, session, onlyBetweenObjectsMode, publicationsMode, ghostMode, direction, relationsToUse, excludedRelationsToUse, skip_relations);
        }

        // in case of unindexedIds, we return this list
        response.setUnindexedObjects(unindexedIds);

        // The unindexed ids are set for both formats, so the caller receives them even when no
        // ecosystem object qualifies.
        return response;
    }

    /**
     * Resolves parameters the same way as getEcosystem, but sends count-only navigate requests and
     * does not fetch unknown objects up front; navigateForGetRelationCount fetches them.
     * Publication patterns are excluded whenever publications mode is off, and onlyBetweenObjects
     * is always passed as false. Counts are reported per reference object, with the counts of its
     * instances added in.
     */
    public ENORelNavGetRelationCountResponse getRelationCount(ENOMapSession session, Context myContext, String language, List<String> objectIds, Boolean computeInstances, Boolean publications, Boolean ghost, String relationsDirection, List<String> relations, List<String> excludedRelations) throws Exception {
        ENORelNavBaseServices base = new ENORelNavBaseServices();
        int offset = 1;
        int limit = 1;
        int level = 0;


        // resolve direction
        String direction = "both";
        List<String> computedAttributes = new ArrayList<String>();

        ENORelNavGetRelationCountResponse response = null;

        // Sanity checks
        if (session == null) {
            throw new Exception("Session can not be null");
        }
        if (myContext == null) {
            throw new Exception("Context can not be null");
        }
        if (language == null) {
            throw new Exception("Label can not be null");
        }
        if (objectIds == null || objectIds.isEmpty()) {
            throw new Exception("ids can not be null or empty");
        }


        // Compute request parameters
        boolean computeInstancesMode = ((computeInstances != null) ?
                computeInstances :
                session.isComputedWithInstances());

        boolean publicationsMode = ((publications != null) ?
                publications :
                session.isPublicationsMode());

        boolean ghostMode = ((ghost != null) ?
                ghost :
                session.isGhostMode());

        if (relationsDirection != null) {
            if (relationsDirection.equals("in")) {
                direction = "from";
            } else if (relationsDirection.equals("out")) {
                direction = "to";
            }
        }

        List<String> relationsToUse = (relations != null) ? relations : session.getRelations();
        List<String> excludedRelationsToUse = (excludedRelations != null) ? excludedRelations : session.getExcludedRelations();

        // Adds the publication patterns to the excluded list in place.
        // buildGetRelationCountResponse later skips any count whose relation name is in that list.
        if (!publicationsMode) {
            excludedRelationsToUse.addAll(base.getPublicationsPatterns());
        }

        // if use-auto-by-type-relations is received, use it alone as a filter
        Set<String> relationsToUseSet = new HashSet<String>(relationsToUse);

        if (relationsToUseSet.contains("use-auto-by-type-relations")) {
            relationsToUseSet = new HashSet<String>(Arrays.asList(new String[]{"use-auto-by-type-relations"}));
        }

        // when ALL relations mode is enabled, we always exclude relations from this list
        if (session.isAllRelationsMode()) {
            // Same in-place addition as in getEcosystem. It runs before the relation set is
            // filtered, so these patterns are left out of the requests and are also skipped in the
            // reported counts.
            excludedRelationsToUse.addAll(base.getExcludedRelationsInAllRelationMode());
        }

        // exclude relations from the session excluded relations list
        relationsToUseSet.removeAll(excludedRelationsToUse);


        // send count-only navigate requests
        Set<String> objectIds_pass1 = navigateForGetRelationCount(session, myContext, language, objectIds, computeInstancesMode, false, ghostMode, direction, new ArrayList<String>(relationsToUseSet));


        // build distinct list of physical id :
        // Reference objects can be instances or the parent object
        Set<String> mapObjectsIds = new HashSet<String>();
        List<ENOMapObject> references = new ArrayList<ENOMapObject>();
        // Instance ids returned by navigation resolve to their reference, so several ids can
        // collapse into one entry; mapObjectsIds keeps only the first occurrence of each
        // reference.
        List<ENOMapObject> mapObjects = session.getMapObjects(objectIds_pass1);
        for (ENOMapObject object : mapObjects) {

            ENOMapObject ref_object = session.getReference(object);

            // skip publication and ghost
            if ((!publicationsMode && ref_object.isPublication()) || (!ghostMode && ref_object.isGhost())) {
                // The filter looks at the reference, not the instance, so an instance of a ghost
                // reference is skipped whenever ghost mode is off.
                continue;
            }

            String ref_id = ref_object.getPhysicalId();



            if (!mapObjectsIds.contains(ref_id)) {
                references.add(ref_object);
                mapObjectsIds.add(ref_id);
            }

        }

        // The same excluded list that filtered the requests also filters the reported counts.
        response = buildGetRelationCountResponse(references, session, excludedRelationsToUse);

        return response;
    }

    /**
     * Returns {"patterns":[{"name":...},...]} listing the relation patterns of the by-type
     * profiles. Null is treated as false, which uses the list without the excluded patterns; true
     * includes them.
     */
    public String getPatterns(Boolean withExcludedPatterns) throws Exception {

        if (withExcludedPatterns == null) {
            withExcludedPatterns = false;
        }

        ENORelNavBaseServices base = new ENORelNavBaseServices();
        List<String> patterns = new ArrayList<String>();

        List<ENORelNavProfilesRelation> protilesRelation;

        if (withExcludedPatterns) {
            protilesRelation = (List<ENORelNavProfilesRelation>) base.getPatternsFromByTypeProfiles();
        } else {
            protilesRelation = (List<ENORelNavProfilesRelation>) base.getPatternsFromByTypeProfilesWithoutExcludedPatterns();
        }

        JsonObjectBuilder root = Json.createObjectBuilder();
        JsonArrayBuilder patternsRoot = Json.createArrayBuilder();
        // Only the name of each relation is emitted; an empty relation list gives {"patterns":[]}.
        for (ENORelNavProfilesRelation relation : protilesRelation) {

            JsonObjectBuilder pattern = Json.createObjectBuilder();
            pattern.add("name", relation.getName());
            patternsRoot.add(pattern);
        }

        root.add("patterns", patternsRoot);

        return root.build().toString();
    }

    /**
     * Builds {"profiles":[{"name":..., "relations":[{"name":..., "showdetail":[...]}]}]} for the
     * profiles that base.getProfilesByRoles returns for the given roles.
     */
    public String getProfiles(List<String> roles, String language) throws Exception {
        ENORelNavBaseServices base = new ENORelNavBaseServices();

        List<ENORelNavProfilesProfile> profilesList = base.getProfilesByRoles(roles);


        JsonObjectBuilder root = Json.createObjectBuilder();
        JsonArrayBuilder profilesRoot = Json.createArrayBuilder();
        for (ENORelNavProfilesProfile profile : profilesList) {

            JsonObjectBuilder profileJson = Json.createObjectBuilder();
            profileJson.add("name", profile.getName());

            JsonArrayBuilder relationsArray = Json.createArrayBuilder();
            for (ENORelNavProfilesRelation relation : profile.getRelations()) {

                JsonObjectBuilder pattern = Json.createObjectBuilder();
                pattern.add("name", relation.getName());

                List<String> showDetail = relation.getShowDetail();

                // The showdetail key is emitted only when the list has entries, so a reader must
                // treat a missing key as an empty list.
                if (showDetail.size() > 0) {
                    JsonArrayBuilder showDetailsArray = Json.createArrayBuilder();

                    for (String name : showDetail) {
                        showDetailsArray.add(name);
                    }

                    pattern.add("showdetail", showDetailsArray);
                }
                relationsArray.add(pattern);
            }

            profileJson.add("relations", relationsArray);
            profilesRoot.add(profileJson);

        }

        root.add("profiles", profilesRoot);

        return root.build().toString();
    }

    /**
     * Copies each recorded full-import step of sourceSession into page. Objects and relations
     * still present in the source are added to page, and the others are removed from the step's
     * lists before the step is returned. The result holds one objects-and-links entry per step, in
     * the order getFullImportSteps returns them. Steps are recorded by
     * buildGetEcosystemObjectsAndLinksResponse when getEcosystem runs with fullImportStep true, so
     * that call must come first for anything to be copied.
     */
    public ENORelNavFullImportResponse fullImport(ENOMapSession sourceSession, ENOMapSession page) throws Exception {
        ENORelNavFullImportResponse response = new ENORelNavFullImportResponse();
        List<ENORelNavGetEcosystemObjectsAndLinksResponse> objectsAndLinksBySteps = new ArrayList<ENORelNavGetEcosystemObjectsAndLinksResponse>();
        // check args
        if (sourceSession == null) {
            throw new Exception("Source session can not be null");
        }
        if (page == null) {
            throw new Exception("Target session can not be null");
        }

        // get steps
        List<ENOMapStep> steps = sourceSession.getFullImportSteps();
        ENOMapStep previousStep = null;

        List<ENORelNavMapObject> objects = new ArrayList<ENORelNavMapObject>();
        List<ENORelNavMapRelation> links = new ArrayList<ENORelNavMapRelation>();

        for (ENOMapStep step : steps) {
            List<ENORelNavMapObject> stepObjects = step.getStepObjects();
            List<ENORelNavMapRelation> stepLinks = step.getStepLinks();

            // Removes entries through the iterator, which is the only way to drop elements from
            // the list being looped over without a ConcurrentModificationException.
            for (Iterator<ENORelNavMapObject> it = stepObjects.iterator(); it.hasNext(); ) {
                ENORelNavMapObject o = it.next();

                String physicalId = o.getPhysicalId();
                // get the full object from the session
                ENOMapObject mapObject = sourceSession.getMapObject(physicalId);

                // store it in the target page
                if (mapObject != null) {
                    // The flag passed here is true, whereas getEcosystem and the navigate helpers
                    // pass false when they add objects.
                    page.addAndGetMapObject(mapObject.getPhysicalId(), mapObject.getCustomAttributes(), true);
                } else {
                    it.remove();
                }
            }

            for (Iterator<ENORelNavMapRelation> it = stepLinks.iterator(); it.hasNext(); ) {
                ENORelNavMapRelation r = it.next();

                // get the full relation from the session
                ENOMapRelation mapRelation = sourceSession.getRelation(r.getId());

                // Add relation to target page
                if (mapRelation != null) {
                    // Relations are looked up by the link id, which
                    // buildGetEcosystemObjectsAndLinksResponse set from the relation's name.
                    // Relations missing from the source are dropped from the step.
                    page.addAndGetMapRelation(mapRelation);
                } else {
                    it.remove();
                }
            }

            // Create a response to store in the result
            ENORelNavGetEcosystemObjectsAndLinksResponse responseStep = new ENORelNavGetEcosystemObjectsAndLinksResponse();
            // The response step uses the filtered step lists, so it lists exactly the objects and
            // links that were copied into page.
            responseStep.setObjects(stepObjects);
            responseStep.setLinks(stepLinks);
            objectsAndLinksBySteps.add(responseStep);
        }

        // Finalize response
        response.setObjectsAndLinksBySteps(objectsAndLinksBySteps);

        return response;
    }

    /**
     * Treats objectIds as relation ids. For each relation found in the session, it makes sure
     * sub-paths are loaded, numbers every representation definition by sub-path and by position
     * within it, and registers the definition in a new ENOStatusTOS bound to the context. If no
     * relation is found, or none of the found relations yields a definition, the answer is 204;
     * otherwise ENOStatusServices.doFullSS builds the response and the stamps are written back
     * into the session's sub-paths.
     */
    public Response getSynchroStatus(ENOMapSession session, Context myContext, String language, List<String> objectIds) throws Exception {
        ENOStatusTOS tos = null;
        Response response = null;

        // Sanity checks
        if (session == null) {
            throw new Exception("Session can not be null");
        }
        if (myContext == null) {
            throw new Exception("Context can not be null");
        }
        if (language == null) {
            throw new Exception("Label can not be null");
        }
        if (objectIds == null || objectIds.isEmpty()) {
            throw new Exception("ids can not be null or empty");
        }

        ENOMapRelation map_relation = null;

        // Construct tos
        tos = new ENOStatusTOS();
        // The TOS carries the caller's context into ENOStatusServices.doFullSS.
        tos.myContext = myContext;

        // Set that contains stamps which must be defined as "unknown"
        List<String> aStampList = new ArrayList<String>
                (Arrays.asList(new String[0]));

        // Counts the relations found in the session; this count, not the number of ids, decides
        // the no-relation 204 answer after the loop.
        int valid_relation_nbr = 0;

        // For all Relations of the current parent object we determine
        // what are the parameters to be used to determine their synchro status
        for (String relation_id : objectIds) {
            map_relation = session.getRelation(relation_id);

            if (map_relation != null) {
                valid_relation_nbr++;

                // Go get sub paths if needed
                if (map_relation.getSubPathList() == null) {
                    // A return-paths navigation from the relation's source, limited to the
                    // relation's own pattern, is how sub-paths reach the session. The null check
                    // is repeated on the next line because the list can still be null after this
                    // call.
                    String link_pattern = map_relation.getPattern();
                    String source = map_relation.getSource();

                    navigateForGetSynchroStatus(session, myContext, language, Arrays.asList(new String[]{source}), Arrays.asList(new String[]{link_pattern}));
                }

                if (map_relation.getSubPathList() != null) {
                    List<ENOMAPSubPath> subPathList = map_relation.getSubPathList();
                    int subpath_size = subPathList.size();

                    // For each SubPath of each Relation
                    if (subpath_size > 0) {
                        for (int i = 0; i < subpath_size; i++) {
                            // get the sub-path
                            ENOMAPSubPath current_subpath = subPathList.get(i);

                            // Numbers start at 1. The first sub-path is 1, and within it the first
                            // definition gets sequence 1, so the second definition of the third
                            // sub-path is tagged (3, 2).
                            int subpath_nbr = i + 1;

                            if (current_subpath != null) {
                                List<ENOStatusSRDefinition> aSRList = current_subpath.getSRDefinitions();

                                if (aSRList != null) {
                                    // Register all Registered Representations of the current sub-path
                                    // into the TOS so as to compute their synchro status

                                    int sr_nbr = aSRList.size();

                                    for (int j = 0; j < sr_nbr; j++) {
                                        // get the SR
                                        ENOStatusSRDefinition current_r = aSRList.get(j);

                                        int sr_number = j + 1;

                                        if (current_r != null) {
                                            // The numbers are written onto the definition objects
                                            // held by the sub-path, and those same objects are
                                            // registered in the TOS.
                                            current_r.mySubPathNumber = subpath_nbr;
                                            current_r.mySeqNumber = sr_number;

                                            if (aStampList.contains(current_r.myRole)) {
                                                // This stamp is a fake one
                                                current_r.myStampValue = "unknown";
                                            }

                                            // Register it into the TOS
                                            tos.addSR(current_r);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Paths not found
                    response = Response
                            .status(204)
                            .entity("{ \"status\"  : \"Error in ENORelNavigate::ENORelNavServices : Relation subpath not found\"}")
                            .build();
                }
            } else {
                response = Response.status(500).entity("Error in ENORelNavigate::ENORelNavServices : Relation not found").build();
            }
        }

        if (valid_relation_nbr == 0) {
            response = Response.status(204).entity("Error in ENORelNavigate::ENORelNavServices : no Relation found").build();
        } else {
            int sr_nbr = tos.getSRNbr();

            // Relations can be found yet contribute no definition, for example when every sub-path
            // list is empty; that case gets its own 204 answer.
            if (sr_nbr == 0) {
                // Paths not found
                response = Response
                        .status(204)
                        .entity("{ \"status\"  : \"Error in ENORelNavigate::ENORelNavServices : no Relation subpath found\"}")
                        .build();
            } else {
                // postUpdateSynchroStatus runs only after doFullSS has processed this TOS, because
                // it copies the stamp values held by the TOS's SRs into the session.
                response = ENOStatusServices.doFullSS(tos);

                // Update all current parents / sub-paths
                postUpdateSynchroStatus(session, tos);
            }
        }

        // Covers doFullSS returning null, the only path that can leave response unset at this
        // point.
        if (response == null) {
            response = Response.status(500).entity("Error in ENORelNavigate::ENORelNavServices : Error").build();
        }

        return response;
    }

    /**
     * For every SR in the TOS, finds its parent relation in the session and, in each of that
     * relation's sub-paths, stores the SR's stamp in the sub-path's myStatus at the rank of each
     * matching definition. An SR is skipped when its stamp is empty, its relation is missing or
     * the relation has no sub-paths. Matching uses isTheSameOne, so matching definitions in
     * several sub-paths of one relation are each updated.
     */
    private void postUpdateSynchroStatus(ENOMapSession session, ENOStatusTOS theTOS) throws Exception {
        if (theTOS == null) {
            return;
        }

        ENOMapRelation map_relation = null;
        List<ENOMAPSubPath> thePaths;

        // For all SRs in TOS
        int sr_nbr = theTOS.getSRNbr();

        for (int i = 0; i < sr_nbr; i++) {
            // get the current SR
            ENOStatusSRDefinition current_sr = theTOS.getSR(i);

            // Store current status into sub-path
            if (current_sr != null) {
                map_relation = session.getRelation(current_sr.myParentRelationId);
                thePaths = (map_relation != null) ? map_relation.getSubPathList() : null;

                if (map_relation != null &&
                        thePaths != null &&
                        !current_sr.myStampValue.isEmpty()) {
                    for (ENOMAPSubPath path : thePaths) {
                        if (path != null) {
                            List<ENOStatusSRDefinition> sr_defs = path.getSRDefinitions();

                            if (sr_defs != null) {
                                for (int i1 = 0; i1 < sr_defs.size(); i1++) {
                                    if (current_sr.isTheSameOne(sr_defs.get(i1))) {
                                        // The stamp goes to the slot given by the matching
                                        // definition's myRankNumber, not by the loop index i1.
                                        path.myStatus.set(sr_defs.get(i1).myRankNumber, current_sr.myStampValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds instance ids to objectIds when computeInstancesMode is on, fetches and caches every id
     * not yet in the session, and groups all ids by their relation-type taxonomy. It then sends
     * one navigate request per taxonomy, split by cutCVNavigateRequest, with the relations allowed
     * for that taxonomy. Each response updates the session. The returned set, inputs plus
     * instances, is what the response builders read.
     */
    private Set<String> navigate(ENOMapSession session, Context myContext, String language, List<String> objectIds, boolean computeInstancesMode, boolean onlyBetweenObjects, boolean ghostMode, String direction, List<String> relationsToUse, List<String> attributes) throws Exception {
        ENORelNavBaseServices base = new ENORelNavBaseServices();
        ENORelNavCVServlet Cvservlet = new ENORelNavCVServlet();

        Set<String> objectIds_pass1 = new HashSet<String>();

        List<String> iconAttributes = Arrays.asList(new String[]{
                "icon",
                "thumbnail_2d"
        });

        // if computed instances mode, call navigate for getting instances
        List<String> attributesForInstancesRequest = attributes;
        // When instances are computed, the returned set starts as the instance ids and the
        // requested ids are added to it; otherwise it holds only the requested ids.
        if (computeInstancesMode) {
            objectIds_pass1 = navigateForGetInstances(session, myContext, language, objectIds, attributesForInstancesRequest);
        }

        // add objects ids recieved
        objectIds_pass1.addAll(objectIds);

        /////////////////////////////////////////////////////////////////////////
        // Optimization 2: regroup objects by taxonomy then send navigate request
        /////////////////////////////////////////////////////////////////////////
        Map<String, List<String>> taxonomyByObjectId = new HashMap<String, List<String>>();

        for (String objectId : objectIds_pass1) {
            ENOMapObject o = session.getMapObject(objectId);
            // Same fetch-and-merge as in getEcosystem, here for ids, such as instance ids, that
            // are not yet cached. No id check follows, so every id is grouped and passed to
            // addAndGetMapObject.
            if (o == null) {
                o = new ENOMapObject();

                List<JSONHit> fetchResults = Cvservlet.SendCVFetchRequest(Arrays.asList(new String[]{objectId}), iconAttributes, attributesForInstancesRequest, myContext, language).results;

                if (fetchResults.size() > 0) {

                    JSONHit result = fetchResults.get(0);

                    for (JSONHit.HitAttribute a : result.attributes) {
                        String name = a.getName();
                        String value = a.getValue();

                        Map<String, String> customAttributes = o.getCustomAttributes();

                        if (name.equals("physicalid") || name.equals("resourceid")) {
                            o.setPhysicalId(value);
                        } else {
                            if (customAttributes.containsKey(name)) {
                                String previousValue = customAttributes.get(name);
                                value = previousValue + ";" + value;
                            }
                            o.setCustomAttribute(name, value);
                        }
                    }
                }
            }

            if (o != null) {
                // regroup by taxonomy
                String taxonomy = o.getRelTypesTaxonomies();

                // Objects with the same taxonomy string share one request. For example, three ids
                // with taxonomy T and one with taxonomy U give two groups, one of three ids and
                // one of a single id. A null taxonomy, if returned, is a valid HashMap key and
                // forms its own group.
                if (taxonomyByObjectId.containsKey(taxonomy)) {
                    List<String> objectsList = taxonomyByObjectId.get(taxonomy);
                    objectsList.add(o.getPhysicalId());
                    taxonomyByObjectId.put(taxonomy, objectsList);
                } else {
                    taxonomyByObjectId.put(taxonomy, new ArrayList<String>(Arrays.asList(new String[]{o.getPhysicalId()})));
                }

                // add object to the session
                session.addAndGetMapObject(o.getPhysicalId(), o.getCustomAttributes(), false);
            }
        }


        // only relations between the objects with a single root object: no need to navigate
        if (onlyBetweenObjects && objectIds.size() == 1) {
            // With onlyBetweenObjects and a single requested id, navigation is skipped and the
            // response is built from what the session already holds. The fetch loop above still
            // runs first, so those objects are cached.
            return objectIds_pass1;
        }

        // for each taxonomy, send one or many navigate request for the whole set of ids
        for (Map.Entry<String, List<String>> entry : taxonomyByObjectId.entrySet()) {
            List<CVNavigateRequest> requestsList = new ArrayList<CVNavigateRequest>();
            String taxonomy = entry.getKey();

            // Three cases pick the relations for a group. The auto marker alone uses every
            // relation of the taxonomy minus the all-relations exclusions. A non-empty list uses
            // its intersection with the taxonomy's relations, so taxonomy relations [a, b, c] and
            // requested [b, c, d] give {b, c}. An empty list leaves the set empty.
            List<String> relationsByTaxonomie = base.getRelationsByTaxonomie(taxonomy);
            Set<String> relationsToUseByTaxonomy = new HashSet<String>();

            // if the recieved relations of the request contains only one relation = use-auto-by-type-relations
            // Add relation taxonomy to the request
            if (relationsToUse.size() == 1 && relationsToUse.get(0).equals("use-auto-by-type-relations")) {

                // filter by taxonomy
                relationsToUseByTaxonomy = new HashSet<String>(relationsByTaxonomie);

                // look up for excluded relations in ALL relations mode and remove them from this taxo
                relationsToUseByTaxonomy.removeAll(base.getExcludedRelationsInAllRelationMode());

            } else if (relationsToUse.size() > 0) {

                // add only the relations for this taxonomy
                relationsToUseByTaxonomy = relationsByTaxonomie.stream().distinct().filter(relationsToUse::contains).collect(Collectors.toSet());
            }


            // filter by direction if needed
            if (direction != null && (direction.equals("from") || direction.equals("to"))) {
                // Direction filtering is a substring test on the pattern name. With "from", only
                // patterns containing "from" remain; with "to", only those containing "to"; "both"
                // skips the filter.
                relationsToUseByTaxonomy = relationsToUseByTaxonomy.stream().filter(item -> item.contains(direction)).collect(Collectors.toSet());
            }

            // The mode string "returnMatches" is the difference from navigateForGetRelationCount,
            // which builds the same request with "countsOnly" and parses the answer with the
            // count-only handler; ghostMode is passed through.
            CVNavigateRequest cvrequest = base.buildCVNavigateRequest(entry.getValue(), new ArrayList<String>(relationsToUseByTaxonomy), attributesForInstancesRequest, "returnMatches", ghostMode);

            // cutCVNavigateRequest may split one request into several. They are sent one after
            // another, and each response updates the session before the next one is sent.
            requestsList.addAll(base.cutCVNavigateRequest(cvrequest));

            for (CVNavigateRequest theRequest : requestsList) {
                // parse response and update session
                base.updateSessionWithNavigateResponse(session, Cvservlet.SendCVNavigateRequest(theRequest, myContext, language));
            }
        }

        return objectIds_pass1;
    }

    /**
     * Uses the same grouping and relation selection as navigate, with three differences: the fetch
     * and navigate requests ask only for the taxonomies attribute, fetched objects are not passed
     * to addAndGetMapObject here, and each request uses countsOnly mode with the count-only
     * response handler.
     */
    private Set<String> navigateForGetRelationCount(ENOMapSession session, Context myContext, String language, List<String> objectIds, boolean computeInstancesMode, boolean onlyBetweenObjects, boolean ghostMode, String direction, List<String> relationsToUse) throws Exception {
        ENORelNavBaseServices base = new ENORelNavBaseServices();
        ENORelNavCVServlet Cvservlet = new ENORelNavCVServlet();
        Set<String> objectIds_pass1 = new HashSet<String>();

        List<String> iconAttributes = Arrays.asList(new String[]{
                "icon",
                "thumbnail_2d"
        });

        // Used for the instances request, for the fetches and for the navigate requests, so every
        // request from this method carries only the taxonomies attribute.
        List<String> attributesForInstancesRequest = Arrays.asList(new String[]{
                "taxonomies"
        });

        // if computed instances mode, call navigate for getting instances
        if (computeInstancesMode) {
            objectIds_pass1 = navigateForGetInstances(session, myContext, language, objectIds, attributesForInstancesRequest);
        }

        // add objects ids recieved
        objectIds_pass1.addAll(objectIds);

        /////////////////////////////////////////////////////////////////////////
        // Optimization 2: regroup objects by taxonomy then send navigate request
        /////////////////////////////////////////////////////////////////////////
        Map<String, List<String>> taxonomyByObjectId = new HashMap<String, List<String>>();

        for (String objectId : objectIds_pass1) {
            ENOMapObject o = session.getMapObject(objectId);
            if (o == null) {
                o = new ENOMapObject();

                List<JSONHit> fetchResults = Cvservlet.SendCVFetchRequest(Arrays.asList(new String[]{objectId}), iconAttributes, attributesForInstancesRequest, myContext, language).results;

                if (fetchResults.size() > 0) {

                    JSONHit result = fetchResults.get(0);

                    for (JSONHit.HitAttribute a : result.attributes) {
                        String name = a.getName();
                        String value = a.getValue();

                        Map<String, String> customAttributes = o.getCustomAttributes();

                        if (name.equals("physicalid") || name.equals("resourceid")) {
                            o.setPhysicalId(value);
                        } else {
                            if (customAttributes.containsKey(name)) {
                                String previousValue = customAttributes.get(name);
                                value = previousValue + ";" + value;
                            }
                            o.setCustomAttribute(name, value);
                        }
                    }
                }
            }

            if (o != null) {
                // regroup by taxonomy
                String taxonomy = o.getRelTypesTaxonomies();

                if (taxonomyByObjectId.containsKey(taxonomy)) {
                    List<String> objectsList = taxonomyByObjectId.get(taxonomy);
                    objectsList.add(o.getPhysicalId());
                    taxonomyByObjectId.put(taxonomy, objectsList);
                } else {
                    taxonomyByObjectId.put(taxonomy, new ArrayList<String>(Arrays.asList(new String[]{o.getPhysicalId()})));
                }
            }
        }

        // for each taxonomy, send one or many navigate request for the whole set of ids
        for (Map.Entry<String, List<String>> entry : taxonomyByObjectId.entrySet()) {
            List<CVNavigateRequest> requestsList = new ArrayList<CVNavigateRequest>();
            String taxonomy = entry.getKey();

            List<String> relationsByTaxonomie = base.getRelationsByTaxonomie(taxonomy);
            Set<String> relationsToUseByTaxonomy = new HashSet<String>();

            // if the recieved relations of the request contains only one relation = use-auto-by-type-relations
            // Add relation taxonomy to the request
            if (relationsToUse.size() == 1 && relationsToUse.get(0).equals("use-auto-by-type-relations")) {

                // filter by taxonomy
                relationsToUseByTaxonomy = new HashSet<String>(relationsByTaxonomie);

                // look up for excluded relations in ALL relations mode and remove them from this taxo
                relationsToUseByTaxonomy.removeAll(base.getExcludedRelationsInAllRelationMode());

            } else if (relationsToUse.size() > 0) {

                // add only the relations for this taxonomy
                relationsToUseByTaxonomy = relationsByTaxonomie.stream().distinct().filter(relationsToUse::contains).collect(Collectors.toSet());
            }

            // filter by direction if needed
            if (direction != null && (direction.equals("from") || direction.equals("to"))) {
                relationsToUseByTaxonomy = relationsToUseByTaxonomy.stream().filter(item -> item.contains(direction)).collect(Collectors.toSet());
            }

            // The countsOnly mode is paired with SendCVNavigateRequestCountsOnly and
            // updateSessionWithNavigateCountOnlyResponse in the loop below.
            CVNavigateRequest cvrequest = base.buildCVNavigateRequest(entry.getValue(), new ArrayList<String>(relationsToUseByTaxonomy), attributesForInstancesRequest, "countsOnly", ghostMode);

            requestsList.addAll(base.cutCVNavigateRequest(cvrequest));

            for (CVNavigateRequest theRequest : requestsList) {
                // parse response and update session
                base.updateSessionWithNavigateCountOnlyResponse(session, Cvservlet.SendCVNavigateRequestCountsOnly(theRequest, myContext, language));
            }
        }

        return objectIds_pass1;
    }

    /**
     * Navigates from the given source ids over the given patterns so that relation sub-paths reach
     * the session. It fetches and caches unknown objects with the label and taxonomies attributes
     * and groups them by taxonomy as navigate does. It then sends returnMatches requests with
     * ghost objects always included and no direction filter; each request is marked as a
     * return-paths request and its answer goes to updateSessionWithNavigateReturnPathsResponse.
     */
    private Set<String> navigateForGetSynchroStatus(ENOMapSession session, Context myContext, String language, List<String> objectIds, List<String> relationsToUse) throws Exception {
        ENORelNavBaseServices base = new ENORelNavBaseServices();
        ENORelNavCVServlet Cvservlet = new ENORelNavCVServlet();

        Set<String> objectIds_pass1 = new HashSet<String>();

        List<String> iconAttributes = Arrays.asList(new String[]{
                "icon",
                "thumbnail_2d"
        });

        List<String> attributesForInstancesRequest = Arrays.asList(new String[]{
                "ds6w:label",
                "taxonomies"
        });


        // add objects ids received
        objectIds_pass1.addAll(objectIds);

        /////////////////////////////////////////////////////////////////////////
        // Optimization 2: regroup objects by taxonomy then send navigate request
        /////////////////////////////////////////////////////////////////////////
        Map<String, List<String>> taxonomyByObjectId = new HashMap<String, List<String>>();

        for (String objectId : objectIds_pass1) {
            ENOMapObject o = session.getMapObject(objectId);
            if (o == null) {
                o = new ENOMapObject();

                List<JSONHit> fetchResults = Cvservlet.SendCVFetchRequest(Arrays.asList(new String[]{objectId}), iconAttributes, attributesForInstancesRequest, myContext, language).results;

                if (fetchResults.size() > 0) {

                    JSONHit result = fetchResults.get(0);

                    for (JSONHit.HitAttribute a : result.attributes) {
                        String name = a.getName();
                        String value = a.getValue();

                        Map<String, String> customAttributes = o.getCustomAttributes();

                        if (name.equals("physicalid") || name.equals("resourceid")) {
                            o.setPhysicalId(value);
                        } else {
                            if (customAttributes.containsKey(name)) {
                                String previousValue = customAttributes.get(name);
                                value = previousValue + ";" + value;
                            }
                            o.setCustomAttribute(name, value);
                        }
                    }
                }
            }

            if (o != null) {
                // regroup by taxonomy
                String taxonomy = o.getRelTypesTaxonomies();

                if (taxonomyByObjectId.containsKey(taxonomy)) {
                    List<String> objectsList = taxonomyByObjectId.get(taxonomy);
                    objectsList.add(o.getPhysicalId());
                    taxonomyByObjectId.put(taxonomy, objectsList);
                } else {
                    taxonomyByObjectId.put(taxonomy, new ArrayList<String>(Arrays.asList(new String[]{o.getPhysicalId()})));
                }

                // add object to the session
                session.addAndGetMapObject(o.getPhysicalId(), o.getCustomAttributes(), false);
            }
        }


        // for each taxonomy, send one or many navigate request for the whole set of ids
        for (Map.Entry<String, List<String>> entry : taxonomyByObjectId.entrySet()) {
            List<CVNavigateRequest> requestsList = new ArrayList<CVNavigateRequest>();
            String taxonomy = entry.getKey();

            List<String> relationsByTaxonomie = base.getRelationsByTaxonomie(taxonomy);
            Set<String> relationsToUseByTaxonomy = new HashSet<String>();

            // if the recieved relations of the request contains only one relation = use-auto-by-type-relations
            // Add relation taxonomy to the request
            if (relationsToUse.size() == 1 && relationsToUse.get(0).equals("use-auto-by-type-relations")) {

                // filter by taxonomy
                relationsToUseByTaxonomy = new HashSet<String>(relationsByTaxonomie);

                // look up for excluded relations in ALL relations mode and remove them from this taxo
                relationsToUseByTaxonomy.removeAll(base.getExcludedRelationsInAllRelationMode());

            } else if (relationsToUse.size() > 0) {

                // add only the relations for this taxonomy
                relationsToUseByTaxonomy = relationsByTaxonomie.stream().distinct().filter(relationsToUse::contains).collect(Collectors.toSet());
            }

            // The last argument is fixed to true, so the request is built with ghost mode on
            // whatever the session setting is.
            CVNavigateRequest cvrequest = base.buildCVNavigateRequest(entry.getValue(), new ArrayList<String>(relationsToUseByTaxonomy), attributesForInstancesRequest, "returnMatches", true);

            requestsList.addAll(base.cutCVNavigateRequest(cvrequest));

            // The flag is set on each piece after splitting, so every split request is marked, not
            // only the original.
            for (CVNavigateRequest theRequest : requestsList) {
                // mark the request as Return Path
                theRequest.setIsReturnPathsReqest(true);

                // parse response and update session
                base.updateSessionWithNavigateReturnPathsResponse(session, Cvservlet.SendCVNavigateRequest(theRequest, myContext, language));
            }
        }

        return objectIds_pass1;
    }

    /**
     * Sends a single instances request for all ids, with no taxonomy grouping or splitting, and
     * returns the ids that updateSessionWithNavigateResponse reports. An empty id list sends
     * nothing and returns an empty set.
     */
    private Set<String> navigateForGetInstances(ENOMapSession session, Context myContext, String language, List<String> objectIds, List<String> attributesForInstancesRequest) throws Exception {
        CVNavigateRequest CVRequest = null;
        ENORelNavBaseServices base = new ENORelNavBaseServices();
        ENORelNavCVServlet Cvservlet = new ENORelNavCVServlet();

        Set<String> instancesIds = new HashSet<String>();
        if (objectIds.size() > 0) {

            // Send a Navigate to CV Server for getting Instance ids
            CVRequest = base.buildCVNavigateRequestForGetInstances(objectIds, attributesForInstancesRequest);

            // input objects already in the session
            List<ENOMapObject> objectsInSession = session.getMapObjects(new HashSet<String>(objectIds));

            // Mark all input elements as "isInstancesComputed"
            for (ENOMapObject o : objectsInSession) {
                // The flag is set before the request is sent, and only on ids already in the
                // session; ids not yet cached are not flagged here.
                o.setIsInstancesComputed(true);
            }

            // parse response and update session
            instancesIds = base.updateSessionWithNavigateResponse(session, Cvservlet.SendCVNavigateRequest(CVRequest, myContext, language));
            return instancesIds;
        }

        return instancesIds;
    }









    /*
     *  Method : buildGetEcosystemObjectsAndLinksResponse
     *
     *  Returns a list of all the Objects recieved from CV-Server filtered with
     *  user parameters
     *
     * Recieves the list of objects from CV-Server and build a response given
     * the user expected patterns
     *
     */
    private ENORelNavGetEcosystemObjectsAndLinksResponse buildGetEcosystemObjectsAndLinksResponse(Set<String> objectIds, ENOMapSession session, boolean onlyBetweenObjects, boolean publicationsMode, boolean ghostMode, String relationsDirection, List<String> relationsToUse, List<String> excludedRelationsToUse, boolean skip_relations) {

        // 1. find all objects without duplicates
        // 2. find all relations beteween the objects set
        // 3. return the parent of relations and their links and build the returned information

        // Initialization
        ENORelNavGetEcosystemObjectsAndLinksResponse response = new ENORelNavGetEcosystemObjectsAndLinksResponse();
        List<ENOMapObject> mapObjects = new ArrayList<ENOMapObject>();
        List<ENORelNavMapObject> objects = new ArrayList<ENORelNavMapObject>();
        List<ENORelNavMapRelation> links = new ArrayList<ENORelNavMapRelation>();
        // Holds reference physical ids, so an object and its instances count as one entry. The
        // root pass and the relation pass below share it, so each reference is listed once
        // overall.
        Set<String> seenIds = new HashSet<String>();

        if (relationsToUse == null || excludedRelationsToUse == null) {
            return null;
        }

        boolean autoByTypeMode = false;

        // if use-auto-by-type-relations is recieved use it alone
        if (relationsToUse.size() == 1 && relationsToUse.get(0).equals("use-auto-by-type-relations")) {
            // In auto mode the inclusion test is skipped, and only the excluded list can drop a
            // relation.
            autoByTypeMode = true;
        }

        // by default accept both
        if (relationsDirection == null) {
            // Any value other than "from" or "to", including this default, selects relations in
            // both directions.
            relationsDirection = "both";
        }

        // compute ecosystem objects
        List<ENOMapObject> objectsAll = session.getMapObjects(objectIds);
        List<ENOMapObject> objectsUnique = new ArrayList<ENOMapObject>();

        // store only the objects to be returned using their references
        for (ENOMapObject object : objectsAll) {

            // get the reference object : as it can be the same since we do not return instances
            ENOMapObject ref_object = session.getReference(object);

            // skip publication and ghost
            if ((!publicationsMode && ref_object.isPublication()) || (!ghostMode && ref_object.isGhost())) {
                // Roots are reduced to their references: a root instance is reported through its
                // reference object, and a root whose reference is a publication or ghost is left
                // out when that mode is off.
                continue;
            }

            String ref_id = ref_object.getPhysicalId();

            if (!seenIds.contains(ref_id)) {
                objectsUnique.add(ref_object);
                seenIds.add(ref_id);
            }
        }

        // compute relations returned
        List<String> idsList = new ArrayList<String>(objectIds);
        List<ENOMapRelation> relations = null;

        if (onlyBetweenObjects) {
            // With onlyBetweenObjects, only relations joining two ids of the set are taken;
            // otherwise the direction picks incoming, outgoing or all relations of the sources.
            // The ids include instance ids, so relations attached to instances are found too.
            relations = session.getRelationsBetweenObjects(idsList);
        } else {
            if (relationsDirection.equals("from")) {
                relations = session.getINRelationsFromSources(idsList);
            } else if (relationsDirection.equals("to")) {
                relations = session.getOUTRelationsFromSources(idsList);
            } else {
                relations = session.getRelationsFromSources(idsList);
            }
        }

        for (ENOMapRelation relation : relations) {
            // Get relation
            if (relation == null) {
                continue;
            }

            String pattern = relation.getPattern();

            // skip excluded relations if this pattern is not included in the expandrel array
            // or if this relations is excluded : when a relation is both included and excluded
            // we always give priority to the excluded one
            if ((!autoByTypeMode && !relationsToUse.contains(pattern)) || excludedRelationsToUse.contains(pattern)) {
                // Exclusion takes priority over inclusion; for example, requested [p, q] with
                // excluded [q] keeps only relations of pattern p.
                continue;
            }

            // Id of the source/target object
            String source_id = relation.getSource();
            String target_id = relation.getTarget();

            // retreive the real/virtual objects from the session
            ENOMapObject source_obj = session.getMapObject(source_id);
            ENOMapObject target_obj = session.getMapObject(target_id);

            ENOMapObject source_obj_ref = session.getReference(source_obj);
            ENOMapObject target_obj_ref = session.getReference(target_obj);


            // if source or target objects do not exists in the session
            // this means that something is wrong on CV-Server side
            if (source_obj == null || target_obj == null || source_obj_ref == null || target_obj_ref == null) {
                // A relation is dropped when either endpoint, or the reference of either endpoint,
                // is missing from the session.
                continue;
            } else {

                // if one of the objects is a publication or a ghost exclude this relation too
                if (!publicationsMode && (source_obj_ref.isPublication() || target_obj_ref.isPublication())) {
                    continue;
                }
                if (!ghostMode && (source_obj_ref.isGhost() || target_obj_ref.isGhost())) {
                    continue;
                }

                String sourceRefPhysicalId = source_obj_ref.getPhysicalId();
                String targetRefPhysicalId = target_obj_ref.getPhysicalId();

                // if we find at least one relation which respect the session
                // global parameters, check if its source or target object already exists in the list
                // if so we do not add another instance of the object
                if (!seenIds.contains(sourceRefPhysicalId)) {
                    // Endpoints reached through relations are added after the roots, so the object
                    // list starts with the filtered roots and then lists newly reached references
                    // in relation order.
                    objectsUnique.add(source_obj_ref);
                    seenIds.add(sourceRefPhysicalId);
                }

                // In the case when source == target, store object 1 time only
                if (!seenIds.contains(targetRefPhysicalId)) {
                    objectsUnique.add(target_obj_ref);
                    seenIds.add(targetRefPhysicalId);
                }

                ENORelNavMapRelation theMapRelation = new ENORelNavMapRelation();

                theMapRelation.setUniqueId(relation.getUniqueId());
                // The link id is the relation name, and fullImport later uses it to look the
                // relation up again.
                theMapRelation.setId(relation.getName());
                // Links keep the raw source and target ids, which may be instance ids, while the
                // object list holds references; an instance endpoint appears only inside its
                // reference's instances array, and only when the reference lists it.
                theMapRelation.setSource(source_id);
                theMapRelation.setTarget(target_id);
                if (source_id.equals(target_id)) {
                    theMapRelation.setIsReflexive(true);
                }
                theMapRelation.setType(relation.getPattern());

                // Direction comes from the pattern suffix: a pattern ending in "from" is "in", and
                // any other pattern is "out".
                String direction = theMapRelation.getType().endsWith("from") ? "in" : "out";
                theMapRelation.setDirection(direction);

                theMapRelation.setCustomDisplayNameAttributes(relation.getDisplayNameAttributesMap());

                links.add(theMapRelation);

            }
        }

        // Each reference becomes a response object carrying those of its instances found in the
        // session. Instance ids missing from the session are left out, and the instances list is
        // set only when the reference has at least one instance id.
        for (ENOMapObject object : objectsUnique) {
            ENORelNavMapObject theMapObject = new ENORelNavMapObject();

            theMapObject.setPhysicalId(object.getPhysicalId());
            theMapObject.setCustomAttributes(object.getCustomAttributes());
            theMapObject.setRelTypesTaxonomies(object.getRelTypesTaxonomies());
            theMapObject.setName(object.getName());
            theMapObject.setType(object.getType());
            boolean isGhost = object.isGhost();

            // The ghost flag is set only when true and otherwise keeps the response object's
            // default.
            if (isGhost) {
                theMapObject.setIsGhost(isGhost);
            }

            List<ENORelNavMapObject> instances = new ArrayList<ENORelNavMapObject>();

            List<String> inst = object.getInstances();

            if (inst.size() > 0) {
                instances = new ArrayList<ENORelNavMapObject>();
                for (String instId : inst) {
                    ENOMapObject o = session.getMapObject(instId);

                    if (o != null) {
                        ENORelNavMapObject ob = new ENORelNavMapObject();
                        ob.setPhysicalId(o.getPhysicalId());
                        ob.setCustomAttributes(o.getCustomAttributes());
                        ob.setName(o.getName());
                        ob.setRelTypesTaxonomies(o.getRelTypesTaxonomies());
                        ob.setType(o.getType());
                        boolean isInstanceGhost = o.isGhost();
                        if (isInstanceGhost) {
                            ob.setIsGhost(isInstanceGhost);
                        }

                        instances.add(ob);
                    }
                }

                theMapObject.setInstances(instances);
            }

            objects.add(theMapObject);

        }

        response.setObjects(objects);
        response.setLinks(links);

        // in case of full import step record it as it
        if (skip_relations) {
            // The step stores the same objects and links lists that were given to the response.
            ENOMapStep step = new ENOMapStep();
            step.setStepObjects(objects);
            step.setStepLinks(links);
            session.addFullImportStep(step);
        }

        return response;
    }

    /**
     * Groups the target references of qualifying relations by pattern; an object appears at most
     * once per pattern but can appear under several patterns. Each object carries the relation
     * through which it was first reached under that pattern, and source objects are not returned
     * unless they are also targets. Inclusion, exclusion and direction filtering match the other
     * builder, but the publication and ghost checks apply only to the target's reference.
     */
    private ENORelNavGetEcosystemObjectsByPatternsResponse buildGetEcosystemObjectsByPatternsResponse(Set<String> objectIds, ENOMapSession session, boolean onlyBetweenObjects, boolean publicationsMode, boolean ghostMode, String relationsDirection, List<String> relationsToUse, List<String> excludedRelationsToUse) {

        // 1. find all relations from the objects set
        // 2. group their target objects by relation pattern without duplicates
        // 3. return the target objects with their linked relation

        // Initialization
        ENORelNavGetEcosystemObjectsByPatternsResponse response = new ENORelNavGetEcosystemObjectsByPatternsResponse();
        List<ENOMapObject> mapObjects = new ArrayList<ENOMapObject>();
        Map<String, List<ENORelNavMapObject>> objectsByPatterns = new HashMap<String, List<ENORelNavMapObject>>();
        // Tracks the reference ids already stored for each pattern, so one target reached under
        // two patterns is listed twice, once per pattern.
        Map<String, Set<String>> seenIdsByPattern = new HashMap<String, Set<String>>();

        if (relationsToUse == null || excludedRelationsToUse == null) {
            return null;
        }


        boolean autoByTypeMode = false;

        // if use-auto-by-type-relations is recieved use it alone
        if (relationsToUse.size() == 1 && relationsToUse.get(0).equals("use-auto-by-type-relations")) {
            autoByTypeMode = true;
        }


        // by default accept both
        if (relationsDirection == null) {
            relationsDirection = "both";
        }

        // compute relations returned
        List<ENOMapRelation> relations = null;
        List<String> idsList = new ArrayList<String>(objectIds);

        if (onlyBetweenObjects) {
            relations = session.getRelationsBetweenObjects(idsList);
        } else {
            if (relationsDirection.equals("from")) {
                relations = session.getINRelationsFromSources(idsList);
            } else if (relationsDirection.equals("to")) {
                relations = session.getOUTRelationsFromSources(idsList);
            } else {
                relations = session.getRelationsFromSources(idsList);
            }
        }

        for (ENOMapRelation relation : relations) {
            // Get relation
            if (relation == null) {
                continue;
            }

            // Id of the source/target object
            String source_id = relation.getSource();
            String target_id = relation.getTarget();
            String pattern = relation.getPattern();

            // skip excluded relations if this pattern is not included in the expandrel array
            // or if this relations is excluded : when a relation is both included and excluded
            // we always give priority to the excluded one
            if ((!autoByTypeMode && !relationsToUse.contains(pattern)) || excludedRelationsToUse.contains(pattern)) {
                continue;
            }

            // The target is resolved to its reference, so two instances of one reference reached
            // through the same pattern give one entry.
            ENOMapObject reference_target = session.getReference(session.getMapObject(relation.getTarget()));

            // if the target object does not exist in the session, skip this relation
            if (reference_target == null) {
                continue;
            }


            if (!publicationsMode && reference_target.isPublication()) {
                continue;
            }

            if (!ghostMode && reference_target.isGhost()) {
                continue;
            }

            // target object was already seen with the same relation so skip it
            if (seenIdsByPattern.containsKey(pattern) && seenIdsByPattern.get(pattern).contains(reference_target.getPhysicalId())) {
                // Duplicates within a pattern are dropped, so only the first relation that reaches
                // a target under that pattern becomes its linked relation. For example, relations
                // r1 and r2 of pattern p that both end at X keep r1 when r1 comes first.
                continue;
            } else {
                // it is the first time we see this object within the same relation pattern
                // create an objectByPattern and add it to the response
                ENORelNavMapObject theMapObject = new ENORelNavMapObject();

                theMapObject.setPhysicalId(reference_target.getPhysicalId());
                theMapObject.setCustomAttributes(reference_target.getCustomAttributes());
                theMapObject.setRelTypesTaxonomies(reference_target.getRelTypesTaxonomies());
                theMapObject.setName(reference_target.getName());
                theMapObject.setType(reference_target.getType());

                boolean isGhost_obj = reference_target.isGhost();

                if (isGhost_obj) {
                    theMapObject.setIsGhost(isGhost_obj);
                }

                List<ENORelNavMapObject> instances = new ArrayList<ENORelNavMapObject>();
                List<String> inst = reference_target.getInstances();

                // if object as instances, return them too
                if (inst.size() > 0) {
                    instances = new ArrayList<ENORelNavMapObject>();
                    for (String instId : inst) {
                        ENOMapObject o = session.getMapObject(instId);

                        if (o != null) {
                            ENORelNavMapObject ob = new ENORelNavMapObject();
                            ob.setPhysicalId(o.getPhysicalId());
                            ob.setCustomAttributes(o.getCustomAttributes());
                            ob.setRelTypesTaxonomies(o.getRelTypesTaxonomies());
                            ob.setName(o.getName());
                            ob.setType(o.getType());
                            boolean isGhost_inst = o.isGhost();
                            if (isGhost_inst) {
                                ob.setIsGhost(isGhost_inst);
                            }

                            instances.add(ob);
                        }
                    }
                    theMapObject.setInstances(instances);
                }

                // Store relation to the response

                ENORelNavMapRelation theMapRelation = new ENORelNavMapRelation();

                theMapRelation.setUniqueId(relation.getUniqueId());
                theMapRelation.setId(relation.getName());
                theMapRelation.setSource(source_id);
                // The target id stays the raw one, possibly an instance id, while the object is
                // the reference.
                theMapRelation.setTarget(target_id);
                theMapRelation.setType(pattern);

                String direction = pattern.endsWith("from") ? "in" : "out";
                theMapRelation.setDirection(direction);
                theMapRelation.setCustomDisplayNameAttributes(relation.getDisplayNameAttributesMap());

                if (source_id.equals(target_id)) {
                    theMapRelation.setIsReflexive(true);
                }

                theMapObject.setLinkedRelation(theMapRelation);

                // If the map of objects by relation has no entry for this pattern,
                // the target object is its first entry.
                // Otherwise the object is appended to the pattern entry
                if (!objectsByPatterns.containsKey(pattern)) {
                    // The map entry and its seen set are created together, so every pattern key in
                    // objectsByPatterns has a matching seen set.
                    objectsByPatterns.put(pattern, new ArrayList<ENORelNavMapObject>(Arrays.asList(new ENORelNavMapObject[]{theMapObject})));
                    seenIdsByPattern.put(pattern, new HashSet<String>(Arrays.asList(new String[]{theMapObject.getPhysicalId()})));
                } else {
                    objectsByPatterns.get(pattern).add(theMapObject);
                    seenIdsByPattern.get(pattern).add(theMapObject.getPhysicalId());
                }
            }
        }

        response.setObjectsByPatterns(objectsByPatterns);

        return response;
    }

    /**
     * For each reference, adds the relation counts of its instances to the reference's own counts.
     * It then emits one entry per relation name not in excludedRelations, with id
     * parentId_relName, the reference as source and direction "in" when the name contains "from".
     * For example, a reference with {p:2} and an instance with {p:3, q:1} give counts p=5 and q=1.
     */
    private ENORelNavGetRelationCountResponse buildGetRelationCountResponse(List<ENOMapObject> references, ENOMapSession session, List<String> excludedRelations) {

        ENORelNavGetRelationCountResponse response = new ENORelNavGetRelationCountResponse();
        List<ENORelNavGetRelationCount> returnedCounts = new ArrayList<ENORelNavGetRelationCount>();

        // Return counts and merge counter on instances
        for (ENOMapObject o : references) {

            if (o == null) {
                continue;
            }

            // get direct counts
            Map<String, Integer> countByRelation = o.getRelationsCounts();


            // look up for instances relations counts
            List<ENOMapObject> instances = session.getMapObjects(new HashSet<String>(o.getInstances()));

            // merge instance counts into the result counter
            for (ENOMapObject i : instances) {
                Map<String, Integer> countByRelationOfThisInst = i.getRelationsCounts();

                // merge counters
                for (String relName : countByRelationOfThisInst.keySet()) {
                    Integer count = countByRelationOfThisInst.get(relName);
                    if (countByRelation.containsKey(relName)) {
                        // A relation name present only on an instance is added with that
                        // instance's count; a name present on both is summed.
                        countByRelation.put(relName, countByRelation.get(relName) + count);
                    } else {
                        countByRelation.put(relName, count);
                    }
                }
            }

            // Fill the response
            String parentId = o.getPhysicalId();

            // add each relation count entry to the response
            for (String relName : countByRelation.keySet()) {

                // skip excluded relation
                if (excludedRelations != null && excludedRelations.contains(relName)) {
                    continue;
                }

                // The direction test here is contains("from"), while the ecosystem builders use
                // endsWith("from").
                String direction = relName.contains("from") ? "in" : "out";
                ENORelNavGetRelationCount relCount = new ENORelNavGetRelationCount();

                // The id joins the parent physical id and the relation name with an underscore, so
                // it is unique per reference and relation.
                relCount.setId(parentId + "_" + relName);
                relCount.setDirection(direction);
                relCount.setName(relName);
                relCount.setSource(parentId);
                relCount.setCount(countByRelation.get(relName));

                returnedCounts.add(relCount);
            }
        }

        response.setCounts(returnedCounts);

        return response;
    }
}
