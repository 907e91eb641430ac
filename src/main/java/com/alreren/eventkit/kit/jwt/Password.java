/*
 * Jackson binds claim fields here and skips unknown ones instead of failing.
 */
package com.alreren.eventkit.kit.jwt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * JWT 中 passport 声明的内容。
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Password {
    private String tenantCode;
    private String accountName;
}
