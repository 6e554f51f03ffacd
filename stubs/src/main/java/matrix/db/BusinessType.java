/*
 * Stand-in for the host platform kernel's business type (stubs/, not the real platform). Its
 * parent comes from the system property enorelnav.stub.businessTypeParents: "type=parent" pairs
 * separated by commas (default none).
 */
package matrix.db;

import matrix.util.StringList;

public class BusinessType {
	private final String name;

	public BusinessType(String name, Vault vault) {
		this.name = name;
	}

	public StringList getParents(Context context) {
		StringList parents = new StringList();
		for (String pair : System.getProperty("enorelnav.stub.businessTypeParents", "").split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].trim().equals(name) && !kv[1].trim().isEmpty())
				parents.add(kv[1].trim());
		}
		return parents;
	}
}
