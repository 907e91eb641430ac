/*
 * Turns a message object into the bytes that are sent as a body.
 */
package com.alreren.eventkit.kit.codec;

public interface Encoder {
    byte[] encode(Object message);
}
