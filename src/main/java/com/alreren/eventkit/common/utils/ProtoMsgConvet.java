package com.alreren.eventkit.common.utils;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.proto.ProtoMessage;

import org.apache.commons.codec.binary.Base64;

public class ProtoMsgConvet {


    /**
     * Copies app properties, id, topic attribute and session name. A null or empty session name
     * is sent as "default".
     */
    public static ProtoMessage msg2ProtoMsg(Message message) {
        ProtoMessage protoMessage = new ProtoMessage();
        protoMessage.setAppProps(message.getAppProps());
        protoMessage.setId(message.getId());
        protoMessage.setTopicAttribute(message.getTopicAttribute());
        protoMessage.setSessionName(message.getSessionName());
        if(null == message.getSessionName()||"".equals(message.getSessionName())){
            protoMessage.setSessionName("default");
        }
        // A null or zero-length body leaves the proto body unset. Any other body travels as a
        // Base64 string.
        if (null != message.getBody() && message.getBody().length > 0) {
            protoMessage.setBody(Base64.encodeBase64String(message.getBody()));
        }
        return protoMessage;
    }


    /**
     * Copies the session name and the reply and ack flags in addition to the common fields.
     */
    public static Message protoMsg2msg(ProtoMessage protoMessage) throws ServiceException {
        Message message = new Message();
        message.setAppProps(protoMessage.getAppProps());
        message.setTopicAttribute(protoMessage.getTopicAttribute());
        message.setId(protoMessage.getId());
        message.setSessionName(protoMessage.getSessionName());
        message.setNeedReply(protoMessage.isNeedReply());
        message.setNeedAck(protoMessage.isNeedAck());
        // A null or empty body string leaves the message body unset. Any other string is
        // Base64-decoded back to bytes.
        if(null != protoMessage.getBody() && !"".equals(protoMessage.getBody())){
            message.setBody(Base64.decodeBase64(protoMessage.getBody()));
        }
        return message;
    }
}
