/*
 * Converts ProtoMessage values to and from the two sidecar wire forms: JSON text, and protobuf
 * wire bytes written field by field with CodedOutputStream. Each encoder takes an optional
 * ServiceException whose code and message are sent alongside the message. Each decoder reads the
 * message and then passes the error fields to checkError, which throws when the code is non-empty,
 * so a caller receives either a message or an exception. The error-only helpers reuse this
 * decoding. The body is Base64 text in JSON but raw bytes in the binary form.
 */
package com.alreren.eventkit.common.serializer;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.proto.ProtoMessage;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * 协议版本1：JSON 文本；协议版本2：protobuf 线格式。
 * 字段：1 id, 2 topicAttribute, 3 needReply, 4 needAck, 5 appProps, 6 body, 7 sessionName, 8 errorCode, 9 errorMsg。
 * 带 errorCode 的应答解码时抛出 ServiceException。
 */
public class ProtoMessageSerializer {
    /**
     * Unknown JSON properties are ignored, so the errorCode and errorMsg keys added by
     * protoMsg2String do not break treeToValue when a message is decoded.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * A null message encodes as an empty JSON object, so an error can be sent on its own.
     */
    public static String protoMsg2String(ProtoMessage message, ServiceException error) {
        ObjectNode node = null == message ? MAPPER.createObjectNode() : MAPPER.valueToTree(message);
        if (null != error) {
            node.put("errorCode", error.getErrorCode());
            node.put("errorMsg", error.getErrorMsg());
        }
        return node.toString();
    }

    public static ProtoMessage string2ProtoMsg(String text) {
        JsonNode node = readTree(text);
        // The error check runs before mapping, so an error reply throws with the sender's code and
        // message rather than returning a half-filled message.
        checkError(node.path("errorCode").asText(""), node.path("errorMsg").asText(""));
        try {
            return MAPPER.treeToValue(node, ProtoMessage.class);
        } catch (IOException e) {
            throw new ServiceException("SY99999999", "failed to decode message, error:%s", e.getMessage());
        }
    }

    public static void string2Error(String text) {
        // Null or blank text means no error was sent, and the method returns quietly.
        if (null != text && !text.isBlank()) {
            JsonNode node = readTree(text);
            checkError(node.path("errorCode").asText(""), node.path("errorMsg").asText(""));
        }
    }

    public static byte[] protoMsg2Bytes(ProtoMessage message, ServiceException error) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            if (null != message) {
                // writeInt64 and writeBool always emit their tag, so id, needReply and needAck are
                // present even when they are zero or false.
                out.writeInt64(1, message.getId());
                writeMap(out, 2, message.getTopicAttribute());
                out.writeBool(3, message.isNeedReply());
                out.writeBool(4, message.isNeedAck());
                writeMap(out, 5, message.getAppProps());
                if (null != message.getBody()) {
                    // The Base64 body is decoded to raw bytes on the wire; bytes2ProtoMsg encodes
                    // it back to Base64 when reading.
                    out.writeBytes(6, ByteString.copyFrom(Base64.decodeBase64(message.getBody())));
                }
                if (null != message.getSessionName()) {
                    out.writeString(7, message.getSessionName());
                }
            }
            if (null != error) {
                // A null code is written as "", and on decoding checkError treats "" as success,
                // so an error with no code arrives as a normal message.
                out.writeString(8, null == error.getErrorCode() ? "" : error.getErrorCode());
                out.writeString(9, null == error.getErrorMsg() ? "" : error.getErrorMsg());
            }
            // CodedOutputStream buffers its writes, so without this flush the returned array could
            // be missing its last fields.
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new ServiceException("SY99999999", "failed to encode message, error:%s", e.getMessage());
        }
    }

    public static ProtoMessage bytes2ProtoMsg(byte[] data) {
        ProtoMessage message = new ProtoMessage();
        String errorCode = "";
        String errorMsg = "";
        try {
            CodedInputStream in = CodedInputStream.newInstance(data);
            int tag;
            // readTag returns 0 at the end of the input, which ends the loop.
            while ((tag = in.readTag()) != 0) {
                // A tag holds the field number above its low three wire-type bits; for example,
                // tag 18 is field 2 with wire type 2 (length-delimited).
                switch (tag >>> 3) {
                    case 1: message.setId(in.readInt64()); break;
                    // Each map entry arrives as its own occurrence of field 2 or 5, so repeated
                    // tags add entries to the same map.
                    case 2: readEntry(in, message.getTopicAttribute()); break;
                    case 3: message.setNeedReply(in.readBool()); break;
                    case 4: message.setNeedAck(in.readBool()); break;
                    case 5: readEntry(in, message.getAppProps()); break;
                    case 6: message.setBody(Base64.encodeBase64String(in.readByteArray())); break;
                    case 7: message.setSessionName(in.readString()); break;
                    case 8: errorCode = in.readString(); break;
                    case 9: errorMsg = in.readString(); break;
                    // Unknown fields are skipped, so a newer sender's extra fields do not break
                    // decoding.
                    default: in.skipField(tag);
                }
            }
        } catch (IOException e) {
            throw new ServiceException("SY99999999", "failed to decode message, error:%s", e.getMessage());
        }
        // The error check runs only after the whole input is read, so both the code and the
        // message are known no matter which field came first.
        checkError(errorCode, errorMsg);
        return message;
    }

    public static void bytes2Error(byte[] data) {
        // Decodes and discards the message; this throws only on malformed bytes or a non-empty
        // error code.
        bytes2ProtoMsg(data);
    }

    /**
     * Each entry is written as a nested message with key in field 1 and value in field 2, and a
     * null value is sent as "".
     */
    private static void writeMap(CodedOutputStream out, int field, Map<String, String> map) throws IOException {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream entryOut = CodedOutputStream.newInstance(bytes);
            entryOut.writeString(1, entry.getKey());
            entryOut.writeString(2, null == entry.getValue() ? "" : entry.getValue());
            entryOut.flush();
            out.writeByteArray(field, bytes.toByteArray());
        }
    }

    private static void readEntry(CodedInputStream in, Map<String, String> map) throws IOException {
        // Reads one length-delimited entry. A missing key or value defaults to "", and a repeated
        // key keeps the last value put.
        CodedInputStream entryIn = CodedInputStream.newInstance(in.readByteArray());
        String key = "";
        String value = "";
        int tag;
        while ((tag = entryIn.readTag()) != 0) {
            if (tag >>> 3 == 1) {
                key = entryIn.readString();
            } else if (tag >>> 3 == 2) {
                value = entryIn.readString();
            } else {
                entryIn.skipField(tag);
            }
        }
        map.put(key, value);
    }

    private static JsonNode readTree(String text) {
        try {
            return MAPPER.readTree(text);
        } catch (IOException e) {
            throw new ServiceException("SY99999999", "failed to decode message, error:%s", e.getMessage());
        }
    }

    /**
     * An empty code means success. Otherwise the two-argument constructor is used, so a message
     * containing % is kept as sent.
     */
    private static void checkError(String errorCode, String errorMsg) {
        if (!errorCode.isEmpty()) {
            throw new ServiceException(errorCode, errorMsg);
        }
    }
}
