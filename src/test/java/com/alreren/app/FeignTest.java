/*
 * Boots a Spring Boot app with kit support and two Feign clients, then exercises it two ways: over
 * HTTP to its own /v1/feign/call route on port 6801, whose handler makes the Feign call and turns
 * any FeignException into a reply map, and directly through the injected clients. A JDK HttpServer
 * on port 18803 is started before the tests and stopped after them. It stands in both for
 * serverAddress and for the Ribbon server list of feignPlain. MARKS and TIMEOUTS are static lists
 * that the interceptor and the server append to and the tests read back, so their contents depend
 * on which tests have run.
 */
package com.alreren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.annotation.DownStream;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.interceptor.Interceptor;
import com.netflix.hystrix.HystrixCommandMetrics;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolMetrics;
import com.sun.net.httpserver.HttpServer;

import feign.FeignException;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * Feign clients in an app: @DownStream methods for events this app handles (run locally) or not
 * (posted to serverAddress, here a JDK HttpServer that answers 503), a plain load-balanced call to
 * the same HttpServer, and Hystrix settings from downstream.feignPlain.circuitBreaker.
 */
@SpringBootTest(classes = FeignTest.App.class, properties = {"callbackPort=18801", "port=6801", "serverAddress=http://127.0.0.1:18803",
        "downstream.feignEcho.eventType=TRN", "downstream.feignEcho.eventId=feignEcho",
        "downstream.feignFail.eventType=TRN", "downstream.feignFail.eventId=feignFail",
        "downstream.feignRemote.eventType=TRN", "downstream.feignRemote.eventId=feignElsewhere",
        "service.skipRemoteCallInterceptors[0]=feign-absent",
        "downstream.feignPlain.circuitBreaker.enable=true",
        "downstream.feignPlain.circuitBreaker.maxConcurrentRequests=4",
        "downstream.feignPlain.circuitBreaker.requestVolumeThreshold=3",
        "downstream.feignPlain.circuitBreaker.sleepWindowMilliseconds=4000",
        "downstream.feignPlain.circuitBreaker.errorPercentThreshold=40"})
class FeignTest {

    // Feign scanning is limited to the two nested client interfaces, and the handler class is
    // brought in with @Import.
    @SpringBootApplication
    @EnableKitSupports
    @EnableFeignClients(clients = {Calls.class, Plain.class})
    @Import(Handlers.class)
    static class App {
        // Registers an interceptor under the name FEIGN-MARK that appends "pre" and "post" to
        // MARKS; only the echo downstream lists it, so MARKS shows whether and in what order its
        // hooks ran.
        @Bean
        Interceptor feignMark() {
            return new Interceptor() {
                public void preHandle(Message request) { MARKS.add("pre"); }
                public void postHandle(Message request, Message response) { MARKS.add("post"); }
                public String name() { return "FEIGN-MARK"; }
            };
        }
    }

    /** app.toml's values come first in the environment, so this test's own ports go in ahead of them. */
    static final List<String> MARKS = new CopyOnWriteArrayList<>();
    // Holds the timeout header of each request the HttpServer gets on /v1/send-request-reply-msg,
    // the path a call to feignElsewhere reaches; errorPaths expects exactly one entry.
    static final List<String> TIMEOUTS = new CopyOnWriteArrayList<>();

    // Each method names a serviceKey that is looked up in the downstream.<key>.* properties;
    // feignNone has no such properties, which errorPaths uses to check the refusal.
    @FeignClient(name = "feignLocal")
    interface Calls {
        /**
         * Three interceptors are named; FEIGN-ABSENT appears in lower case in
         * service.skipRemoteCallInterceptors, and only FEIGN-MARK's hooks are recorded in MARKS.
         */
        @DownStream(serviceKey = "feignEcho", interceptors = {"CLIENT-RECEIVE", "FEIGN-MARK", "FEIGN-ABSENT"})
        @PostMapping("/echo")
        Map echo(Map<String, String> request);

        /**
         * Routed to Handlers.fail, which always throws, so every call ends in a FeignException
         * whose cause carries the kit error.
         */
        @DownStream(serviceKey = "feignFail")
        @PostMapping("/fail")
        Map fail(Map<String, String> request);

        @DownStream(serviceKey = "feignRemote")
        @PostMapping("/remote")
        Map remote(Map<String, String> request);

        @DownStream(serviceKey = "feignNone")
        @PostMapping("/none")
        Map none(Map<String, String> request);
    }

    // A plain Feign client without @DownStream: the service name feignPlain selects both the
    // Ribbon server list and the downstream.feignPlain.circuitBreaker settings.
    @FeignClient(name = "feignPlain")
    interface Plain {
        @GetMapping("/plain/{name}")
        String hello(@PathVariable("name") String name);
    }

    @EventHandler
    public static class Handlers {
        /**
         * The same client the test injects; calling it from inside a handler lets call() catch the
         * FeignException and turn it into an ordinary reply.
         */
        @Autowired
        Calls calls;

        @Router(eventID = "feignEcho")
        public Map<String, String> echo(Map<String, String> request) {
            // Copies the request so the reply carries every incoming field, then adds to1 from the
            // _TO1 request header; with no timeout configured this is 30000.
            Map<String, String> reply = new HashMap<>(request);
            reply.put("to1", HandlerContext.getContext().getRequestHeader().get("_TO1"));
            return reply;
        }

        @Router(eventID = "feignFail")
        public Map<String, String> fail(Map<String, String> request) {
            // The code 100100 and the message "no such " plus the name are what errorPaths looks
            // for in the caller's reply.
            throw new ServiceException("100100", "no such " + request.get("name"));
        }

        /** Makes the call named by "op" and reports a Feign error's status and kit cause. */
        @Router(eventID = "feignCall", handlePost = "/v1/feign/call")
        public Map call(Map<String, String> request) {
            try {
                String op = request.get("op");
                // Any op other than echo or fail, a missing op included, goes to remote.
                return "echo".equals(op) ? calls.echo(request) : "fail".equals(op) ? calls.fail(request) : calls.remote(request);
            } catch (FeignException e) {
                // Map.of gives an immutable map, so it is copied into a HashMap before code and
                // msg can be added; status is the HTTP status Feign saw, 503 for the remote call.
                Map<String, Object> reply = new HashMap<>(Map.of("status", e.status()));
                // Only a ServiceException cause adds code and msg; any other Feign failure replies
                // with the status alone.
                if (e.getCause() instanceof ServiceException cause) {
                    reply.put("code", cause.getErrorCode());
                    reply.put("msg", cause.getErrorMsg());
                }
                return reply;
            }
        }
    }

    // Shared by all tests in the class and stopped once after the last one.
    static HttpServer target;

    /**
     * The plain target answers "hi <name>"; the sidecar path answers 503. Ribbon reads its server
     * list through Archaius, which holds the first app's environment in this JVM, so the list is a
     * system property.
     */
    @BeforeAll
    static void startTarget() throws Exception {
        // Set as a JVM-wide system property so that it is in place before the first call through
        // Plain; 18803 matches the port in serverAddress.
        System.setProperty("feignPlain.ribbon.listOfServers", "127.0.0.1:18803");
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 18803), 0);
        // One handler serves every path: the body is "hi " plus the path with "/plain/" removed,
        // e.g. /plain/ann gives "hi ann"; only /plain/ paths get 200, everything else gets 503.
        target.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean plain = path.startsWith("/plain/");
            if (path.equals("/v1/send-request-reply-msg")) {
                TIMEOUTS.add(exchange.getRequestHeaders().getFirst("timeout"));
            }
            byte[] body = ("hi " + path.replace("/plain/", "")).getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front as the content length, so the exchange is closed
            // only after all bytes are written.
            exchange.sendResponseHeaders(plain ? 200 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        target.start();
    }

    @AfterAll
    static void stopTarget() {
        target.stop(0);
    }

    @Autowired
    Calls calls;
    @Autowired
    Plain plain;
    @Autowired
    ServiceConfigsProperties config;

    // Posts raw JSON to the app's own route and returns the body whatever the status, so error
    // replies can be inspected as text.
    static String call(String json) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:6801/v1/feign/call"))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Interceptors run (one skipped by skipRemoteCallInterceptors); no timeout set sends the 30 s default. */
    @Test
    void downStreamCallRunsLocally() throws Exception {
        String reply = call("{\"op\":\"echo\",\"name\":\"ann\"}");
        // name survives the round trip because the handler copies the request, and to1 shows the
        // default timeout of 30000 ms reached the handler as a header.
        assertTrue(reply.contains("\"name\":\"ann\"") && reply.contains("\"to1\":\"30000\""), reply);
        // Exact equality holds because only the echo downstream lists FEIGN-MARK and only this
        // test calls it; a second call or a skipped hook would change the list.
        assertEquals(List.of("pre", "post"), MARKS);
    }

    @Test
    void plainCallGoesThroughHystrixWithDownstreamSettings() {
        // This call creates the Hystrix command, so its metrics exist for the lookup below.
        assertEquals("hi ann", plain.hello("ann"));
        // Finds the command's metrics by group name feignPlain; orElseThrow fails the test if no
        // such command has run.
        HystrixCommandProperties properties = HystrixCommandMetrics.getInstances().stream()
                .filter(m -> "feignPlain".equals(m.getCommandGroup().name())).findFirst().orElseThrow().getProperties();
        assertEquals(3, properties.circuitBreakerRequestVolumeThreshold().get());
        assertEquals(4000, properties.circuitBreakerSleepWindowInMilliseconds().get());
        assertEquals(40, properties.circuitBreakerErrorThresholdPercentage().get());
        // maxConcurrentRequests=4 becomes the core size of the Hystrix thread pool keyed by the
        // same name.
        assertEquals(4, HystrixThreadPoolMetrics.getInstance(HystrixThreadPoolKey.Factory.asKey("feignPlain"))
                .getProperties().coreSize().get());
    }

    /**
     * A downstream error reaches the caller as Feign's DecodeException around the kit's
     * ServiceException; a non-200 reply to a mesh call keeps its status; an unknown key is refused.
     */
    @Test
    void errorPaths() throws Exception {
        // The handler's ServiceException comes back as the cause of the FeignException, and call()
        // copies its code and message into the reply.
        String reply = call("{\"op\":\"fail\",\"name\":\"bob\"}");
        assertTrue(reply.contains("\"code\":\"100100\"") && reply.contains("\"msg\":\"no such bob\""), reply);

        // No local handler takes feignElsewhere, so the request reaches the HttpServer, whose 503
        // ends up in status.
        reply = call("{\"op\":\"remote\"}");
        assertTrue(reply.contains("\"status\":503"), reply);
        // Exactly one request reached the send path, and it carried the default timeout of 30000
        // ms.
        assertEquals(List.of("30000"), TIMEOUTS);

        // Called directly rather than through the handler, so the kit's ServiceException reaches
        // the test; the code SY99999999 and the bracketed key identify the unknown downstream.
        ServiceException e = assertThrows(ServiceException.class, () -> calls.none(Map.of()));
        assertEquals("SY99999999", e.getErrorCode());
        assertTrue(e.getErrorMsg().contains("[feignNone]"), e.getErrorMsg());
    }
}
