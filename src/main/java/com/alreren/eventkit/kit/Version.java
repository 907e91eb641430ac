/*
 * Holds the kit's version as a compile-time constant string.
 */
package com.alreren.eventkit.kit;

public class Version {

    public static final String VERSION_NUMBER = "1.1.4";
}
