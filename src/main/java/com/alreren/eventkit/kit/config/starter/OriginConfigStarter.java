/*
 * Reads a TOML file into the Spring environment when the environment-prepared event fires, before
 * beans are created. The file comes from the config_file environment variable, or from app.toml on
 * the classpath when that variable is unset or empty. readConfig flattens the nested tables into
 * dotted keys, and load installs the result as the first property source. Nothing is loaded when
 * the mode environment variable ends with "standard".
 */
package com.alreren.eventkit.kit.config.starter;

import com.moandjiezana.toml.Toml;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.util.StringUtils;

public class OriginConfigStarter implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {
    /**
     * Spring runs ordered listeners from lowest value to highest, so this listener runs after any
     * listener ordered below HIGHEST_PRECEDENCE + 18.
     */
    private static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 18;

    private static final String CONFIG_FILE_ENV_KEY = "config_file";

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        load(event.getEnvironment());
    }

    /**
     * Puts the TOML file into env, replacing the source an earlier load added. Config refresh
     * calls it again.
     */
    public void load(ConfigurableEnvironment env) {
        String mode = System.getenv("mode");
        // Spring's endsWithIgnoreCase returns false for a null mode, so an unset variable does not
        // skip loading; "STANDARD" or "xstandard" does.
        if(StringUtils.endsWithIgnoreCase(mode, "standard")){
            return;
        }

        String configFile = System.getenv(CONFIG_FILE_ENV_KEY);

        if (StringUtils.isEmpty(configFile)) {
            // Falls back to app.toml on the classpath. A resource packed inside an archive gives a
            // path that is not a plain file, so the check below returns early; so does no app.toml.
            URL resource = getClass().getClassLoader().getResource("app.toml");
            configFile = resource == null ? "" : resource.getFile();
        }

        File file = new File(configFile);

        // A missing path returns without touching env, so on a refresh a source added by an
        // earlier load stays in place.
        if (!file.exists() || file.isDirectory()) {
            return;
        }

        Toml toml = new Toml();
        Map<String, Object> tomlMap = toml.read(file).toMap();

        Map<String, Object> configMap = new HashMap<>();

        // Flatten the nested TOML tables into dotted property keys
        readConfig("", configMap, tomlMap);




        // addFirst gives these TOML values precedence over every source already registered,
        // including environment variables and system properties.
        MutablePropertySources sources = env.getPropertySources();

        MapPropertySource tomlSource = new MapPropertySource("tomlConfigSource", configMap);

        sources.addFirst(tomlSource);
    }

    /**
     * Recursively copies tomlMap into configMap, prepending prefix to each key. String, Long,
     * Boolean and Double values are stored as they are, for example [server] port = 8080 becomes
     * "server.port" -> 8080L. Values of any other type, other than lists and tables, are dropped.
     */
    private void readConfig(String prefix, Map<String, Object> configMap, Map<String, Object> tomlMap) {
        tomlMap.forEach((key, value) ->
        {
            if (value instanceof String || value instanceof Long || value instanceof Boolean || value instanceof Double) {
                String configKey = prefix + key;
                configMap.put(configKey, value);
            }

            if (value instanceof List) {
                // Each list element is stored unflattened under an indexed key, so ports = [1, 2]
                // gives "ports[0]" -> 1 and "ports[1]" -> 2, and a table inside a list stays a
                // Map.
                for (int index = 0; index < ((List) value).size(); index++) {
                    String configKey = prefix + key + "[" + index + "]";
                    configMap.put(configKey, ((List) value).get(index));
                }
            }

            if (value instanceof Map) {
                // The trailing dot makes nested keys come out as "a.b.c" rather than "abc".
                String newPrefix = prefix + key + ".";

                readConfig(newPrefix, configMap, (Map) value);
            }
        });
    }
}
