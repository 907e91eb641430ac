/*
 * Contract for sending requests to downstream services synchronously, asynchronously or
 * semi-synchronously, and for replying to a semi-sync call. Each mode comes in three forms: a raw
 * request, one taking an element type and ID, and one taking a destination and service key.
 */
package com.alreren.eventkit.kit.handler.call;

import com.alreren.eventkit.kit.client.Request;
import com.alreren.eventkit.kit.client.Response;
import com.alreren.eventkit.kit.client.ResponseMeta;

public interface RemoteCall {


    <T> ResponseMeta<T> syncCalls(Request request, Class<T> responseClass);

    void asyncCalls(Request request);

    <T> ResponseMeta<T> semiSyncCalls(Request request, Class<T> responseClass);

    <T> ResponseMeta<T> syncCallw(String elementType, String elementID, String serviceKey, Request request, Class<T> responseClass);

    void asyncCallw(String elementType, String elementID, String serviceKey, Request request);

    <T> ResponseMeta<T> semiSyncCallw(String elementType, String elementID, String serviceKey, Request request, Class<T> responseClass);

    <T> ResponseMeta<T> syncCall(String dstSU, String serviceKey, Request request, Class<T> responseClass);

    void asyncCall(String dstSU, String serviceKey, Request request);

    <T> ResponseMeta<T> semiSyncCall(String dstSU, String serviceKey, Request request, Class<T> responseClass);

    /**
     * Sends a response back to the caller of a semi-sync call; nothing is returned.
     */
    void replyTo(Response response);
}
