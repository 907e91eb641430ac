/*
 * Single shared instance that reports the protocol level used with the sidecar, fixed to
 * Constant.PROTOCOL_LEVEL when the class loads.
 */
package com.alreren.eventkit.common.status;

import com.alreren.eventkit.kit.constant.Constant;

/**
 * 与 sidecar 通信所用的协议级别。
 */
public class Server {
    private static final Server INSTANCE = new Server();

    private final int protocolLevel = Constant.PROTOCOL_LEVEL;

    public static Server getInstance() {
        return INSTANCE;
    }

    public int getProtocolLevel() {
        return protocolLevel;
    }
}
