/*
 * Handles confirm and cancel callbacks for registered compensable services, with event IDs and
 * post paths resolved from transaction.transactionClient properties. Each endpoint decodes the
 * body into a CallbackModel that holds the encoded parameter list and a request carrying service
 * name, headers and xids. It then looks up the CompensableContext that DxcBeanProcessor
 * registered, decodes each parameter into the stored try-method types, places the decoded headers
 * on the HandlerContext, and reflectively calls the confirm or cancel method on the stored bean.
 * Failures are logged and returned as an error CommonResponse instead of being thrown; on success
 * the branch and root xids are echoed back.
 */
package com.alreren.eventkit.kit.transaction.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.enums.CodecType;
import com.alreren.eventkit.kit.transaction.compensable.CompensableContext;
import com.alreren.eventkit.kit.transaction.models.AtomicTxnCallbackRequest;
import com.alreren.eventkit.kit.transaction.models.AtomicTxnConfirmResponseBody;
import com.alreren.eventkit.kit.transaction.models.CallbackModel;
import com.alreren.eventkit.kit.transaction.models.CommonResponse;
import com.alreren.eventkit.kit.transaction.register.Register;
import com.alreren.eventkit.kit.transaction.util.Codec;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventHandler
public class CallbackHandler {
    private static final Logger logger = LoggerFactory.getLogger(CallbackHandler.class);

    @Router(eventID = "${transaction.transactionClient.confirmEventId}", interceptors = {},
            handlePost = "${transaction.transactionClient.confirmAddressURL}",
            decoder = CodecType.TEXT)
    public CommonResponse<AtomicTxnConfirmResponseBody> confirm(byte[] body) {
        CallbackModel<AtomicTxnCallbackRequest> model;
        try {
            // A decode failure ends the call here with an error response, so no lookup or
            // invocation happens.
            model = Codec.decode(body, AtomicTxnCallbackRequest.class);
        } catch (IOException e) {
            String msg = "Local transaction confirm: request decode failed, err:" + e.getMessage();
            logger.error(msg);
            return new CommonResponse<>(msg);
        }

        // The parameter bytes travel apart from the JSON request object, which supplies only the
        // service name, headers and xids.
        byte[] paramData = model.getParamData();
        AtomicTxnCallbackRequest request = model.getJsonObject();

        // The broad catch turns any failure from lookup, parameter decoding, header parsing or
        // invocation into an error response carrying the message.
        try {
            invokeConfirmMethod(paramData, request.getRequest().getServiceName(), request.getRequest().getHeaders());
        } catch (Exception e) {
            String msg = "Atomic transaction confirm fail, err:" + e.getMessage();
            logger.error(msg);
            return new CommonResponse<>(msg);
        }

        // The success body identifies the branch by echoing the request's branchXid and rootXid.
        AtomicTxnConfirmResponseBody respBody = new AtomicTxnConfirmResponseBody();
        respBody.setBranchXid(request.getRequest().getBranchXid());
        respBody.setRootXid(request.getRequest().getRootXid());
        return new CommonResponse<>(respBody);
    }

    @Router(eventID = "${transaction.transactionClient.cancelEventId}", interceptors = {},
            handlePost = "${transaction.transactionClient.cancelAddressURL}",
            decoder = CodecType.TEXT)
    public CommonResponse<AtomicTxnConfirmResponseBody> cancel(byte[] body) {

        CallbackModel<AtomicTxnCallbackRequest> model;
        try {
            model = Codec.decode(body, AtomicTxnCallbackRequest.class);
        } catch (IOException e) {
            String msg = "Local transaction cancel: request decode failed, err:" + e.getMessage();
            logger.error(msg);
            return new CommonResponse<>(msg);
        }

        byte[] paramData = model.getParamData();
        AtomicTxnCallbackRequest request = model.getJsonObject();

        try {
            // Same path as confirm, but it calls the stored cancel method.
            invokeCancelMethod(paramData, request.getRequest().getServiceName(), request.getRequest().getHeaders());
        } catch (Exception e) {
            String msg = "Atomic transaction cancel fail, err:" + e.getMessage();
            logger.error(msg);
            return new CommonResponse<>(msg);
        }

        // Cancel reuses the confirm response type for its success body.
        AtomicTxnConfirmResponseBody respBody = new AtomicTxnConfirmResponseBody();
        respBody.setBranchXid(request.getRequest().getBranchXid());
        respBody.setRootXid(request.getRequest().getRootXid());
        return new CommonResponse<>(respBody);
    }

    /**
     * Parameters are decoded before headers are set, so a decode failure leaves the HandlerContext
     * untouched; headers are set before the invoke so they are in place when the confirm method
     * runs.
     */
    private Object invokeConfirmMethod(byte[] paramData, String serviceName,String headerStr){
        // 1、反序列化参数Json列表
        List<byte[]> paramsBytes = Codec.deSerialParams(paramData);

        CompensableContext compensableCtx = Register.getCompensable(serviceName);

        // 2、参数解码
        List<Object> params = decodeParams(paramsBytes, compensableCtx.getParameterTypes());

        // 3、设置headers
        setHeaders(headerStr);


        Method confirmMethod = compensableCtx.getConfirmMethod();
        Object res = null;

        try {
            // Arguments are passed positionally; when no confirm method was configured the stored
            // method is null, and the resulting NullPointerException is wrapped by the generic
            // catch below.
            res = confirmMethod.invoke(compensableCtx.getInstance(), params.toArray());
        } catch (IllegalAccessException | InvocationTargetException e) {
            // For InvocationTargetException the cause is reported, so the message shows the
            // confirm method's own exception, not the reflection wrapper.
            throw new ServiceException("reflect invoke confirm method fail, err:"+(e instanceof InvocationTargetException ? e.getCause() : e.getMessage()));
        } catch (Exception e) {
            // A ServiceException is rethrown unchanged to avoid wrapping it twice.
            if (e instanceof ServiceException) {
                throw e;
            }
            throw new ServiceException("reflect invoke confirm method fail, err:"+e.getMessage());
        }

        return res;
    }

    private Object invokeCancelMethod(byte[] paramData, String serviceName,String headerStr){
        // 1、反序列化参数Json列表
        List<byte[]> paramsBytes = Codec.deSerialParams(paramData);

        CompensableContext compensableCtx = Register.getCompensable(serviceName);

        // 2、参数解码
        List<Object> params = decodeParams(paramsBytes, compensableCtx.getParameterTypes());

        // 3、设置headers
        setHeaders(headerStr);

        Method concelMethod = compensableCtx.getCancelMethod();
        Object res = null;

        try {
            // If the bean configured no cancel method, this null method fails and the generic
            // catch wraps the error into a ServiceException.
            res = concelMethod.invoke(compensableCtx.getInstance(), params.toArray());
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new ServiceException("reflect invoke cancel method fail, err:"+(e instanceof InvocationTargetException ? e.getCause() : e.getMessage()));
        } catch (Exception e) {
            if (e instanceof ServiceException) {
                throw e;
            }
            throw new ServiceException("reflect invoke cancel method fail, err:"+e.getMessage());
        }

        return res;
    }

    /**
     * Payload entry i is read as parameterTypes[i]; with two entries but one type, the second
     * lookup throws ArrayIndexOutOfBoundsException, which the endpoint's catch turns into an error
     * response.
     */
    private List<Object> decodeParams(List<byte[]> paramsBytes, Class<?>[] parameterTypes) {
        List<Object> params = new ArrayList<>();

        // A new ObjectMapper is built on each call, so no mapper state is shared between
        // callbacks.
        ObjectMapper mapper = new ObjectMapper();
        for(int i =0; i < paramsBytes.size(); ++i) {
            try {
                Object param = mapper.readValue(paramsBytes.get(i), parameterTypes[i]);
                params.add(param);
            } catch (IOException e) {
                throw new ServiceException("json encode parameter fail, err:"+e.getMessage());
            }
        }

        return params;
    }

    private void setHeaders(String headerStr) {
        // The header string arrives Base64-encoded and is decoded as UTF-8 text; if it is blank
        // after decoding, the method returns and leaves the context headers as they were.
        headerStr = new String(Base64.decodeBase64(headerStr.getBytes(StandardCharsets.UTF_8)), Charset.forName("UTF-8"));
        if (StringUtils.isBlank(headerStr)) {
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> headers;
        try {
            // Reading into the raw Map.class type does not check that the values are strings.
            headers = mapper.readValue(headerStr, Map.class);
        } catch (JsonProcessingException e) {
            throw new ServiceException("Parse header fail, err:"+e.getMessage());
        }

        // The headers are stored on the HandlerContext before the compensable method is invoked.
        HandlerContext context = HandlerContext.getContext();
        context.setRequestHeader(headers);
    }

}
