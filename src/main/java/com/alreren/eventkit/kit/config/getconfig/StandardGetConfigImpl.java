/*
 * Answers the same GetConfigInc lookups from a parsed TOML document by passing each key straight
 * to the toml4j Toml held in the toml field. StandardConfigLoader attaches one of these over the
 * document it parsed, so values not bound to ServiceConfigsProperties stay readable by key.
 */
package com.alreren.eventkit.kit.config.getconfig;

import com.moandjiezana.toml.Toml;
import com.alreren.eventkit.common.config.GetConfigInc;

public class StandardGetConfigImpl implements GetConfigInc {
    /**
     * Not final: setToml can swap the document, and every later call reads the new one.
     */
    private Toml toml;

    public StandardGetConfigImpl(Toml toml) {
        this.toml = toml;
    }

    public Toml getToml() {
        return this.toml;
    }

    public void setToml(Toml toml) {
        this.toml = toml;
    }

    @Override
    public boolean contains(String key) {
        return this.toml.contains(key);
    }

    @Override
    public boolean getBoolean(String key) {
        return this.toml.getBoolean(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultVal) {
        // The two-argument forms return the caller's default when the key is missing from the
        // document.
        return this.toml.getBoolean(key, defaultVal);
    }

    @Override
    public String getString(String key) {
        return this.toml.getString(key);
    }

    @Override
    public String getString(String key, String defaultVal) {
        return this.toml.getString(key, defaultVal);
    }

    @Override
    public long getLong(String key) {
        return this.toml.getLong(key);
    }

    @Override
    public long getLong(String key, long defaultVal) {
        return this.toml.getLong(key, defaultVal);
    }

    @Override
    public double getDouble(String key) {
        return this.toml.getDouble(key);
    }

    @Override
    public double getDouble(String key, double defaultVal) {
        return this.toml.getDouble(key, defaultVal);
    }


}
