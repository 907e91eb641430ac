/*
 * Turns each Jetty HTTP request into a Message, runs it through the Executor, and writes the
 * Message it returns back as the HTTP response. handle reads all headers and the whole body up
 * front, then calls the subclass hooks buildRequestMessage and buildResponseBody around
 * executor.execute. Any exception in that path is turned into an error Message by ErrorWrapper; if
 * even that fails, a fixed JSON body is sent, so every path through handle writes a response.
 * Response header values are URL-encoded before they are added.
 */
package com.alreren.eventkit.kit.server.handler;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.server.ErrorWrapper;
import com.alreren.eventkit.kit.server.Executor;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;

@Slf4j
public abstract class AbstractHandler extends org.eclipse.jetty.server.handler.AbstractHandler {

  /**
   * Supplies the response template that ErrorWrapper uses when building error responses.
   */
  private final ServiceConfigsProperties config;

  private final Executor executor;

  private final ErrorWrapper errorWrapper;

  public AbstractHandler(
      ServiceConfigsProperties config, Executor executor, ErrorWrapper errorWrapper) {
    this.config = config;
    this.executor = executor;
    this.errorWrapper = errorWrapper;
  }

  @Override
  public void handle(
      String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException, UnsupportedEncodingException {

    // Headers and body are read once here, and the same map is passed to both hooks, so a hook
    // that changes the map affects what the other one sees.
    Map<String, String> requestHeader = requestHeader(request);
    // The body is logged as Base64 so that binary bodies still print as text.
    byte[] requestBody = requestBody(request);
    log.debug(
        "handler receive url:{}, request:{}, headers:{}",
        request.getRequestURL(),
        Base64.encodeBase64String(requestBody),
        requestHeader);

    HandlerResponse handlerResponse;
    try {
      // request -> message
      Message requestMessage =
          buildRequestMessage(
              request.getRequestURI(), request.getQueryString(), requestHeader, requestBody);
      // execute message
      Message responseMessage = executor.execute(requestMessage);
      // message -> response
      handlerResponse = buildResponseBody(responseMessage, requestHeader);
    } catch (Exception e) {
      try {
        log.error("handler handle request fail, error:{}", e.getMessage());
        // Only the message text of the cause is kept in the new ServiceException, and the error
        // response locale is fixed to en-US.
        ServiceException ex =
            new ServiceException("handler handle request fail, error:" + e.getMessage());
        Message responseMessage =
            errorWrapper.wrap("en-US", ex, config.getService().getResponseTemplate());
        handlerResponse = buildResponseBody(responseMessage, requestHeader);
      } catch (Exception exx) {
        log.error(
            "handler handle request fail, error:{}, and build response fail, error:{}",
            e.getMessage(),
            exx.getMessage());
        // This is the last resort when error wrapping or response building also throws: a fixed
        // JSON body with status 200, so the client still gets a parsable reply.
        byte[] responseBody =
            "{\"code\":\"SY99999999\",\"errorMsg\":\"internal error, please check log\",\"data\":null}"
                .getBytes(StandardCharsets.UTF_8);
        Map<String, String> responseHeader = new HashMap<>();
        responseHeader.put(
            "Content-Type", MimeTypes.Type.APPLICATION_JSON_UTF_8.toString());
        handlerResponse = new HandlerResponse(HttpServletResponse.SC_OK, responseHeader, responseBody);
      }
    }

    log.debug(
        "handler send response:{}, headers:{}",
        Base64.encodeBase64String(handlerResponse.getBody()),
        handlerResponse.getHeaders());
    response.setStatus(handlerResponse.getStatusCode());
    handlerResponse
        .getHeaders()
        .forEach(
            (key, value) -> {
              try {
                // Each value is URL-encoded as UTF-8, so a value "a b" is sent as "a+b". An
                // encoding failure, such as a null value, drops only that header.
                response.addHeader(key, URLEncoder.encode(value, "UTF-8"));
              } catch (Exception e) {
                // headers that cannot be encoded are skipped
              }
            });
    // The length comes from the byte array, not from a character count, so multibyte UTF-8 text is
    // counted correctly.
    response.setContentLength(handlerResponse.getBody().length);
    ServletOutputStream out = response.getOutputStream();
    out.write(handlerResponse.getBody());
    out.flush();
    out.close();
  }

  public abstract Message buildRequestMessage(
      String url, String queryString, Map<String, String> requestHeader, byte[] requestBody);

  public abstract HandlerResponse buildResponseBody(
      Message responseMessage, Map<String, String> requestHeader);

  /**
   * Collects headers into a single-valued map. When a header repeats, each value overwrites the
   * previous one, so only the last value is kept.
   */
  private Map<String, String> requestHeader(HttpServletRequest request) {
    Map<String, String> headers = new HashMap<>();
    Enumeration<String> names = request.getHeaderNames();
    while (names.hasMoreElements()) {
      String headerName = names.nextElement();
      Enumeration<String> headerValues = request.getHeaders(headerName);
      while (headerValues.hasMoreElements()) {
        String headerValue = headerValues.nextElement();
        headers.put(headerName, headerValue);
      }
    }
    return headers;
  }

  /**
   * Buffers the entire request body in memory. An empty body yields a zero-length array, not null.
   */
  private byte[] requestBody(HttpServletRequest request) throws IOException {
    ServletInputStream in = request.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IOUtils.copy(in, out);
    return out.toByteArray();
  }
}
