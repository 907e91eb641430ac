package com.alreren.eventkit.kit.gls.models;

import lombok.Data;

/**
 * Topic 的类型和 ID，发往 GLS 时转成 GlsTopic（topicType、topicId）。
 */
@Data
public class TopicInfo {
    private String type;
    private String id;
}
