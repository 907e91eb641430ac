/*
 * Both hooks are empty; registering the name TRACE is its only effect.
 */
package com.alreren.eventkit.kit.interceptor.instance;

import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.interceptor.Interceptor;

public class TraceInterceptor implements Interceptor{

    @Override
    public void preHandle(Message request) {

    }

    @Override
    public void postHandle(Message request, Message response) {

    }

    @Override
    public String name() {
        return "TRACE";
    }
}
