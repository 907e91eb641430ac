/*
 * Names the three codec kinds: text, JSON and XML.
 */
package com.alreren.eventkit.kit.enums;

public enum CodecType {
    TEXT,
    JSON,

    XML
}
