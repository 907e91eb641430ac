/*
 * Process-wide cache facade: one eagerly built instance holds the Operator chosen by init and
 * forwards each cache call to it. init reads the addressing settings and may overwrite the cache
 * settings with values fetched from a server through SedClient. It then builds a ClusterOperator
 * or a SingletonOperator by cache type. init returns without an operator when addressing config is
 * missing or disabled, and every delegating method throws ServiceException until an operator
 * exists.
 */
package com.alreren.eventkit.kit.cache.v1.repository;

import com.alibaba.fastjson.JSON;
import com.alreren.eventkit.common.config.AddressingConfig;
import com.alreren.eventkit.common.config.ServiceConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.model.glsdlf.RedisResponse;
import com.alreren.eventkit.kit.cache.v1.Operator;
import com.alreren.eventkit.kit.cache.v1.cluster.ClusterOperator;
import com.alreren.eventkit.kit.cache.v1.singleton.SingletonOperator;
import com.alreren.eventkit.kit.utils.SpringContextUtil;
import com.alreren.eventkit.sed.client.SedClient;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Repository implements Operator {

    private static final Logger logger = LoggerFactory.getLogger(Repository.class);

    /**
     * Created when the class loads, before any operator exists, so it becomes usable only after
     * init.
     */
    private static final Repository instance = new Repository();

    /**
     * Null until init reaches its end; a later init replaces it.
     */
    private Operator operator;

    public static Repository getInstance() {
        return instance;
    }

    public void init(ServiceConfigsProperties serviceConfigsProperties) {

        if (null == serviceConfigsProperties.getAddressing()) {
            logger.info("Cannot found the config of addressing, skip init cache operator!");
            return;
        }

        AddressingConfig addressingConfig = serviceConfigsProperties.getAddressing();

        if (!addressingConfig.isEnable()) {
            logger.debug("addressing is disabled, skip init cache operator!");
            return;
        }

        // Remote sync runs only when it is requested and a cache section exists; otherwise the
        // local cache settings are used as they are.
        if (addressingConfig.isSyncConfigWithServer() && null != addressingConfig.getCache()) {
            // try to get the configs for addressing
            if (null == serviceConfigsProperties.getService()) {
                throw new ServiceException("SY99999999",
                        "Cannot found service config");
            }
            ServiceConfig serviceConfig = serviceConfigsProperties.getService();

            // Repository is created outside Spring, so SedClient is looked up from the context
            // here.
            SedClient sedClient = SpringContextUtil.getBean(SedClient.class);

            Message requestMessage = new Message();
            Map<String, String> topicAttributes = new HashMap<>();
            // The destination is addressed by the service's org, wks, env and su, plus the
            // configured server topic ID.
            topicAttributes.put("type", "TRN");
            topicAttributes.put("dstOrg", serviceConfig.getOrg());
            topicAttributes.put("dstWks", serviceConfig.getWks());
            topicAttributes.put("dstEnv", serviceConfig.getEnv());
            topicAttributes.put("dstSu", serviceConfig.getSu());
            topicAttributes.put("id", addressingConfig.getTopicIDOfServer());
            requestMessage.setTopicAttribute(topicAttributes);

            // Synchronous call with a timeout argument of 30000; the reply body is parsed as JSON
            // into a RedisResponse.
            Message responseMessage = sedClient.syncCall(requestMessage, 30000);
            RedisResponse redisResponse = JSON.parseObject(responseMessage.getBody(),
                    RedisResponse.class);
            // A non-zero errorCode aborts init with the server's message formatted in, so no new
            // operator is built.
            if (0 != redisResponse.getErrorCode()) {
                throw new ServiceException("SY99999999",
                        "Failed to get cache config, error:%s", redisResponse.getErrorMsg());
            }
            if (null == redisResponse.getResponse()) {
                throw new ServiceException("SY99999999",
                        "Cannot get response from GLS server");
            }
            // The fetched values overwrite the shared cache config in place, so the operator built
            // below, and any other holder of this AddressingConfig, see the server's settings.
            addressingConfig.getCache().setType(redisResponse.getResponse().getType());
            addressingConfig.getCache().setAddr(redisResponse.getResponse().getAddr());
            addressingConfig.getCache().setPassword(redisResponse.getResponse().getPassword());
            addressingConfig.getCache().setReadOnly(redisResponse.getResponse().isReadonly());
            addressingConfig.getCache().setPoolNum(redisResponse.getResponse().getPoolnum());
        }

        // Only the type "cluster", in any letter case, selects ClusterOperator; any other value,
        // including null, falls through to SingletonOperator.
        if ("cluster".equalsIgnoreCase(addressingConfig.getCache().getType())) {
            this.operator = new ClusterOperator(addressingConfig);
        } else {
            this.operator = new SingletonOperator(addressingConfig);
        }
    }

    @Override
    public void set(String key, Object value, Duration duration) {
        // All four delegates share this guard, so a call before a successful init fails with
        // ServiceException instead of a NullPointerException.
        if (null == operator) {
            throw new ServiceException("SY99999999",
                    "The operator doesn't have initialized, cannot set value into cache.");
        }
        this.operator.set(key, value, duration);
    }

    @Override
    public String get(String key) {
        if (null == operator) {
            throw new ServiceException("SY99999999",
                    "The operator doesn't have initialized, cannot get value from cache.");
        }
        return this.operator.get(key);
    }

    @Override
    public String hget(String key, String field) {
        if (null == operator) {
            throw new ServiceException("SY99999999",
                    "The operator doesn't have initialized, cannot hget value from cache.");
        }
        return this.operator.hget(key, field);
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        if (null == operator) {
            throw new ServiceException("SY99999999",
                    "The operator doesn't have initialized, cannot hgetAll value from cache.");
        }
        return this.operator.hgetAll(key);
    }

}
