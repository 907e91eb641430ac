/*
 * Turns a byte body back into an object of the requested class.
 */
package com.alreren.eventkit.kit.codec;

public interface Decoder {

    <T> T decode(byte[] body, Class<T> clazz);
}
