/*
 * Holds one navigation node: its physical id, display attributes, dynamic attributes, neighbour
 * ids, instance children and per-relation instance counters. It renders these as Jakarta JSON
 * objects for several views. getJSONPartInternal serves the graph view and getLightJSONPart serves
 * the detail view, each keeping only the dynamic attributes listed by ENORelNavBaseServices.
 * getJSONPartForInfo sends every dynamic attribute. Ids in myInstanceObjects are resolved through
 * a relations buffer or the session singleton and rendered recursively. UpdateIfNeeded merges
 * fresh data by comparing the stored "cestamp" attribute, and relation counters must be filled
 * through addIntanceOnrelation before a relation-aware render reports them.
 */
package com.lanvebex.enorelnav.services;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ENOMAPObject {

    /**
     * Read once at class load; the variable only has to exist, with any value. When set,
     * getLightJSONPart keeps the instances on relations whose type contains "_from" instead of
     * hiding them.
     */
    final static boolean ripe_display_all_instance_relations = (System.getenv("RIPE_DISPLAY_ALL_INSTANCE_RELATIONS") != null);

    /**
     * Key of the object: getKey returns it and every render writes it under ID, even when it is
     * empty.
     */
    public String myPhysicalId = "";
    public String myName = "";
    public String myDid = "";
    public String myIcon = "";
    public String myType = "";
    public String myThumbnail = "";
    /**
     * Read and written through count() and count(int); the full constructor resets it to 0.
     */
    public int myCount = 0;
    /**
     * Cache for isAlreadyFetched: once it is true, the attribute check is skipped for good.
     */
    public boolean myIsFetched = false;

    /**
     * In the detail command, getJsonForInstances keeps an instance only when this key contains the
     * current PID as a substring. An empty key always keeps the instance, which
     * AtLeastOneInstanceCountUniqueKeyIsEmpty tests for.
     */
    public String myCountUniqueKey = "";
    public boolean myIsExtracted = false;
    /**
     * Filled by addFromObject without any duplicate check, and exposed only as copies by
     * getFromObjectCopy.
     */
    List<String> fromObjects = new ArrayList<String>();
    List<String> toObjects = new ArrayList<String>();
    /**
     * Sent as "supported" by getJSONPartForInfo for objects that are not ghosts.
     */
    public boolean isSupported = true;

    public String myIdentifier = "";
    public String myModified = "";
    public String myResponsible = "";
    public String myOwner = "";
    public String myGlobalType = "";
    // A ghost object is marked with an "isGhost" tag in the JSON response
    private boolean _isGhost = false;

    /**
     * Combined with an empty name and an empty type, this makes IsCandidateToDelete return true.
     */
    public boolean myMustBeChecked = false;

    /**
     * Besides the attributes shown to views, this map carries "cestamp" and "taxonomies", read by
     * getcestamp and gettaxonomies. Which keys reach the JSON depends on the render method.
     */
    public Map<String, String> myDynamicAttrributes = new HashMap<String, String>();

    /*
     * Physical ids of the instance objects grouped under this object
     */
    public List<String> myInstanceObjects = new ArrayList<String>();

    // 0 denotes a normal object, 1 denotes an instance whose reference
    // object is given by myPrivateReferenceObject
    public int myPrivateType = 0;
    /**
     * Physical id resolved through the session singleton by getReferenceObject and by private mode
     * 2 of getLightJSONPart.
     */
    public String myPrivateReferenceObject = "";

    /**
     * getLightJSONPart(singleton) reports this as instanceDetailNumber only when it is above 1.
     */
    public int myephemeralIntForCount = 0;

    /**
     * One instance shared by the whole class; it supplies the graph-view and detail-view attribute
     * lists each time an object is rendered.
     */
    private static final ENORelNavBaseServices finalBbaseServices = new ENORelNavBaseServices();

    /**
     * JSON key under which every render writes the physical id; ID_REF holds the same text as a
     * constant.
     */
    public static String ID = "id";
    public static final String ID_REF = "id";
    
    public static final String PHYSICALID = "physicalid";

    /*
     * Number of instances counted per relation type
     */
    private Map<String, Integer> myephemeralIntMap = new HashMap<String, Integer>();

    public int myLocalTransactionID = 0;

    /**
     * Every string field keeps its empty default, never null, which the render methods rely on
     * since they call isEmpty without null checks.
     */
    public ENOMAPObject() {

    }

    /**
     * All six arguments must be non-null, because replaceAll is called on each. Double quotes are
     * stripped, so a value written as "\"A1\"" is stored as A1.
     */
    public ENOMAPObject(String _physicalid, String _name, String _did, String _icon, String _resourcetype,
            String _thumbnail) {

        myPhysicalId = _physicalid;
        myName = _name;
        myDid = _did;
        myIcon = _icon;
        myType = _resourcetype;
        myThumbnail = _thumbnail;

        // Just a safety step
        myPhysicalId = myPhysicalId.replaceAll("\"", "");
        myName = myName.replaceAll("\"", "");
        myDid = myDid.replaceAll("\"", "");
        myIcon = myIcon.replaceAll("\"", "");
        myType = myType.replaceAll("\"", "");
        myThumbnail = myThumbnail.replaceAll("\"", "");

        myCount = 0;
        myIsFetched = false;
    }

    /**
     * One-line debug text; only the physical id is null-checked before the id and name are
     * appended.
     */
    public String dumpToString() {

        String _result = " ENOMAPObject DUMP ";
        if (myPhysicalId != null) {

            _result = _result + " Physicalid= " + myPhysicalId + " Name= " + myName;
        }
        _result = _result + "\n";
        return _result;
    }

    /*
     * Includes virtual objects as well
     */
    public String toString() {

        try {
            return getJSONPartInternal(null, true).toString();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Graph-view render; objects with a non-zero private type yield an empty JSON object.
     */
    public JsonObject getJSONPart(ENOSessionSingleton _singleton) throws Exception {
        return getJSONPartInternal(_singleton, false);
    }

    /**
     * Fields are added in a fixed order: identity fields, the thumbnail unless the object is a
     * publication, the ds6w fields for type-0 objects, the ghost flag, graph-view attributes and
     * then instances. With _forTest true an instance object is still rendered, but without
     * modified, responsible, owner and identifier.
     */
    public JsonObject getJSONPartInternal(ENOSessionSingleton _singleton, boolean _forTest) throws Exception {
        JsonObjectBuilder _builder = Json.createObjectBuilder();

        // A virtual object is left out of the JSON unless it is forced
        if ((myPrivateType != 0) && (_forTest == false)) {

            return _builder.build();
        }

        _builder.add(ID, myPhysicalId);
        if (!myName.isEmpty())
            _builder.add("name", myName);
        if (!myIcon.isEmpty())
            _builder.add("icon_url", myIcon);
        if (!myType.isEmpty())
            _builder.add("type", myType);
        // Publication objects, whose taxonomy starts with types/PLMEntity/PLMPort, never carry a
        // thumbnail in any view.
        if (!isPublication()) {
            if (!myThumbnail.isEmpty())
                _builder.add("thumbnail", myThumbnail);
        }

        // Still needed, because with _forTest true a non-zero private type gets past the early
        // return.
        if (myPrivateType == 0) // In this case do not send back those attributes
        {
            if (!myModified.isEmpty())
                _builder.add("ds6w:modified", myModified);
            if (!myResponsible.isEmpty())
                _builder.add("ds6w:responsible", myResponsible);
            if (!myOwner.isEmpty())
                _builder.add("owner", myOwner);
            if (!myIdentifier.isEmpty())
                _builder.add("ds6w:identifier", myIdentifier);
        }

        if (!myName.isEmpty())
            _builder.add("ds6w:label", myName);
        if (!myType.isEmpty())
            _builder.add("ds6w:type", myType);

        // The singleton is null on the toString path, hence the null check before asking for ghost
        // mode.
        if ((_singleton != null) && (_singleton.isGhostMode()) && (isGhost()))
            _builder.add("isGhost", true);

        /*
		* Send back only the attributes configured for the graph view
		*/
        ArrayList _tmp_attributes_for_graphview = finalBbaseServices.attributes_for_graphview();
        Iterator<String> it = myDynamicAttrributes.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = myDynamicAttrributes.get(key);
            String value_tested = (value == null) ? "" : value;
            if (!value_tested.isEmpty()) {
                if (_tmp_attributes_for_graphview.contains(key)) {
                    _builder.add(key, value_tested);
                }

            }
        }

        /*
		* Handle now the list of intances
		*/
        if (!myInstanceObjects.isEmpty()) {
            JsonArrayBuilder _instance_builder = getJsonForInstances(_singleton, null, null);
            _builder.add("instances", _instance_builder.build());
        }

        return _builder.build();
    }

    public String getKey() {
        return myPhysicalId;
    }

    public int count() {
        return myCount;
    }

    public void count(int _value) {
        myCount = _value;
    }

    /*
     * Return in the node information what is useful for the detail view
     *
     */
    public JsonObject getLightJSONPart(ENOSessionSingleton _singleton) throws Exception {
        JsonObjectBuilder _builder = Json.createObjectBuilder();

        // If it is a virtual object do not include it IN JSON
        // In this case do not process the intances
        if (myPrivateType != 0) {

            return _builder.build();
        }

        _builder.add(ID, myPhysicalId);

        if (!myName.isEmpty())
            _builder.add("name", myName);
        if (!myIcon.isEmpty())
            _builder.add("icon_url", myIcon);
        if (!myType.isEmpty())
            _builder.add("type", myType);
        if (!isPublication()) {
            if (!myThumbnail.isEmpty())
                _builder.add("thumbnail", myThumbnail);
        }

        if (myPrivateType == 0) // In this case do not send back those attributes
        {
            if (!myModified.isEmpty())
                _builder.add("ds6w:modified", myModified);
            if (!myResponsible.isEmpty())
                _builder.add("ds6w:responsible", myResponsible);
            if (!myOwner.isEmpty())
                _builder.add("owner", myOwner);
            if (!myIdentifier.isEmpty())
                _builder.add("ds6w:identifier", myIdentifier);
        }

        if (!myName.isEmpty())
            _builder.add("ds6w:label", myName);
        if (!myType.isEmpty())
            _builder.add("ds6w:type", myType);

        if ((_singleton.isGhostMode()) && (isGhost()))
            _builder.add("isGhost", true);

        // A single instance gives no count: a value of 3 adds instanceDetailNumber 3, while 0 or 1
        // adds nothing.
        if (myephemeralIntForCount > 1) {

            _builder.add("instanceDetailNumber", myephemeralIntForCount);
        }

        /*
		* Send back only the attributes configured for the detail view
		*/
        ArrayList _tmp_attributes_for_detailview = finalBbaseServices.attributes_for_detailview();
        Iterator<String> it = myDynamicAttrributes.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = myDynamicAttrributes.get(key);
            String value_tested = (value == null) ? "" : value;
            if (!value_tested.isEmpty()) {
                if (_tmp_attributes_for_detailview.contains(key)) {
                    _builder.add(key, value_tested);
                }

            }
        }

        if (!myInstanceObjects.isEmpty()) {

            JsonArrayBuilder arrayBuilder = getJsonForInstances(_singleton, null, null);
            _builder.add("instances", arrayBuilder.build());

        }

        if (myPrivateType == 1) {
            _builder.add("privateType", "instance");
            _builder.add("privateReference", myPrivateReferenceObject);
        }

        return _builder.build();
    }

    public JsonObject getLightJSONPart(ENOMAPRelation _relation, ENOSessionSingleton _singleton, int _privateMode)
            throws Exception {

        return getLightJSONPart(_relation, _singleton, _privateMode, null);
    }

    /**
     * Relation-aware render with private mode 0, so objects with a non-zero private type come back
     * as an empty JSON object.
     */
    public JsonObject getLightJSONPart(ENOMAPRelation _relation, ENOSessionSingleton _singleton) throws Exception {

        return getLightJSONPart(_relation, _singleton, 0, null);
    }

    /**
     * Buffer mode: instances are resolved only from the given map and carry no relation key. The
     * count comes from the number of instances found rather than from the relation counter.
     */
    public JsonObject getLightJSONPart(HashMap<String, ENOMAPObject> _relations_buffer, ENOSessionSingleton _singleton)
            throws Exception {

        return getLightJSONPart(null, _singleton, 0, _relations_buffer);
    }

    /**
     * Detail-view render of the node seen through a relation. The relation type selects the
     * instance counter and may hide instances, and the private mode decides how instance objects
     * appear. A non-null buffer switches instance lookup to that map.
     */
    public JsonObject getLightJSONPart(ENOMAPRelation _relation, ENOSessionSingleton _singleton, int _privateMode,
            HashMap<String, ENOMAPObject> _relations_buffer) throws Exception {
        JsonObjectBuilder _builder = Json.createObjectBuilder();

        /*
		* For a virtual object:
		*      private mode 0 leaves it out of the JSON
		*      private mode 2 sends back its reference object instead
		*/
        if (myPrivateType != 0) {

            // default mode : as before --> do not shown it
            if (_privateMode == 0) {

                return _builder.build();
            }

            // Alternate mode --> show the reference object
            if (_privateMode == 2) {

                // If the reference cannot be found, or the mode is neither 0 nor 2, the instance
                // object itself is rendered below. The reference is rendered without relation,
                // counter or buffer.
                ENOMAPObject reference_object = _singleton.getENOMAPObject(myPrivateReferenceObject);
                if (reference_object != null) {

                    return reference_object.getLightJSONPart(_singleton);
                }
            }
        }

        _builder.add(ID, myPhysicalId);

        if (!myName.isEmpty())
            _builder.add("name", myName);
        if (!myIcon.isEmpty())
            _builder.add("icon_url", myIcon);
        if (!myType.isEmpty())
            _builder.add("type", myType);
        if (!isPublication()) {
            if (!myThumbnail.isEmpty())
                _builder.add("thumbnail", myThumbnail);
        }
        // The relation key tells the client which edge led to this node.
        if (_relation != null)
            _builder.add("relation", _relation.getKey());

        if (myPrivateType == 0) // In this case do not send back those attributes
        {
            if (!myModified.isEmpty())
                _builder.add("ds6w:modified", myModified);
            if (!myResponsible.isEmpty())
                _builder.add("ds6w:responsible", myResponsible);
            if (!myOwner.isEmpty())
                _builder.add("owner", myOwner);
            if (!myIdentifier.isEmpty())
                _builder.add("ds6w:identifier", myIdentifier);
        }

        if (!myName.isEmpty())
            _builder.add("ds6w:label", myName);
        if (!myType.isEmpty())
            _builder.add("ds6w:type", myType);

        if ((_singleton.isGhostMode()) && (isGhost()))
            _builder.add("isGhost", true);

        /*
		* Number of instances counted on the relation; -1 hides the instances
		* of "_from" relations unless all instance relations are displayed
		*/
        int number_of_instances = 0;
        // Example: relation type "part_to" with a counter of 3 gives instanceDetailNumber 3 when
        // no buffer is given. Type "part_from" with the variable unset gives -1, which suppresses
        // both the count and the instances array.
        if (_relation != null) {

            number_of_instances = getIntanceOnrelation(_relation.myType);
        }

        if ((!ripe_display_all_instance_relations) && (_relation != null) && (_relation.myType.contains("_from"))) {
            number_of_instances = -1;
        }

        if (number_of_instances > 1) {
            // With a buffer, getJsonForInstances writes the count itself, from the instances it
            // actually found.
            if (_relations_buffer == null)
                _builder.add("instanceDetailNumber", number_of_instances);
        }

		/*
		*   Send back only the attributes configured for the detail view
		*/
        ArrayList _tmp_attributes_for_detailview = null;
        // If the list cannot be fetched it stays null, so no dynamic attribute is sent and the
        // render still succeeds.
        try {
            _tmp_attributes_for_detailview = finalBbaseServices.attributes_for_detailview();
        } catch (Exception e) {
            // The attribute list may not be available
        }

        Iterator<String> it = myDynamicAttrributes.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = myDynamicAttrributes.get(key);
            String value_tested = (value == null) ? "" : value;
            if (!value_tested.isEmpty()) {
                if ((_tmp_attributes_for_detailview != null) && _tmp_attributes_for_detailview.contains(key)) {
                    _builder.add(key, value_tested);
                }

            }
        }

        // _builder is passed as the father so that buffer mode can add instanceDetailNumber to it
        // before "instances" is added.
        if ((!myInstanceObjects.isEmpty()) && (number_of_instances != -1)) {

            JsonArrayBuilder arrayBuilder = getJsonForInstances(_singleton, _relations_buffer, _builder);
            _builder.add("instances", arrayBuilder.build());

        }

        // Reached by instance objects only in private modes other than 0, or in mode 2 when the
        // reference object is missing.
        if (myPrivateType == 1)
        // Means it is an instance
        {
            _builder.add("privateType", "instance");
            _builder.add("privateReference", myPrivateReferenceObject);
        }

        return _builder.build();
    }

    /**
     * Always returns true; the same id can be added more than once.
     */
    public boolean addFromObject(String _physicalid) {

        fromObjects.add(_physicalid);
        return true;
    }

    public boolean addToObject(String _physicalid) {

        toObjects.add(_physicalid);
        return true;
    }

    /**
     * Linear search over the list of from-ids.
     */
    public boolean isInMyFromObjects(String _physicalid) {

        if (fromObjects.contains(_physicalid)) {
            return true;
        }

        return false;
    }

    public boolean isInMyToObjects(String _physicalid) {

        if (toObjects.contains(_physicalid)) {
            return true;
        }

        return false;
    }

    /**
     * Returns a new list, so callers can change it without touching toObjects.
     */
    public List<String> getToObjectCopy() {

        return new ArrayList<String>(toObjects);
    }

    public List<String> getFromObjectCopy() {

        return new ArrayList<String>(fromObjects);
    }

    /*
     * Json context for INFO, PLMREP or generic
     */
    public JsonObject getJSONPartForInfo(ENOSessionSingleton _singleton) throws Exception {
        JsonObjectBuilder _builder = Json.createObjectBuilder();
        // If it is a virtual object do not include it IN JSON
        if (myPrivateType != 0) {

            return _builder.build();
        }

        _builder.add(ID, myPhysicalId);

        // The name "###NotFound###" marks an object missing from its repository. In ghost mode
        // this sets the ghost flag on the object itself, so it persists after this call.
        boolean isNotFound = myName.equals("###NotFound###");
        if (isNotFound && _singleton.isGhostMode())
            setIsGhost(true);

        // In the ghost mode send only this
        if (isGhost()) {
            _builder.add("isGhost", true);
            _builder.add("supported", true);
        } else {
            // If the object was not able to be found in its PlM repository
            if (isNotFound) {
                _builder.add("name", "");
                _builder.add("found", false);
            } else {
                if (!myName.isEmpty())
                    _builder.add("name", myName);
            }

            if (!myIcon.isEmpty())
                _builder.add("icon_url", myIcon);
            if (!myType.isEmpty())
                _builder.add("type", myType);
            if (!isPublication()) {
                if (!myThumbnail.isEmpty())
                    _builder.add("thumbnail", myThumbnail);
            }

            _builder.add("supported", isSupported);

            if (myPrivateType == 0) // In this case do not send back those attributes
            {
                if (!myModified.isEmpty())
                    _builder.add("ds6w:modified", myModified);
                if (!myResponsible.isEmpty())
                    _builder.add("ds6w:responsible", myResponsible);
                if (!myOwner.isEmpty())
                    _builder.add("owner", myOwner);
                if (!myIdentifier.isEmpty())
                    _builder.add("ds6w:identifier", myIdentifier);
            }

            if (!myName.isEmpty())
                _builder.add("ds6w:label", myName);
            if (!myType.isEmpty())
                _builder.add("ds6w:type", myType);

            Iterator<String> it = myDynamicAttrributes.keySet().iterator();
            while (it.hasNext()) {

                String key = it.next();
                String value = myDynamicAttrributes.get(key);
                String value_tested = (value == null) ? "" : value;
                if (!value_tested.isEmpty()) {
                    {
                        _builder.add(key, value_tested);
                    }

                }
            }

            if (!myInstanceObjects.isEmpty()) {
                JsonArrayBuilder _instance_builder = getJsonForInstances(_singleton, null, null);
                _builder.add("instances", _instance_builder.build());
            }

            if (myPrivateType == 1) // Means it is an instance
            {
                _builder.add("privateType", "instance");
                _builder.add("privateReference", myPrivateReferenceObject);
            }
        }
        return _builder.build();
    }

    /*
     * Fills the empty fields. If the cestamp differs from the stored one, all fields are
     * replaced and the object is removed from the previous data. Always returns true.
     */
    public boolean UpdateIfNeeded(String _Name, String _Icon, String _Resourceype, String _Responsible, String _Identifier,
                                  String _Thumbnail, String _Modified, Map<String, String> _dynamic_att, String _cestamp, String _owner,
                                  ENOSessionSingleton _singleton) {

		/*
		 * An empty stamp is not compared
		 */

        boolean stamp_is_different = false;
        // Read before the dynamic attributes are replaced, so the comparison uses the old stamp.
        String local_cestamp = getcestamp();
        if ((!_cestamp.isEmpty()) && (!_cestamp.equals(local_cestamp))) {

            stamp_is_different = true;
        }

        if ((myName.isEmpty()) || (stamp_is_different == true)) {
            myName = _Name;
        }
        if ((myIcon.isEmpty()) || (stamp_is_different == true)) {
            myIcon = _Icon;
        }
        if ((myType.isEmpty()) || (stamp_is_different == true)) {
            myType = _Resourceype;
        }
        if ((myResponsible.isEmpty()) || (stamp_is_different == true)) {
            // Owner is tied to responsible: it is replaced only when responsible is empty or the
            // stamp differs, even if owner itself is empty.
            myResponsible = _Responsible;
            myOwner = _owner;
        }
        if ((myIdentifier.isEmpty()) || (stamp_is_different == true)) {
            myIdentifier = _Identifier;
        }
        if ((myThumbnail.isEmpty()) || (stamp_is_different == true)) {
            myThumbnail = _Thumbnail;
        }
        if ((myModified.isEmpty()) || (stamp_is_different == true)) {
            myModified = _Modified;
        }

        // && binds before ||, so the map is swapped when it is empty and the incoming map is not,
        // or whenever the stamp differs. The swap replaces the whole map; it does not merge into
        // it.
        if ((myDynamicAttrributes.isEmpty()) && (!_dynamic_att.isEmpty())
                || (stamp_is_different == true)) {
            myDynamicAttrributes.clear();
            myDynamicAttrributes.putAll(_dynamic_att);

        }

        if (stamp_is_different) {
            // Called after every field has been refreshed, so the singleton sees the updated
            // object.
            _singleton.RemoveInPrevious(this);
        }
        return true;
    }

    /*
     * An object to be checked whose name and type are both empty is to be deleted
     */
    public boolean IsCandidateToDelete() {
        // Used to tell apart objects that were never filled with data; an object not flagged for
        // checking is never a candidate.
        return ((myMustBeChecked == true) && (myName.isEmpty()) && (myType.isEmpty()));
    }

    /**
     * Identifier and owner are not required. A false result is not cached, so a later call checks
     * the six attributes again.
     */
    public boolean isAlreadyFetched() {

        boolean _already_fetched = true;

        if (myIsFetched) {
            return true;
        }

        // The object counts as fetched once all these attributes are set
        if (myName.isEmpty() || myIcon.isEmpty() || myThumbnail.isEmpty() || myType.isEmpty() || myResponsible.isEmpty()
                || myModified.isEmpty()) {
            _already_fetched = false;

        }

        myIsFetched = _already_fetched;
        return _already_fetched;
    }

    public String getTypeForCount() {

        return myType;
    }

    /**
     * Resolves instance ids into JSON in one of two modes. With a buffer, ids missing from it are
     * skipped, no PID filter applies, and the number found goes to the father builder as
     * instanceDetailNumber. With only a singleton, the detail-command filter applies. A null
     * singleton yields an empty array. Instances are rendered with _forTest true, so they appear
     * despite their non-zero private type.
     */
    private JsonArrayBuilder getJsonForInstances(ENOSessionSingleton _singleton, HashMap<String, ENOMAPObject> _relations_buffer,
                                                 JsonObjectBuilder _father_builder) throws Exception {

        JsonArrayBuilder _geo = Json.createArrayBuilder();

        /*
		 * In the detail command, only the instances whose count unique key
		 * contains the current PID are kept
		 */

        String current_selected_pid = "";
        // myCurrentSessionCommand must be non-null whenever a singleton is given, since equals is
        // called on it.
        if ((_singleton != null) && (_singleton.myCurrentSessionCommand.equals("detail")))

        {
            current_selected_pid = _singleton.getTheCurrentPID();
        }

        if ((_singleton != null) && (_relations_buffer != null)) {

            int countFounded = 0;
            for (int i = 0; i < myInstanceObjects.size(); i++) {

                ENOMAPObject _an_instance = _relations_buffer.get(myInstanceObjects.get(i));
                if ((_an_instance != null)) {

                    _geo.add(_an_instance.getJSONPartInternal(_singleton, true));
                    countFounded = countFounded + 1;
                }
            }

            if ((countFounded > 0) && (_father_builder != null)) {

                _father_builder.add("instanceDetailNumber", countFounded);
            }

        } else if (_singleton != null) {
            for (int i = 0; i < myInstanceObjects.size(); i++) {

                ENOMAPObject _an_instance = _singleton.getENOMAPObject(myInstanceObjects.get(i));

                boolean _is_candidate_in_list = true;

                // Example: with the current PID "X1", an instance whose key contains "X1" is kept,
                // one whose key lacks it is dropped, and one with an empty key is kept.
                if ((_an_instance != null) && (!_an_instance.myCountUniqueKey.isEmpty())
                        && (!current_selected_pid.isEmpty())) {
                    if (!_an_instance.myCountUniqueKey.contains(current_selected_pid)) {
                        _is_candidate_in_list = false;
                    }
                }

                // Ids that the singleton cannot resolve are skipped silently.
                if ((_an_instance != null) && (_is_candidate_in_list)) {
                    _geo.add(_an_instance.getJSONPartInternal(_singleton, true));
                }
            }
        }

        return _geo;
    }

    /**
     * A type-0 object is its own reference; otherwise the result is whatever the singleton returns
     * for the reference id, which may be null.
     */
    public static ENOMAPObject getReferenceObject(ENOMAPObject _object_candidate, ENOSessionSingleton _singleton) {
        if (_object_candidate.myPrivateType == 0)
            return _object_candidate;
        return _singleton.getENOMAPObject(_object_candidate.myPrivateReferenceObject);
    }

    public boolean UpdateAfterModified() {
        return true;
    }

    /**
     * Returns an empty string when the attribute is absent; a "cestamp" key stored with a null
     * value yields null.
     */
    public String getcestamp() {

        String _cestamp = "";
        if ((myDynamicAttrributes == null) || (myDynamicAttrributes.isEmpty()))
            return _cestamp;
        if (myDynamicAttrributes.containsKey("cestamp")) {
            _cestamp = myDynamicAttrributes.get("cestamp");
        }

        return _cestamp;
    }

    /**
     * Never returns null. The attribute is split on commas without trimming, so an entry after ",
     * " starts with a space and does not match. Example: "a,types/X,reltypes/Y" gives "types/X".
     */
    public String gettaxonomies() {
        String _taxonomies = null;
        String _result = "";
        // Returns the first taxonomy starting with "types" or "reltypes"
        if (myDynamicAttrributes == null) {
            return _result;
        } else if (!myDynamicAttrributes.isEmpty()) {
            if (myDynamicAttrributes.containsKey("taxonomies")) {
                _taxonomies = myDynamicAttrributes.get("taxonomies");
                String _taxonomy[] = _taxonomies.split(",");

                for (String taxo : _taxonomy) {
                    if (taxo.startsWith("types") || taxo.startsWith("reltypes")) {
                        _result = taxo;
                        break;
                    }
                }
            }
        }
        return _result;
    }

    /**
     * Only promotes type 0 to 1, never back, and examines only the first matching taxonomy from
     * gettaxonomies.
     */
    public void checkType() {

        /*
		 * Check if it is an intance
		 */
        if (myPrivateType == 0) {
            String taxonomies = gettaxonomies();
            if ((taxonomies != null && (!taxonomies.isEmpty()) && (taxonomies.contains("PLMInstance")))) {
                myPrivateType = 1;
            }
        }

    }


    /**
     * True when there are no instances at all, or when any resolved instance has an empty count
     * key; ids the singleton cannot resolve are ignored.
     */
    public boolean AtLeastOneInstanceCountUniqueKeyIsEmpty(ENOSessionSingleton singleton) {

        boolean atLeastOneisNull = false;

        if (myInstanceObjects.size() == 0) {

            atLeastOneisNull = true;

        } else {

            for (int i = 0; i < myInstanceObjects.size(); i++) {

                ENOMAPObject _an_instance = singleton.getENOMAPObject(myInstanceObjects.get(i));

                if ((_an_instance != null && (_an_instance.myCountUniqueKey.isEmpty()))) {

                    atLeastOneisNull = true;
                }

            }

        }
        return atLeastOneisNull;
    }

    /**
     * Multi-line debug text covering the identity, private type, reference, number of instances
     * and count key.
     */
    public String newDump() {

        String _result = "\n";
        _result = _result + " Object Dump Begin \n";
        _result = _result + " The PID              " + myPhysicalId + "\n";
        _result = _result + " The PrivateType      " + myPrivateType + "\n";
        _result = _result + " The ReferenceObject  " + myPrivateReferenceObject + "\n";
        _result = _result + " The intances         " + Integer.toString(myInstanceObjects.size()) + "\n";
        _result = _result + " The Name             " + myName + "\n";
        _result = _result + " The Type             " + myType + "\n";
        _result = _result + " The Count Unique Key " + myCountUniqueKey + "\n";
        _result = _result + " Object Dump End \n";
        return _result;
    }

    /*
     * This is more a relation feature but add it here
     */
    public void addIntanceOnrelation(String _relation_key) {

        int local_ephemeral_int = getIntanceOnrelation(_relation_key);
        local_ephemeral_int++;

        Integer local_object = new Integer(local_ephemeral_int);

        myephemeralIntMap.put(_relation_key, local_object);
    }

    /*
     * This is more a relation feature but add it here
     */
    public void resetIntanceOnrelation(String _relation_key) {

        Integer local_object = new Integer(0);
        myephemeralIntMap.put(_relation_key, local_object);
    }

    /**
     * Clears the counters of every relation at once.
     */
    public void resetAllIntanceOnrelation() {
        myephemeralIntMap.clear();
    }

    /*
     * This is more a relation feature but add it here
     */
    public int getIntanceOnrelation(String _relation_key) {

        int local_ephemeral_int = 0;

        Integer local_object = myephemeralIntMap.get(_relation_key);
        if (local_object != null) {
            local_ephemeral_int = local_object.intValue();
        }

        return local_ephemeral_int;
    }

    public void setIsGhost(boolean value) {
        _isGhost = value;
    }

    public boolean isGhost() {
        return _isGhost;
    }

    /**
     * An empty taxonomy short-circuits to false; otherwise the first matching taxonomy must start
     * with types/PLMEntity/PLMPort.
     */
    public boolean isPublication() {
        String taxono = gettaxonomies();
        return (taxono.isEmpty()) ? false : taxono.startsWith("types/PLMEntity/PLMPort");
    }
}
