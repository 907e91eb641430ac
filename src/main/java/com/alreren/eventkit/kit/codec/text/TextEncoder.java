/*
 * Passes a byte[] message through as it is. Any other type throws ClassCastException.
 */
package com.alreren.eventkit.kit.codec.text;

import com.alreren.eventkit.kit.codec.Encoder;

public class TextEncoder implements Encoder {
    @Override
    public byte[] encode(Object message) {
        return (byte[]) message;
    }
}
