/* Stand-in for the platform dictionary's class (stubs/, not the real dictionary). */
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public interface IPLMDictionaryPublicClassItf extends IPLMDictionaryPublicEntityItf {
	/** The parent class, or null at the root. */
	IPLMDictionaryPublicEntityItf getParent(Context context);
}
