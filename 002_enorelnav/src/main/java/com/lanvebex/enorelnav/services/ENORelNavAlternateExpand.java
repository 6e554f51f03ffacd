/*
 * Declares an empty class with no fields or methods.
 */
package com.lanvebex.enorelnav.services;

public class ENORelNavAlternateExpand {

	
	
	
} // class ENORelNavAlternateExpand
