/*
 * Serves POST endpoints under /v2/navigate. Each reads a JSON request body, checks its required
 * keys, and passes the values to ENORelNavServices or to per-widget session state fetched through
 * ENORelNavCaddie. Each endpoint opens an authenticated matrix.db.Context in try-with-resources,
 * then runs up to three nested steps, each with its own catch that logs and returns an error
 * status: parse the body, look up the widget's ENOMapSessionPreferences or ENOMapStepList, and
 * call the service. An ENORelNavServicesException raised while parsing becomes a 400; any other
 * failure becomes a 500. setPreferences and clear write the session preferences while holding a
 * lock on that object, and getEcosystem and getRelationCount pass them to the service. The only
 * class-level state is a static JSON object, loaded once from a class-path resource and merged
 * into each successful getProfiles answer.
 */
package com.lanvebex.enorelnav.restv2;

import com.lanvebex.enorelnav.servicesv2.ENOMapSessionPreferences;
import com.lanvebex.enorelnav.servicesv2.ENOMapStepList;
import com.lanvebex.enorelnav.servicesv2.ENORelNavCaddie;
import com.lanvebex.enorelnav.servicesv2.ENORelNavServices;
import com.lanvebex.enorelnav.servicesv2.ENORelNavServicesException;
import com.lanvebex.enorelnav.servicesv2.JSON.restRequests.ENORelNavItem;
import com.lanvebex.enorelnav.servicesv2.JSON.restResponses.ENORelNavFullImportResponse;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Instances hold only the logger and keep no request state between calls. Anything that outlives a
 * request lives in the objects reached through ENORelNavCaddie or in the static settings field.
 */
@Path("/v2/navigate")
public class ENORelNavigate extends RestService {
	
	/**
	 * Logger
	 */
	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	
	final static String SEPARATOR = "/";
	/**
	 * With these two constants, ENORELCC_SERVERJSON_FILE evaluates to
	 * "RCC/ENORelCC_AppDefRelSet.json"; changing either one moves the resource that
	 * loadAppDefRelSet opens.
	 */
	final static String thePatternDir = "RCC"+SEPARATOR;
	/**
	 * The resource path is resolved against the class loader's root and built with the class-path
	 * separator "/".
	 */
	private static final String ENORELCC_SERVERJSON_FILE = thePatternDir+"ENORelCC_AppDefRelSet.json";
	/**
	 * Cached parse of that resource, shared by all requests. It stays null until getInitContent
	 * first calls loadAppDefRelSet, then is reused without rereading, so edits to the resource are
	 * not seen while the class stays loaded.
	 */
	private static JsonObject _serverJSONSettings = null;
	
	/**
	 * Set preferences associated with a step
	 * 
	 * @param request
	 * @return response
	 */
	@Path("/setPreferences")
	@POST
	@Produces({"application/json", "application/ds-json", "application/xml"})
	public Response setPreferences(@Context HttpServletRequest request) {
		// The method name given here is repeated in every throwing and exiting call below so the
		// log records of one call can be matched; keep the spellings in step when renaming.
		_log.entering(this.getClass().getName(), "setpreferences");
		// The context is closed on every return path, including the early error returns from the
		// inner blocks. The last catch also receives failures from getAuthenticatedContext itself
		// and from closing the context.
		try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) {
			String label = null, lang = null;
			String widgetId = null;
			List<String> relations = null, excludedRelations = null, attributesForView = null;
			// computeWithInstances starts null but is required below. The three mode flags start
			// false, so a request without those keys still stores false in the preferences.
			Boolean computeWithInstances = null, publicationsMode = false, ghostMode = false, allRelationsMode = false;

			try {
				// Get JSON parameters.
				JsonReader jsonReader = Json.createReader(request.getInputStream());
				// A body that is not a JSON object makes readObject throw a parsing exception.
				// That is not an ENORelNavServicesException, so it lands in the generic catch as a
				// 500 rather than a 400. The same holds below when a key holds the wrong kind of
				// value: getString or getBoolean on, say, "lang": 5 throws ClassCastException and
				// yields a 500.
				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();
				// retrieve widget ID
				if (jsonObject.containsKey("widgetId"))
					widgetId = jsonObject.getString("widgetId");
				else
					throw new ENORelNavServicesException("Incorrect required parameter widgetId");
				// get label
				if (jsonObject.containsKey("label"))
					label = jsonObject.getString("label");
				else
					throw new ENORelNavServicesException("Incorrect required parameter label");
				// get lang
				if (jsonObject.containsKey("lang"))
					lang = jsonObject.getString("lang");
				else
					throw new ENORelNavServicesException("Incorrect required parameter lang");
				// get computeWithInstances
				if (jsonObject.containsKey("computeWithInstances"))
					computeWithInstances = jsonObject.getBoolean("computeWithInstances");
				else
					throw new ENORelNavServicesException("Incorrect required parameter computeWithInstances");
				// get publications mode
				if (jsonObject.containsKey("publicationsMode"))
					publicationsMode = jsonObject.getBoolean("publicationsMode");
				// get ghost mode
				if (jsonObject.containsKey("ghostMode"))
					ghostMode = jsonObject.getBoolean("ghostMode");
				// get allRelationsMode
				if (jsonObject.containsKey("allRelationsMode"))
					allRelationsMode = jsonObject.getBoolean("allRelationsMode");
				
				// relations is required, but an empty array is accepted and stored as an empty
				// list. Each element must be a string, or getString throws and the request gets a
				// 500.
				if (jsonObject.containsKey("relations")) {
					JsonArray inputJsonArrayRelations = jsonObject.getJsonArray("relations");
					relations = new ArrayList<String>();
					for (int i = 0; i < inputJsonArrayRelations.size(); i++)
						relations.add(inputJsonArrayRelations.getString(i));
				} else
					throw new ENORelNavServicesException("Incorrect required parameter relations");
				
				// exclusions
				excludedRelations = new ArrayList<String>();
				// The list is created before the key test, so a request without excludedRelations
				// still stores an empty list rather than null.
				if (jsonObject.containsKey("excludedRelations")) {
					JsonArray inputJsonArrayExcludedRelations = jsonObject.getJsonArray("excludedRelations");
					for (int i = 0; i < inputJsonArrayExcludedRelations.size(); i++)
						excludedRelations.add(inputJsonArrayExcludedRelations.getString(i));
				}
				
				// get display attributes for view
				if (jsonObject.containsKey("attributesForView")) {
					// Together with widgetId, label, lang, computeWithInstances and relations,
					// this is one of the six keys whose absence gives a 400.
					JsonArray inputJsonArrayDisplayAttributes = jsonObject.getJsonArray("attributesForView");
					attributesForView = new ArrayList<String>();
					for (int i = 0; i < inputJsonArrayDisplayAttributes.size(); i++)
						attributesForView.add(inputJsonArrayDisplayAttributes.getString(i));
				} else
					throw new ENORelNavServicesException("Incorrect required parameter attributesForView");

				// JSON reading fails
			} catch (ENORelNavServicesException rde) {
				// The exception message is pasted into the body, so a request without lang gets
				// status 400 with {InvalidRequest:"Incorrect required parameter lang"}.
				_log.throwing(this.getClass().getName(), "setpreferences", rde);
				System.out.println("\n Error in setpreferences trace : \n");
				rde.printStackTrace();
				return Response.status(400).entity("{InvalidRequest:\"" + rde.getMessage() + "\"}").build();
			} catch (Exception e) {
				// Reached for malformed JSON, wrong value types or a failure reading the input
				// stream. The client sees only the fixed "Can not read request" text; the details
				// go to the log and standard output.
				_log.throwing(this.getClass().getName(), "setpreferences", e);
				System.out.println("\n Error in setpreferences trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{\"Error\":\"Can not read request\"}").build();
			}

			// Get session
			ENOMapSessionPreferences theCurrentPrefs;
			ENORelNavCaddie caddy = new ENORelNavCaddie();
			try {
				theCurrentPrefs = caddy.GetCurrentSessionPreferences(request, widgetId);
				// The lookup is keyed by the request and widgetId. A null result is turned into an
				// exception so it shares the 500 "Can not retrieve session" reply with a lookup
				// that throws.
				if (theCurrentPrefs == null)
					throw new Exception();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "setpreferences", e);
				System.out.println("\n Error in setpreferences trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{\"Error\":\"Can not retrieve session\"}").build();
			}

			try {
				// Locking the preferences object makes these eight setters run as one step with
				// respect to any other block that locks the same object, such as clear, so a
				// concurrent reset cannot interleave with this update.
				synchronized (theCurrentPrefs) {
					theCurrentPrefs.setLang(lang);
					theCurrentPrefs.setIsComputedWithInstances(computeWithInstances);
					theCurrentPrefs.setPublicationsMode(publicationsMode);
					theCurrentPrefs.setGhostMode(ghostMode);
					theCurrentPrefs.setAllRelationsMode(allRelationsMode);
					theCurrentPrefs.setRelations(relations);
					theCurrentPrefs.setExcludedRelations(excludedRelations);
					theCurrentPrefs.setAttributesForView(attributesForView);
					
					// Everything is ok
					_log.exiting(this.getClass().getName(), "setpreferences");
					// Returning from inside the synchronized block releases the lock as the method
					// leaves it.
					return Response.status(200).entity("{\"status\": \"OK\"}").build();
				}
			} catch (Exception e) {
				System.out.println("\n Error in setpreferences trace : \n");
				e.printStackTrace();
				_log.throwing(this.getClass().getName(), "setpreferences", e);
				// getMessage can be null, in which case the body reads {Error:null}.
				return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
			}
		} catch (Exception e) {
			System.out.println("\n Error in setpreferences trace : \n");
			e.printStackTrace();
			_log.throwing(this.getClass().getName(), "setpreferences", e);
			return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
		}
	}
	
	/**
	 * Get Ecosystem
	 * 
	 * @param request
	 * @return response Response containing the ecosystem
	 */
	@Path("/getEcosystem")
	@POST
	@Produces({"application/json", "application/ds-json", "application/xml"})
	public Response getEcosystem(@Context HttpServletRequest request) {
		_log.entering(this.getClass().getName(), "getecosystem");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) {
			String theNavigationLabel = null, theWidgetId = null, theDirection = null, theResponseMode = null;
			// Unlike setPreferences, every flag here stays null when its key is absent and is
			// passed to the service as null.
			Boolean isComputedWithInstances = null, hasPublications = null, showGhosts = null, restrictedMode = null,
					fullImportMode = null;
			List<String> theRelations = null, theExclusions = null, theAttributesForView = null;
			List<ENORelNavItem> entryObjects = null;

			try {
				// Get JSON parameters.
				JsonReader jsonReader = Json.createReader(request.getInputStream());
				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();
				// Get the list of ids or items (id, type, serviceId...) to process
				if (!jsonObject.containsKey("ids") && !jsonObject.containsKey("items"))
					throw new ENORelNavServicesException("Missing parameter. Please provide either 'ids' or 'items' parameter.");
				// Get the list of ids or items (id, type, serviceId...) to process
				entryObjects = new ArrayList<>();
				// At least one of ids and items must be present. When both are, their entries are
				// concatenated with ids first: ids ["a"] with items [{"id":"b","serviceId":"S"}]
				// gives two entries, a with serviceId "3DSpace", then b with serviceId "S".
				if (jsonObject.containsKey("ids")) {
					JsonArray idsArray = jsonObject.getJsonArray("ids");
					for (int i = 0; i < idsArray.size(); i++) { 
						// A bare id becomes an item with no taxonomies, type, external id or
						// instances and the fixed serviceId "3DSpace".
						ENORelNavItem navItem = new ENORelNavItem(idsArray.getString(i), null, null, null, null, "3DSpace");
						entryObjects.add(navItem);
					}
				}
				if (jsonObject.containsKey("items")) {
					JsonArray itemsArray = jsonObject.getJsonArray("items");
					for (int i = 0; i < itemsArray.size(); i++) { 
						// No default serviceId is passed, so each top-level item must carry its
						// own. Validation errors from getENORelNavItem are
						// ENORelNavServicesException and give a 400, while an array element that
						// is not an object throws ClassCastException and gives a 500. An item
						// whose id is the empty string comes back null and is still added.
						ENORelNavItem navItem = getENORelNavItem(itemsArray.getJsonObject(i), (String)null);
						entryObjects.add(navItem);
					}
				}
				// The check runs after both arrays are read, so "ids": [] with no items gives this
				// 400, while a list holding only null entries passes it.
				if(entryObjects.isEmpty())
					throw new ENORelNavServicesException("Empty parameter. Please provide non-empty values for either 'ids' or 'items' parameter");
				// get navigation label
				if (jsonObject.containsKey("label"))
					theNavigationLabel = jsonObject.getString("label");
				else
					throw new ENORelNavServicesException("Incorrect required parameter label");
				// get widgetId if exists, if not, we consider that this
				// call comes from the map and we will create a session fake
				if (jsonObject.containsKey("widgetId"))
					theWidgetId = jsonObject.getString("widgetId");
				// get computeWithInstances
				if (jsonObject.containsKey("computeWithInstances"))
					isComputedWithInstances = jsonObject.getBoolean("computeWithInstances");
				// get hasPublications
				if (jsonObject.containsKey("publicationsMode"))
					hasPublications = jsonObject.getBoolean("publicationsMode");
				// get showGhosts
				if (jsonObject.containsKey("ghostMode"))
					showGhosts = jsonObject.getBoolean("ghostMode");
				// get FullImport
				if (jsonObject.containsKey("fullImportMode"))
					fullImportMode = jsonObject.getBoolean("fullImportMode");
				
				// restrictedMode and fullImportMode are read only by this endpoint;
				// getRelationCount has neither.
				if (jsonObject.containsKey("restrictedMode"))
					restrictedMode = jsonObject.getBoolean("restrictedMode");
				// Get direction
				if (jsonObject.containsKey("direction"))
					theDirection = jsonObject.getString("direction");
				// get relations
				if (jsonObject.containsKey("relations")) {
					JsonArray inputJsonArrayRelations = jsonObject.getJsonArray("relations");
					theRelations = new ArrayList<String>();
					for (int i = 0; i < inputJsonArrayRelations.size(); i++) {
						theRelations.add(inputJsonArrayRelations.getString(i));
					}
				}
				// get excludedRelations
				if (jsonObject.containsKey("excludedRelations")) {
					JsonArray inputJsonArrayExcludedRelations = jsonObject.getJsonArray("excludedRelations");
					theExclusions = new ArrayList<String>();
					for (int i = 0; i < inputJsonArrayExcludedRelations.size(); i++)
						theExclusions.add(inputJsonArrayExcludedRelations.getString(i));
				}
				// get theDisplayAttributes
				if (jsonObject.containsKey("attributesForView")) {
					JsonArray inputJsonArrayDisplayAttributes = jsonObject.getJsonArray("attributesForView");
					theAttributesForView = new ArrayList<String>();
					for (int i = 0; i < inputJsonArrayDisplayAttributes.size(); i++)
						theAttributesForView.add(inputJsonArrayDisplayAttributes.getString(i));
				}
				// get response mode
				if (jsonObject.containsKey("responseMode"))
					theResponseMode = jsonObject.getString("responseMode");

				// JSON reading fails
			} catch (ENORelNavServicesException rde) {
				_log.throwing(this.getClass().getName(), "getecosystem", rde);
				System.out.println("\n Error in getecosystem trace : \n");
				rde.printStackTrace();
				return Response.status(400).entity("{InvalidRequest:\"" + rde.getMessage() + "\"}").build();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "getecosystem", e);
				System.out.println("\n Error in getecosystem trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not read request\"}").build();
			}

			// Get session
			ENOMapSessionPreferences theCurrentPrefs;
			ENOMapStepList theCurrentStepList = null;
			ENORelNavCaddie caddy = new ENORelNavCaddie();
			try {
				// Without a widgetId the preferences are a fresh object created here instead of
				// looked up, so the call runs on default preferences. The step list then stays
				// null even when fullImportMode is true.
				if (theWidgetId == null) {
					theCurrentPrefs = new ENOMapSessionPreferences();
				} else {
					theCurrentPrefs = caddy.GetCurrentSessionPreferences(request, theWidgetId);
					if (theCurrentPrefs == null)
						throw new Exception();
					// The null test comes first because fullImportMode stays null when the key is
					// absent, and unboxing null would throw. The step list is passed on without
					// its own null check.
					if (fullImportMode != null && fullImportMode) {
						theCurrentStepList = caddy.GetCurrentStepList(request, theWidgetId);
					}
				}
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "getecosystem", e);
				System.out.println("\n Error in getecosystem trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not retrieve session\"}").build();
			}

			try {
				ENORelNavServices theServices = new ENORelNavServices();
				// Every parsed value, including nulls for absent keys, is passed positionally.
				// Several neighbouring parameters share the type Boolean or List<String>, so a
				// swapped argument would still compile; keep the order in step with the service
				// signature.
				String response = theServices.getEcosystem(theCurrentPrefs, ctx, theNavigationLabel, entryObjects, isComputedWithInstances, hasPublications,
						showGhosts, restrictedMode, theDirection, theRelations, theExclusions, theAttributesForView,
						theResponseMode, theCurrentStepList).writeValueAsString(false);
				_log.exiting(this.getClass().getName(), "getecosystem");
				return Response.status(200).entity(response).build();
			} catch (Exception e) {
				System.out.println("\n Error in getecosystem trace : \n");
				e.printStackTrace();
				_log.throwing(this.getClass().getName(), "getecosystem", e);
				return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
			}
		} catch (Exception e) {
			System.out.println("\n Error in getecosystem trace : \n");
			e.printStackTrace();
			_log.throwing(this.getClass().getName(), "getecosystem", e);
			return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
		}
	}
	
	/**
	 * Get Relation counts
	 * 
	 * @param request
	 * @return response Response
	 */
	@Path("/getRelationCount")
	@POST
	@Produces({"application/json", "application/ds-json", "application/xml"})
	public Response getRelationCount(@Context HttpServletRequest request) {
		_log.entering(this.getClass().getName(), "getrelationcount");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) {
			String theNavigationLabel = null, theWidgetId = null, theDirection = null;
			Boolean isComputedWithInstances = null, hasPublications = null, showGhosts = null;
			List<String> theRelations = null, theExclusions = null;
			List<ENORelNavItem> entryObjects = null;

			// Same parsing as getEcosystem, minus restrictedMode, fullImportMode,
			// attributesForView and responseMode, with the same 400 and 500 rules.
			try {
				// Get JSON parameters.
				JsonReader jsonReader = Json.createReader(request.getInputStream());
				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();
				// Get the list of ids or items (id, type, serviceId...) to process
				if (!jsonObject.containsKey("ids") && !jsonObject.containsKey("items"))
					throw new ENORelNavServicesException("Missing parameter. Please provide either 'ids' or 'items' parameter.");
				// Get the list of ids or items (id, type, serviceId...) to process
				entryObjects = new ArrayList<>();
				if (jsonObject.containsKey("ids")) {
					JsonArray idsArray = jsonObject.getJsonArray("ids");
					for (int i = 0; i < idsArray.size(); i++) { 
						ENORelNavItem navItem = new ENORelNavItem(idsArray.getString(i), null, null, null, null, "3DSpace");
						entryObjects.add(navItem);
					}
				}
				if (jsonObject.containsKey("items")) {
					JsonArray itemsArray = jsonObject.getJsonArray("items");
					for (int i = 0; i < itemsArray.size(); i++) { 
						ENORelNavItem navItem = getENORelNavItem(itemsArray.getJsonObject(i), (String)null);
						entryObjects.add(navItem);
					}
				}
				if(entryObjects.isEmpty())
					throw new ENORelNavServicesException("Empty parameter. Please provide non-empty values for either 'ids' or 'items' parameter");
				// get navigation label
				if (jsonObject.containsKey("label"))
					theNavigationLabel = jsonObject.getString("label");
				else
					throw new ENORelNavServicesException("Incorrect required parameter label");
				// get widgetId if exists, if not, we consider that this
				// call comes from the map and we will create a session fake
				if (jsonObject.containsKey("widgetId"))
					theWidgetId = jsonObject.getString("widgetId");
				// get computeWithInstances
				if (jsonObject.containsKey("computeWithInstances"))
					isComputedWithInstances = jsonObject.getBoolean("computeWithInstances");
				// get hasPublications
				if (jsonObject.containsKey("publicationsMode"))
					hasPublications = jsonObject.getBoolean("publicationsMode");
				// get showGhosts
				if (jsonObject.containsKey("ghostMode"))
					showGhosts = jsonObject.getBoolean("ghostMode");
				// Get direction
				if (jsonObject.containsKey("direction"))
					theDirection = jsonObject.getString("direction");
				// get relations
				if (jsonObject.containsKey("relations")) {
					JsonArray inputJsonArrayRelations = jsonObject.getJsonArray("relations");
					theRelations = new ArrayList<String>();
					for (int i = 0; i < inputJsonArrayRelations.size(); i++) {
						theRelations.add(inputJsonArrayRelations.getString(i));
					}
				}
				// get excludedRelations
				if (jsonObject.containsKey("excludedRelations")) {
					JsonArray inputJsonArrayExcludedRelations = jsonObject.getJsonArray("excludedRelations");
					theExclusions = new ArrayList<String>();
					for (int i = 0; i < inputJsonArrayExcludedRelations.size(); i++)
						theExclusions.add(inputJsonArrayExcludedRelations.getString(i));
				}

				// JSON reading fails
			} catch (ENORelNavServicesException rde) {
				_log.throwing(this.getClass().getName(), "getrelationcount", rde);
				System.out.println("\n Error in getrelationcount trace : \n");
				rde.printStackTrace();
				return Response.status(400).entity("{InvalidRequest:\"" + rde.getMessage() + "\"}").build();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "getrelationcount", e);
				System.out.println("\n Error in getrelationcount trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not read request\"}").build();
			}

			// Get session
			ENOMapSessionPreferences theCurrentPrefs;
			ENORelNavCaddie caddy = new ENORelNavCaddie();
			try {
				// As in getEcosystem, a missing widgetId gives fresh preferences; no step list is
				// fetched by this endpoint.
				if (theWidgetId == null) {
					theCurrentPrefs = new ENOMapSessionPreferences();
				} else {
					theCurrentPrefs = caddy.GetCurrentSessionPreferences(request, theWidgetId);
					if (theCurrentPrefs == null)
						throw new Exception();
				}
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "getrelationcount", e);
				System.out.println("\n Error in getrelationcount trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not retrieve session\"}").build();
			}

			try {
				ENORelNavServices theServices = new ENORelNavServices();
				// The Boolean and list arguments are again positional, so their order must match
				// the service signature; the serialized result becomes the 200 body.
				String results = theServices.getRelationCount(theCurrentPrefs, ctx, theNavigationLabel, entryObjects,
						isComputedWithInstances, hasPublications, showGhosts, theDirection, theRelations,
						theExclusions).writeValueAsString();
				_log.exiting(this.getClass().getName(), "getrelationcount");
				return Response.status(200).entity(results).build();
			} catch (Exception e) {
				System.out.println("\n Error in getrelationcount trace : \n");
				e.printStackTrace();
				_log.throwing(this.getClass().getName(), "getrelationcount", e);
				return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
			}
		} catch (Exception e) {
			System.out.println("\n Error in getrelationcount trace : \n");
			e.printStackTrace();
			_log.throwing(this.getClass().getName(), "getrelationcount", e);
			return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
		}
	}

	/**
	 * Clear Session parameters
	 * 
	 * @param request
	 * @return response Response
	 */
	@Path("/clear")
	@POST
	@Produces({"application/json", "application/ds-json", "application/xml"})
	public Response clear(@Context HttpServletRequest request) {
		_log.entering(this.getClass().getName(), "clear");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) {
			// widgetId is the only key read; any other member of the body is ignored.
			String widgetId = null;

			try {
				// Get JSON parameters.
				JsonReader jsonReader = Json.createReader(request.getInputStream());
				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();
				// Get widget ID
				if (jsonObject.containsKey("widgetId"))
					widgetId = jsonObject.getString("widgetId");
				else
					throw new ENORelNavServicesException("Incorrect required parameter widgetId");
				// JSON reading fails
			} catch (ENORelNavServicesException rde) {
				_log.throwing(this.getClass().getName(), "clear", rde);
				System.out.println("\n Error in clear trace : \n");
				rde.printStackTrace();
				return Response.status(400).entity("{InvalidRequest:\"" + rde.getMessage() + "\"}").build();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "clear", e);
				System.out.println("\n Error in clear trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not read request\"}").build();
			}

			// Get session
			ENOMapSessionPreferences theCurrentPrefs;
			// A missing widgetId gives a 400; an unknown widgetId gets new, empty preferences.
			ENORelNavCaddie caddy = new ENORelNavCaddie();
			try {
				theCurrentPrefs = caddy.GetCurrentSessionPreferences(request, widgetId);
				if (theCurrentPrefs == null)
					throw new Exception();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "clear", e);
				System.out.println("\n Error in clear trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not retrieve session\"}").build();
			}

			try {
				// This is the same lock setPreferences takes. The reset leaves lang null, all
				// three mode flags and computeWithInstances false, and the three lists as new
				// empty lists rather than null. Code reading the preferences after a clear
				// therefore sees empty lists, not missing ones.
				synchronized (theCurrentPrefs) {
					// Reset the widget's session preferences
					theCurrentPrefs.setLang(null);
					theCurrentPrefs.setIsComputedWithInstances(false);
					theCurrentPrefs.setPublicationsMode(false);
					theCurrentPrefs.setGhostMode(false);
					theCurrentPrefs.setAllRelationsMode(false);
					theCurrentPrefs.setRelations(new ArrayList<>());
					theCurrentPrefs.setExcludedRelations(new ArrayList<>());
					theCurrentPrefs.setAttributesForView(new ArrayList<>());
					_log.exiting(this.getClass().getName(), "clear");
					return Response.status(200).entity("{\"status\": \"OK\"}").build();
				}
			} catch (Exception e) {
				System.out.println("\n Error in clear trace : \n");
				e.printStackTrace();
				_log.throwing(this.getClass().getName(), "clear", e);
				return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
			}
		} catch (Exception e) {
			System.out.println("\n Error in clear trace : \n");
			e.printStackTrace();
			_log.throwing(this.getClass().getName(), "clear", e);
			return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
		}
	}
	
	/**
	 * Get patterns
	 * 
	 * @param httpServletRequest
	 * @return response
	 */
	@Path("/getPatterns")
	@POST
	@Produces({"application/json", "application/ds-json", "application/xml"})	public Response getPatterns(@Context HttpServletRequest httpServletRequest) {
		_log.entering(this.getClass().getName(), "getPatterns");
		try (matrix.db.Context context = getAuthenticatedContext(httpServletRequest, true)) {
			String startObjectType = null;
			// includeAllPatterns defaults to false when absent.
			Boolean allPatterns = false;
			
			// label is required here; includeAllPatterns is optional.
			try {
				// Get JSON parameters.
				JsonReader jsonReader = Json.createReader(httpServletRequest.getInputStream());
				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();
				// get label
				if (jsonObject.containsKey("label"))
					startObjectType = jsonObject.getString("label");
				else throw new ENORelNavServicesException("Incorrect required parameter label");
				// get includeAllPatterns
				if (jsonObject.containsKey("includeAllPatterns"))
					allPatterns = jsonObject.getBoolean("includeAllPatterns");
			} catch(ENORelNavServicesException e) {
				_log.throwing(this.getClass().getName(), "getPatterns", e);
				System.out.println("\n Error in getPatterns trace : \n");
				e.printStackTrace();
				// Unlike most endpoints in this class, the key in this 400 body is quoted, e.g.
				// {"InvalidRequest":"Incorrect required parameter label"}.
				return Response.status(400).entity("{\"InvalidRequest\":\"" + e.getMessage() + "\"}").build();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "getPatterns", e);
				System.out.println("\n Error in getPatterns trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{\"Error\":\"Can not read request\"}").build();
			}
			
			try {
				ENORelNavServices theServices = new ENORelNavServices();
				String theResponse = theServices.getPatterns(allPatterns);
				_log.exiting(this.getClass().getName(), "getPatterns");
				// The service already returns a String, so toString yields the same text.
				return Response.status(200).entity(theResponse.toString()).build();
			} catch (Exception e) {
				System.out.println("\n Error in getPatterns trace : \n");
				e.printStackTrace();
				_log.throwing(this.getClass().getName(), "getPatterns", e);
				return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
			}
		} catch (Exception e) {
			System.out.println("\n Error in getPatterns trace : \n");
			e.printStackTrace();
			_log.throwing(this.getClass().getName(), "getPatterns", e);
			return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
		}
	}
	
	/**
	 * Get profiles (Relation sets)
	 * 
	 * @param request
	 * @return response Response
	 */
	@Path("/getProfiles")
	@POST
	@Produces({"application/json", "application/ds-json", "application/xml"})
	public Response getProfiles(@Context HttpServletRequest request) {
		_log.entering(this.getClass().getName(), "getProfiles");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) {
			List<String> rolesList = null;
			String label = null, lang = null;

			try {
				// Get JSON parameters.
				JsonReader jsonReader = Json.createReader(request.getInputStream());
				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();
				// get roles
				if (jsonObject.containsKey("roles")) {
					JsonArray inputJsonArrayRoles = jsonObject.getJsonArray("roles");
					rolesList = new ArrayList<String>();
					// Null and non-string entries are skipped rather than rejected, and the
					// request is refused only when nothing remains. For example, ["r1", 3, null]
					// keeps just "r1", while [null] or [] gives a 400.
					for (int i = 0; i < inputJsonArrayRoles.size(); i++) {
						JsonValue value = inputJsonArrayRoles.get(i);
						if (value == JsonValue.NULL || value.getValueType() != JsonValue.ValueType.STRING)
							continue;					
						rolesList.add(inputJsonArrayRoles.getString(i));
					}
					if(rolesList.isEmpty())
						throw new ENORelNavServicesException("Incorrect required parameter roles");
				} else
					throw new ENORelNavServicesException("Incorrect required parameter roles");
				// get label
				if (jsonObject.containsKey("label"))
					label = jsonObject.getString("label");
				else
					throw new ENORelNavServicesException("Incorrect required parameter label");
				// get lang
				if (jsonObject.containsKey("lang"))
					lang = jsonObject.getString("lang");
				else
					throw new ENORelNavServicesException("Incorrect required parameter lang");
				// JSON reading fails
			} catch (ENORelNavServicesException rde) {
				_log.throwing(this.getClass().getName(), "getProfiles", rde);
				System.out.println("\n Error in getProfiles trace : \n");
				rde.printStackTrace();
				return Response.status(400).entity("{InvalidRequest:\"" + rde.getMessage() + "\"}").build();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "getProfiles", e);
				System.out.println("\n Error in getProfiles trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not read request\"}").build();
			}

			try {
				ENORelNavServices theServices = new ENORelNavServices();
				// The service answer must be the text of a JSON object; if it is not, readObject
				// throws and the request gets a 500.
				String theResponse = theServices.getProfiles(rolesList, (String) null);
				
				JsonReader JSONreader = Json.createReader(new StringReader(theResponse));
				JsonObject secondJson = JSONreader.readObject();
				JSONreader.close();
				
				// getInitContent loads the class-path file on first use; its cached text is parsed
				// again on every call.
				String initCcRelationSets = getInitContent();
				
				JSONreader = Json.createReader(new StringReader(initCcRelationSets));
				JsonObject firstJson = JSONreader.readObject();
				JSONreader.close();
				
				// The file content is the first argument and the service answer the second. The
				// service's top-level keys are kept, and its profiles take precedence over the
				// file's relation_sets with the same name.
				JsonObject merged = mergeRelationSets(firstJson, secondJson);
				theResponse = merged.toString();
				
				_log.exiting(this.getClass().getName(), "getProfiles");
				return Response.status(200).entity(theResponse).build();
			} catch (Exception e) {
				System.out.println("\n Error in getProfiles trace : \n");
				e.printStackTrace();
				_log.throwing(this.getClass().getName(), "getProfiles", e);
				return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
			}
		} catch (Exception e) {
			System.out.println("\n Error in clear trace : \n");
			e.printStackTrace();
			_log.throwing(this.getClass().getName(), "getProfiles", e);
			return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
		}
	}
	
	/**
	 * Get Synchronization status for the given object IDs
	 * 
	 * @param request
	 * @return response Response
	 */

	@Path("/getSynchroStatus")
	@POST
	@Produces({"application/json", "application/ds-json", "application/xml"})
	public Response getSynchroStatus(@Context HttpServletRequest request) {
		_log.entering(this.getClass().getName(), "getSynchroStatus");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) {
			String widgetId = null;
			String label = null;
			List<String> listOfVisibleIds = null;
			try {
				// Get JSON parameters.
				JsonReader jsonReader = Json.createReader(request.getInputStream());
				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();
				// get Ids
				if (jsonObject.containsKey("ids")) {
					// ids must be a non-empty array of strings. A non-string element makes
					// getString throw and gives a 500 rather than a 400.
					JsonArray inputJsonArrayRelations = jsonObject.getJsonArray("ids");
					listOfVisibleIds = new ArrayList<String>();
					for (int i = 0; i < inputJsonArrayRelations.size(); i++) {
						listOfVisibleIds.add(inputJsonArrayRelations.getString(i));
					}
					if(listOfVisibleIds.isEmpty())
						throw new ENORelNavServicesException("Incorrect required parameter ids");
				} else
					throw new ENORelNavServicesException("Incorrect required parameter ids");
				// get label
				if (jsonObject.containsKey("label"))
					label = jsonObject.getString("label");
				else
					throw new ENORelNavServicesException("Incorrect required parameter label");
				// widgetId is read when present, but the service call below takes only the
				// context, label and ids.
				if (jsonObject.containsKey("widgetId"))
					widgetId = jsonObject.getString("widgetId");
			} catch (ENORelNavServicesException rde) {
				_log.throwing(this.getClass().getName(), "getSynchroStatus", rde);
				System.out.println("\n Error in getSynchroStatus trace : \n");
				rde.printStackTrace();
				return Response.status(400).entity("{\"InvalidRequest\":\"" + rde.getMessage() + "\"}").build();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "getSynchroStatus", e);
				System.out.println("\n Error in getSynchroStatus trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not read request\"}").build();
			}

			ENORelNavCaddie caddy = new ENORelNavCaddie();

			try {
				ENORelNavServices theServices = new ENORelNavServices();
				// The service builds the whole Response, so its status and body pass through
				// unchanged; only an exception it throws is turned into a 500.
				Response theResponse = theServices.getSynchroStatusWithoutSession(ctx, label, listOfVisibleIds);
				_log.exiting(this.getClass().getName(), "getSynchroStatus");
				return theResponse;
			} catch (Exception e) {
				System.out.println("\n Error in getSynchroStatus trace : \n");
				e.printStackTrace();
				_log.throwing(this.getClass().getName(), "getSynchroStatus", e);
				return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
			}
		} catch (Exception e) {
			System.out.println("\n Error in getSynchroStatus trace : \n");
			e.printStackTrace();
			_log.throwing(this.getClass().getName(), "getSynchroStatus", e);
			return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
		}
	}
	
	
	
	
	/**
	 * Full import
	 * 
	 * @param request
	 * @return response
	 */
	@Path("/fullImport")
	@POST
	@Produces({"application/json", "application/ds-json", "application/xml"})
	public Response fullImport(@Context HttpServletRequest request) {
		_log.entering(this.getClass().getName(), "fullImport");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) {
			String widgetIdFrom = null;
			String label = null;
			
			// widgetIdFrom and label are both required; neither is checked for an empty string.
			try {
				// Get JSON parameters.
				JsonReader jsonReader = Json.createReader(request.getInputStream());
				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();
				// Get the step id from
				if (jsonObject.containsKey("widgetIdFrom"))
					widgetIdFrom = jsonObject.getString("widgetIdFrom");
				else throw new ENORelNavServicesException("Incorrect required parameter widgetIdFrom");

				// get label
				if (jsonObject.containsKey("label"))
					label = jsonObject.getString("label");
				else throw new ENORelNavServicesException("Incorrect required parameter label");
			} catch (ENORelNavServicesException rde) {
				_log.throwing(this.getClass().getName(), "fullImport", rde);
				System.out.println("\n Error in fullImport trace : \n");
				rde.printStackTrace();
				return Response.status(400).entity("{InvalidRequest:\"" + rde.getMessage() + "\"}").build();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "fullImport", e);
				System.out.println("\n Error in fullImport trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not read request\"}").build();
			}

			// Get session
			ENOMapStepList stepListFrom;
			ENORelNavCaddie caddy = new ENORelNavCaddie();
			try {
					// The step list is looked up by widgetIdFrom; a null result is treated like a
					// failed lookup and gives a 500.
					stepListFrom = caddy.GetCurrentStepList(request, widgetIdFrom);
					if (stepListFrom == null)
						throw new Exception();
			} catch (Exception e) {
				_log.throwing(this.getClass().getName(), "fullImport", e);
				System.out.println("\n Error in fullImport trace : \n");
				e.printStackTrace();
				return Response.status(500).entity("{Error:\"Can not retrieve source or target sessions\"}").build();
			}

			try {
				ENORelNavServices theServices = new ENORelNavServices();
				// Only the step list reaches the service; the serialized result becomes the 200
				// body.
				ENORelNavFullImportResponse theNewStepList = theServices.fullImport(stepListFrom);
				String response = theNewStepList.writeValueAsString();
				_log.exiting(this.getClass().getName(), "fullImport");
				return Response.status(200).entity(response).build();
			} catch (Exception e) {
				System.out.println("\n Error in fullImport trace : \n");
				e.printStackTrace();
				_log.throwing(this.getClass().getName(), "fullImport", e);
				return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
			}
		} catch (Exception e) {
			System.out.println("\n Error in fullImport trace : \n");
			e.printStackTrace();
			_log.throwing(this.getClass().getName(), "fullImport", e);
			return Response.status(500).entity("{Error:" + e.getMessage() + "}").build();
		}
	}
	
	/**
	 * Builds a new object holding every top-level member of secondJson, with its "profiles" array
	 * replaced by a name-deduplicated union: secondJson's profiles first, then firstJson's
	 * relation_sets. Neither input object is modified.
	 */
	public static JsonObject mergeRelationSets(JsonObject firstJson, JsonObject secondJson) {
	      JsonObjectBuilder builder = Json.createObjectBuilder();
	      // A JsonObjectBuilder replaces a value when the same name is added again, so any
	      // "profiles" copied here is overwritten by the merged array at the end.
	      for (Map.Entry < String, JsonValue > entry: secondJson.entrySet()) {
	        builder.add(entry.getKey(), entry.getValue());
	      }
	    
	      // getJsonArray returns null when the key is absent, which the null tests below handle. A
	      // key holding something other than an array throws ClassCastException and fails the
	      // merge.
	      JsonArray relSet1 = firstJson.getJsonArray("relation_sets");
	      JsonArray relSet2 = secondJson.getJsonArray("profiles");
	      // This set spans both loops, so duplicates within secondJson are dropped too, keeping
	      // the first occurrence.
	      Set < String > uniqueNames = new HashSet < > ();
	      JsonArrayBuilder profilesBuilder = Json.createArrayBuilder();
	      if (relSet2 != null) {
	        for (int i = 0; i < relSet2.size(); i++) {
	          JsonObject relSet = relSet2.getJsonObject(i);
	          // getString throws when an entry has no "name" or a non-string one, which fails the
	          // whole merge and, in getProfiles, the request.
	          String name = relSet.getString("name");
	          if (!uniqueNames.contains(name)) {
	            profilesBuilder.add(relSet);
	            uniqueNames.add(name);
	            System.out.println("InFirstJson");
	            System.out.println(name);
	          }
	        }
	      }
	      // Example: profiles [A, B, A] and relation_sets [B, C] give profiles [A, B, C], where B
	      // is the entry from secondJson.
	      if (relSet1 != null) {
	        for (int i = 0; i < relSet1.size(); i++) {
	          JsonObject relSet = relSet1.getJsonObject(i);
	          String name = relSet.getString("name");
	          if (!uniqueNames.contains(name)) {
	            profilesBuilder.add(relSet);
	            uniqueNames.add(name);
	            System.out.println("InSecondJson");
	            System.out.println(name);
	          }
	        }
	      }
	      // If both arrays are absent, profiles is written as an empty array.
	      builder.add("profiles", profilesBuilder.build());
	      
	      return builder.build();
    }
	
	/**
	 * Returns the cached settings as text, loading them on the first call. The null test and the
	 * load are not locked, so two first calls at once may each read the file, and the later
	 * assignment is the one kept.
	 */
	public static String getInitContent() {
	    if ( _serverJSONSettings == null) {
	      loadAppDefRelSet();
	    }
	    return _serverJSONSettings.toString();
	  }
	
	/**
	 * Returns true whenever it returns normally; a read failure surfaces as an exception rather
	 * than a false result.
	 */
	public static boolean loadAppDefRelSet() {
	    boolean loaded = true;
	    // An instance is created only to reach the class loader. Closing the JsonReader in the
	    // try-with-resources also closes the underlying resource stream.
	    try (JsonReader jsonReader = Json.createReader(new ENORelNavigate().getClass().getClassLoader().getResourceAsStream(ENORELCC_SERVERJSON_FILE))) {
	        _serverJSONSettings = jsonReader.readObject();
	    }
	    
	    return loaded;
	  }

	/**
	 * Turns one item object, and recursively its instances, into an ENORelNavItem, returning null
	 * for a null object or an empty id. defaultServiceId is the parent's serviceId for nested
	 * instances and null at top level.
	 */
	private static ENORelNavItem getENORelNavItem(JsonObject jsonObject, String defaultServiceId) throws Exception {
		ENORelNavItem navItem = null;
		if(jsonObject != null) {
			// Mandatory fields
			String id = jsonObject.getString("id", null);
			// The two-argument getString returns the default both when the key is absent and when
			// its value is not a string, so "id": 5 counts as missing and gives this error.
			if (id == null)
				throw new ENORelNavServicesException("The 'id' field is required and cannot be empty.");
			// Example: {"id":"p","serviceId":"S","instances":[{"id":"c"}]} gives a child with
			// serviceId "S", while the same child at top level would fail this check.
			String serviceId = jsonObject.getString("serviceId", defaultServiceId);
			if (serviceId == null)
				throw new ENORelNavServicesException("The 'serviceId' field is required and cannot be empty.");
			
			// Optional fields
			String externalId = jsonObject.getString("ds6w:i3dx", null);
			String relTypesTaxonomies = jsonObject.getString("relTypesTaxonomies", null);
			String type = jsonObject.getString("type", null);
			
			// type is required only for an item with a non-empty ds6w:i3dx whose serviceId is not
			// "3DSpace". For example, serviceId "X" with ds6w:i3dx "e" and no type gives a 400,
			// while the same item without ds6w:i3dx is accepted.
			if (externalId != null && !externalId.isEmpty() && !serviceId.equals("3DSpace") &&  (type == null || type.isEmpty())) 
				throw new ENORelNavServicesException("The 'type' field is required and cannot be empty for non '3DSpace' objects.");

			// A missing instances key leaves an empty list, and a non-array value throws
			// ClassCastException. Children are parsed before the parent is built, so an error in
			// any child fails the whole request.
			JsonArray instancesJsonArray = jsonObject.getJsonArray("instances");
			List<ENORelNavItem> instances = new ArrayList<>();
			if(instancesJsonArray != null) 
				for(int i = 0; i < instancesJsonArray.size(); i++)
					instances.add(getENORelNavItem(instancesJsonArray.getJsonObject(i), serviceId));
			// An empty-string id passes the null test above but not this one, so the method
			// returns null without an error; callers add that null to their lists.
			if(id != null && !id.isEmpty()) 
				navItem = new ENORelNavItem(id, relTypesTaxonomies, type, externalId, instances, serviceId);
		}
		return navItem;
	}
}
