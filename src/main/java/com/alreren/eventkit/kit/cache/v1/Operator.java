/*
 * Small cache contract for string set and get plus hash reads, implemented by ClusterOperator and
 * by the delegating Repository.
 */
package com.alreren.eventkit.kit.cache.v1;

import java.time.Duration;
import java.util.Map;

public interface Operator {

    void set(String key, Object value, Duration duration);

    String get(String key);

    String hget(String key, String field);

    Map<String, String> hgetAll(String key);


}
