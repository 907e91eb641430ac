/*
 * Defines string error codes for system, connection, callback, codec, validation, transaction and
 * handler-lookup failures. All share the SY prefix and, in declaration order, step down by one
 * from SY99999999 to SY99999972, so each value is distinct and a new code fits the sequence below
 * the last one.
 */
package com.alreren.eventkit.common.constant;

public class ErrorCode {

    public static final String SYSTEM_INTERNAL_ERROR = "SY99999999";

    public static final String SYSTEM_REMOTE_CALL_TIMEOUT = "SY99999998";

    public static final String SYSTEM_ERROR_CONNECTION_CLOSED = "SY99999997";

    public static final String SYSTEM_ERROR_CONNECTION_ABORTED = "SY99999996";

    public static final String SYSTEM_ERROR_CONNECTION_REFUSED = "SY99999995";

    public static final String SYSTEM_ERROR_CONNECTION_RESET = "SY99999994";

    /**
     * The mesh request-reply timeout is separate from the remote-call timeout; the callback-app
     * group that follows repeats the timeout, closed, aborted, refused and reset set of the
     * general connection codes.
     */
    public static final String SYSTEM_MESH_REQUEST_REPLY_TIMEOUT = "SY99999993";

    public static final String SYSTEM_CALLBACK_APP_TIMEOUT = "SY99999992";

    public static final String SYSTEM_CALLBACK_APP_CONNECTION_CLOSED = "SY99999991";

    public static final String SYSTEM_CALLBACK_APP_CONNECTION_ABORTED = "SY99999990";

    public static final String SYSTEM_CALLBACK_APP_CONNECTION_REFUSED = "SY99999989";

    public static final String SYSTEM_CALLBACK_APP_CONNECTION_RESET = "SY99999988";

    /**
     * Upstream and downstream each get one decode and one encode code.
     */
    public static final String UP_STREAM_SERVICE_MESSAGE_DECODE_ERROR = "SY99999987";

    public static final String UP_STREAM_SERVICE_MESSAGE_ENCODE_ERROR = "SY99999986";

    public static final String DOWN_STREAM_SERVICE_MESSAGE_DECODE_ERROR = "SY99999985";

    public static final String DOWN_STREAM_SERVICE_MESSAGE_ENCODE_ERROR = "SY99999984";

    public static final String VALIDATION_ERROR = "SY99999983";

    public static final String NEW_TRANSACTION_PROXY_ERROR = "SY99999982";

    /**
     * Transaction codes cover begin, join, and end confirm and cancel, each split into error and
     * timeout, plus one catch-all end code.
     */
    public static final String TRANSACTION_BEGIN_ERROR = "SY99999981";

    public static final String TRANSACTION_JOIN_ERROR = "SY99999980";

    public static final String TRANSACTION_END_CALLBACK_CONFIRM_ERROR = "SY99999979";

    public static final String TRANSACTION_END_CALLBACK_CANCEL_ERROR = "SY99999978";

    public static final String TRANSACTION_END_CALLBACK_CONFIRM_TIMEOUT = "SY99999977";

    public static final String TRANSACTION_END_CALLBACK_CANCEL_TIMEOUT = "SY99999976";

    public static final String TRANSACTION_END_OTHER_ERROR = "SY99999975";

    /**
     * Handler lookup fails separately by URL and by event ID, with an invalid event type between
     * them.
     */
    public static final String CAN_NOT_FOUND_HANDLER_WITH_URL_ERROR = "SY99999974";

    public static final String INVALID_EVENT_TYPE_ERROR = "SY99999973";

    public static final String CAN_NOT_FOUND_HANDLER_WITH_EVENT_ID_ERROR = "SY99999972";
}
