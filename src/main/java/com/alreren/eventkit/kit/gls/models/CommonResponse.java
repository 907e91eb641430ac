/*
 * Jackson binds the kit's JSON reply envelope into this class. Callers then test success through
 * the integer view of the string error code, where zero means success.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * kit 的响应信封 {errorCode, errorMsg, response}。errorCode 是字符串，"0" 表示成功。
 * 没有 errorStack 字段，调用方在解析前会先删掉它。
 */
@Data
public class CommonResponse<T> {

    @JsonProperty("errorCode")
    private String errorCode;
    @JsonProperty("errorMsg")
    private String errorMsg;
    @JsonProperty("response")
    private T response;

    /**
     * errorCode 的整数值。null、空白或非数字（如 "SY99999999"）都返回 -1，即按失败处理。
     */
    @JsonIgnore
    public int getErrorCodeIntValue() {
        if (errorCode == null) {
            return -1;
        }
        try {
            // trim lets " 0 " parse as 0; a value such as "12a" throws and becomes -1.
            return Integer.parseInt(errorCode.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @JsonIgnore
    public String getMessage() {
        return errorMsg;
    }
}
