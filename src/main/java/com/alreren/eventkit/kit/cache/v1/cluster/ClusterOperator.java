/*
 * Backs the Operator contract with one Lettuce Redis Cluster connection, opened in the constructor
 * and reused by every call. Each method takes the synchronous command API from that connection, so
 * calls block until Redis answers. Values are stored in their toString form.
 */
package com.alreren.eventkit.kit.cache.v1.cluster;

import com.alreren.eventkit.common.config.AddressingConfig;
import com.alreren.eventkit.kit.cache.v1.Operator;

import io.lettuce.core.RedisURI;
import io.lettuce.core.SetArgs;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.sync.RedisClusterCommands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClusterOperator implements Operator {


    /**
     * One shared connection for all methods; Lettuce routes each command to the node that owns the
     * key's slot.
     */
    StatefulRedisClusterConnection<String, String> clusterConnect;

    public ClusterOperator(AddressingConfig addressingConfig) {
        List<RedisURI> list = new ArrayList<>();
        // The address is a comma-separated host:port list; for example "host1:7000,host2:7000"
        // gives two seed URIs.
        String[] addressArray = addressingConfig.getCache().getAddr().split(",");
        for (String address : addressArray) {
            // Every entry gets the redis scheme prepended, so entries must be plain host:port
            // without their own scheme.
            list.add(RedisURI.create("redis://" + address));
        }
        RedisClusterClient redisClusterClient = RedisClusterClient.create(list);
        // Connecting in the constructor means construction fails when no seed node can be reached.
        clusterConnect = redisClusterClient.connect();
    }

    @Override
    public void set(String key, Object value, Duration expiration) {
        RedisClusterCommands<String, String> clusterCommands = clusterConnect.sync();
        // A zero duration stores the key with no expiry. Any other duration sets PX in
        // milliseconds, so 1500 ms stays 1500 ms. expiration must not be null.
        if (!expiration.isZero()) {
            SetArgs setArgs = new SetArgs();
            setArgs.px(expiration.toMillis());
            clusterCommands.set(key, value.toString(), setArgs);
        } else {
            clusterCommands.set(key, value.toString());
        }
    }

    @Override
    public String get(String key) {
        RedisClusterCommands<String, String> clusterCommands = clusterConnect.sync();
        // Returns null when the key is absent, as Redis GET does.
        return clusterCommands.get(key);
    }

    @Override
    public String hget(String key, String field) {
        RedisClusterCommands<String, String> clusterCommands = clusterConnect.sync();
        return clusterCommands.hget(key, field);
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        RedisClusterCommands<String, String> clusterCommands = clusterConnect.sync();
        // An absent key yields an empty map, not null.
        return clusterCommands.hgetall(key);
    }
}
