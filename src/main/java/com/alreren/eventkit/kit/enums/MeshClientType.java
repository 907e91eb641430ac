package com.alreren.eventkit.kit.enums;

/**
 * Constant names are case-sensitive for valueOf, so "Sync" resolves but "SYNC" does not.
 */
public enum MeshClientType {
    /**
     * mesh client是同步调用，只同步等待event通过网格协议发出后就立即返回。event发送没有通过网格协议确认时则一直阻塞等待。
     */
    Sync,
    /**
     * mesh client是异步调用，立即返回，不等待event通过网格协议发出。
     */
    Async,

    /**
     * mesh client是同步调用，还是立即返回，不过一定时间内会同步等待event通过网格协议发出。如果一段时间内event等待发送出去，
     * 那么同步返回报错，否则就同步返回成功。
     */
    SemiSync
}
