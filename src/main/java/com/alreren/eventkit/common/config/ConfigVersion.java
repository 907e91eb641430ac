/*
 * Process-wide holder of one long config version, reached through getInstance. setInstance swaps
 * the shared object, so code that kept the old reference no longer sees values set through
 * getInstance.
 */
package com.alreren.eventkit.common.config;

public class ConfigVersion {
    private static ConfigVersion instance = new ConfigVersion();

    /**
     * Reads 0 until setConfigVersion is called.
     */
    private long configVersion;

    protected ConfigVersion() { }

    public static ConfigVersion getInstance(){
        return instance;
    }

    public static void setInstance(ConfigVersion instance) {
        ConfigVersion.instance = instance;
    }

    public long getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(long configVersion) {
        this.configVersion = configVersion;
    }
}
