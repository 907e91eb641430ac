/*
 * Spring configuration that builds the kit's shared beans: the service settings, a refresh context
 * and job, a logger initializer and per-language message tables. A "mode" property that ends in
 * "standard" (in any case) switches from the origin loader and refresh context to the standard
 * ones. afterPropertiesSet reads that property while the configuration bean initializes, before
 * its bean methods are called. The loaded settings pass through Security.decryptTheConfig and are
 * then injected into the refresh job and the logger initializer. Language tables come from
 * locale_<lang>.ini files, either in a folder named by an environment variable or on the
 * classpath.
 */
package com.alreren.eventkit.kit.config;

import com.alreren.eventkit.common.config.LangConfigsProperties;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.config.loader.OriginConfigLoader;
import com.alreren.eventkit.kit.config.loader.StandardConfigLoader;
import com.alreren.eventkit.kit.config.refresh.OriginRefreshContext;
import com.alreren.eventkit.kit.config.refresh.RefreshConfigJob;
import com.alreren.eventkit.kit.config.refresh.RefreshContext;
import com.alreren.eventkit.kit.config.refresh.StandardRefreshContext;
import com.alreren.eventkit.kit.config.security.Security;
import com.alreren.eventkit.kit.logger.LoggerInitializer;
import com.alreren.eventkit.sed.callback.HeartbeatTask;

import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ini4j.Ini;
import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.StringUtils;

public class ConfigAutoConfiguration implements InitializingBean {
    /**
     * Starts out selecting the origin loader and refresh context; only afterPropertiesSet can turn
     * it off.
     */
    private boolean originConfig = true;
    @Autowired
    private Environment env;

    @Override
    public void afterPropertiesSet() throws Exception {
        String mode = env.getProperty("mode");
        // The test is endsWith rather than equals, so both "standard" and "my-Standard" select the
        // standard path. A missing mode gives null, which keeps the default.
        if (StringUtils.endsWithIgnoreCase(mode, "standard")) {
            originConfig = false;
        }
    }

    @Bean
    public RefreshContext originRefreshContext(ConfigurableApplicationContext context,
                                               ServiceConfigsProperties config) {
        if (originConfig) {
            return new OriginRefreshContext(context);
        }
        return new StandardRefreshContext();
    }

    @Bean
    public RefreshConfigJob dynamicRefreshConfigJob(ServiceConfigsProperties config,
                                                    ConfigurableApplicationContext context,
                                                    RefreshContext refresher) {
        return new RefreshConfigJob(config, context, refresher);
    }

    @Bean
    public ServiceConfigsProperties serviceConfigsProperties() {
        HeartbeatTask.SetKitVersion("1.1.4");
        ServiceConfigsProperties serviceConfigsProperties;
        if (originConfig) {
            serviceConfigsProperties = new OriginConfigLoader(env).loadConfig();
        } else {
            serviceConfigsProperties = new StandardConfigLoader().loadConfig();
        }
        // The bean returned is whatever Security.decryptTheConfig yields, so every bean that takes
        // ServiceConfigsProperties sees that output rather than the raw loaded values.
        return Security.decryptTheConfig(serviceConfigsProperties);
    }

    @Bean
    public LoggerInitializer loggerInitializer(ServiceConfigsProperties config) {
        return new LoggerInitializer(config);
    }

    @Bean
    public LangConfigsProperties langConfig() {
        LangConfigLoader loader = new LangConfigLoader();
        return loader.load();
    }


    /**
     * Loads one ini table per language into a single LangConfigsProperties; load is its only entry
     * point.
     */
    private static class LangConfigLoader {
        private static final Logger logger = LoggerFactory.getLogger(LangConfigLoader.class);
        /**
         * Environment variable naming a folder. When it is unset or blank, the classpath files are
         * read instead.
         */
        private static final String ERROR_CONFIG_FILE_PATH_ENV_KEY = "error_config_file_path";
        private static final String basePath = "classpath*:locale_*.ini";

        public LangConfigsProperties load() {
            try {
                LangConfigsProperties langConfigsProperties = new LangConfigsProperties();
                String configFilePath = System.getenv(ERROR_CONFIG_FILE_PATH_ENV_KEY);
                logger.info("start load lang files, configFilePath:{}", configFilePath);
                // matches() requires the whole name to fit the pattern, so "locale_en_US.ini"
                // gives lang "en_US".
                Pattern langFilePattern = Pattern.compile("locale_(.*).ini");
                if (StringUtils.hasText(configFilePath)) {
                    File folder = new File(configFilePath);
                    // listFiles returns null when the path is not a readable folder, so a bad path
                    // yields no languages rather than an error.
                    File[] files = folder.listFiles();
                    if (null != files && files.length > 0) {
                        for (File file : files) {
                            // Only the folder's direct files are read; subfolders are skipped.
                            if (file.isFile()) {
                                Matcher m = langFilePattern.matcher(file.getName());
                                if (m.matches()) {
                                    String lang = m.group(1);
                                    logger.info("add lang[{}] file:{}", lang, file.getName());
                                    Ini langIni = new Wini(file);
                                    langConfigsProperties.addIni(lang, langIni);
                                }
                            }
                        }
                    }
                } else {
                    // The names are those of the locale_*.ini files at any classpath root, a folder
                    // or a jar.
                    for (Resource langFile : new PathMatchingResourcePatternResolver(getContextClassLoader()).getResources(basePath)) {
                        // getFilename is the last path segment, so a file inside a jar is matched
                        // the same way as a file in a folder.
                        String langFileName = langFile.getFilename();
                        Matcher m = langFilePattern.matcher(langFileName);
                        if (m.matches()) {
                            String lang = m.group(1);
                            logger.info("add lang[{}] file:{}", lang, langFileName);
                            // The file found is read as it is, with no second lookup by name.
                            try (InputStream in = langFile.getInputStream()) {
                                Ini langIni = new Wini(in);
                                langConfigsProperties.addIni(lang, langIni);
                            }
                        }
                    }
                }
                return langConfigsProperties;
            } catch (Exception e) {
                // Any listing, read or parse failure is rethrown unchecked, so creating the
                // langConfig bean fails and context startup fails with it.
                throw new RuntimeException("config file read fail, err:" + e.getMessage());
            }
        }

        private ClassLoader getContextClassLoader() {
            // The context class loader lets the resolver find resources of the running
            // application, including those inside its jars.
            return Thread.currentThread().getContextClassLoader();
        }

    }
}
