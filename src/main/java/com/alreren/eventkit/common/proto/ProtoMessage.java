/*
 * Message exchanged with the sidecar. Lombok generates the accessors, and both attribute maps
 * start empty and are never left null.
 */
package com.alreren.eventkit.common.proto;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * 与 sidecar 交换的消息体，body 为 Base64 字符串。
 */
@Data
public class ProtoMessage {
    private long id;
    private Map<String, String> topicAttribute = new HashMap<>();
    private Map<String, String> appProps = new HashMap<>();
    private String body;
    private String sessionName;
    private boolean needReply;
    private boolean needAck;

    /**
     * A null map is replaced with an empty one, so the serializer can iterate and fill both maps
     * without null checks.
     */
    public void setTopicAttribute(Map<String, String> topicAttribute) {
        this.topicAttribute = null == topicAttribute ? new HashMap<>() : topicAttribute;
    }

    public void setAppProps(Map<String, String> appProps) {
        this.appProps = null == appProps ? new HashMap<>() : appProps;
    }
}
