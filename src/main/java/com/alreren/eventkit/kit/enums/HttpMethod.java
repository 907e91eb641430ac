package com.alreren.eventkit.kit.enums;

/**
 * Declaration order fixes ordinal() values, so insert new methods with care.
 */
public enum HttpMethod {
    GET,
    // POST is for create.
    POST,
    // DELETE is for delete.
    DELETE,
    // HEAD is for reading the meta info.
    HEAD,
    // PUT is for updating the whole resource.
    PUT,
    // OPTIONS is for read options of the resource.
    OPTIONS,
    // PATCH is for updating part of the resource.
    PATCH,
}
