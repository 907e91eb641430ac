/*
 * Starts three local redis-server processes in cluster mode, joins them into one cluster with
 * redis-cli, and runs the kit's Redis access against it. The cache.k pool lists only two of the
 * nodes and addressing.cache lists all three, so the StringRedisTemplate and the v1 Repository
 * must find the rest of the cluster from those seeds. The template writes hashes that the
 * Repository reads, and the reverse, which shows both reach the same data. A separate test builds
 * a connection factory by hand from a seed list whose last node is not running. The processes and
 * their temporary directory are removed after all tests.
 */
package com.alreren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alreren.eventkit.common.config.CacheConfig;
import com.alreren.eventkit.common.config.CachePoolConfig;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.cache.v1.repository.Repository;
import com.alreren.eventkit.kit.cache.v2.creator.LettuceRedisConnectionFactoryCreator;
import com.alreren.eventkit.kit.contexts.HandlerContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.FileSystemUtils;

/** Jobs 17 and 18 against a three-node Redis cluster started here: a cache.* pool and the v1 Repository. */
@SpringBootTest(classes = RedisClusterTest.App.class, properties = {
        "cache.k.su=su1", "cache.k.name=pk", "cache.k.addr=127.0.0.1:30001,127.0.0.1:30002",
        "addressing.enable=true", "addressing.cache.type=cluster",
        "addressing.cache.addr=127.0.0.1:30001,127.0.0.1:30002,127.0.0.1:30003"})
class RedisClusterTest {

    @SpringBootApplication
    @EnableKitSupports
    static class App {
    }

    // Each launched server process, destroyed after all tests.
    static final List<Process> nodes = new ArrayList<>();
    static Path dir;

    // Runs a command to completion and returns its combined output; the output is read in full
    // before waitFor, and the exit code is ignored, so callers judge success only by the text.
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    @BeforeAll
    static void startCluster() throws Exception {
        dir = Files.createTempDirectory("redis-cluster");
        for (int port = 30001; port <= 30003; port++) {
            // Each node gets its own port, a cluster bus port ten above it (30001 uses 30011), its
            // own nodes file and log in the temp directory, and no persistence, so no state
            // carries over between runs.
            nodes.add(new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1",
                    "--cluster-enabled", "yes", "--cluster-port", "" + (port + 10), "--cluster-config-file",
                    "nodes-" + port + ".conf", "--save", "", "--appendonly", "no", "--dir", dir.toString())
                    .redirectErrorStream(true).redirectOutput(new File(dir.toFile(), port + ".log")).start());
        }
        // Waits at most 50 × 100 ms = 5 s for the last node to answer PONG; running out of tries
        // does not fail here.
        for (int i = 0; i < 50 && !run("redis-cli", "-p", "30003", "ping").contains("PONG"); i++) {
            Thread.sleep(100);
        }
        // Shares the slots among the three nodes as masters; --cluster-yes accepts the proposed
        // layout without a prompt.
        run("redis-cli", "--cluster", "create", "127.0.0.1:30001", "127.0.0.1:30002", "127.0.0.1:30003", "--cluster-yes");
        // Polls at most 100 × 100 ms = 10 s until node 30001 reports cluster_state:ok.
        for (int i = 0; i < 100 && !run("redis-cli", "-p", "30001", "cluster", "info").contains("cluster_state:ok"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopCluster() {
        nodes.forEach(Process::destroy);
        FileSystemUtils.deleteRecursively(dir.toFile());
    }

    @Autowired
    StringRedisTemplate template;

    @Test
    void poolAndRepositoryUseTheCluster() {
        // The template picks its pool from the su in the thread's HandlerContext, so su1 selects
        // cache.k; the topic attributes are an empty map.
        HandlerContext handlerContext = HandlerContext.build().setSu("su1");
        handlerContext.setTopicAttributes(new HashMap<>());
        HandlerContext.setContext(handlerContext);
        // Writes hashes ha, hb and hc, each holding field f with its own letter; the Repository
        // reads two of them back below.
        for (String key : new String[]{"a", "b", "c"}) {
            template.opsForHash().put("h" + key, "f", key);
        }

        Repository repository = Repository.getInstance();
        // Duration.ZERO stores k1 without expiry, which getExpire reports as -1, and the int 42
        // reads back as the string "42".
        repository.set("k1", 42, Duration.ZERO);
        repository.set("k2", "v2", Duration.ofSeconds(60));
        assertEquals("42", repository.get("k1"));
        // k2 was written through the Repository and is read through the cache.k pool, so both
        // clients reach the same cluster.
        assertEquals("v2", template.opsForValue().get("k2"));
        assertEquals(-1L, template.getExpire("k1"));
        assertEquals(Map.of("f", "c"), repository.hgetAll("hc"));
        assertEquals("a", repository.hget("ha", "f"));
        // A missing key gives null rather than an exception.
        assertNull(repository.get("missing"));
    }

    @Test
    void everyClusterNodeOfOneHostIsASeed() {
        // the last node listed is down; the others still lead to the cluster
        CacheConfig cacheConfig = new CacheConfig();
        cacheConfig.setName("seeds");
        cacheConfig.setAddr("127.0.0.1:30001,127.0.0.1:30002,127.0.0.1:30009");
        cacheConfig.setCachePoolConfig(new CachePoolConfig());
        // The factory is built directly from the CacheConfig without the Spring context, and
        // destroyed in finally so its connections are released even if ping fails.
        LettuceConnectionFactory factory = (LettuceConnectionFactory) new LettuceRedisConnectionFactoryCreator()
                .createRedisConnectionFactory(cacheConfig);
        try {
            assertEquals("PONG", factory.getConnection().ping());
        } finally {
            factory.destroy();
        }
    }
}
