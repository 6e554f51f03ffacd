/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanvebex.enorelnav.services;

public class ENORelNavImplement {
}
