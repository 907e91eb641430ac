/*
 * Replaces a value with one asterisk per character of its toString(), so "secret" becomes six
 * asterisks.
 */
package com.alreren.eventkit.kit.mask.masker;

import org.apache.commons.lang3.StringUtils;

public class PasswordMasker implements Masker {
    @Override
    public Object mask(Object origin, String... parameters) {
        return StringUtils.repeat("*", origin.toString().length());
    }

    @Override
    public String name() {
        return "password";
    }
}
