/*
 * Request and response hooks, plus a name unique among registered interceptors.
 */
package com.alreren.eventkit.kit.interceptor;

import com.alreren.eventkit.common.model.Message;

public interface Interceptor {

    void preHandle(Message request);

    void postHandle(Message request, Message response);

    String name();
}
