package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 分库分表数据：type、class、id。class 是 Java 关键字，故字段名为 clazz，JSON 键仍为 "class"。
 * 发往 GLS 时由调用方转成 GlsData（glsType、glsClass、dataId）。
 */
@Data
public class ShardingData {
    private String type;
    @JsonProperty("class")
    private String clazz;
    private String id;
}
