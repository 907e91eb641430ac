/*
 * Writes and reads string values in Redis through a single Lettuce connection that the constructor
 * opens once. Every operation gets that shared connection's synchronous command set, so each call
 * blocks until Redis replies. Values are stored as their toString() form.
 */
package com.alreren.eventkit.kit.cache.v1.singleton;

import com.alreren.eventkit.common.config.AddressingConfig;
import com.alreren.eventkit.kit.cache.v1.Operator;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.time.Duration;
import java.util.Map;

import org.springframework.util.StringUtils;

public class SingletonOperator implements Operator {

    StatefulRedisConnection<String, String> connect;

    public SingletonOperator(AddressingConfig addressingConfig) {

        String uri = "";
        if (StringUtils.isEmpty(addressingConfig.getCache().getPassword())) {
            uri = "redis://" + addressingConfig.getCache().getAddr();
        } else {
            uri = "redis://" + addressingConfig.getCache().getPassword() + "@" + addressingConfig.getCache().getAddr();
        }
        RedisClient redisClient = RedisClient.create(RedisURI.create(uri));
        // The connection opened here is kept for the object's lifetime and reused by all four
        // operations.
        connect = redisClient.connect();
    }

    @Override
    public void set(String key, Object value, Duration expiration) {
        // value must be non-null, because its toString() result is what gets stored.
        RedisCommands<String, String> commands = connect.sync();
        // A zero expiration stores the key with no TTL. Otherwise it is sent in milliseconds, so
        // 1500 ms becomes PX 1500.
        if (!expiration.isZero()) {
            SetArgs setArgs = new SetArgs();
            setArgs.px(expiration.toMillis());
            commands.set(key, value.toString(), setArgs);
        } else {
            commands.set(key, value.toString());
        }
    }

    @Override
    public String get(String key) {
        RedisCommands<String, String> commands = connect.sync();
        // Returns null when the key does not exist.
        return  commands.get(key);
    }

    @Override
    public String hget(String key, String field) {
        RedisCommands<String, String> commands = connect.sync();
        return  commands.hget(key, field);
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        RedisCommands<String, String> commands = connect.sync();
        return commands.hgetall(key);
    }
}
