/*
 * Carries one item of a request: an id, a taxonomies string, a type, a URI, a service id and an
 * optional list of nested items of the same class. Equality and hashing use only the physical id
 * and the URI. So two items that differ in type, service or instances still count as the same key
 * in a set or map.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restRequests;

import java.util.List;
import java.util.Objects;

public class ENORelNavItem {
	private String _physicalId = null;
	private String _taxonomies = null;
	private String _type = null;
	private String _uri = null;
	private String _serviceId = null;
	/**
	 * Stays null unless the constructor or setter supplies a list, so code reading it must check
	 * for null before iterating.
	 */
	private List<ENORelNavItem> _instances = null;

	public ENORelNavItem(final String physicalId, final String relTypesTaxonomies, final String type, final String uri,
			final List<ENORelNavItem> instances, final String serviceId) {

		_physicalId = physicalId;
		_taxonomies = relTypesTaxonomies;
		_type = type;
		_uri = uri;
		_instances = instances;
		_serviceId = serviceId;
	}

	public String getPhysicalId() {
		return _physicalId;
	}

	public void setPhysicalId(String _physicalId) {
		this._physicalId = _physicalId;
	}

	public String getRelTypesTaxonomies() {
		return _taxonomies;
	}

	public void setRelTypesTaxonomies(String _taxonomies) {
		this._taxonomies = _taxonomies;
	}

	public String getType() {
		return _type;
	}

	public void setType(String _type) {
		this._type = _type;
	}
	
	public String getURI() {
		return _uri;
	}

	public void setURI(String _uri) {
		this._uri = _uri;
	}

	public String getServiceId() {
		return _serviceId;
	}

	public void setServiceId(String _serviceId) {
		this._serviceId = _serviceId;
	}

	public List<ENORelNavItem> getInstances() {
		return _instances;
	}

	public void setInstances(List<ENORelNavItem> _instances) {
		this._instances = _instances;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		
		if (obj == null) return false;
		
		// An exact class match, rather than instanceof, means a subclass instance never equals a
		// plain item, which keeps equals symmetric.
		if (getClass() != obj.getClass()) return false;

		ENORelNavItem item = (ENORelNavItem) obj;
		// Objects.equals treats two nulls as equal. For example, two items with null ids and the
		// same URI match.
		return Objects.equals(_physicalId, item._physicalId) && Objects.equals(_uri, item._uri);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares; adding a field to one and not the other
		// would break hashed collections.
		return Objects.hash(_physicalId, _uri);
	}

}
