package com.alreren.eventkit.kit.gls.models;

import lombok.Data;

/**
 * GLS 返回的主 SU：type 来自 suType，id 来自 suID。
 */
@Data
public class SuInfo {
    private String type;
    private String id;
}
