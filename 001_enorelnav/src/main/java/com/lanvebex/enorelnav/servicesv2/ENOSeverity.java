package com.lanvebex.enorelnav.servicesv2;

/**
 * The ENOSeverity enumeration is to define the severity level of a message or an event in the application/service
 */
public enum ENOSeverity
{
	/**
	 * Declaration order fixes the ordinals, so reordering changes any ordinal comparison.
	 */
	Normal,
	Debug,
	Information,
	Warning,
	Error,
	Fatal
}
