/* Stand-in for the platform dictionary's entity (stubs/, not the real dictionary). */
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicEntityItf {
	String getName();
}
