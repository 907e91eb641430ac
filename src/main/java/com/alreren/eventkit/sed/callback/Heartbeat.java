package com.alreren.eventkit.sed.callback;

/**
 * Heartbeat interface
 */
public interface Heartbeat {
    /**
     * Sending heartbeat
     * @param topic
     */
    void sendHeartbeat(String topic);
}
