package com.alreren.eventkit.common.alert.constant;

/**
 * alert constant
 */
public class AlertConstant {
    /**
     * default alert level
     */
    public static final int DEFAULT_ALERT_LEVEL = 0;
}
