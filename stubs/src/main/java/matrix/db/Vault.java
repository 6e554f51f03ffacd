/* Stand-in for the host platform kernel's vault (stubs/, not the real platform). */
package matrix.db;

public class Vault {
	public Vault(String name) {
	}
}
