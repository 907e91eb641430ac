/*
 * Exposes a reply's typed result, its raw body bytes and its header map.
 */
package com.alreren.eventkit.kit.client;

import java.util.Map;

public interface ResponseMeta<T> {
    T response();

    byte[] originBody();

    Map<String, String> header();
}
