/* Stand-in for the platform's URI domain registry entry (stubs/, not the real registry). */
package com.lanvebex.i3dxdomain.registry;

import java.util.Objects;

public class i3DXDomainRegistryItem {
	private final String service;

	public i3DXDomainRegistryItem(String service) {
		this.service = service;
	}

	public String getService() {
		return service;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof i3DXDomainRegistryItem && Objects.equals(service, ((i3DXDomainRegistryItem) o).service);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(service);
	}
}
