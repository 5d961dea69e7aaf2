/*
 * Section selectors for AbstractResource output; declaration order sets merge order.
 */
package com.torrotix.commons.webext.util;

public enum JSONOutputType {
    BASIC, 
    LINKED, 
    SECURITY, 
    EXTENDED, 
    ALL,
    EXPORT;
}
