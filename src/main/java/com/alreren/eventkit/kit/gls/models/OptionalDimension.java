package com.alreren.eventkit.kit.gls.models;

import lombok.Data;

/**
 * Options 中可选的维度。organization 发往 GLS 时写入 tenant。
 */
@Data
public class OptionalDimension {
    private String organization;
    private String workspace;
    private String environment;
}
