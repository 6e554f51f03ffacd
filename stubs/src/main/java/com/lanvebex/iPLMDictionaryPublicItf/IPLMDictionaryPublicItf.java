/* Stand-in for the platform dictionary (stubs/, not the real dictionary). */
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public interface IPLMDictionaryPublicItf {
	/** The class of that type name, or null when the dictionary does not know it. */
	IPLMDictionaryPublicClassItf getClass(Context context, String type);
}
