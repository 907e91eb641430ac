/*
 * Sends messages to the sed server by HTTP POST, using a new HTTP client for each call. Each
 * public method converts the Message to a ProtoMessage and hands it to post with its own path.
 * post picks protobuf or JSON encoding from the server's protocol level, maps HTTP and connection
 * failures to ServiceException codes, and decodes the reply according to the response's "v"
 * header. syncCall returns the decoded reply, while publish and replySemiSyncCall pass the reply
 * to the error decoders, use a fixed 30-second timeout and return nothing.
 */
package com.alreren.eventkit.sed.client.impl;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.proto.ProtoMessage;
import com.alreren.eventkit.common.serializer.ProtoMessageSerializer;
import com.alreren.eventkit.common.status.Server;
import com.alreren.eventkit.common.utils.ProtoMsgConvet;
import com.alreren.eventkit.sed.callback.SedConstant;
import com.alreren.eventkit.sed.client.SedClient;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default SedClient
 */
public class DefaultSedClient implements SedClient {
    private static final Logger logger = LoggerFactory.getLogger(SedClient.class);

    private final String serverAddress;

    public DefaultSedClient(String serverAddress) {
        this.serverAddress = serverAddress;
    }


    /**
     * Posts the message to the sed server and decodes the response.
     *
     * @param requestProtoMessage
     * @param targetPath
     * @param isNeedDeserializerToMessage
     * @param timeoutMilliseconds
     * @return
     * @throws ServiceException
     */
    private ProtoMessage post(ProtoMessage requestProtoMessage, String targetPath, boolean isNeedDeserializerToMessage, int timeoutMilliseconds) throws ServiceException {
        // Stays null unless isNeedDeserializerToMessage is true, so post returns null for publish
        // and reply calls.
        ProtoMessage response = null;
        HttpResponse resp = null;
        byte[] respBytes;
        // Without a v header in the response, this empty default makes the reply be decoded as
        // JSON.
        String responseVersion = "";

        // The client built for this call is closed when the call ends, releasing its connection.
        try (CloseableHttpClient client = HttpClients.createDefault()) {

            if (logger.isDebugEnabled()) {
                logger.debug("post message to server, target path:{}, request message:{}, timeout:{}", targetPath, requestProtoMessage, timeoutMilliseconds);
            }

            String fullURL = serverAddress + targetPath;

            // 协议版本2 使用protobuf协议
            byte[] requestBytes;
            String version;
            // The protocol level is read from the shared Server state on every call: level 2 or
            // higher sends protobuf bytes tagged "2", and anything lower sends UTF-8 JSON text
            // tagged "1".
            if (Server.getInstance().getProtocolLevel() >= 2) {
                requestBytes = ProtoMessageSerializer.protoMsg2Bytes(requestProtoMessage, null);
                version = "2";
            } else { // 协议版本1，使用json
                requestBytes = ProtoMessageSerializer.protoMsg2String(requestProtoMessage, null).getBytes(StandardCharsets.UTF_8);
                version = "1";
            }

            final HttpPost httpPost = new HttpPost(fullURL);
            // The same value bounds connecting, leasing a connection and each socket read
            // separately, so a 5000 ms syncCall limits each phase to 5 seconds rather than the
            // whole call.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeoutMilliseconds)
                    .setConnectionRequestTimeout(timeoutMilliseconds).setSocketTimeout(timeoutMilliseconds).build();

            ByteArrayEntity entity = new ByteArrayEntity(requestBytes);
            entity.setContentEncoding("UTF-8");
            // These entity headers are the same for both encodings; only the v header below
            // differs between them.
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            // 设置协议版本
            httpPost.setHeader("v", version);
            httpPost.setConfig(requestConfig);
            resp = client.execute(httpPost);
            // Any status other than 200, including other 2xx codes, counts as a failure.
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ServiceException("SY99999999", "Post to sed server failed, status code=" + resp.getStatusLine().getStatusCode() + " response:" + resp.toString());
            }

            HttpEntity respEntity = resp.getEntity();

            respBytes = EntityUtils.toByteArray(respEntity);
            // 调用consumer返回的版本号
            Header[] versionValues = resp.getHeaders("v");
            // Only the first v header is used when several are present.
            if(versionValues.length > 0) responseVersion = versionValues[0].getValue();

        } catch (ConnectException ce) {
            // The message text is matched in the order below, and the first substring found picks
            // the code; text matching none of them gets SY99999999.
            String errorMessage = ce.getMessage();

            if (errorMessage.contains("Connection timed out")) {
                throw new ServiceException("SY99999998", errorMessage);
            }

            if (errorMessage.contains("Connection refused")) {
                throw new ServiceException("SY99999995", errorMessage);
            }

            if (errorMessage.contains("Connection reset")) {
                throw new ServiceException("SY99999994", errorMessage);
            }

            if (errorMessage.contains("Connection abort ")) {
                throw new ServiceException("SY99999996", errorMessage);
            }

            throw new ServiceException("SY99999999", errorMessage);

         }catch (Exception e) {
            // This also catches the non-200 ServiceException thrown above, so that case reaches
            // the caller as SY99999999 with its earlier text wrapped in this message.
            throw new ServiceException("SY99999999", "Failed to post to sed server, error:%s", e.getMessage());
        }

        // The decoder follows the response's v header, not the request's encoding, so a JSON
        // request answered with v=2 is parsed as protobuf; respBytes was fully read before the
        // client closed, so decoding here is unaffected.
        if (isNeedDeserializerToMessage){
            // 同步请求返回值
            if("2".equals(responseVersion)) {
                // 同步返回使用protuf协议
                response = ProtoMessageSerializer.bytes2ProtoMsg(respBytes);
            }else{
                // 同步返回使用json协议
                response = ProtoMessageSerializer.string2ProtoMsg(new String(respBytes, StandardCharsets.UTF_8));
            }
        }
        else{
            //异步请求返回值
            if("2".equals(responseVersion)) {
                // 在这里解码错误信息，版本2使用protuf协议
                ProtoMessageSerializer.bytes2Error(respBytes);
            }else{
                // 异步返回使用json协议
                ProtoMessageSerializer.string2Error(new String(respBytes, StandardCharsets.UTF_8));
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("response of post to server, response:{}", response);
        }

        return response;
    }

    @Override
    public Message syncCall(Message requestMessage, int timeoutMilliseconds) throws ServiceException {

        // The timeout travels to the server as text in the _TO1 app property, for example 3000
        // becomes "3000"; this changes the caller's message object.
        requestMessage.addAppProperty("_TO1", ""+timeoutMilliseconds);

        ProtoMessage protoRequestMessage = ProtoMsgConvet.msg2ProtoMsg(requestMessage);
        ProtoMessage protoResponseMessage = post(protoRequestMessage, SedConstant.SEND_REQUEST_REPLY_MSG_PATH, true, timeoutMilliseconds);
        Message responseMessage = ProtoMsgConvet.protoMsg2msg(protoResponseMessage);
        // _TO1, _TO2 and _TO3 are removed so the caller gets the reply without these timeout
        // properties.
        responseMessage.deleteAppProperty("_TO1");
        responseMessage.deleteAppProperty("_TO2");
        responseMessage.deleteAppProperty("_TO3");
        return responseMessage;
    }

    @Override
    public void publish(Message requestMessage) throws ServiceException {
        ProtoMessage protoRequestMessage = ProtoMsgConvet.msg2ProtoMsg(requestMessage);
        // Publishing always allows 30000 ms for each connection phase, whatever the caller's own
        // limits are.
        post(protoRequestMessage, SedConstant.SEND_TOPIC_MSG_PATH, false, 30000);
    }

    @Override
    public void replySemiSyncCall(Message requestMessage) throws ServiceException {
        ProtoMessage protoRequestMessage = ProtoMsgConvet.msg2ProtoMsg(requestMessage);
        post(protoRequestMessage, SedConstant.REPLY_SEMI_SYNC_CALL_PATH, false, 30000);
    }



}
