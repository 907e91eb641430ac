/*
 * Runs an app with addressing enabled against a local Redis on port 6379, checks the v1
 * Repository's value and hash operations, then drives an addressed call in-process through the
 * Executor. The outer handler calls the inner one by topic type and event id and copies the
 * request fields into headers; the inner handler reports the dstSu the call was addressed to. A
 * separate Lettuce connection writes and checks the Redis data the kit reads, so each test seeds
 * its own keys before asserting.
 */
package com.alreren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.cache.v1.repository.Repository;
import com.alreren.eventkit.kit.client.mesh.DefaultRequest;
import com.alreren.eventkit.kit.handler.BaseHandler;
import com.alreren.eventkit.kit.server.Executor;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;

/** Job 18: addressing.enable starts the v1 Repository on addressing.cache.*, and ADDRESSING finds the SU in Redis. */
@SpringBootTest(classes = {RepositoryAddressingTest.App.class, RepositoryAddressingTest.Handlers.class}, properties = {
        "addressing.enable=true", "addressing.cache.addr=127.0.0.1:6379", "addressing.topicSuTitle=RATest:topicSu"})
class RepositoryAddressingTest {

    @SpringBootApplication
    @EnableKitSupports
    static class App {
    }

    @EventHandler
    public static class Handlers extends BaseHandler {
        /** Calls addrInner (handled by this process) with the element headers named in the request. */
        @Router(eventID = "addrOuter")
        public Map<?, ?> outer(Map<String, String> body) {
            DefaultRequest request = DefaultRequest.build().setBody(body);
            request.requestOptions().setTopicType("TRN").setEventID("addrInner");
            // Each request field becomes a header key, so _GLS_ELEMENT_TYPE and _GLS_ELEMENT_ID
            // reach the addressing step of the inner call; an empty body adds none.
            body.forEach(request.requestOptions()::addKeyToHeader);
            // syncCalls sends the request and response() gives the decoded Map, which becomes the
            // outer handler's reply.
            return syncCalls(request, Map.class).response();
        }

        @Router(eventID = "addrInner")
        public Map<String, String> inner(Map<String, String> body) {
            // String.valueOf turns a missing dstSu into the text "null" rather than failing.
            return Map.of("dstSu", String.valueOf(getTopicAttributes().get("dstSu")));
        }
    }

    @Autowired
    Executor executor;

    // Opened once when the class loads and used only by the tests, apart from the kit's own
    // connections, to seed and inspect keys.
    private static final RedisCommands<String, String> redis = RedisClient.create("redis://127.0.0.1:6379").connect().sync();

    @Test
    void repositoryOperations() {
        Repository repository = Repository.getInstance();
        // Duration.ZERO stores the key without expiry, so its ttl is -1, while the 60 s key has a
        // positive ttl.
        repository.set("RATest:plain", 7, Duration.ZERO);
        repository.set("RATest:ttl", "v", Duration.ofSeconds(60));
        // Seeded directly so that the Repository's hash reads are checked against data it did not
        // write.
        redis.hset("RATest:hash", Map.of("f1", "a", "f2", "b"));

        assertEquals("7", repository.get("RATest:plain"));
        assertEquals(-1L, redis.ttl("RATest:plain"));
        assertTrue(redis.ttl("RATest:ttl") > 0);
        assertEquals("b", repository.hget("RATest:hash", "f2"));
        assertEquals(Map.of("f1", "a", "f2", "b"), repository.hgetAll("RATest:hash"));
        assertNull(repository.get("RATest:missing"));
        // A missing field, like a missing key, gives null.
        assertNull(repository.hget("RATest:hash", "missing"));
    }

    private String call(String body) {
        // Builds the inbound message by hand: type TRN and id addrOuter select the outer handler,
        // app properties start empty and the JSON body goes in as UTF-8 bytes.
        Message message = new Message();
        Map<String, String> topic = new HashMap<>();
        topic.put("type", "TRN");
        topic.put("id", "addrOuter");
        message.setTopicAttribute(topic);
        message.setAppProps(new HashMap<>());
        message.setBody(body.getBytes(StandardCharsets.UTF_8));
        // execute runs the message through the handlers without a network hop, and the reply body
        // is read back as UTF-8 text so tests can match on it.
        return new String(executor.execute(message).getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void addressedCallFindsTheSu() {
        // Records the topic's SU type: in the hash named by addressing.topicSuTitle, field
        // org1.wks1.dev.TRN.addrInner holds ACT.
        redis.hset("RATest:topicSu", "org1.wks1.dev.TRN.addrInner", "ACT");
        // The element key is built from the same org1.wks1.dev prefix, the element type ACC twice
        // and the id 1001; its field ACT, the SU type above, holds su7.
        redis.hset("CIF.org1.wks1.dev.ACC.ACC.1001", "ACT", "su7");

        String element = "{\"_GLS_ELEMENT_TYPE\":\"ACC\",\"_GLS_ELEMENT_ID\":\"1001\"}";
        // With both element headers set, addressing resolves su7, which the inner handler reports
        // as dstSu.
        assertTrue(call(element).contains("\"dstSu\":\"su7\""));
        // without an element type the current SU (service.su) is kept
        assertTrue(call("{}").contains("\"dstSu\":\"su1\""));
        // no SU type recorded for the topic: the call fails
        redis.hdel("RATest:topicSu", "org1.wks1.dev.TRN.addrInner");
        // Once the SU type field is gone the addressed call fails, and the failure text comes back
        // in the reply body rather than as an exception.
        assertTrue(call(element).contains("Failed to get SU type"));
    }
}
