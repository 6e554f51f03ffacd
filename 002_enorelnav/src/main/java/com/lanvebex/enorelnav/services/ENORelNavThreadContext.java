package com.lanvebex.enorelnav.services;

import java.io.IOException;

import matrix.db.Context;

/*
 * 
 * This class is used to have a specific context WS session per Thread
 * 
 */

public class ENORelNavThreadContext {
	
	/**
	 * Starts with empty query data and no database context.
	 */
	public String myDataForQuery = "";
	
	public Context myContext = null;
	
	
	public ENORelNavThreadContext() throws IOException{};
}
