/*
 * Contract for a hook that runs before and after a request and is registered under its name() key.
 */
package com.alreren.eventkit.kit.wrapper;

import com.alreren.eventkit.kit.contexts.HandlerContext;

public interface Wrapper {

    HandlerContext before(HandlerContext handlerContext, Object request, Object opts);

    HandlerContext after(HandlerContext handlerContext, Object request, Object responseMeta, Object opts);

    String name();
}
