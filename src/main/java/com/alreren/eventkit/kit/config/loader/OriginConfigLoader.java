/*
 * Builds a ServiceConfigsProperties tree from a Spring Environment. loadConfig is the entry point:
 * readConfig copies properties section by section, completingOtherConfigurations fills values
 * taken from process environment variables or the local host, and then an OriginGetConfigImpl is
 * attached and the version is published to ConfigVersion. readConfig first gathers every property
 * name from the enumerable property sources. Sections keyed by a variable name (downstream, db,
 * cache, eventKey and the response mappings) are found by scanning those names, while fixed
 * sections are read by direct lookups with defaults. List properties are read by probing name[0],
 * name[1], and so on until an index is missing, and the injected Environment is the only state
 * every helper reads.
 */
package com.alreren.eventkit.kit.config.loader;

import com.alreren.eventkit.common.config.AddressingConfig;
import com.alreren.eventkit.common.config.AlertConfig;
import com.alreren.eventkit.common.config.ApmConfig;
import com.alreren.eventkit.common.config.CacheConfig;
import com.alreren.eventkit.common.config.CachePoolConfig;
import com.alreren.eventkit.common.config.CircuitBreakerConfig;
import com.alreren.eventkit.common.config.ConfigVersion;
import com.alreren.eventkit.common.config.CustomResponseTemplate;
import com.alreren.eventkit.common.config.DBConfig;
import com.alreren.eventkit.common.config.DBPoolConfig;
import com.alreren.eventkit.common.config.DeploymentConfig;
import com.alreren.eventkit.common.config.DownStreamConfig;
import com.alreren.eventkit.common.config.GlsCacheConfig;
import com.alreren.eventkit.common.config.HeartbeatConfig;
import com.alreren.eventkit.common.config.LogConfig;
import com.alreren.eventkit.common.config.ResponseCodeMapping;
import com.alreren.eventkit.common.config.ServiceConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.config.TransactionClientConfig;
import com.alreren.eventkit.common.config.TransactionConfig;
import com.alreren.eventkit.common.config.TransactionServerConfig;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.config.getconfig.OriginGetConfigImpl;

import io.jsonwebtoken.lang.Strings;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 从应用的配置文件中读取服务配置信息
 */
public class OriginConfigLoader {
    /**
     * Source of every property value and of the property-source list scanned in readConfig;
     * readConfig casts it to AbstractEnvironment, so an Environment of another kind fails there
     * with ClassCastException.
     */
    private final Environment env;

    public OriginConfigLoader(final Environment env) {
        this.env = env;
    }

    /**
     * 加载配置文件到内存中
     */
    public ServiceConfigsProperties loadConfig() {
        // Each call builds a fresh tree and nothing is cached in this loader, so two calls read
        // the Environment twice and yield independent objects, though both publish to the same
        // ConfigVersion instance.
        final ServiceConfigsProperties config = new ServiceConfigsProperties();
        // The steps below must keep their order: completingOtherConfigurations dereferences the
        // service and transaction sections that readConfig sets, and the version is published only
        // after both steps have filled the object.
        config.setOriginConfig(true);
        // 加载配置文件中的信息到内存
        readConfig(config);
        // 替换其他需要补充的配置项
        completingOtherConfigurations(config);
        // 初始化配置版本增量
        config.setConfigInc(new OriginGetConfigImpl(env));
        // 初始化并缓存配置版本
        ConfigVersion.getInstance().setConfigVersion(config.getVersion());
        return config;
    }

    /**
     * 替换其他需要补充的配置项
     */
    private void completingOtherConfigurations(ServiceConfigsProperties config) {
        // 替换 NODE_ID 配置项, 下面代码风格相似
        if (StringUtils.startsWithIgnoreCase(config.getService().getNodeID(), "$")) {
            // A nodeId starting with "$", for example "$NODE_ID", is taken as a request to use the
            // NODE_ID process variable instead; a null nodeId does not match startsWithIgnoreCase
            // and is left as it is.
            final String nodeId = System.getenv("NODE_ID");
            // hasText rejects null, empty and whitespace-only values, so startup stops with
            // ServiceException rather than storing a blank node id.
            if (!StringUtils.hasText(nodeId)) {
                throw new ServiceException("cannot found NODE_ID from environment");
            }
            config.getService().setNodeID(nodeId);
        }

        // Same rule for the transaction server's nodeId, fed from the same NODE_ID variable; it is
        // checked on its own, so either field can hold the "$" form while the other holds a
        // literal value.
        if (StringUtils.startsWithIgnoreCase(config.getTransaction().getTransactionServer().getNodeId(), "$")) {
            final String nodeId = System.getenv("NODE_ID");
            if (!StringUtils.hasText(nodeId)) {
                throw new ServiceException("cannot found NODE_ID from environment");
            }
            config.getTransaction().getTransactionServer().setNodeId(nodeId);
        }

        // Same rule for the transaction server's instanceId, fed from INSTANCE_ID and failing the
        // same way when that variable is missing or blank.
        if (StringUtils.startsWithIgnoreCase(config.getTransaction().getTransactionServer().getInstanceId(), "$")) {
            final String instanceId = System.getenv("INSTANCE_ID");
            if (!StringUtils.hasText(instanceId)) {
                throw new ServiceException("cannot found INSTANCE_ID from environment");
            }
            config.getTransaction().getTransactionServer().setInstanceId(instanceId);
        }

        // 用环境变量 INSTANCE_ID (去掉 - 和 _) 替换服务实例 id
        String instanceId = System.getenv("INSTANCE_ID");
        // Unlike the "$" cases above, the service instance id is overwritten here whatever the
        // file held, and no presence check is made; for example INSTANCE_ID "pod-7_a" becomes
        // "pod7a".
        instanceId = Strings.replace(instanceId, "-", "");
        instanceId = Strings.replace(instanceId, "_", "");
        config.getService().setInstanceID(instanceId);

        // Participant Address
        if (StringUtils.isEmpty(config.getTransaction().getTransactionClient().getParticipantAddress())) {
            config.getTransaction().getTransactionClient().setParticipantAddress("http://" + currentHost() + ":" + config.getPort());
        }

        // propagatorServices -> propagatorServicesMap
        config.getTransaction().setPropagatorServicesMap(new HashMap<>());
        // The map is replaced with a fresh one before filling, so it is never null. Each listed
        // name maps to true, turning the set read from the file into a lookup table; a null or
        // empty list leaves the map empty.
        if (!CollectionUtils.isEmpty(config.getTransaction().getPropagatorServices())) {
            for (String propagatorService : config.getTransaction().getPropagatorServices()) {
                config.getTransaction().getPropagatorServicesMap().put(propagatorService, true);
            }
        }

        // skipHandleInterceptors -> skipHandleInterceptorsMap
        config.getService().setSkipHandleInterceptorsMap(new HashMap<>());
        // Same list-to-map conversion for handle interceptors to skip; iteration order does not
        // matter because every value stored is true.
        if (!CollectionUtils.isEmpty(config.getService().getSkipHandleInterceptors())) {
            for (String skipHandleInterceptor : config.getService().getSkipHandleInterceptors()) {
                config.getService().getSkipHandleInterceptorsMap().put(skipHandleInterceptor, true);
            }
        }

        // skipRemoteCallWrappers -> skipRemoteCallWrappersMap
        config.getService().setSkipRemoteCallWrappersMap(new HashMap<>());
        // Same conversion for remote-call wrappers to skip.
        if (!CollectionUtils.isEmpty(config.getService().getSkipRemoteCallWrappers())) {
            for (String skipRemoteCallWrapper : config.getService().getSkipRemoteCallWrappers()) {
                config.getService().getSkipRemoteCallWrappersMap().put(skipRemoteCallWrapper, true);
            }
        }

        // skipRemoteCallInterceptors -> skipRemoteCallInterceptorsMap
        config.getService().setSkipRemoteCallInterceptorsMap(new HashMap<>());
        // Same conversion for remote-call interceptors to skip.
        if (!CollectionUtils.isEmpty(config.getService().getSkipRemoteCallInterceptors())) {
            for (String skipRemoteCallInterceptor : config.getService().getSkipRemoteCallInterceptors()) {
                config.getService().getSkipRemoteCallInterceptorsMap().put(skipRemoteCallInterceptor, true);
            }
        }

    }

    /**
     * 加载配置文件到内存中
     */
    private void readConfig(ServiceConfigsProperties config) {
        // Only the property sources can list which names exist, and the prefix scans for
        // downstream, db, cache, eventKey and the mappings depend on that list.
        final MutablePropertySources sources = ((AbstractEnvironment) env).getPropertySources();
        // Takes each name from every enumerable source and removes duplicates across sources.
        // Sources that cannot list names are skipped, so a key found only there is never
        // discovered by the scans, though direct getProperty calls still resolve it.
        final List<String> keyNames = StreamSupport.stream(sources.spliterator(), false)
                .filter(ps -> ps instanceof EnumerablePropertySource)
                .map(ps -> ((EnumerablePropertySource) ps).getPropertyNames())
                .flatMap(Arrays::stream)
                .distinct()
                .collect(Collectors.toList());

        // 读取配置到内存中
        final String serverAddress = env.getProperty("serverAddress", "http://127.0.0.1:18080");
        config.setServerAddress(serverAddress);

        // Typed lookups go through Spring's conversion, so a non-numeric value raises a conversion
        // exception instead of falling back to the default.
        final Integer callbackPort = env.getProperty("callbackPort", int.class, 18080);
        config.setCallbackPort(callbackPort);

        final Integer port = env.getProperty("port", int.class, 6060);
        // This port is also used later to build the default participantAddress.
        config.setPort(port);

        final String commType = env.getProperty("commType", "mesh");
        config.setCommType(commType);

        // 服务相关配置
        final ServiceConfig serviceConfig = service(keyNames);
        // service needs keyNames because its response mappings are found by scanning names, not by
        // fixed keys.
        config.setService(serviceConfig);

        // 事务相关配置
        final TransactionConfig transactionConfig = transaction();
        // transaction needs no name list; its only list, propagatorServices, is read by index
        // probing.
        config.setTransaction(transactionConfig);

        // 心跳相关配置
        final HeartbeatConfig beatConfig = new HeartbeatConfig();
        beatConfig.setTopicName(env.getProperty("heartbeat.topicName"));
        // This lookup has no default, so an absent heartbeat.intervalSeconds yields null.
        beatConfig.setIntervalSeconds(env.getProperty("heartbeat.intervalSeconds", int.class));
        config.setHeartbeat(beatConfig);

        // 告警相关配置
        final AlertConfig alertConfig = new AlertConfig();
        alertConfig.setTopicName(env.getProperty("alert.topicName"));
        config.setAlert(alertConfig);

        // 部署相关配置
        final DeploymentConfig deploymentConfig = deployment();
        // Deployment settings use fixed keys plus an indexed cryptoKeyPath list.
        config.setDeployment(deploymentConfig);

        // 下游相关配置
        final Map<String, DownStreamConfig> downStreamMap = downStream(keyNames);
        // Each map key is the second dot-separated segment of a name starting with "downstream".
        config.setDownStream(downStreamMap);

        // EventKey相关配置
        final Map<String, String> eventKeyMap = eventKey(keyNames);
        // Keys come from the second segment of names starting with "eventKey", with values re-read
        // through the Environment.
        config.setEventKey(eventKeyMap);

        // db相关配置
        final Map<String, DBConfig> dbConfigMap = dbs(keyNames);
        // One DBConfig per distinct second segment of names starting with "db".
        config.setDb(dbConfigMap);

        // 缓存相关配置
        final Map<String, CacheConfig> cacheConfigMap = caches(keyNames);
        // One CacheConfig per distinct second segment of names starting with "cache".
        config.setCache(cacheConfigMap);

        // 寻址相关配置
        final AddressingConfig addressingConfig = addressing();
        // Addressing strings default to "" rather than null.
        config.setAddressing(addressingConfig);

        // 日志相关配置
        final LogConfig logConfig = log();
        // log reads only log.* keys, and its mask-rule lists use the same index probing as the
        // other list readers.
        config.setLog(logConfig);

        // APM 相关配置, 默认关闭
        final ApmConfig apmConfig = new ApmConfig();
        apmConfig.setEnable(env.getProperty("apm.enable", boolean.class, false));
        config.setApm(apmConfig);
    }

    /**
     * 读取服务相关配置到内存中
     */
    private ServiceConfig service(List<String> keyNames) {
        // nodeId and instanceId read into this object are revisited by
        // completingOtherConfigurations, which may replace the nodeId and always replaces the
        // instanceId.
        final ServiceConfig serviceConfig = new ServiceConfig();
        serviceConfig.setServiceID(env.getProperty("service.serviceId"));
        serviceConfig.setOrg(env.getProperty("service.org"));
        serviceConfig.setAz(env.getProperty("service.az"));
        serviceConfig.setWks(env.getProperty("service.wks"));
        serviceConfig.setEnv(env.getProperty("service.env"));
        serviceConfig.setNodeID(env.getProperty("service.nodeId"));
        serviceConfig.setInstanceID(env.getProperty("service.instanceId"));
        serviceConfig.setSu(env.getProperty("service.su"));
        serviceConfig.setGroupSu(env.getProperty("service.groupSu"));
        serviceConfig.setCommonSu(env.getProperty("service.commonSu"));

        String responseTemplate = env.getProperty("service.responseTemplate");
        // The escape sequence \$\ becomes $, so "\$\{code}" in the file turns into "${code}" in
        // memory; an absent template stays null.
        responseTemplate = removeTemplateEscapeCharacter(responseTemplate);
        serviceConfig.setResponseTemplate(responseTemplate);
        // The three skip lists are read by index probing here and turned into lookup maps in
        // completingOtherConfigurations.
        serviceConfig.setSkipHandleInterceptors(skipHandleInterceptors());
        serviceConfig.setSkipRemoteCallWrappers(skipRemoteCallWrappers());
        serviceConfig.setSkipRemoteCallInterceptors(skipRemoteCallInterceptors());

        // 解析 ResponseAutoParseKeyMapping 配置项
        Map<String, String> serviceResponseMapping = responseAutoParseKeyMapping("service", keyNames);
        // With prefix "service" the mapping key is the third segment:
        // service.responseAutoParseKeyMapping.code gives key "code".
        serviceConfig.setResponseAutoParseKeyMapping(serviceResponseMapping);

        // 解析 ResponseCodeMapping 配置项
        final ResponseCodeMapping responseCodeMapping = new ResponseCodeMapping();
        // Response code mappings use the same name scan under service.responseCodeMapping and are
        // wrapped in a ResponseCodeMapping holder.
        responseCodeMapping.setResponseCodeMapping(responseCodeMapping(keyNames));
        serviceConfig.setResponseCodeMapping(responseCodeMapping);

        // 重复错误码替换配置
        serviceConfig.setDuplicateErrorCodeTo(env.getProperty("service.duplicateErrorCodeTo"));

        // 自定义响应报文
        String value = env.getProperty("service.customResponseTemplate.value");
        // The custom template gets the same \$\ to $ replacement; a missing value reaches
        // CustomResponseTemplate as null.
        value = removeTemplateEscapeCharacter(value);
        final CustomResponseTemplate customResponseTemplate = new CustomResponseTemplate(value);
        serviceConfig.setCustomResponseTemplate(customResponseTemplate);
        return serviceConfig;
    }

    /**
     * 加载事务相关配置
     */
    private TransactionConfig transaction() {
        TransactionConfig transactionConfig = new TransactionConfig();
        transactionConfig.setCommType(env.getProperty("transaction.commType"));
        // Defaults: propagator, tryFailedIgnoreCallbackCancel and saveHeaders off, timeout 0,
        // maxRetryTimes 1, maxServiceConsumeMilliseconds 2000.
        transactionConfig.setPropagator(env.getProperty("transaction.isPropagator", boolean.class, false));
        transactionConfig.setTryFailedIgnoreCallbackCancel(env.getProperty("transaction.tryFailedIgnoreCallbackCancel", boolean.class, false));
        transactionConfig.setSaveHeaders(env.getProperty("transaction.saveHeaders", boolean.class, false));
        transactionConfig.setTimeoutMilliseconds(env.getProperty("transaction.timeoutMilliseconds", int.class, 0));
        transactionConfig.setMaxRetryTimes(env.getProperty("transaction.maxRetryTimes", int.class, 1));
        transactionConfig.setMaxServiceConsumeMilliseconds(env.getProperty("transaction.maxServiceConsumeMilliseconds", int.class, 2000));
        // Read as a set by index probing; completingOtherConfigurations later builds
        // propagatorServicesMap from it.
        transactionConfig.setPropagatorServices(transactionPropagatorServices());
        // 事务 client 相关配置
        TransactionClientConfig clientConfig = new TransactionClientConfig();
        clientConfig.setConfirmEventId(env.getProperty("transaction.transactionClient.confirmEventId"));
        clientConfig.setCancelEventId(env.getProperty("transaction.transactionClient.cancelEventId"));
        // May stay null or empty here; completingOtherConfigurations then builds it from the host
        // address and port.
        clientConfig.setParticipantAddress(env.getProperty("transaction.transactionClient.participantAddress"));
        clientConfig.setConfirmAddressURL(env.getProperty("transaction.transactionClient.confirmAddressURL"));
        clientConfig.setCancelAddressURL(env.getProperty("transaction.transactionClient.cancelAddressURL"));
        transactionConfig.setTransactionClient(clientConfig);

        TransactionServerConfig serverConfig = new TransactionServerConfig();
        serverConfig.setOrg(env.getProperty("transaction.transactionServer.org"));
        serverConfig.setWks(env.getProperty("transaction.transactionServer.wks"));
        serverConfig.setEnv(env.getProperty("transaction.transactionServer.env"));
        serverConfig.setSu(env.getProperty("transaction.transactionServer.su"));
        // nodeId and instanceId may hold a "$" value that completingOtherConfigurations replaces
        // from NODE_ID and INSTANCE_ID.
        serverConfig.setNodeId(env.getProperty("transaction.transactionServer.nodeId"));
        serverConfig.setInstanceId(env.getProperty("transaction.transactionServer.instanceId"));
        serverConfig.setTxnBeginEventId(env.getProperty("transaction.transactionServer.txnBeginEventId"));
        serverConfig.setTxnJoinEventId(env.getProperty("transaction.transactionServer.txnJoinEventId"));
        serverConfig.setTxnEndEventId(env.getProperty("transaction.transactionServer.txnEndEventId"));
        serverConfig.setAddressURL(env.getProperty("transaction.transactionServer.addressURL"));
        serverConfig.setTxnBeginURLPath(env.getProperty("transaction.transactionServer.txnBeginURLPath", "/v1/txn_mgt/txn_begin"));
        serverConfig.setTxnJoinURLPath(env.getProperty("transaction.transactionServer.txnJoinURLPath", "/v1/txn_mgt/txn_join"));
        serverConfig.setTxnEndURLPath(env.getProperty("transaction.transactionServer.txnEndURLPath", "/v1/txn_mgt/txn_end"));
        serverConfig.setMacroServiceAddressURL(env.getProperty("transaction.transactionServer.macroServiceAddressURL", "http://127.0.0.1:9999"));
        // 给事务相关配置赋值
        transactionConfig.setTransactionServer(serverConfig);
        return transactionConfig;
    }

    /**
     * 加载部署相关配置
     */
    private DeploymentConfig deployment() {
        DeploymentConfig deploymentConfig = new DeploymentConfig();
        // Defaults: secure mode off, maxRetryTimes 0, and request timeout, max wait and retry wait
        // all 30000 ms.
        deploymentConfig.setEnableSecure(env.getProperty("deployment.enableSecure", boolean.class, false));
        deploymentConfig.setGetSKMPubKeyTopic(env.getProperty("deployment.getSKMPubKeyTopic"));
        deploymentConfig.setGetSKMPubKeyTopicVersion(env.getProperty("deployment.getSKMPubKeyTopicVersion"));
        deploymentConfig.setGetServicesKeysTopic(env.getProperty("deployment.getServicesKeysTopic"));
        deploymentConfig.setGetServicesKeysTopicVersion(env.getProperty("deployment.getServicesKeysTopicVersion"));
        deploymentConfig.setMaxRetryTimes(env.getProperty("deployment.maxRetryTimes", Integer.class, 0));
        deploymentConfig.setRequestTimeoutMilliseconds(env.getProperty("deployment.requestTimeoutMilliseconds", Integer.class, 30000));
        deploymentConfig.setMaxWaitingMilliseconds(env.getProperty("deployment.maxWaitingMilliseconds", Integer.class, 30000));
        deploymentConfig.setRetryWaitingMilliseconds(env.getProperty("deployment.retryWaitingMilliseconds", Integer.class, 30000));
        deploymentConfig.setCryptoServiceKey(env.getProperty("deployment.cryptoServiceKey"));
        deploymentConfig.setCryptoKeyType(env.getProperty("deployment.cryptoKeyType"));

        final HashSet<String> cryptoKeyPath = new HashSet<>();
        // Index probing: reads cryptoKeyPath[0], [1], and so on, stopping at the first missing
        // index, so a gap drops later entries. For example [0]=a, [1]=b, [3]=c yields {a, b}, and
        // the HashSet discards duplicates and order.
        int index = 0;
        while (true) {
            final String path = env.getProperty("deployment.cryptoKeyPath[" + index + "]", String.class);
            if (path == null) break;
            cryptoKeyPath.add(path);
            index++;
        }
        deploymentConfig.setCryptoKeyPath(cryptoKeyPath);
        return deploymentConfig;
    }

    /**
     * 加载EventKey配置项
     */
    private Map<String, String> eventKey(List<String> keyNames) {
        final Map<String, String> eventKeyMap = new HashMap<>();

        // The match is on leading characters, so any name beginning with "eventKey" contributes
        // its second dot-separated segment, e.g. eventKey.login gives "login"; a matching name
        // without a dot would make [1] throw ArrayIndexOutOfBoundsException.
        final List<String> serviceKeys = keyNames.stream()
                .filter(ps -> ps.startsWith("eventKey"))
                .map(ps -> ps.split("\\.")[1])
                .distinct()
                .collect(Collectors.toList());

        for (String serviceKey : serviceKeys) {
            // The value is re-read through the Environment, so the highest-priority source wins; a
            // nested name such as eventKey.a.b produces key "a" with whatever eventKey.a resolves
            // to, null if only the nested name exists.
            final String serviceValue = env.getProperty("eventKey." + serviceKey);
            eventKeyMap.put(serviceKey, serviceValue);
        }
        return eventKeyMap;
    }

    /**
     * 加载下游配置项
     */
    private Map<String, DownStreamConfig> downStream(final List<String> keyNames) {
        // distinct in the scan below ensures one DownStreamConfig per service name even when many
        // keys share it.
        final Map<String, DownStreamConfig> downStreamMap = new HashMap<>();

        // downstream 下的所有key
        final List<String> serviceNames = keyNames.stream()
                .filter(ps -> ps.startsWith("downstream"))
                .map(ps -> ps.split("\\.")[1])
                .distinct()
                .collect(Collectors.toList());

        // 遍历所有下游服务配置项
        for (String serviceName : serviceNames) {
            // For downstream.payment.eventId the service name is "payment", and every field of
            // that entry is read under "downstream.payment".
            final String key = "downstream." + serviceName;
            DownStreamConfig config = new DownStreamConfig();
            config.setEventType(env.getProperty(key + ".eventType"));
            config.setEventId(env.getProperty(key + ".eventId"));
            config.setVersion(env.getProperty(key + ".version"));
            // Defaults per downstream: timeout 0, retry wait 30000 ms, max waiting time 30000 ms,
            // retries 0, deleteTransactionPropagationInfo and logging off.
            config.setTimeoutMilliseconds(env.getProperty(key + ".timeoutMilliseconds", int.class, 0));
            config.setRetryWaitingMilliseconds(env.getProperty(key + ".retryWaitingMilliseconds", int.class, 30000));
            config.setMaxWaitingTimeMilliseconds(env.getProperty(key + ".maxWaitingTimeMilliseconds", int.class, 30000));
            config.setMaxRetryTimes(env.getProperty(key + ".maxRetryTimes", int.class, 0));
            config.setDeleteTransactionPropagationInfo(env.getProperty(key + ".deleteTransactionPropagationInfo", boolean.class, false));
            config.setProtoType(env.getProperty(key + ".protoType"));
            config.setHttpAddress(env.getProperty(key + ".httpAddress"));
            config.setHttpMethod(env.getProperty(key + ".httpMethod"));
            config.setHttpContextType(env.getProperty(key + ".httpContextType"));

            // 熔断相关配置
            final CircuitBreakerConfig circuitBreakerConfig = circuitBreakerConfig(key);
            config.setCircuitBreaker(circuitBreakerConfig);

            // 解析 ResponseAutoParseKeyMapping 配置项
            Map<String, String> downStreamResponseMapping = responseAutoParseKeyMapping(key, keyNames);
            // Passing the two-segment prefix makes responseAutoParseKeyMapping take the fourth
            // segment, e.g. downstream.payment.responseAutoParseKeyMapping.code gives "code".
            config.setResponseAutoParseKeyMapping(downStreamResponseMapping);
            config.setEnableLogging(env.getProperty(key + ".enableLogging", boolean.class, false));
            downStreamMap.put(serviceName, config);
        }
        return downStreamMap;
    }

    /**
     * 熔断相关配置
     */
    private CircuitBreakerConfig circuitBreakerConfig(String key) {
        // Circuit breaker defaults: disabled, 10 concurrent requests, 5000 ms sleep window, volume
        // threshold 20, error threshold 50.
        CircuitBreakerConfig circuitBreakerConfig = new CircuitBreakerConfig();
        circuitBreakerConfig.setEnable(env.getProperty(key + ".circuitBreaker.enable", Boolean.class, false));
        circuitBreakerConfig.setMaxConcurrentRequests(env.getProperty(key + ".circuitBreaker.maxConcurrentRequests", Integer.class, 10));
        circuitBreakerConfig.setSleepWindowMilliseconds(env.getProperty(key + ".circuitBreaker.sleepWindowMilliseconds", Integer.class, 5000));
        circuitBreakerConfig.setRequestVolumeThreshold(env.getProperty(key + ".circuitBreaker.requestVolumeThreshold", Integer.class, 20));
        circuitBreakerConfig.setErrorPercentThreshold(env.getProperty(key + ".circuitBreaker.errorPercentThreshold", Integer.class, 50));
        return circuitBreakerConfig;
    }

    /**
     * 解析 ResponseAutoParseKeyMapping 配置项
     */
    private Map<String, String> responseAutoParseKeyMapping(String prefix, final List<String> keyNames) {
        final Map<String, String> map = new HashMap<>();

        // count is the number of dots in prefix, 0 for "service" and 1 for "downstream.payment",
        // so index 2 + count is the segment right after responseAutoParseKeyMapping.
        final int count = prefix.split("\\.").length - 1;
        // The filter uses contains, so the prefix may appear anywhere in a name, and only the
        // segment right after the mapping word is kept; repeated segments overwrite the same
        // entry, and a name ending at responseAutoParseKeyMapping would make the index throw.
        final List<String> keys = keyNames.stream()
                .filter(ps -> ps.contains(prefix + ".responseAutoParseKeyMapping"))
                .map(ps -> ps.split("\\.")[2 + count])
                .collect(Collectors.toList());

        for (String key : keys) {
            // The lookup uses only the segment directly below the mapping, so a deeper name such
            // as ...responseAutoParseKeyMapping.a.b stores key "a" with the value of
            // ...responseAutoParseKeyMapping.a.
            final String property = env.getProperty(prefix + ".responseAutoParseKeyMapping."+key);
            map.put(key, property);
        }
        return map;
    }

    /**
     * 解析 ResponseCodeMapping 配置项
     */
    private Map<String, String> responseCodeMapping(final List<String> keyNames) {
        // The prefix is fixed to "service", so count is 0 and keys are the third segment:
        // service.responseCodeMapping.E001 gives "E001".
        String prefix = "service";
        final Map<String, String> map = new HashMap<>();

        final int count = prefix.split("\\.").length - 1;
        final List<String> keys = keyNames.stream()
                .filter(ps -> ps.contains(prefix + ".responseCodeMapping"))
                .map(ps -> ps.split("\\.")[2 + count])
                .collect(Collectors.toList());

        for (String key : keys) {
            final String property = env.getProperty(prefix + ".responseCodeMapping."+key);
            map.put(key, property);
        }
        return map;
    }

    /**
     * 加载db相关配置
     */
    private Map<String, DBConfig> dbs(final List<String> keyNames) {
        final Map<String, DBConfig> dbConfigMap = new HashMap<>();
        // For db.main.addr the name is "main"; because the match is on leading characters, any
        // name beginning with the letters "db" contributes its second segment.
        final List<String> sus = keyNames.stream()
                .filter(ps -> ps.startsWith("db"))
                .map(ps -> ps.split("\\.")[1])
                .distinct()
                .collect(Collectors.toList());

        for (String su : sus) {
            String key = "db." + su;
            DBConfig dbConfig = new DBConfig();
            dbConfig.setName(env.getProperty(key+".name"));
            dbConfig.setType(env.getProperty(key+".type"));
            dbConfig.setSu(env.getProperty(key+".su"));
            // default and debug are both false unless set.
            dbConfig.setDefault(env.getProperty(key+".default", boolean.class, false));
            dbConfig.setAddr(env.getProperty(key+".addr"));
            dbConfig.setUser(env.getProperty(key+".user"));
            dbConfig.setPassword(env.getProperty(key+".password"));
            dbConfig.setDatabase(env.getProperty(key+".database"));
            dbConfig.setParams(env.getProperty(key+".params"));
            dbConfig.setDebug(env.getProperty(key+".debug", boolean.class, false));
            // Topics come from db.<name>.topics[i] by index probing, and pool settings from
            // db.<name>.pool.
            dbConfig.setTopics(dbTopics(key));
            dbConfig.setDbPoolConfig(dbPool(key));
            dbConfigMap.put(su, dbConfig);
        }
        return dbConfigMap;
    }

    /**
     * 加载缓存相关配置
     */
    private Map<String, CacheConfig> caches(List<String> keyNames) {
        final Map<String, CacheConfig> cacheConfigMap = new HashMap<>();

        // For cache.session.addr the name is "session"; any name beginning with the letters
        // "cache" contributes its second segment.
        final List<String> sus = keyNames.stream()
                .filter(ps -> ps.startsWith("cache"))
                .map(ps -> ps.split("\\.")[1])
                .distinct()
                .collect(Collectors.toList());

        for (String su : sus) {
            String key = "cache." + su;
            CacheConfig cacheConfig = new CacheConfig();
            cacheConfig.setName(env.getProperty(key + ".name"));
            cacheConfig.setType(env.getProperty(key + ".type"));
            cacheConfig.setSu(env.getProperty(key + ".su"));
            // default is false unless set.
            cacheConfig.setDefault(env.getProperty(key + ".default", boolean.class, false));
            cacheConfig.setAddr(env.getProperty(key + ".addr"));
            cacheConfig.setPassword(env.getProperty(key + ".password"));
            // Topics come from cache.<name>.topics[i] and pool settings from cache.<name>.pool.
            cacheConfig.setTopics(cacheTopics(key));
            cacheConfig.setCachePoolConfig(cachePool(key));
            cacheConfigMap.put(su, cacheConfig);
        }
        return  cacheConfigMap;
    }

    /**
     * Reads transaction.propagatorServices[0], [1], and so on until the first missing index; the
     * set discards duplicates.
     */
    private HashSet<String> transactionPropagatorServices() {
        String prefix = "transaction";
        final HashSet<String> set = new HashSet<>();
        int index = 0;
        while (true) {
            final String propagatorService = env.getProperty(prefix + ".propagatorServices[" + index + "]", String.class);
            if (propagatorService == null) break;
            set.add(propagatorService);
            index++;
        }
        return set;
    }

    /**
     * Same probing for service.skipHandleInterceptors[i].
     */
    private HashSet<String> skipHandleInterceptors() {
        String prefix = "service";
        final HashSet<String> set = new HashSet<>();
        int index = 0;
        while (true) {
            final String skipHandleInterceptor = env.getProperty(prefix + ".skipHandleInterceptors[" + index + "]", String.class);
            if (skipHandleInterceptor == null) break;
            set.add(skipHandleInterceptor);
            index++;
        }
        return set;
    }

    /**
     * Same probing for service.skipRemoteCallWrappers[i].
     */
    private HashSet<String> skipRemoteCallWrappers() {
        String prefix = "service";
        final HashSet<String> set = new HashSet<>();
        int index = 0;
        while (true) {
            final String skipRemoteCallWrapper = env.getProperty(prefix + ".skipRemoteCallWrappers[" + index + "]", String.class);
            if (skipRemoteCallWrapper == null) break;
            set.add(skipRemoteCallWrapper);
            index++;
        }
        return set;
    }

    /**
     * Same probing for service.skipRemoteCallInterceptors[i].
     */
    private HashSet<String> skipRemoteCallInterceptors() {
        String prefix = "service";
        final HashSet<String> set = new HashSet<>();
        int index = 0;
        while (true) {
            final String skipRemoteCallInterceptor = env.getProperty(prefix + ".skipRemoteCallInterceptors[" + index + "]", String.class);
            if (skipRemoteCallInterceptor == null) break;
            set.add(skipRemoteCallInterceptor);
            index++;
        }
        return set;
    }

    /**
     * prefix is "db.<name>", so this reads db.<name>.topics[0], [1], and so on, stopping at the
     * first gap.
     */
    private HashSet<String> dbTopics(String prefix) {
        final HashSet<String> set = new HashSet<>();
        int index = 0;
        while (true) {
            final String topicValue = env.getProperty(prefix + ".topics[" + index + "]", String.class);
            if (topicValue == null) break;
            set.add(topicValue);
            index++;
        }
        return set;
    }

    /**
     * Pool defaults: 30 idle and 30 open connections, default query limit 30, max limit value
     * 50000, max life value 540.
     */
    private DBPoolConfig dbPool(String prefix) {
        String key = prefix + ".pool";
        DBPoolConfig config = new DBPoolConfig();
        config.setMaxIdleConns(env.getProperty(key+".maxIdleConns", int.class, 30));
        config.setMaxOpenConns(env.getProperty(key+".maxOpenConns", int.class, 30));
        config.setDefaultQueryLimit(env.getProperty(key+".defaultQueryLimit", int.class, 30));
        config.setMaxLimitValue(env.getProperty(key+".maxLimitValue", int.class, 50000));
        config.setMaxLifeValue(env.getProperty(key+".maxLifeValue", int.class, 540));
        return config;
    }

    /**
     * Same probing as dbTopics, under cache.<name>.topics.
     */
    private HashSet<String> cacheTopics(String prefix) {
        final HashSet<String> set = new HashSet<>();
        int index = 0;
        while (true) {
            final String topicValue = env.getProperty(prefix + ".topics[" + index + "]", String.class);
            if (topicValue == null) break;
            set.add(topicValue);
            index++;
        }
        return set;
    }

    /**
     * Every cache pool setting defaults to 0 when absent.
     */
    private CachePoolConfig cachePool(String prefix) {
        String key = prefix + ".pool";
        CachePoolConfig config = new CachePoolConfig();
        config.setPoolSize(env.getProperty(key+".poolSize", int.class, 0));
        config.setMinIdleConns(env.getProperty(key+".minIdleConns", int.class, 0));
        config.setMaxConnAgeSeconds(env.getProperty(key+".maxConnAgeSeconds", int.class, 0));
        config.setPoolTimeoutSeconds(env.getProperty(key+".poolTimeoutSeconds", int.class, 0));
        config.setIdleTimeoutSeconds(env.getProperty(key+".idleTimeoutSeconds", int.class, 0));
        return config;
    }

    /**
     * 加载配置文件里的寻址配置
     */
    private AddressingConfig addressing() {
        final AddressingConfig config = new AddressingConfig();
        // Both flags default to false.
        config.setEnable(env.getProperty("addressing.enable", boolean.class, false));
        config.setSyncConfigWithServer(env.getProperty("addressing.syncConfigWithServer", boolean.class, false));
        config.setTopicIDOfServer(env.getProperty("addressing.topicIDOfServer", String.class, ""));
        config.setTopicSuTitle(env.getProperty("addressing.topicSuTitle", String.class, ""));

        final GlsCacheConfig glsCacheConfig = new GlsCacheConfig();
        glsCacheConfig.setType(env.getProperty("addressing.cache.type", String.class, ""));
        glsCacheConfig.setAddr(env.getProperty("addressing.cache.addr", String.class, ""));
        glsCacheConfig.setPassword(env.getProperty("addressing.cache.password", String.class, ""));
        // The key read is addressing.cache.readonly, all lower case, unlike the camel-case field
        // it fills.
        glsCacheConfig.setReadOnly(env.getProperty("addressing.cache.readonly", boolean.class, false));
        // poolNum defaults to 1, while the string fields above default to "".
        glsCacheConfig.setPoolNum(env.getProperty("addressing.cache.poolNum", int.class, 1));
        config.setCache(glsCacheConfig);
        return config;
    }

    /**
     * 加载配置文件里的日志相关配置
     */
    public LogConfig log() {
        // Unlike the other section readers this method is public, so it can be called on its own;
        // it reads only log.* keys.
        final LogConfig config = new LogConfig();
        config.setLogFile(env.getProperty("log.logFile", String.class, ""));
        config.setLogLevel(env.getProperty("log.logLevel", String.class, ""));
        config.setLogLevelUnixSocket(env.getProperty("log.logLevelUnixSocket", String.class, ""));
        config.setLogFileRootPath(env.getProperty("log.logFileRootPath", String.class, ""));
        config.setMaxSize(env.getProperty("log.maxSize", int.class, 0));
        config.setMaxDays(env.getProperty("log.maxDays", int.class, 0));
        config.setMaxBackups(env.getProperty("log.maxBackups", int.class, 0));
        // console defaults to true, unlike the other booleans in this loader; the strings default
        // to "" and the sizes to 0.
        config.setConsole(env.getProperty("log.console", boolean.class, true));

        final HashSet<String> maskRules = new HashSet<>();
        // Each of the six mask-rule lists uses the same index probing, stopping at the first
        // missing index.
        int index = 0;
        while (true) {
            final String maskRule = env.getProperty("log.maskRules[" + index + "]", String.class);
            if (maskRule == null) break;
            maskRules.add(maskRule);
            index++;
        }
        config.setMaskRules(maskRules);

        final HashSet<String> requestBodyMaskRules = new HashSet<>();
        // index must be reset before each list, or probing would start past the previous list's
        // length.
        index = 0;
        while (true) {
            final String requestMaskRule = env.getProperty("log.requestBodyMaskRules[" + index + "]", String.class);
            if (requestMaskRule == null) break;
            requestBodyMaskRules.add(requestMaskRule);
            index++;
        }
        config.setRequestBodyMaskRules(requestBodyMaskRules);

        final HashSet<String> responseBodyMaskRules = new HashSet<>();
        index = 0;
        while (true) {
            final String responseMaskRule = env.getProperty("log.responseBodyMaskRules[" + index + "]", String.class);
            if (responseMaskRule == null) break;
            responseBodyMaskRules.add(responseMaskRule);
            index++;
        }
        config.setResponseBodyMaskRules(responseBodyMaskRules);

        final HashSet<String> headerMaskRules = new HashSet<>();
        index = 0;
        while (true) {
            final String headerMaskRule = env.getProperty("log.headerMaskRules[" + index + "]", String.class);
            if (headerMaskRule == null) break;
            headerMaskRules.add(headerMaskRule);
            index++;
        }
        config.setHeaderMaskRules(headerMaskRules);

        final HashSet<String> requestHeaderMaskRules = new HashSet<>();
        index = 0;
        while (true) {
            final String requestHeaderMaskRule = env.getProperty("log.requestHeaderMaskRules[" + index + "]", String.class);
            if (requestHeaderMaskRule == null) break;
            requestHeaderMaskRules.add(requestHeaderMaskRule);
            index++;
        }
        config.setRequestHeaderMaskRules(requestHeaderMaskRules);

        final HashSet<String> responseHeaderMaskRules = new HashSet<>();
        index = 0;
        while (true) {
            final String responseHeaderMaskRule = env.getProperty("log.responseHeaderMaskRules[" + index + "]", String.class);
            if (responseHeaderMaskRule == null) break;
            responseHeaderMaskRules.add(responseHeaderMaskRule);
            index++;
        }
        config.setResponseHeaderMaskRules(responseHeaderMaskRules);
        return config;
    }

    /**
     * Returns the textual IP of the local host's address; any exception, such as an unresolvable
     * host name, yields "localhost" instead.
     */
    private String currentHost() {
        try {
            final InetAddress address = InetAddress.getLocalHost();
            return address.getHostAddress();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * Replaces every literal \$\ with $, e.g. "\$\{code}" becomes "${code}"; commons-lang3 returns
     * null for null input, so absent templates stay null.
     */
    private String removeTemplateEscapeCharacter(String origin) {
        return org.apache.commons.lang3.StringUtils.replace(origin, "\\$\\", "$");
    }
}
