/*
 * Writes one audit log line per response. The line records the error code and message from the
 * response, the tenant and account from the request's Authorization token, the topic ID as
 * operator, and the request body. Each field is put into the SLF4J MDC as a ready-made JSON
 * fragment, then an empty message is logged at error level. The fields are removed in finally, so
 * they do not reach later log lines on the same thread. A token that fails verification or yields
 * no result is audited with "UnKnow" as both tenant and account.
 */
package com.alreren.eventkit.kit.interceptor.instance;

import com.alibaba.fastjson.JSON;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.interceptor.Interceptor;
import com.alreren.eventkit.kit.jwt.JwtVerifier;
import com.alreren.eventkit.kit.jwt.Password;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class AuditInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(AuditInterceptor.class);

    private static final String AUDIT_ORG_KEY = "org";
    private static final String AUDIT_ERROR_CODE_KEY = "errorCode";
    private static final String AUDIT_ERROR_MSG_KEY = "errorMsg";
    private static final String AUDIT_USER_KEY = "user";
    private static final String AUDIT_OPERATOR_KEY = "operator";
    private static final String AUDIT_REQUEST_KEY = "request";
    private static final String AUDIT_LOGTYPE_KEY = "logtype";
    private static final String AUDIT_OPERATORLEVEL_KEY = "operatorLevel";

    @Override
    public void preHandle(Message request) {

    }

    @Override
    public void postHandle(Message request, Message response) {
        // A null response writes no audit line. The request is not checked, so it must be
        // non-null.
        if ( null == response) {
            return;
        }
        try {
            String errorCode = response.getAppPropertyEitherIgnoreCase("retErrCode", "RetMsgCode");
            String errorMessage = response.getAppPropertyEitherIgnoreCase("retErrMsg", "RetMessage");
            String tokenStr = request.getAppPropertyIgnoreCase("Authorization");
            Password password = null;
            // Verification failures are only logged, so a missing or bad token still produces an
            // audit line, with the fallback identity.
            try {
                password = JwtVerifier.verifyToken(tokenStr);
            } catch (Exception e) {
                logger.error("Failed to verify token, error:", e);
            }
            if (null == password) {
                password = new Password();
                password.setTenantCode("UnKnow");
                password.setAccountName("UnKnow");
            }
            String org = password.getTenantCode();
            String user = password.getAccountName();
            // Each MDC value is a leading comma plus a quoted key and a JSON-quoted value. For
            // example, tenant t1 becomes ,"org":"t1".
            MDC.put(AUDIT_ORG_KEY, ",\"" + AUDIT_ORG_KEY + "\":" + toJsonString(org));
            MDC.put(AUDIT_ERROR_CODE_KEY, ",\"" + AUDIT_ERROR_CODE_KEY + "\":" + toJsonString(errorCode));
            MDC.put(AUDIT_ERROR_MSG_KEY, ",\"" + AUDIT_ERROR_MSG_KEY + "\":" + toJsonString(errorMessage));
            MDC.put(AUDIT_USER_KEY, ",\"" + AUDIT_USER_KEY + "\":" + toJsonString(user));
            MDC.put(AUDIT_OPERATOR_KEY, ",\"" + AUDIT_OPERATOR_KEY + "\":" + toJsonString(request.getMsgTopicId()));
            // Only the response is null-checked, so the request must be non-null here; a null body
            // is audited as "".
            MDC.put(AUDIT_REQUEST_KEY, ",\"" + AUDIT_REQUEST_KEY + "\":" + toJsonString(null == request.getBody() ? "" : new String(request.getBody(), StandardCharsets.UTF_8)));
            MDC.put(AUDIT_LOGTYPE_KEY, ",\"" + AUDIT_LOGTYPE_KEY + "\":\"" + "audit" + "\"");
            MDC.put(AUDIT_OPERATORLEVEL_KEY, ",\"" + AUDIT_OPERATORLEVEL_KEY + "\":\"" + "" + "\"");
            // All content is carried in the MDC entries, so the message text itself is empty.
            logger.error("");
        }  finally {
            // Removal runs even when building a field throws, so no audit field stays on this
            // thread's MDC.
            MDC.remove(AUDIT_ORG_KEY);
            MDC.remove(AUDIT_ERROR_CODE_KEY);
            MDC.remove(AUDIT_ERROR_MSG_KEY);
            MDC.remove(AUDIT_USER_KEY);
            MDC.remove(AUDIT_OPERATOR_KEY);
            MDC.remove(AUDIT_REQUEST_KEY);
            MDC.remove(AUDIT_LOGTYPE_KEY);
            MDC.remove(AUDIT_OPERATORLEVEL_KEY);
        }
    }

    private static String toJsonString(Object value) {
        // String.valueOf turns null into the text null before quoting, so a missing error code is
        // audited as "null" rather than a JSON null.
        return JSON.toJSONString(String.valueOf(value));
    }

    @Override
    public String name() {
        return "AUDIT";
    }
}
