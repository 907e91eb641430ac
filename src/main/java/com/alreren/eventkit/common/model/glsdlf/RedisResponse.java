package com.alreren.eventkit.common.model.glsdlf;

import lombok.Data;

/**
 * GLS 服务端返回的缓存配置 {errorCode, errorMsg, response}，errorCode 为 0 表示成功。
 * 由 fastjson 解析（不读 Jackson 注解），所以字段名即 JSON 键。
 */
@Data
public class RedisResponse {
    private int errorCode;
    private String errorMsg;
    private RedisConfig response;

    /**
     * 缓存配置：type 为 "cluster" 时使用集群模式，addr 多个地址用 "," 分隔。
     */
    @Data
    public static class RedisConfig {
        private String type;
        private String addr;
        private String password;
        private boolean readonly;
        private int poolnum;
    }
}
