/*
 * Serves a protocol endpoint with exactly two routes: "/v1/client/status" answers with a fixed
 * JSON status document, "/v1/newmsg" goes through the inherited request pipeline, and any other
 * URI gets a plain-text 404. For "/v1/newmsg" the body is a serialized ProtoMessage whose form is
 * chosen by the "v" request header: "2" selects the byte form and anything else selects the string
 * form. The reply is serialized in the same form and echoes "v" back as a header.
 */
package com.alreren.eventkit.kit.server.handler;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.proto.ProtoMessage;
import com.alreren.eventkit.common.serializer.ProtoMessageSerializer;
import com.alreren.eventkit.common.utils.ProtoMsgConvet;
import com.alreren.eventkit.kit.server.ErrorWrapper;
import com.alreren.eventkit.kit.server.Executor;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;

public class MeshHandler extends AbstractHandler {

    public MeshHandler(
            ServiceConfigsProperties config, Executor executor, ErrorWrapper errorWrapper) {
        super(config, executor, errorWrapper);
    }

    @Override
    public void handle(
            String target,
            Request baseRequest,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        String url = request.getRequestURI();
        // The URI match is exact, so a trailing slash or a different path prefix falls through to
        // the 404 branch.
        if (Objects.equals(url, "/v1/client/status")) {
            handleStatusRequest(response);
            return;
        } else if (!Objects.equals(url, "/v1/newmsg")) {
            handleNotFoundRequest(response);
            return;
        }
        super.handle(target, baseRequest, request, response);
    }

    @Override
    public Message buildRequestMessage(
            String url, String queryString, Map<String, String> headers, byte[] requestBody) {
        ProtoMessage requestProtocolMessage;
        // The lookup uses the exact key "v". If the map holds the header under another case, the
        // lookup misses and the string form is used.
        String version = headers.get("v");
        // request requestBody to protocol message
        if ("2".equalsIgnoreCase(version)) {
            requestProtocolMessage = ProtoMessageSerializer.bytes2ProtoMsg(requestBody);
        } else {
            requestProtocolMessage =
                    ProtoMessageSerializer.string2ProtoMsg(
                            new String(requestBody, StandardCharsets.UTF_8));
        }
        // protocol message to message
        return ProtoMsgConvet.protoMsg2msg(requestProtocolMessage);
    }

    @Override
    public HandlerResponse buildResponseBody(
            Message responseMessage, Map<String, String> requestHeader) {
        byte[] body;
        String version = requestHeader.get("v");
        // The version is read before the shared header map is cleared; after this call, the map
        // passed in from handle is empty.
        requestHeader.clear();
        ProtoMessage replyProtoMessage = ProtoMsgConvet.msg2ProtoMsg(responseMessage);
        if ("2".equals(version)) {
            body = ProtoMessageSerializer.protoMsg2Bytes(replyProtoMessage, null);
        } else {
            body =
                    ProtoMessageSerializer.protoMsg2String(
                                    replyProtoMessage, null)
                            .getBytes(StandardCharsets.UTF_8);
        }
        Map<String, String> responseHeader = new HashMap<>();
        // App props of the reply ProtoMessage become response headers, and "v" is set last, so it
        // overrides an app prop of the same name. Without a "v" request header the value is null,
        // URL encoding in handle throws for it, and no "v" header is sent.
        responseHeader.putAll(replyProtoMessage.getAppProps());
        responseHeader.put("v", version);
        return new HandlerResponse(HttpServletResponse.SC_OK, responseHeader, body);
    }

    private void handleStatusRequest(HttpServletResponse response) throws IOException {
        // No status code is set here, so this reply keeps the container's default status.
        String respJson = "{\"Status\":4,\"Version\":\"v1.0.0\",\"ProtocolLevel\":2}";
        response.setContentType(MimeTypes.Type.APPLICATION_JSON_UTF_8.toString());
        ServletOutputStream output = response.getOutputStream();
        output.write(respJson.getBytes(StandardCharsets.UTF_8));
        output.flush();
        output.close();
    }

    private void handleNotFoundRequest(HttpServletResponse response) throws IOException {
        String resp = "Not Found";
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.setContentType(MimeTypes.Type.TEXT_PLAIN_UTF_8.toString());
        ServletOutputStream output = response.getOutputStream();
        output.write(resp.getBytes(StandardCharsets.UTF_8));
        output.flush();
        output.close();
    }
}
