/*
 * Needs MariaDB on 3306 and PostgreSQL on 5432, reachable without a password. The @BeforeAll step
 * recreates four databases, each with a table t whose single row holds that database's name, so
 * reading t shows which pool served the query. read binds a HandlerContext with su and topic id to
 * the thread and queries through JdbcTemplate. Methods run in @Order because each later step
 * depends on the pools the earlier ones left.
 */
package com.alreren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alreren.eventkit.common.config.DBConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.config.refresh.ConfigChangeEvent;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.db.model.DynamicDataSource;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * db.* entries: su A on MariaDB (type mysql), su B on PostgreSQL, each with a default and a topic
 * entry; db.nosu has no su and must not stop the start.
 */
@SpringBootTest(classes = DynamicDataSourceTest.App.class, properties = {"callbackPort=18401", "port=6401", "serverAddress=http://127.0.0.1:18402",
        "db.a1.type=mysql", "db.a1.su=suA", "db.a1.default=true", "db.a1.addr=127.0.0.1:3306",
        "db.a1.user=root", "db.a1.database=kit6_a", "db.a1.pool.maxIdleConns=2",
        "db.a2.type=mysql", "db.a2.su=suA", "db.a2.topics[0]=TA", "db.a2.addr=127.0.0.1:3306",
        "db.a2.user=root", "db.a2.database=kit6_a_t", "db.a2.pool.maxIdleConns=2",
        "db.b1.type=postgres", "db.b1.su=suB", "db.b1.default=true", "db.b1.addr=127.0.0.1:5432",
        "db.b1.user=postgres", "db.b1.database=kit6_b", "db.b1.pool.maxIdleConns=2",
        "db.b2.type=postgres", "db.b2.su=suB", "db.b2.topics[0]=TB", "db.b2.addr=127.0.0.1:5432",
        "db.b2.user=postgres", "db.b2.database=kit6_b_t", "db.b2.pool.maxIdleConns=2",
        "db.nosu.type=mysql", "db.nosu.addr=127.0.0.1:3306", "db.nosu.user=root",
        "db.nosu.database=kit6_a", "db.nosu.pool.maxIdleConns=2"})
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DynamicDataSourceTest {

    @SpringBootApplication
    @EnableKitSupports
    static class App {
    }

    /**
     * app.toml's values come first in the environment, so this test's own ports go in ahead of them.
     */
    @Autowired
    DynamicDataSource dataSource;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    ServiceConfigsProperties config;
    @Autowired
    ConfigurableApplicationContext context;

    @BeforeAll
    static void createDatabases() throws SQLException {
        // The admin databases mysql and postgres must exist; each connects as the given user with
        // a null password.
        create("jdbc:mysql://127.0.0.1:3306/", "root", "mysql", "kit6_a", "kit6_a_t");
        create("jdbc:postgresql://127.0.0.1:5432/", "postgres", "postgres", "kit6_b", "kit6_b_t");
    }

    /**
     * Each database gets table t with one row holding the database's name.
     */
    static void create(String server, String user, String adminDb, String... dbs) throws SQLException {
        // Dropping and recreating on every run means each run starts from empty databases.
        for (String db : dbs) {
            try (Connection c = DriverManager.getConnection(server + adminDb, user, null); Statement s = c.createStatement()) {
                s.execute("DROP DATABASE IF EXISTS " + db);
                s.execute("CREATE DATABASE " + db);
            }
            try (Connection c = DriverManager.getConnection(server + db, user, null); Statement s = c.createStatement()) {
                s.execute("CREATE TABLE t (v VARCHAR(20))");
                // Each table gets exactly one row, which queryForObject in read relies on.
                try (PreparedStatement p = c.prepareStatement("INSERT INTO t (v) VALUES (?)")) {
                    p.setString(1, db);
                    p.executeUpdate();
                }
            }
        }
    }

    /** Reads t in a handler-thread context for su and topic id. */
    String read(String su, String topic) {
        HandlerContext context = new HandlerContext().setSu(su);
        context.setTopicAttributes(Collections.singletonMap("id", topic));
        // The context is bound to this thread; removing it in finally stops a failed query from
        // leaking routing state into the next read.
        HandlerContext.setContext(context);
        try {
            return jdbc.queryForObject("SELECT v FROM t", String.class);
        } finally {
            HandlerContext.removeContext();
        }
    }

    @Order(1)
    @ParameterizedTest
    @CsvSource({"suA, TA, kit6_a, kit6_a_t", "suB, TB, kit6_b, kit6_b_t"})
    void routesBySuAndTopic(String su, String topic, String suDb, String topicDb) {
        // A topic id with no entry of its own falls back to the su's default entry.
        assertEquals(suDb, read(su, "other"));
        // A matching topic id selects the topic entry instead of the default.
        assertEquals(topicDb, read(su, topic));
        // maxLifeValue is in seconds (default 540)
        assertEquals(540_000, ((HikariDataSource) dataSource.getDataSource(su, topic)).getMaxLifetime());
    }

    @Order(2)
    @Test
    void unknownSuAndUnknownTypeFail() {
        // An su with no entry at all throws, and the message is checked word for word.
        ServiceException e = assertThrows(ServiceException.class, () -> read("nope", "other"));
        assertEquals("Cannot found the DB connection pool[su=nope]", e.getMessage());

        // Because of the per-entry copies, editing next's a1 leaves the live config's entry
        // untouched.
        ServiceConfigsProperties next = copy(config);
        next.getDb().get("a1").setType("foo");
        // publishEvent calls the listener here and passes its exception through.
        e = assertThrows(ServiceException.class,
                () -> context.publishEvent(new ConfigChangeEvent(context, config, next)));
        assertEquals("Unsupported database type: foo", e.getMessage());
        // After the rejected refresh, suA's existing pool still serves queries.
        assertEquals("kit6_a", read("suA", "other"));
    }

    /** Removes su A's topic entry, changes su B's default database and adds su C. */
    @Order(3)
    @Test
    void refreshAddsChangesAndRemovesEntries() {
        // Kept from before the refresh so the test can check afterwards that the dropped entry's
        // pool was closed.
        HikariDataSource removed = (HikariDataSource) dataSource.getDataSource("suA", "TA");
        ServiceConfigsProperties next = copy(config);
        next.getDb().remove("a2");
        next.getDb().get("b1").setDatabase("kit6_b_t");
        DBConfig c1 = copy(next.getDb().get("a1"));
        c1.setSu("suC");
        c1.setDatabase("kit6_a_t");
        next.getDb().put("c1", c1);

        context.publishEvent(new ConfigChangeEvent(context, config, next));

        // With a2 gone, TA falls back to suA's default, kit6_a.
        assertEquals("kit6_a", read("suA", "TA"));
        // The removed entry's Hikari pool must be closed, not just forgotten.
        assertTrue(removed.isClosed());
        // b1 now points at kit6_b_t, and the TB topic entry already did, so both reads return
        // kit6_b_t.
        assertEquals("kit6_b_t", read("suB", "other"));
        assertEquals("kit6_b_t", read("suB", "TB"));
        // suC, added only by the refresh, routes without a restart.
        assertEquals("kit6_a_t", read("suC", "other"));
    }

    // Copies the top-level bean, then builds a new db map of copied DBConfig values, so removing,
    // adding or editing entries in next leaves config alone. Other nested objects stay shared.
    static ServiceConfigsProperties copy(ServiceConfigsProperties config) {
        ServiceConfigsProperties next = new ServiceConfigsProperties();
        BeanUtils.copyProperties(config, next);
        Map<String, DBConfig> db = new HashMap<>();
        config.getDb().forEach((name, dbConfig) -> db.put(name, copy(dbConfig)));
        next.setDb(db);
        return next;
    }

    // A flat property copy: nested values such as the topics list stay shared with the source.
    static DBConfig copy(DBConfig dbConfig) {
        DBConfig next = new DBConfig();
        BeanUtils.copyProperties(dbConfig, next);
        return next;
    }
}
