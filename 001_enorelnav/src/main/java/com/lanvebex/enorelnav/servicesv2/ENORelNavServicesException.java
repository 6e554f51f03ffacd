/*
 * Checked exception that carries only a message string.
 */
package com.lanvebex.enorelnav.servicesv2;

public class ENORelNavServicesException extends Exception 
{
    private static final long serialVersionUID = 1L;

    public ENORelNavServicesException(String msg) {
        super(msg);
    }
}
