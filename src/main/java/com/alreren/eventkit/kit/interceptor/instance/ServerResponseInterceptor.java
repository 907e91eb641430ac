/*
 * Wraps a successful response body in an envelope rendered from a template. Success means the
 * response carries no retErrCode with text. In the error case the body is left unchanged and only
 * debug-logged. The template comes from the handler context when it has one, otherwise a default
 * JSON envelope is used. It is filled with the raw body as data, the configured final code for
 * "0", and empty error fields.
 */
package com.alreren.eventkit.kit.interceptor.instance;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.interceptor.Interceptor;
import com.alreren.eventkit.kit.utils.TemplateUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ServerResponseInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(ServerResponseInterceptor.class);

    private final ServiceConfigsProperties config;

    public ServerResponseInterceptor(ServiceConfigsProperties config) {
        this.config = config;
    }

    @Override
    public void preHandle(Message request) {

    }

    @Override
    public void postHandle(Message request, Message response) {
        if ( null == response) {
            logger.debug("The response is empty, skip the following logic!");
            return;
        }
        // The key is looked up with getAppProperty only, not the case-insensitive lookup the other
        // interceptors use.
        if (!StringUtils.hasText(response.getAppProperty("retErrCode"))) {
            String responseTemplate = "{\"errorCode\":\"{{.errorCode}}\",\"errorMsg\":\"{{.errorMsg}}\",\"response\":{{.data}}}";
            HandlerContext handlerContext = HandlerContext.getContext();
            if (null != handlerContext && StringUtils.hasText(handlerContext.getResponseTemplate())) {
                responseTemplate = handlerContext.getResponseTemplate();
            }

            Map<String, Object> valuesMap = new HashMap<>();
            // An empty body becomes the literal null, so the default template yields
            // "response":null. A non-empty body is inserted unquoted.
            if (response.getBody().length > 0) {
                String bodyStr = new String(response.getBody(), StandardCharsets.UTF_8);
                valuesMap.put("data", bodyStr);
            } else {
                valuesMap.put("data", "null");
            }
            // This is the configured mapping of "0", which need not be "0" itself.
            valuesMap.put("errorCode", config.getService().getResponseCodeMapping().getFinalErrorCode("0"));
            valuesMap.put("errorMsg", "");
            valuesMap.put("errorStack", "");
            String body = TemplateUtil.render(responseTemplate, valuesMap);
            response.setBody(body.getBytes(StandardCharsets.UTF_8));
        } else {
            logger.debug("failed to execute service, skip error wrapper, response header:[{}],response body:[{}]", response.getAppProps(), null == response.getBody() ? "" : new String(response.getBody()));
        }
    }

    @Override
    public String name() {
        return "SERVER-RESPONSE";
    }
}
