/*
 * Names the mode key and its two values, origin and standard.
 */
package com.alreren.eventkit.common.constant;

public class EventKitModel {

    public static final String SYSTEM_MODE_KEY = "mode";

    public static final String ORIGIN_MODE = "origin";

    public static final String STANDARD_MODE = "standard";
}
