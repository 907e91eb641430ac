/*
 * Maps plain HTTP requests to Messages and back. Request headers prefixed with "_attr." become
 * topic attributes, other headers and query parameters become app properties, and the body passes
 * through unchanged. The response side reverses this: topic attributes become "_attr." headers and
 * app properties become plain headers, always with status 200.
 */
package com.alreren.eventkit.kit.server.handler;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.server.ErrorWrapper;
import com.alreren.eventkit.kit.server.Executor;

import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

public class HttpHandler extends AbstractHandler {

    public HttpHandler(
            ServiceConfigsProperties config, Executor executor, ErrorWrapper errorWrapper) {
        super(config, executor, errorWrapper);
    }

    @Override
    public Message buildRequestMessage(
            String url, String queryString, Map<String, String> requestHeader, byte[] requestBody) {

        Map<String, String> appProps = new HashMap<>();
        Map<String, String> topicAttribute = new HashMap<>();
        requestHeader.forEach(
                (key, value) -> {
                    if (key.startsWith("_attr.")) {
                        // replace removes every "_attr." occurrence, not only the prefix, so
                        // "_attr.a_attr.b" becomes the key "ab".
                        topicAttribute.put(key.replace("_attr.", ""), value);
                    } else {
                        appProps.put(key, value);
                    }
                });
        // Query parameters are added after the headers, so a parameter with the same name as a
        // header replaces that header's value in appProps.
        if (StringUtils.hasText(queryString)) {
            appProps.putAll(resolveQueryString(queryString));
        }
        Message requestMessage = new Message();
        requestMessage.setRequestURL(url);
        requestMessage.setAppProps(appProps);
        requestMessage.setTopicAttribute(topicAttribute);
        requestMessage.setBody(requestBody);
        return requestMessage;
    }

    @Override
    public HandlerResponse buildResponseBody(
            Message responseMessage, Map<String, String> requestHeader) {
        byte[] body = responseMessage.getBody();
        Map<String, String> responseHeader = new HashMap<>();
        if (responseMessage.getTopicAttribute() != null) {
            responseMessage
                    .getTopicAttribute()
                    .forEach(
                            (key, value) -> {
                                responseHeader.put("_attr." + key, value);
                            });
        }
        if (responseMessage.getAppProps() != null) {
            // App props are written after the prefixed topic attributes, so an app prop literally
            // named "_attr.x" overwrites the header built from topic attribute x.
            responseMessage.getAppProps().forEach(responseHeader::put);
        }
        return new HandlerResponse(HttpServletResponse.SC_OK, responseHeader, body);
    }

    /**
     * Values are not URL-decoded. "a=" and "a" are dropped. "a=b=c" keeps a -> "b=c".
     */
    private Map<String, String> resolveQueryString(String queryString) {
        Map<String, String> result = new HashMap<>();
        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length > 1 && keyValue[1].length() > 0) {
                result.put(keyValue[0], keyValue[1]);
            }
        }
        return result;
    }
}
