/* Stand-in for the host platform kernel's string list (stubs/, not the real platform). */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;
}
