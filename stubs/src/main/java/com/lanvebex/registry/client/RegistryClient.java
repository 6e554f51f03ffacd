/*
 * Stand-in for the platform's service registry client (stubs/, not the real registry). The URL
 * of service ID is read from the system property enorelnav.stub.registry.ID (lower case); by
 * default it is http://localhost:8080/ID.
 */
package com.lanvebex.registry.client;

import java.util.Locale;

public class RegistryClient {
	private static final RegistryClient INSTANCE = new RegistryClient();
	private String url = "";

	public static RegistryClient getInstance() {
		return INSTANCE;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Services getServicesByPlatformNoAuth(String tenant, String serviceId) {
		return new Services();
	}

	/** The services of one platform. */
	public static class Services {
		public String getServiceUrl(String tenant, String serviceId) {
			String id = serviceId.toLowerCase(Locale.ROOT);
			return System.getProperty("enorelnav.stub.registry." + id, "http://localhost:8080/" + id);
		}
	}
}
