/*
 * Holds a static, process-wide table from a URL string to its handler object, Method, Router
 * annotation and HttpMethod, looked up by exact string match.
 */
package com.alreren.eventkit.kit.server.mapping;

import com.alreren.eventkit.common.tuples.Tuple4;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.enums.HttpMethod;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class URLServiceMapping {

  private static final Map<String, Tuple4<Object, Method, Router, HttpMethod>> data =
      new ConcurrentHashMap<>();

  public static void add(
      String url, Tuple4<Object, Method, Router, HttpMethod> targetService) {
    data.put(url, targetService);
  }

  public static Tuple4<Object, Method, Router, HttpMethod> match(String url) {
    return data.get(url);
  }

  public static Map<String, Tuple4<Object, Method, Router, HttpMethod>> getAllData() {
    // Returns the live backing map rather than a copy, so changes made through it alter the
    // registry.
    return data;
  }
}
