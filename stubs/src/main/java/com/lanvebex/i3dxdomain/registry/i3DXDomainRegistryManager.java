/*
 * Stand-in for the platform's URI domain registry (stubs/, not the real registry). It groups
 * i3dx: URIs by the service owning their prefix, from the system property
 * enorelnav.stub.i3dxDomains: "prefix=service" pairs separated by commas. URIs of no known
 * prefix are left out.
 */
package com.lanvebex.i3dxdomain.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class i3DXDomainRegistryManager {
	private static final i3DXDomainRegistryManager INSTANCE = new i3DXDomainRegistryManager();

	public static i3DXDomainRegistryManager getInstance() {
		return INSTANCE;
	}

	public Map<i3DXDomainRegistryItem, List<String>> getDomainRegistryItemsFromURIs(String[] uris) {
		Map<i3DXDomainRegistryItem, List<String>> result = new HashMap<>();
		String table = System.getProperty("enorelnav.stub.i3dxDomains", "i3dx:space/=3DSpace,i3dx:docs/=DocService");
		for (String uri : uris) {
			for (String pair : table.split(",")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && uri != null && uri.startsWith(kv[0].trim())) {
					result.computeIfAbsent(new i3DXDomainRegistryItem(kv[1].trim()), k -> new ArrayList<>()).add(uri);
					break;
				}
			}
		}
		return result;
	}
}
