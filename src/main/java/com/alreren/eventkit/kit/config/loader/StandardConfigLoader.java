/*
 * Builds the service configuration from the app.toml classpath resource. loadConfig parses the
 * file with toml4j and binds it to ServiceConfigsProperties. setDefaultConfig then fills whatever
 * the file left unset, copies NODE_ID and INSTANCE_ID from the process environment and attaches a
 * StandardGetConfigImpl over the same parsed Toml. The result is flagged as not being origin
 * config, and no state is kept between calls, so each call reads the file and environment afresh.
 */
package com.alreren.eventkit.kit.config.loader;

import com.moandjiezana.toml.Toml;
import com.alreren.eventkit.common.config.DeploymentConfig;
import com.alreren.eventkit.common.config.LogConfig;
import com.alreren.eventkit.common.config.ResponseCodeMapping;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.config.getconfig.StandardGetConfigImpl;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

public class StandardConfigLoader {

    public static final String DEFAULT_NAME = "app.toml";

    /**
     * Reads app.toml as UTF-8 through ClassPathResource.getInputStream, so it may also lie inside a
     * jar. Every failure is rethrown as RuntimeException with it as the cause, including the
     * ServiceException that setDefaultConfig raises for a missing NODE_ID or INSTANCE_ID.
     */
    public ServiceConfigsProperties loadConfig() {
        try {
            ClassPathResource classPathResource = new ClassPathResource(DEFAULT_NAME);
            // The same Toml instance is read here and then handed to setDefaultConfig, which wraps
            // it, so the wrapper sees the parsed keys.
            Toml toml = new Toml();
            ServiceConfigsProperties configs = toml.read(new InputStreamReader(classPathResource.getInputStream(), StandardCharsets.UTF_8)).to(ServiceConfigsProperties.class);
            // Defaults must come after binding, since they only fill values the file left unset.
            setDefaultConfig(toml, configs);
            configs.setOriginConfig(false);
            return configs;
        } catch (Exception e) {
            throw new RuntimeException("config file read fail, err:" + e.getMessage(), e);
        }

    }

    /**
     * Unset means 0 for numbers and null or empty for strings, so an explicit port = 0 in the file
     * also becomes 6060. For example, a file with callbackPort = 9000 and no port ends with
     * callbackPort 9000 and port 6060.
     */
    private void setDefaultConfig(Toml toml, ServiceConfigsProperties serviceConfigs) {
        // commType and serverAddress use hasLength, so a whitespace-only value such as " " is
        // kept. The log strings below use hasText, where whitespace counts as unset.
        if (!StringUtils.hasLength(serviceConfigs.getCommType())) {
            serviceConfigs.setCommType("mesh");
        }
        if (!StringUtils.hasLength(serviceConfigs.getServerAddress())) {
            serviceConfigs.setServerAddress("http://127.0.0.1:18080");
        }
        if (serviceConfigs.getCallbackPort() == 0) {
            serviceConfigs.setCallbackPort(18080);
        }
        if (serviceConfigs.getPort() == 0) {
            serviceConfigs.setPort(6060);
        }

        // 未配置的表和列表与 origin 模式一样给空的默认值，因为读取它们的地方不判空
        if (serviceConfigs.getLog() == null) {
            serviceConfigs.setLog(new LogConfig());
        }
        if (serviceConfigs.getDeployment() == null) {
            serviceConfigs.setDeployment(new DeploymentConfig());
        }
        if (serviceConfigs.getDb() == null) {
            serviceConfigs.setDb(new HashMap<>());
        }
        if (serviceConfigs.getCache() == null) {
            serviceConfigs.setCache(new HashMap<>());
        }
        if (serviceConfigs.getDownStream() == null) {
            serviceConfigs.setDownStream(new HashMap<>());
        }
        if (serviceConfigs.getEventKey() == null) {
            serviceConfigs.setEventKey(new HashMap<>());
        }
        // The holder is defaulted before its inner map, so the second check never dereferences
        // null.
        if (serviceConfigs.getService().getResponseCodeMapping() == null) {
            serviceConfigs.getService().setResponseCodeMapping(new ResponseCodeMapping());
        }
        if (serviceConfigs.getService().getResponseCodeMapping().getResponseCodeMapping() == null) {
            serviceConfigs.getService().getResponseCodeMapping().setResponseCodeMapping(new HashMap<>());
        }
        // log is non-null here because it was defaulted above when missing, which is why this step
        // must stay below that check.
        LogConfig log = serviceConfigs.getLog();
        if (log.getMaskRules() == null) {
            log.setMaskRules(new HashSet<>());
        }
        if (log.getRequestBodyMaskRules() == null) {
            log.setRequestBodyMaskRules(new HashSet<>());
        }
        if (log.getResponseBodyMaskRules() == null) {
            log.setResponseBodyMaskRules(new HashSet<>());
        }
        if (log.getHeaderMaskRules() == null) {
            log.setHeaderMaskRules(new HashSet<>());
        }
        if (log.getRequestHeaderMaskRules() == null) {
            log.setRequestHeaderMaskRules(new HashSet<>());
        }
        if (log.getResponseHeaderMaskRules() == null) {
            log.setResponseHeaderMaskRules(new HashSet<>());
        }

        // console is a nullable Boolean, so only a missing key defaults to true; console = false
        // in the file is kept.
        if (serviceConfigs.getLog().isConsole() == null) {
            serviceConfigs.getLog().setConsole(true);
        }
        if (!StringUtils.hasText(serviceConfigs.getLog().getLogLevel())) {
            serviceConfigs.getLog().setLogLevel("info");
        }
        if (!StringUtils.hasText(serviceConfigs.getLog().getLogFileRootPath())) {
            serviceConfigs.getLog().setLogFileRootPath("/data/logs");
        }
        if (!StringUtils.hasText(serviceConfigs.getLog().getLogFile())) {
            serviceConfigs.getLog().setLogFile("default.log");
        }
        // The size, backup and day limits treat 0 as unset: maxBackups = 0 becomes 7, while
        // maxBackups = 3 stays 3.
        if (serviceConfigs.getLog().getMaxSize() == 0) {
            serviceConfigs.getLog().setMaxSize(200);
        }
        if (serviceConfigs.getLog().getMaxBackups() == 0) {
            serviceConfigs.getLog().setMaxBackups(7);
        }
        if (serviceConfigs.getLog().getMaxDays() == 0) {
            serviceConfigs.getLog().setMaxDays(7);
        }
        // Transaction defaults apply only when a transaction section with a transactionServer
        // table exists.
        if (serviceConfigs.getTransaction() != null && serviceConfigs.getTransaction().getTransactionServer() != null) {
            if (!StringUtils.hasText(serviceConfigs.getTransaction().getTransactionServer().getTxnBeginURLPath())) {
                serviceConfigs.getTransaction().getTransactionServer().setTxnBeginURLPath("/v1/txn_mgt/txn_begin");
            }
            if (!StringUtils.hasText(serviceConfigs.getTransaction().getTransactionServer().getTxnJoinURLPath())) {
                serviceConfigs.getTransaction().getTransactionServer().setTxnJoinURLPath("/v1/txn_mgt/txn_join");
            }
            if (!StringUtils.hasText(serviceConfigs.getTransaction().getTransactionServer().getTxnEndURLPath())) {
                serviceConfigs.getTransaction().getTransactionServer().setTxnEndURLPath("/v1/txn_mgt/txn_end");
            }
        }

        // The environment checks run after all defaults and abort the load. NODE_ID is checked
        // first, so when both variables are missing the error names NODE_ID.
        String nodeID = System.getenv("NODE_ID");
        if (!StringUtils.hasText(nodeID)) {
            throw new ServiceException("SY99999999", "cannot found `%s` from environment", "NODE_ID");
        }
        serviceConfigs.getService().setNodeID(nodeID);

        String instanceID = System.getenv("INSTANCE_ID");
        if (!StringUtils.hasText(instanceID)) {
            throw new ServiceException("SY99999999", "cannot found `%s` from environment", "INSTANCE_ID");
        }
        serviceConfigs.getService().setInstanceID(instanceID);
        // Lets callers read raw keys that are not bound to fields, through the same Toml that
        // supplied the values above.
        serviceConfigs.setConfigInc(new StandardGetConfigImpl(toml));
    }
}
