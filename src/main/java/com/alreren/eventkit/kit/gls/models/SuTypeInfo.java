package com.alreren.eventkit.kit.gls.models;

import lombok.Data;

import java.util.List;

/**
 * SU 列表查询结果：suType、对应的 topic 以及 SU 列表。按 suType 查询时 topicInfo 为空对象而非 null。
 */
@Data
public class SuTypeInfo {
    private String suType;
    private TopicInfo topicInfo;
    private List<String> suList;
}
