/*
 * Answers GetConfigInc lookups from a Spring Environment, so each key resolves against that
 * Environment's property sources with Spring's type conversion. The one-argument getters fall back
 * to false, 0 or 0.0 for an absent key, while getString(key) returns null. The two-argument forms
 * return the caller's default instead.
 */
package com.alreren.eventkit.kit.config.getconfig;

import com.alreren.eventkit.common.config.GetConfigInc;

import org.springframework.core.env.Environment;

public class OriginGetConfigImpl implements GetConfigInc {
    private final Environment env;

    public OriginGetConfigImpl(Environment env) {
        this.env = env;
    }

    @Override
    public boolean contains(String key) {
        return env.containsProperty(key);
    }

    @Override
    public boolean getBoolean(String key) {
        // Defaults apply only when the key has no value; a value that cannot be converted to the
        // target type is not replaced by the default.
        return this.env.getProperty(key, boolean.class, false);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultVal) {
        return this.env.getProperty(key, Boolean.class, defaultVal);
    }

    @Override
    public String getString(String key) {
        return this.env.getProperty(key);
    }

    @Override
    public String getString(String key, String defaultVal) {
        return this.env.getProperty(key, defaultVal);
    }

    @Override
    public long getLong(String key) {
        return this.env.getProperty(key, long.class, 0L);
    }

    @Override
    public long getLong(String key, long defaultVal) {
        return this.env.getProperty(key, long.class, defaultVal);
    }

    @Override
    public double getDouble(String key) {
        return this.env.getProperty(key, double.class, 0.0);
    }

    @Override
    public double getDouble(String key, double defaultVal) {
        return this.env.getProperty(key, double.class, defaultVal);
    }
}
