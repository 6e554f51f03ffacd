/*
 * Stand-in for the host platform kernel's database context (stubs/, not the real platform).
 * It only carries the signed-in user, role and tenant; no database is behind it.
 */
package matrix.db;

public class Context implements AutoCloseable {
	private final String user;
	private String role;
	private final String tenant;

	public Context(String user, String role, String tenant) {
		this.user = user;
		this.role = role;
		this.tenant = tenant;
	}

	public String getUser() {
		return user;
	}

	public String getRole() {
		return role;
	}

	public void resetRole(String role) {
		this.role = role;
	}

	public String getTenant() {
		return tenant;
	}

	public void start(boolean transaction) {
	}

	@Override
	public void close() {
	}
}
