/*
 * Passes the body through unchanged and returns null for a null or empty body.
 */
package com.alreren.eventkit.kit.codec.text;

import com.alreren.eventkit.kit.codec.Decoder;

public class TextDecoder implements Decoder {

    @Override
    public <T> T decode(byte[] body, Class<T> clazz) {
        if (body == null || body.length == 0) {
            return null;
        }
        // The cast is unchecked and clazz is ignored. A caller that asks for anything but byte[]
        // gets a ClassCastException where it uses the result.
        return (T) body;
    }
}
