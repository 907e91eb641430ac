/*
 * Unchecked error that pairs an error code with a message. The message is either taken as given or
 * built with String.format from a pattern and arguments.
 */
package com.alreren.eventkit.common.exception;

import java.util.Map;

/**
 * 业务异常：错误码 + 错误信息（由格式串和参数生成）。
 */
public class ServiceException extends RuntimeException {
    private final String errorCode;
    private final String errorMsg;
    private final Object[] args;
    private Map<String, Object> extKV;
    private Map<String, String> extHeader;
    private String duplicateErrorCodeTo;

    /**
     * Passes a null code, so the exception carries a message only.
     */
    public ServiceException(String msg) {
        this(null, msg);
    }

    public ServiceException(String code, String msg) {
        super(msg);
        this.errorCode = code;
        this.errorMsg = msg;
        // With no format arguments, args is an empty array rather than null, so callers can read
        // getArgs without a null check.
        this.args = new Object[0];
    }

    /**
     * Example: ("SY99999999", "invalid token, error:%s", "expired") gives the message "invalid
     * token, error:expired". A call with exactly two strings resolves to the constructor above
     * instead, and its message is never formatted.
     */
    public ServiceException(String code, String fmt, Object... args) {
        super(null == fmt ? null : String.format(fmt, args));
        this.errorCode = code;
        this.errorMsg = getMessage();
        this.args = args;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Object[] getArgs() {
        return args;
    }

    public Map<String, Object> getExtKV() {
        return extKV;
    }

    public Map<String, String> getExtHeader() {
        return extHeader;
    }

    public String getDuplicateErrorCodeTo() {
        return duplicateErrorCodeTo;
    }
}
