/*
 * Checks a reply received by a client call for errors, then unwraps the payload from its envelope.
 * A RetStatus of "F", or a retErrCode that has text and does not parse to 0, raises
 * ServiceException before the body is read. Otherwise the handler context supplies a key mapping,
 * falling back to the default, and the body is parsed as XML or JSON. A non-zero error code inside
 * the body raises ServiceException. Otherwise the body is replaced by the content under the
 * response-data key. Any other parse failure becomes ServiceException with code SY99999999.
 */
package com.alreren.eventkit.kit.interceptor.instance;

import com.alibaba.fastjson.JSONObject;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.utils.XMLUtils;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.interceptor.Interceptor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ClientReceiveInterceptor implements Interceptor {

    /**
     * Applies when the handler context gives no mapping: a JSON body with the keys errorCode,
     * errorMsg and response.
     */
    private static final Map<String, String> defaultResponseAutoParseKeyMapping = new HashMap<String, String>() {
        {
            put("type", "JSON");
            put("errorCodeKey", "errorCode");
            put("errorMsgKey", "errorMsg");
            put("responseDataKey", "response");
        }
    };

    private static final Logger logger = LoggerFactory.getLogger(ClientReceiveInterceptor.class);

    @Override
    public void preHandle(Message request) {

    }

    /**
     * Any parse failure, null input included, yields the default. For example, "abc" gives -1.
     */
    private int toIntOrDefault(String ori, int defaultValue) {
        try {
            return Integer.parseInt(ori);
        } catch (Exception ignore) {
            return defaultValue;
        }
    }

    @Override
    public void postHandle(Message request, Message response) {
        if (null == response) {
            logger.error("response is empty, skip client-receive parse logic");
            return;
        }
        if ("F".equals(response.getAppProperty("RetStatus"))) {
            throw new ServiceException(response.getAppProperty("RetMsgCode"), response.getAppProperty("RetMessage"));
        }

        String errorCodeString = response.getAppPropertyIgnoreCase("retErrCode");
        // A non-numeric code maps to -1, so it also counts as an error. For example, "E01" throws,
        // while "0" passes on to body parsing.
        if (StringUtils.hasText(errorCodeString) && 0 != toIntOrDefault(errorCodeString, -1)) {
            throw new ServiceException(errorCodeString, response.getAppPropertyIgnoreCase("retErrMsg"));
        }

        HandlerContext handlerContext = HandlerContext.getContext();
        // The context is dereferenced without a null check. A context that opts out leaves the
        // body exactly as received.
        if (handlerContext.isSkipResponseAutoParseKeyMapping()) {
            return;
        }
        Map<String, String> responseAutoParseKeyMapping = handlerContext.getResponseAutoParseKeyMapping();
        if (null == responseAutoParseKeyMapping) {
            // use default
            responseAutoParseKeyMapping = defaultResponseAutoParseKeyMapping;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("start execute post handle of `client_receive`, response auto parse key mapping=[{}]", responseAutoParseKeyMapping);
        }
        // Any type other than exactly "XML", including "xml" or a missing key, is parsed as JSON.
        String type = responseAutoParseKeyMapping.getOrDefault("type", "JSON");
        if ("XML".equals(type)) {
            handleForXML(responseAutoParseKeyMapping, request, response);
        } else {
            handleForJSON(responseAutoParseKeyMapping, request, response);
        }
    }

    private void handleForXML(Map<String, String> responseAutoParseKeyMapping, Message request, Message response) {
        try {
            Document document = XMLUtils.strToXml(new String(response.getBody(), StandardCharsets.UTF_8));
            Element root = document.getRootElement();
            // Only the first content node of the error-code element is read. A missing element,
            // empty content or a non-integer value throws, and that is wrapped as SY99999999.
            String errorCodeString = root.element(responseAutoParseKeyMapping.getOrDefault("errorCodeKey", "errorCode")).content().get(0).getText();
            if (Integer.valueOf(errorCodeString) != 0) {
                String errorMsgString = root.element(responseAutoParseKeyMapping.getOrDefault("errorMsgKey", "errorMsg")).content().get(0).getText();
                throw new ServiceException(errorCodeString, errorMsgString);
            }
            Element responseElement = root.element(responseAutoParseKeyMapping.getOrDefault("responseDataKey", "response"));
            // Only the first child node is kept. For example, <response><a>1</a></response> gives
            // the body <a>1</a>.
            String responseXml = responseElement.content().get(0).asXML();
            response.setBody(responseXml.getBytes(StandardCharsets.UTF_8));
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("SY99999999", "failed to parse response for XML, error:{%s}", e);
        }
    }

    private void handleForJSON(Map<String, String> responseAutoParseKeyMapping, Message request, Message response) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(new String(response.getBody(), StandardCharsets.UTF_8));
            String errorCodeMappingKey = responseAutoParseKeyMapping.getOrDefault("errorCodeKey", "errorCode");
            Object errorCodeObj = jsonObject.get(errorCodeMappingKey);
            // A missing error-code key counts as success. A present one must parse as an integer,
            // or the failure is wrapped as SY99999999.
            if (null != errorCodeObj) {
                String errorCodeString = errorCodeObj.toString();
                if (Integer.parseInt(errorCodeString) != 0) {
                    // A non-string message value fails this cast, and the ClassCastException is
                    // wrapped as SY99999999.
                    String errorMsgString = (String) jsonObject.get(responseAutoParseKeyMapping.getOrDefault("errorMsgKey", "errorMsg"));
                    throw new ServiceException(errorCodeString, errorMsgString);
                }
            }
            Object responseJson = jsonObject.get(responseAutoParseKeyMapping.getOrDefault("responseDataKey", "response"));
            byte[] bs = new byte[0];
            // A missing data key gives an empty body. A nested object is serialized by toString.
            // For example, {"response":{"a":1}} gives {"a":1}.
            if (responseJson != null) {
                bs = responseJson.toString().getBytes(StandardCharsets.UTF_8);
            }
            response.setBody(bs);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("SY99999999", "failed to parse response for JSON, error:{%s}", e);
        }
    }

    @Override
    public String name() {
        return "CLIENT-RECEIVE";
    }
}
