/*
 * Holds placeholder keys and a default JSON template whose {{.key}} slots match them.
 */
package com.alreren.eventkit.common.constant;

public class ResponseTemplate {

    public static final String ERROR_CODE_KEY = "errorCode";

    public static final String ERROR_MESSAGE_KEY = "errorMsg";

    public static final String DATA_KEY = "data";

    public static final String ERROR_STACK_KEY = "errorStack";

    /**
     * The data slot is unquoted, so its value must be valid JSON; the output names are returnCode,
     * returnMsg and debugStack.
     */
    public static final String DefaultResponse = "{\"returnCode\":\"{{.errorCode}}\", \"returnMsg\":\"{{.errorMsg}}\", \"data\":{{.data}}, \"debugStack\":\"{{.errorStack}}\"}";
}
