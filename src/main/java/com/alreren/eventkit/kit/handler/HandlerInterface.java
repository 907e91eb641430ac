/*
 * Declares the handler hooks: a pre-handle step, request validation, and whether to drop the
 * response.
 */
package com.alreren.eventkit.kit.handler;

import com.alreren.eventkit.kit.contexts.HandlerContext;

public interface HandlerInterface {
    public void preHandle(HandlerContext handlerContext, Object request);

    public void validation(HandlerContext handlerContext, Object request);

    public boolean isDiscardResponse();
}
