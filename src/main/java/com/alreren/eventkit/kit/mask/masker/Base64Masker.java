/*
 * Replaces a value with the Base64 text of its toString() UTF-8 bytes, ignoring any parameters.
 */
package com.alreren.eventkit.kit.mask.masker;

import java.nio.charset.StandardCharsets;

import org.springframework.util.Base64Utils;

public class Base64Masker implements Masker {

    @Override
    public Object mask(Object origin, String... parameters) {
        return Base64Utils.encodeToString(origin.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String name() {
        return "base64";
    }
}
