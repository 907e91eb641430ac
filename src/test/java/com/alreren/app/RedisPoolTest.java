/*
 * Checks that the auto-configured StringRedisTemplate chooses a connection pool per call from the
 * thread's HandlerContext, by su and by topic id, and that a ConfigChangeEvent replaces the pools.
 * All pools point at the same local Redis on port 6379 and differ only in client name, which
 * pool() reads back through the template. The tests run in a fixed order because the second one
 * publishes new cache settings that would change the results of the first.
 */
package com.alreren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alreren.eventkit.common.config.CacheConfig;
import com.alreren.eventkit.common.config.CachePoolConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.cache.v1.repository.Repository;
import com.alreren.eventkit.kit.config.refresh.ConfigChangeEvent;
import com.alreren.eventkit.kit.contexts.HandlerContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

/** Job 17: cache.* pools behind Spring's RedisTemplate, routed by su and topic, rebuilt on refresh. */
@SpringBootTest(classes = RedisPoolTest.App.class, properties = {
        "cache.a.su=su1", "cache.a.default=true", "cache.a.name=pa", "cache.a.addr=127.0.0.1:6379",
        "cache.b.su=su1", "cache.b.name=pb", "cache.b.addr=localhost:6379", "cache.b.topics[0]=T1",
        "cache.c.su=su2", "cache.c.name=pc", "cache.c.addr=127.0.0.1:6379"})
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedisPoolTest {

    @SpringBootApplication
    @EnableKitSupports
    static class App {
    }

    @Autowired
    StringRedisTemplate template;
    @Autowired
    ServiceConfigsProperties config;
    // Needed to publish the ConfigChangeEvent inside the running app.
    @Autowired
    ConfigurableApplicationContext context;

    /** Returns the client name of the pool the template uses for this su and topic. */
    private String pool(String su, String topic) {
        Map<String, String> attributes = new HashMap<>();
        // The topic is stored under "id", the attribute the routing reads; pool() with a null
        // topic stores a null id.
        attributes.put("id", topic);
        HandlerContext handlerContext = HandlerContext.build().setSu(su);
        handlerContext.setTopicAttributes(attributes);
        HandlerContext.setContext(handlerContext);
        // CLIENT GETNAME runs on whichever connection the template selected, and the pool's name
        // setting is what comes back, e.g. pb for su1 with topic T1.
        String name = template.execute((RedisCallback<String>) RedisConnection::getClientName);
        // assertSame checks that the call left the context holding the very same attributes map
        // instead of replacing it.
        assertSame(attributes, HandlerContext.getContext().getTopicAttributes());
        return name;
    }

    @Test
    @Order(1)
    void routesBySuAndTopic() {
        // su1 with an unlisted topic falls back to its default pool pa, T1 is listed on b so it
        // gets pb, and su2 has only pc, so its T1 is served there.
        assertEquals("pa", pool("su1", "OTHER"));
        assertEquals("pb", pool("su1", "T1"));
        assertEquals("pc", pool("su2", "T1"));
        // Runs through the su2 context left by the last pool() call and shows the chosen pool
        // stores and returns data, not only a name.
        template.opsForValue().set("RedisPoolTest:key", "v1");
        assertEquals("v1", template.opsForValue().get("RedisPoolTest:key"));
    }

    // Builds a minimal CacheConfig: the topics become a set, empty when none are given, and the
    // pool settings are the defaults.
    private static CacheConfig cache(String su, String name, String addr, String... topics) {
        CacheConfig cacheConfig = new CacheConfig();
        cacheConfig.setSu(su);
        cacheConfig.setName(name);
        cacheConfig.setAddr(addr);
        cacheConfig.setTopics(new HashSet<>(Arrays.asList(topics)));
        cacheConfig.setCachePoolConfig(new CachePoolConfig());
        return cacheConfig;
    }

    @Test
    @Order(2)
    void refreshRebuildsPoolsAndUnknownSuFails() {
        // su1 keeps only its default, su2 moves to another address, su3 is new
        Map<String, CacheConfig> caches = new HashMap<>();
        // Reuses the existing a entry unchanged, so su1 keeps only its default pool and b, the T1
        // pool, is dropped.
        caches.put("a", config.getCache().get("a"));
        caches.put("c", cache("su2", "pc2", "localhost:6379"));
        caches.put("d", cache("su3", "pd", "127.0.0.1:6379"));
        ServiceConfigsProperties newConfig = new ServiceConfigsProperties();
        // Every other setting is copied over, so old and new properties differ only in the cache
        // map.
        BeanUtils.copyProperties(config, newConfig);
        newConfig.setCache(caches);
        // The event carries both the old and the new properties; the asserts below expect the
        // pools to be rebuilt by the time it returns.
        context.publishEvent(new ConfigChangeEvent(context, config, newConfig));

        // T1 no longer has a pool of its own in su1, so the default pa answers; su2 and su3 each
        // have one pool, used with a null topic.
        assertEquals("pa", pool("su1", "T1"));
        assertEquals("pc2", pool("su2", null));
        assertEquals("pd", pool("su3", null));
        // An su without a pool fails inside the template call; the ServiceException arrives as the
        // cause of a RuntimeException and its message quotes the su.
        RuntimeException e = assertThrows(RuntimeException.class, () -> pool("su9", null));
        assertEquals("Cannot found the Redis connection pool[su=su9]", ((ServiceException) e.getCause()).getErrorMsg());
        // addressing is not enabled here, so the v1 Repository was never started
        assertThrows(ServiceException.class, () -> Repository.getInstance().get("RedisPoolTest:key"));
    }
}
