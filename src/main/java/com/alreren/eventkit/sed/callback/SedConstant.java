/*
 * Request paths on the sed server, which DefaultSedClient appends to the server address for each
 * kind of call.
 */
package com.alreren.eventkit.sed.callback;

public class SedConstant {
    public final static String SEND_REQUEST_REPLY_MSG_PATH = "/v1/send-request-reply-msg";
    public final static String SEND_TOPIC_MSG_PATH = "/v1/send-topic-msg";
    public final static String REPLY_SEMI_SYNC_CALL_PATH = "/v1/reply-semi-sync-call";

}
