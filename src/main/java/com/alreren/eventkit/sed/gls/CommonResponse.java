package com.alreren.eventkit.sed.gls;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * GLS HTTP 接口的响应信封 {code, data}。code 为 GlsConstant.SUCCESSFUL（0）表示成功。
 */
@Data
public class CommonResponse<T> {

    @JsonProperty("code")
    private int code;
    @JsonProperty("data")
    private T data;
}
