/*
 * Sends begin, join and end calls for distributed transactions to a transaction server, and
 * returns the ids that the server assigns. Each public operation splits a pipe-separated server
 * address, builds its request and hands it to syncCall. Begin and join first check the element
 * count against the configured communication mode, then build a participant address and optional
 * encoded headers. syncCall sends the request either as an HTTP POST or as an event, and switches
 * to a configured server URL when the transaction server runs on this instance. After each call it
 * lowers the span context's remaining timeout, so later calls in the same context get less time.
 */
package com.alreren.eventkit.kit.transaction.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.config.TransactionConfig;
import com.alreren.eventkit.common.config.TransactionServerConfig;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.client.Client;
import com.alreren.eventkit.kit.client.Request;
import com.alreren.eventkit.kit.client.RequestOptions;
import com.alreren.eventkit.kit.client.ResponseMeta;
import com.alreren.eventkit.kit.client.mesh.DefaultRequest;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.enums.CodecType;
import com.alreren.eventkit.kit.transaction.models.BranchTxnJoinRequest;
import com.alreren.eventkit.kit.transaction.models.BranchTxnJoinResponse;
import com.alreren.eventkit.kit.transaction.models.RootTxnBeginRequest;
import com.alreren.eventkit.kit.transaction.models.RootTxnBeginResponse;
import com.alreren.eventkit.kit.transaction.models.TxnEndRequest;
import com.alreren.eventkit.kit.transaction.models.TxnEndResponse;
import com.alreren.eventkit.kit.transaction.util.Codec;

import io.jsonwebtoken.lang.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transaction manager class, request the transaction server
 */
public class Manager {

    private static final Logger logger = LoggerFactory.getLogger(Manager.class);

    /**
     * Read again on every call, so the communication mode, header saving, timeouts and
     * macro-service settings apply to each request as they stand at that moment.
     */
    private final ServiceConfigsProperties config;
    /**
     * Performs the actual synchronous request and decodes the reply into the requested response
     * class.
     */
    private final Client client;

    public Manager(ServiceConfigsProperties config, Client client) {
        this.config = config;
        this.client = client;
    }

    /**
     * Start a new root transaction
     * @param context handler context
     * @param serverAddress consumer group of dxc server
     * @param compensableFlagSet 1 -> confirm, 2 -> cancel
     * @param paramData request param
     * @param serviceName consumer service name
     * @param headers request headers
     * @return root xid
     */
    public String txnBegin(HandlerContext context,
                         String serverAddress,
                         int compensableFlagSet,
                         byte[] paramData,
                         String serviceName,
                         Map<String, String> headers) {
        // Commons-lang split treats adjacent separators as one, so an address with an empty field
        // yields fewer elements and fails the count check below.
        String[]  serverAddressElem = StringUtils.split(serverAddress,"|");
        // The mode comes from configuration, not from the address. Any value other than "direct",
        // including null, selects event mode.
        boolean isDirectRequest = Objects.equals(config.getTransaction().getCommType(),"direct");
        if ( (isDirectRequest && serverAddressElem.length!=4)
                || (!isDirectRequest && serverAddressElem.length!=9)) {
            throw new ServiceException("cannot parse participant address: [" + serverAddress + "] in transaction begin");
        }

        // Flag value 3 sets both methods and 1 sets confirm only. With 0, both fields of the
        // participant address stay empty.
        boolean isExistConfirmMethod = this.isFlag(compensableFlagSet, 1);
        boolean isExistCancelMethod = this.isFlag(compensableFlagSet, 2);
        String participantAddress = generateParticipantAddress(isExistConfirmMethod,
                isExistCancelMethod, isDirectRequest,serverAddressElem);

        //handle requestHeader
        String headerStr="";
        // When saving is off, the empty header string is sent. When it is on, the headers are
        // copied into a new map, and a null map makes the HashMap constructor throw
        // NullPointerException.
        if (config.getTransaction().isSaveHeaders()) {
            Map<String, String> finalRequestHeaders = new HashMap<>(headers);
            headerStr = this.encodeHeaders(finalRequestHeaders);
            // The headers travel as Base64 of the UTF-8 bytes of their JSON form.
            headerStr = Base64.encodeBase64String(headerStr.getBytes(StandardCharsets.UTF_8));
        }

        // The current span id is offered as the root xid and the trace id as the parent. The
        // method returns the root xid that the server answers with, not this one.
        String rootXid = context.getSpanContext().getSpanId();
        String parentXid = context.getSpanContext().getTraceId();
        RootTxnBeginRequest beginReq = RootTxnBeginRequest.build(participantAddress, rootXid, parentXid,
                serviceName, headerStr);
        byte[] reqBody;
        try {
            // Codec.encode combines the request model with the raw parameter bytes. An IOException
            // becomes a ServiceException carrying only its message.
            reqBody = Codec.encode(beginReq, paramData);
        } catch (IOException e) {
            throw new ServiceException("encodeReq fail, err:" + e.getMessage());
        }

        // The address holds one event ID per operation in event mode, elements 6, 7 and 8 for
        // begin, join and end; in direct mode elements 1, 2 and 3 hold their URL paths.
        String eventId = serverAddressElem[isDirectRequest ? 1 : 6];
        // The whole encoded body is logged at debug level as Base64.
        logger.debug("TxnBegin root transaction, request body base64:{}", Base64.encodeBase64String(reqBody));
        RootTxnBeginResponse response = this.syncCall(reqBody, RootTxnBeginResponse.class, context,
                serverAddressElem, isDirectRequest,eventId);
        // Any nonzero error code is thrown as a ServiceException. On zero, the response data is
        // read without a null check.
        if (response.getErrorCode() != 0) {
            throw new ServiceException("Transaction begin failed, Msg:" + response.getErrorMsg());
        }
        return response.getData().getRootXid();
    }

    /**
     * Join a branch transaction into a root transaction
     * @param context handler context
     * @param serverAddress consumer group of dxc server
     * @param compensableFlagSet 1 -> confirm, 2 -> cancel
     * @param rootXid root transaction id
     * @param parentXid parent transaction id
     * @param paramData request param
     * @param serviceName consumer service name
     * @param headers request headers
     * @return branchXid branch transaction id
     */
    public String txnJoin(HandlerContext context,
                       String serverAddress,
                       int compensableFlagSet,
                       String rootXid,
                       String parentXid,
                       byte[] paramData,
                       String serviceName,
                       Map<String, String> headers) {
        // Parsing, mode detection and validation are the same as in txnBegin. Only the element
        // used as the event ID or path differs.
        String[] serverAddressElem = StringUtils.split(serverAddress, "|");

        boolean isDirectRequest = Objects.equals(config.getTransaction().getCommType(),"direct");
        if ( (isDirectRequest && serverAddressElem.length!=4)
                || (!isDirectRequest && serverAddressElem.length!=9)) {
            throw new ServiceException("cannot parse participant address: [" + serverAddress + "] in transaction begin");
        }

        boolean isExistConfirmMethod = this.isFlag(compensableFlagSet, 1);
        boolean isExistCancelMethod = this.isFlag(compensableFlagSet, 2);
        String participantAddress = generateParticipantAddress(isExistConfirmMethod,
                isExistCancelMethod, isDirectRequest,serverAddressElem);

        //handle requestHeader
        String headerStr="";
        if (config.getTransaction().isSaveHeaders()) {
            Map<String, String> finalRequestHeaders = new HashMap<>(headers);
            headerStr = this.encodeHeaders(finalRequestHeaders);
            headerStr = Base64.encodeBase64String(headerStr.getBytes(StandardCharsets.UTF_8));
        }

        // The branch xid sent is the current span id, while the root and parent ids come from the
        // caller. The server's returned branch xid is what the method yields.
        String branchXid = context.getSpanContext().getSpanId();
        BranchTxnJoinRequest joinReq = BranchTxnJoinRequest.build(participantAddress, rootXid, parentXid, branchXid,
                serviceName, headerStr);
        byte[] reqBody;
        try {
            reqBody = Codec.encode(joinReq, paramData);
        } catch (IOException e) {
            throw new ServiceException("encodeReq fail, err:" + e.getMessage());
        }

        // Index 2 is the join path in direct mode and index 7 is the join event ID in event mode.
        String eventId = serverAddressElem[isDirectRequest ? 2 : 7];
        logger.debug("TxnJoin branch transaction, request body base64:{}", Base64.encodeBase64String(reqBody));
        BranchTxnJoinResponse response = this.syncCall(reqBody, BranchTxnJoinResponse.class, context,
                serverAddressElem, isDirectRequest,eventId);
        if (response.getErrorCode() != 0) {
            throw new ServiceException("Transaction join failed, Msg:" + response.getErrorMsg());
        }
        return response.getData().getBranchXid();
    }

    /**
     * Submits the current (Root, Branch) transaction
     * Notify the transaction to record the transaction flow
     * @param context handler context
     * @param serverAddress consumer group of dxc server
     * @param rootXid root transaction id
     * @param parentXid parent transaction id
     * @param branchXid branch transaction id
     * @param isOk result of transaction execute（true or false）
     */
    public void txnEnd(HandlerContext context,
                       String serverAddress,
                       String rootXid,
                       String parentXid,
                       String branchXid,
                       boolean isOk) {
        // No element-count check is made here, so the address must still hold index 3 in direct
        // mode or index 8 in event mode.
        String[] serverAddressElem = StringUtils.split(serverAddress, "|");
        boolean isDirectRequest = Objects.equals(config.getTransaction().getCommType(),"direct");
        // The configured try-failed-ignore-cancel flag is sent alongside the outcome, so the
        // server receives that setting with each end request.
        TxnEndRequest endReq = TxnEndRequest.build(rootXid, parentXid, branchXid, isOk,
                config.getTransaction().isTryFailedIgnoreCallbackCancel());
        byte[] reqBody;
        try {
            // The end request is plain JSON with no parameter bytes, so it bypasses Codec. Only
            // the ids and the outcome are sent.
            ObjectMapper mapper = new ObjectMapper();
            reqBody = mapper.writeValueAsBytes(endReq);
        } catch (JsonProcessingException e) {
            throw new ServiceException("encodeReq fail, err:" + e.getMessage());
        }

        String eventId = serverAddressElem[isDirectRequest ? 3 : 8];
        TxnEndResponse response = this.syncCall(reqBody, TxnEndResponse.class, context,
                serverAddressElem,isDirectRequest,eventId);
        if (response.getErrorCode() != 0) {
            throw new ServiceException("Transaction end failed, Msg:" + response.getErrorMsg());
        }
    }

    /**
     * A bitwise test. For example, number 3 with flag 2 gives 3 & 2 = 2, which is true, while
     * number 1 with flag 2 gives 0, which is false.
     */
    private boolean isFlag(int number, int flag){
        return (number & flag) != 0 ;
    }

    /**
     *  Build ParticipantAddress
     * @param isExistConfirmMethod if exist branch confirm method
     * @param isExistCancelMethod if exist branch cancel method
     * @param isDirectRequest if direct request
     * @param serverAddressElem server info
     * @return formatted ParticipantAddress
     */
    private String generateParticipantAddress(boolean isExistConfirmMethod,
                                               boolean isExistCancelMethod,
                                               boolean isDirectRequest,
                                               String[] serverAddressElem) {
        // Direct mode yields "direct|<participant address>|<confirm URL>|<cancel URL>". Event mode
        // yields "<commType>|<confirm event id>|<cancel event id>". A method that is absent leaves
        // an empty field between the pipes.
        TransactionConfig transactionConfig = config.getTransaction();
        String participantAddress;
        String branchConfirmAddress = "";
        String branchCancelAddress = "";

        if (isDirectRequest) {
            if (isExistConfirmMethod){
                branchConfirmAddress = transactionConfig.getTransactionClient().getConfirmAddressURL();
            }
            if (isExistCancelMethod){
                branchCancelAddress = transactionConfig.getTransactionClient().getCancelAddressURL();
            }
            participantAddress = transactionConfig.getCommType() + "|"
                    + transactionConfig.getTransactionClient().getParticipantAddress() + "|"
                    + branchConfirmAddress + "|" + branchCancelAddress;
        } else {
            if (isExistConfirmMethod){
                branchConfirmAddress = transactionConfig.getTransactionClient().getConfirmEventId();
            }
            if (isExistCancelMethod){
                branchCancelAddress = transactionConfig.getTransactionClient().getCancelEventId();
            }
            participantAddress = transactionConfig.getCommType()  + "|"
                    + branchConfirmAddress + "|" + branchCancelAddress;
        }

        // The macro-service check is true only in event mode. It then replaces the event-form
        // address with the direct form, so the server calls this participant back over HTTP.
        if (isMacroService(isDirectRequest,serverAddressElem)) {
            if (isExistConfirmMethod){
                branchConfirmAddress = transactionConfig.getTransactionClient().getConfirmAddressURL();
            }
            if (isExistCancelMethod){
                branchCancelAddress = transactionConfig.getTransactionClient().getCancelAddressURL();
            }
            participantAddress = "direct" + "|"
                    + transactionConfig.getTransactionClient().getParticipantAddress() + "|"
                    + branchConfirmAddress + "|" + branchCancelAddress;
        }
        return participantAddress;
    }

    /**
     * Serialises the header map to a JSON object string. A Jackson failure is rethrown with the
     * headers included in the message.
     */
    private String encodeHeaders(Map<String, String> headers) {
        String marshalHeaders;
        try {
            ObjectMapper mapper = new ObjectMapper();
            marshalHeaders = mapper.writeValueAsString(headers);
        } catch (JsonProcessingException e) {
            throw new ServiceException("encode request headers fail, headers:" + headers + ", err:" + e.getMessage());
        }
        return marshalHeaders;
    }

    private <T> T syncCall(byte[] reqBody,
                      Class<T> respClass,
                      HandlerContext context,
                      String[]  serverAddressElem,
                      boolean isDirectRequest,
                      String eventId){
        // The body is already encoded bytes, so it is sent as text. The reply is decoded from JSON
        // into respClass.
        RequestOptions options = new RequestOptions();
        options.setEncoder(CodecType.TEXT);
        options.setDecoder(CodecType.JSON);

        Map<String, String> headers = new HashMap<>();
        // Every transaction request carries this fixed client version header.
        headers.put("ClientSDKVersion", "v2");
        options.setHeader(headers);

        // Set client tracing wrapper, no call interceptors
        options.setCallWrappers(new String[]{"TRACE"});
        options.setCallInterceptors(new String[]{});

        // Keeps a reserve for the service's own work. For example, 5000 ms remaining minus a 1000
        // ms reserve gives a 4000 ms call timeout. A remainder below the reserve gives zero or a
        // negative value, which is passed on unchanged.
        int timeoutMilliseconds =
                context.getSpanContext().getTimeoutMilliseconds()
                        - config.getTransaction().getMaxServiceConsumeMilliseconds();
        options.setTimeout(Duration.ofMillis(timeoutMilliseconds));

        if (isDirectRequest) {
            // Direct mode posts to element 0 joined with the operation's path, with no separator.
            options.setHttpAddress(serverAddressElem[0] + eventId);
            options.setHttpCall(true);
            options.setHttpMethod("POST");
            options.setHttpContentType("application/json;charset=UTF-8");
        } else {
            // Event routing takes the first six address elements in order, and eventId chooses the
            // operation.
            options.setTopicType("DXC");
            options.setOrg(serverAddressElem[0]);
            options.setWks(serverAddressElem[1]);
            options.setEnv(serverAddressElem[2]);
            options.setSu(serverAddressElem[3]);
            options.setNodeID(serverAddressElem[4]);
            options.setInstanceID(serverAddressElem[5]);
            options.setEventID(eventId);
        }

        // Clears all event routing so that only the HTTP target applies. The URL path is chosen by
        // response class: begin for RootTxnBeginResponse, join for BranchTxnJoinResponse, and end
        // for any other class.
        if (isMacroService(isDirectRequest,serverAddressElem)) {
            options.setTopicType(null);
            options.setOrg(null);
            options.setWks(null);
            options.setEnv(null);
            options.setSu(null);
            options.setNodeID(null);
            options.setInstanceID(null);
            options.setEventID(null);

            TransactionServerConfig transactionServerConfig = config.getTransaction().getTransactionServer();
            String urlPath;
            if (respClass == RootTxnBeginResponse.class) {
                urlPath = transactionServerConfig.getTxnBeginURLPath();
            } else if (respClass == BranchTxnJoinResponse.class) {
                urlPath = transactionServerConfig.getTxnJoinURLPath();
            } else {
                urlPath = transactionServerConfig.getTxnEndURLPath();
            }
            options.setHttpAddress(transactionServerConfig.getMacroServiceAddressURL() + urlPath);
            options.setHttpCall(true);
            options.setHttpMethod("POST");
            options.setHttpContentType("application/json;charset=UTF-8");
        }

        // The same options object carries either the HTTP settings or the event settings,
        // depending on the branches above.
        Request request = DefaultRequest.build().setRequestOptions(options).setBody(reqBody);
        Date start = new Date();
        ResponseMeta<T> response;
        try {
            response = this.client.syncCall(request, respClass);
        } catch (ServiceException e) {
            throw new ServiceException("sync Call fail, err:" + e.getMessage());
        }
        Date end = new Date();
        // Wall-clock elapsed time is taken off the remaining budget. For example, 4000 ms
        // remaining and a 150 ms call leave 3850 ms for later calls in the same context.
        int durationMillS = (int)(end.getTime()-start.getTime());

        // update timeout
        context.getSpanContext().setTimeoutMilliseconds(
                context.getSpanContext().getTimeoutMilliseconds() - durationMillS);

        // Only the decoded response body is returned, and the response metadata is dropped.
        return response.response();
    }

    private boolean isMacroService(boolean isDirectRequest, String[] serverAddressElem) {
        if (config.getTransaction().isMacroService() && !isDirectRequest) {
            // Determines whether the consumption service and the transaction server are on the same instance
            String dxcServerInstance = serverAddressElem[5];
            // Dashes and underscores are stripped from the server's instance element before
            // comparing, so "node-a_1" matches a configured instance ID of "nodea1". Direct mode,
            // or the macro-service setting being off, always gives false.
            dxcServerInstance = Strings.replace(dxcServerInstance,"-","");
            dxcServerInstance = Strings.replace(dxcServerInstance,"_","");
            return StringUtils.equals(dxcServerInstance, config.getService().getInstanceID());
        }
        return false;
    }

}
