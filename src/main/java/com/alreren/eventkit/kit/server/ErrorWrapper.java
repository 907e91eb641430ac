package com.alreren.eventkit.kit.server;

import com.alreren.eventkit.common.config.LangConfigsProperties;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.utils.TemplateUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ErrorWrapper {
    private static final Logger logger = LoggerFactory.getLogger(ErrorWrapper.class);

    private final LangConfigsProperties langConfigsProperties;
    private final ServiceConfigsProperties config;

    public ErrorWrapper(LangConfigsProperties langConfigsProperties, ServiceConfigsProperties config) {
        this.langConfigsProperties = langConfigsProperties;
        this.config = config;
    }

    private String removeLBR(String text) {
        return null == text ? null : text.replaceAll("(\\r\\n|\\r|\\n|\\v|\\f|\\u0085|\\u2028|\\u2029|\\u0000|\\u001d)", "");
    }

    public Message wrap(String lang, ServiceException serviceException, String tpl, Object... responseDataWhenError) {
        Message message = new Message();
        String instanceID = System.getenv("INSTANCE_ID");
        String errorCode = serviceException.getErrorCode();
        if (!StringUtils.hasText(errorCode)) {
            logger.error("Error code is empty, setting `constant.SystemInternalError` to return!");
            errorCode = "SY99999999";
        }
        errorCode = config.getService().getResponseCodeMapping().getFinalErrorCode(errorCode);
        errorCode = removeLBR(errorCode);
        String errorMsg = "";
        if (langConfigsProperties != null) {
            errorMsg = langConfigsProperties.getErrorMessage(lang, errorCode, serviceException.getArgs());
        }
        if (!StringUtils.hasText(errorMsg)) {
            errorMsg = removeLBR(serviceException.getErrorMsg());
        }
        String errorStack;
        if (!StringUtils.hasText(instanceID)) {
            errorStack = Arrays.toString(serviceException.getStackTrace());
        } else {
            errorStack = String.format("[%s]:%s", instanceID, Arrays.toString(serviceException.getStackTrace()));
        }
        String data = "null";
        if (null != responseDataWhenError && responseDataWhenError.length > 0) {
            data = String.format("%s", responseDataWhenError[0]);
        }
        Map<String, Object> valuesMap = new HashMap<>();
        valuesMap.put("data", data);
        valuesMap.put("errorCode", errorCode);
        valuesMap.put("errorMsg", errorMsg);
        valuesMap.put("errorStack", errorStack);
        if (serviceException.getExtKV() != null && serviceException.getExtKV().size() > 0) {
            valuesMap.putAll(serviceException.getExtKV());
        }
        String body = TemplateUtil.render(tpl, valuesMap);

        message.setBody(body.getBytes(StandardCharsets.UTF_8));
        String finalErrorMsg = errorMsg;
        String finalErrorCode = errorCode;
        message.setAppProps(new HashMap<String, String>() {
            {
                put("RetStatus", "F");
                put("retErrCode", finalErrorCode);
                put("RetMsgCode", finalErrorCode);
                put("retErrMsg", finalErrorMsg);
                put("RetMessage", finalErrorMsg);
            }
        });
        if (serviceException.getExtHeader() != null && serviceException.getExtHeader().size() > 0) {
            serviceException.getExtHeader().forEach(message::addAppProperty);
        }
        if (StringUtils.hasText(serviceException.getDuplicateErrorCodeTo())) {
            message.addAppProperty(serviceException.getDuplicateErrorCodeTo(), finalErrorCode);
        }
        return message;
    }
}
