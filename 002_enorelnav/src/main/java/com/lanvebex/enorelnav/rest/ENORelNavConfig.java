/*
 * Registers the two JAX-RS resource classes, ENORelNavigate in this package and the one in the
 * restv2 package, under the /resources/enorelnav application path.
 */
package com.lanvebex.enorelnav.rest;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

@ApplicationPath("/resources/enorelnav")
public class ENORelNavConfig extends Application  {	
	
	public Set<Class<?>> getClasses() {
    Set<Class<?>> s = new HashSet<Class<?>>();

    s.add(ENORelNavigate.class);
	s.add(com.lanvebex.enorelnav.restv2.ENORelNavigate.class);

    return s;
}
	
	
}
