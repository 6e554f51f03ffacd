/*
 * Describes one node of a relation map: identity and display strings, a custom attribute map,
 * child instances and the relations linked to it. Linked relations are kept in a map keyed by each
 * relation's unique id, so addLinkedRelation removes duplicates and getLinkedRelations hands out a
 * fresh list. Each ENORelNavMapRelation can point back to a node through its instance, so objects
 * and relations may form a graph.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ENORelNavMapObject 
{
  private String _physicalId = null;
  private String _uri = null;
  private String _name = null;
  private String _relTypesTaxonomies = null;
  private String _type = null;
  private String _serviceId = null;
  /**
   * The collection fields start as empty containers rather than null, so callers can add to them
   * directly unless a setter has replaced them.
   */
  private Map<String, Object> _customAttributes = new HashMap<String, Object>();
  private List<ENORelNavMapObject> _instances = new ArrayList<ENORelNavMapObject>();
  private Boolean _isGhost = null;
  private ENORelNavMapRelation _relation = null;
  private Map<String, ENORelNavMapRelation> _relations = new HashMap<String, ENORelNavMapRelation>();

  public ENORelNavMapObject() 
  {
  }
  
  // Getters and Setters
  //------------------------------------------
  
  public String getPhysicalId()
  {
    return _physicalId;
  }
  public void setPhysicalId(String physicalId)
  {
    this._physicalId = physicalId;
  }

  public String getURI()
  {
    return _uri;
  }
  public void setURI(String uri)
  {
    this._uri = uri;
  }

  public String getName()
  {
    return _name;
  }
  public void setName(String name)
  {
    this._name = name;
  }
  
  public Map<String, Object> getCustomAttributes()
  {
    return _customAttributes;
  }
  public void setCustomAttributes(Map<String, Object> customAttributes)
  {
    this._customAttributes = customAttributes;
  }

  public String getRelTypesTaxonomies()
  {
    return _relTypesTaxonomies;
  }
  public void setRelTypesTaxonomies(String relTypesTaxonomies)
  {
    this._relTypesTaxonomies = relTypesTaxonomies;
  }

  public String getType()
  {
    return _type;
  }
  public void setType(String type)
  {
    this._type = type;
  }

  public String getServiceId()
  {
    return _serviceId;
  }
  public void setServiceId(String value)
  {
    this._serviceId = value;
  }

  public Boolean isGhost()
  {
    return _isGhost;
  }
  public void setIsGhost(Boolean isGhost)
  {
    this._isGhost = isGhost;
  }

  public List<ENORelNavMapObject> getInstances()
  {
    return _instances;
  }
  public void setInstances(List<ENORelNavMapObject>  instances)
  {
    this._instances = instances;
  }
 
  public List<ENORelNavMapRelation> getLinkedRelations()
  {
    
	// Copies the map values into a new list, so changing the list leaves the stored map alone,
	// though the relation objects are shared; the order follows the HashMap, not the order of
	// insertion.
	List<ENORelNavMapRelation> oRelations = new ArrayList<ENORelNavMapRelation>(_relations.values());
    return oRelations;
  }
  
  public void addLinkedRelation(ENORelNavMapRelation link)
  {
	  // A null link is ignored, and the first relation stored under a unique id wins; a later one
	  // with the same id is dropped even if its other fields differ.
	  if (link != null && !_relations.containsKey(link.getUniqueId()))
		  _relations.put(link.getUniqueId(), link);
  }
}
