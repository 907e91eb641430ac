package com.alreren.eventkit.common.model.glsdlf;

import lombok.Data;

/**
 * GLSInterface 各方法的返回值。errCode 默认 0；lookup 时为查询自身的结果码。
 */
@Data
public class GlsResponse<T> {
    private int errCode;
    private T data;
}
