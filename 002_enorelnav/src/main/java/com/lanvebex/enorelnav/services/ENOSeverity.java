/*
 * Lists six severity levels; ordinal() and compareTo() follow the declared order, from Normal
 * first to Fatal last.
 */
package com.lanvebex.enorelnav.services;

public enum ENOSeverity {

    Normal,
    Debug,
    Information,
    Warning,
    Error,
    Fatal
}
