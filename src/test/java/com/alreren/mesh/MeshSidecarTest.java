/*
 * Starts a sidecar and two small HTTP servers once in a static initializer, then boots a Spring
 * app with kit support whose callback port the sidecar forwards to. Tests post encoded messages to
 * the sidecar's send-request-reply endpoint on port 18200, and the Handlers routes answer them.
 * The meshCall route turns each request into a second call, through the sidecar, in-process or
 * over HTTP, so one test request covers both the called and the calling side. The static queues
 * and localThread carry what handlers and helper servers observe back to the test thread. Tests
 * that change the shared config first wait for a quiet part of the minute and restore the value in
 * a finally block.
 */
package com.alreren.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.proto.ProtoMessage;
import com.alreren.eventkit.common.serializer.ProtoMessageSerializer;
import com.alreren.eventkit.common.utils.ProtoMsgConvet;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.cache.v1.repository.Repository;
import com.alreren.eventkit.kit.client.Client;
import com.alreren.eventkit.kit.client.Retry;
import com.alreren.eventkit.kit.client.mesh.DefaultRequest;
import com.alreren.eventkit.kit.client.mesh.DefaultResponse;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.contexts.SpanContext;
import com.alreren.eventkit.kit.enums.CodecType;
import com.alreren.eventkit.kit.handler.BaseHandler;
import com.alreren.eventkit.kit.server.Executor;
import com.alreren.eventkit.kit.wrapper.instance.LoggingWrapper;
import com.alreren.eventkit.sed.client.SedClient;
import com.alreren.eventkit.stubs.Sidecar;
import com.moandjiezana.toml.Toml;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.support.TestPropertySourceUtils;

/** Jobs 1, 2, 5-9 and 18 (addressing cache settings from the server): a test app calls and is called through the stand-in sidecar in stubs/. */
@SpringBootTest(classes = MeshSidecarTest.App.class, properties = {
        "serverAddress=http://127.0.0.1:18200", "callbackPort=18201", "port=6201", "heartbeat.intervalSeconds=1",
        "eventKey.meshKey=meshKeyed",
        "downstream.echo.eventType=TRN", "downstream.echo.eventId=meshEcho",
        "downstream.bodyErr.eventType=TRN", "downstream.bodyErr.eventId=meshBodyErr",
        "downstream.nowhere.eventType=TRN", "downstream.nowhere.eventId=meshNowhere",
        "downstream.sink.eventType=TRN", "downstream.sink.eventId=meshSink", "downstream.sink.enableLogging=true",
        "downstream.semi.eventType=TRN", "downstream.semi.eventId=meshSemi",
        "downstream.semiEcho.eventType=TRN", "downstream.semiEcho.eventId=meshEcho",
        "downstream.silent.eventType=TRN", "downstream.silent.eventId=meshSilent", "downstream.silent.timeoutMilliseconds=1000",
        "downstream.local.eventType=TRN", "downstream.local.eventId=meshLocal",
        "downstream.http.protoType=http", "downstream.http.httpAddress=http://127.0.0.1:18202/x",
        "downstream.http.httpMethod=PUT", "downstream.http.httpContextType=application/json",
        "downstream.closing.protoType=http", "downstream.closing.httpAddress=http://127.0.0.1:18203/x",
        "addressing.enable=true", "addressing.syncConfigWithServer=true", "addressing.topicIDOfServer=meshAddressing",
        "addressing.cache.addr=127.0.0.1:1"})
@ContextConfiguration(initializers = MeshSidecarTest.TestPropertiesFirst.class)
class MeshSidecarTest {
    // Set by the static initializer, so ports 18200, 18202 and 18203 are bound once for the class
    // and shared by every test.
    static final Sidecar SIDECAR = start();
    // Filled by the sink handler on a request thread, so tests poll it with a timeout instead of
    // reading it at once.
    static final BlockingQueue<Map<String, String>> SINK = new LinkedBlockingQueue<>();
    // Gets true when the plain-socket server sees the caller close after the reply, and false on
    // any IOException, including its 3 s read timeout.
    static final BlockingQueue<Boolean> CLOSED = new LinkedBlockingQueue<>();
    // Volatile because the local handler writes it on its own thread and the test thread reads it.
    static volatile Thread localThread;

    // The live bound properties object; tests change its service section in place, and the running
    // kit sees those changes until they are set back.
    @Autowired
    ServiceConfigsProperties config;

    @Autowired
    Client client;

    @Autowired
    SedClient sedClient;

    @Test
    void heartbeatReachesSidecar() throws Exception {
        // Polls at most 50 times at 100 ms, about 5 s, and stops as soon as one heartbeat is
        // recorded; with heartbeat.intervalSeconds=1 the first should come well within that.
        for (int i = 0; i < 50 && SIDECAR.heartbeats().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // get(0) throws if no heartbeat ever arrived, which fails the test.
        assertEquals("HBT", SIDECAR.heartbeats().get(0).getTopicAttribute().get("id"));
    }

    @Test
    void sedClientCallsLeaveNoConnectionOpen() {
        // a publish and a refused semi-sync reply, 30 times each: their sockets are closed, not left to the garbage collector
        Message message = new Message();
        message.setTopicAttribute(Map.of("type", "HBT", "id", "HBT"));
        // The cast only works on a Unix-like JVM that supplies com.sun.management.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 30; i++) {
            sedClient.publish(message);
            // The message has no semi-sync context to answer, so each reply attempt is expected to
            // throw.
            assertThrows(ServiceException.class, () -> sedClient.replySemiSyncCall(message));
        }
        // 60 calls that each left one socket open would raise the count by about 60; the bound of
        // 20 leaves room for unrelated files while still catching a leak on every call.
        assertTrue(os.getOpenFileDescriptorCount() - before < 20, "open files grew by " + (os.getOpenFileDescriptorCount() - before));
    }

    @Test
    void meshEventsAreRoutedAndCoded() throws Exception {
        // v "1" sends the message in string form and "2" in binary form (see send), so every route
        // is checked with both encodings.
        for (String v : new String[]{"1", "2"}) {
            // echo wraps the request under "echo", and the kit wraps that result in the success
            // envelope.
            assertEquals(envelope("{\"echo\":{\"name\":\"bob\"}}"), body(send(v, "meshEcho", "{\"name\":\"bob\"}")));
            // eventKey.meshKey maps meshKeyed to the keyed route, which has no eventID of its own.
            assertEquals(envelope("{\"keyed\":\"bob\"}"), body(send(v, "meshKeyed", "{\"name\":\"bob\"}")));
            // The regex route answers with the topic id it was reached by, here meshRe42.
            assertEquals(envelope("{\"regex\":\"meshRe42\"}"), body(send(v, "meshRe42", "{\"name\":\"bob\"}")));
            // The XML decoder reads name out of the m element; the expected root element is the
            // simple class name of the TreeMap the handler returns; with interceptors empty there
            // is no envelope.
            assertEquals("<TreeMap><xml>hi bob</xml></TreeMap>", body(send(v, "meshPre1", "<m><name>bob</name></m>")));
            // The TEXT codec hands the raw body bytes to the handler, and with interceptors empty
            // the reply is those bytes unwrapped.
            assertEquals("text bob", body(send(v, "x_meshSuf", "bob")));
            // the reply keeps the request's session name
            assertEquals("s1", send(v, "meshEcho", "{}", "s1").getSessionName());
        }
        // constraints are checked only where the route enables validation
        assertEquals(envelope("{\"loose\":\"\"}"), body(send("1", "meshLoose", "{\"name\":\"\",\"age\":0}")));
        // The strict route rejects a blank name and an age of 0 (NotBlank, Min(1)); the code comes
        // back in the retErrCode app property, not in the body.
        assertEquals("SY99999983", send("1", "meshStrict", "{\"name\":\"\",\"age\":0}").getAppProperty("retErrCode"));
    }

    @Test
    void syncCallsThroughSidecar() throws Exception {
        // Each op picks a different client method in meshCall; syncCalls takes its event id from
        // the request options instead of its arguments.
        for (String op : new String[]{"syncCallw", "syncCall", "syncCalls"}) {
            // echo returns meshCall's own body, so op and key show which path was taken.
            assertEquals(envelope("{\"echo\":{\"op\":\"" + op + "\",\"key\":\"echo\"}}"), body(call(op, "echo")));
        }
        // CLIENT-RECEIVE on the skip list leaves the downstream's envelope unparsed
        clearOfConfigRefresh();
        config.getService().setSkipRemoteCallInterceptors(Set.of("client-receive"));
        try {
            // The outer envelope's response now holds the downstream's unparsed envelope, which
            // itself begins with errorCode "0".
            assertTrue(body(call("syncCall", "echo")).contains("\"response\":{\"errorCode\":\"0\""));
        } finally {
            // Restored even when the assertion fails, so later calls parse responses again.
            config.getService().setSkipRemoteCallInterceptors(Set.of());
        }
    }

    @Test
    void errorsComeBackWithTheirCodes() throws Exception {
        // The fail key makes echo throw with that code, and the code passes back through the
        // nested call into the outer reply.
        assertEquals("E1001", send("2", "meshCall", "{\"op\":\"syncCall\",\"key\":\"echo\",\"fail\":\"E1001\"}").getAppProperty("retErrCode"));
        // bodyErr skips interceptors, so its map is the whole body; the caller reads its errorCode
        // field as the call's error.
        assertEquals("1001", call("syncCall", "bodyErr").getAppProperty("retErrCode"));
        // The nowhere downstream names event meshNowhere, which no route in Handlers serves; the
        // test expects code SY99999972.
        assertEquals("SY99999972", call("syncCallw", "nowhere").getAppProperty("retErrCode"));
        // silent never answers, so the semi-sync call waits until
        // downstream.silent.timeoutMilliseconds (1000) runs out and returns SY99999993.
        assertEquals("SY99999993", call("semi", "silent").getAppProperty("retErrCode"));
        // a failed attempt with no retry policy, or with retries used up, throws its error
        for (Retry retry : new Retry[]{null, (r, i, e) -> true}) {
            DefaultRequest request = DefaultRequest.build().setBody(Map.of());
            request.requestOptions().setCallWrappers(new String[0]).setTopicType("TRN").setMaxRetryTimes(1).setRetry(retry)
                    .setBackoff((r, i) -> { throw new ServiceException("E3001", "no backoff"); });
            // The thrown exception is returned by assertThrows so its error code can be compared.
            assertEquals("E3001", assertThrows(ServiceException.class, () -> client.syncCall(request, Map.class)).getErrorCode());
        }
        // a failing semi-sync target answers its code at once, well within the 3 s budget
        long start = System.currentTimeMillis();
        // semiEcho points at meshEcho, whose handler throws before any replyTo, so the error is
        // the only answer the caller gets.
        assertEquals("E1002", send("2", "meshCall", "{\"op\":\"semi\",\"key\":\"semiEcho\",\"fail\":\"E1002\"}").getAppProperty("retErrCode"));
        // 2000 ms is below the 3 s budget, so a caller that waited for the timeout would fail
        // here.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    void asyncAndSemiSyncCalls() throws Exception {
        // TRACE: the callee gets the caller's trace and a child of its span; LOGGING logs the call
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(LoggingWrapper.class);
        logger.setLevel(Level.DEBUG);
        logger.addAppender(log);
        // async and sync both target the sink downstream, which has enableLogging=true.
        for (String op : new String[]{"async", "sync"}) {
            // Cleared so each op's check sees only the log lines of its own call.
            log.list.clear();
            String reply = body(call(op, "sink"));
            // The meshCall handler returns the caller's span and trace ids, pulled out of the
            // reply JSON by regex.
            String callerSpan = reply.replaceAll(".*\"spanId\":\"([^\"]+)\".*", "$1");
            // The sink handler runs on its own request; poll waits up to 5 s and returns null if
            // nothing came.
            Map<String, String> received = SINK.poll(5, TimeUnit.SECONDS);
            assertNotNull(received);
            // The callee's headers must carry the caller's trace id, name the caller's span as
            // parent, and use a new span id.
            assertEquals(reply.replaceAll(".*\"traceId\":\"([^\"]+)\".*", "$1"), received.get("traceId"));
            assertEquals(callerSpan, received.get("parentSpanId"));
            assertNotEquals(callerSpan, received.get("spanId"));
            // op is the failure message, so a failure shows which of the two calls lacked the log
            // line.
            assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("logging.after")), op);
        }
        // the semi-sync reply comes from replyTo; the next call parses its response again
        assertEquals(envelope("{\"semi\":{\"semi\":\"hi semi\"},\"then\":{\"echo\":{\"op\":\"semi\",\"key\":\"semi\"}}}"),
                body(call("semi", "semi")));
    }

    @Test
    void localAndHttpDownstreams() throws Exception {
        // For op local, meshCall leaves the macro model on and calls su9, which the sidecar has no
        // route for; the reply still comes from the local handler.
        assertEquals(envelope("{\"local\":\"local\"}"), body(call("local", "local")));
        // the local call's thread ends with it
        localThread.join(5000);
        assertFalse(localThread.isAlive());
        // an executor that throws lets the caller go, with its error
        DefaultRequest request = DefaultRequest.build().setBody(Map.of());
        request.requestOptions().setCallWrappers(new String[0]).setIsLocalCall(true).setTopicType("TRN");
        // Runs the body on another thread and abandons it after 5 s, so a caller stuck waiting on
        // the failed executor fails the test instead of hanging it.
        assertEquals("E4001", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            HandlerContext context = new HandlerContext();
            // The executor's execute always throws E4001, so the call can only end with that
            // error.
            context.setExecutor(new Executor(null, null, null) {
                public Message execute(Message message) {
                    throw new ServiceException("E4001", "executor failed");
                }
            });
            HandlerContext.setContext(context);
            return assertThrows(ServiceException.class, () -> client.syncCall(request, Map.class));
        }).getErrorCode());
        // The HTTP server on 18202 echoes the method and content type it got, which must match
        // downstream.http's PUT and application/json.
        assertEquals(envelope("{\"method\":\"PUT\",\"type\":\"application/json\"}"), body(call("local", "http")));
        // the HTTP call closes its connection once it has the reply
        assertEquals(envelope("{\"closing\":1}"), body(call("local", "closing")));
        assertEquals(true, CLOSED.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void addressingCacheSettingsComeFromServer() throws Exception {
        // the configured 127.0.0.1:1 would refuse this; the minute config refresh puts it back into the settings
        Repository.getInstance().set("MSTest:addressing", "v", Duration.ofSeconds(60));
        assertEquals("v", Repository.getInstance().get("MSTest:addressing"));
        // the addressing service has no settings for this env and answers an error
        clearOfConfigRefresh();
        // The sidecar's addressing table only has org1.wks1.dev, so env nowhere finds no entry.
        config.getService().setEnv("nowhere");
        try {
            // init fetches the settings from the server again, and here gets an error it rethrows.
            ServiceException e = assertThrows(ServiceException.class, () -> Repository.getInstance().init(config));
            assertEquals("Failed to get cache config, error:no cache settings for org1.wks1.nowhere", e.getErrorMsg());
        } finally {
            // Put back so later cache calls find the dev entry again.
            config.getService().setEnv("dev");
        }
    }

    /** The config refresh at second 0 of each minute puts back the settings a test changes. */
    static void clearOfConfigRefresh() throws InterruptedException {
        // Loops while the second is 57, 58, 59, 0, 1 or 2, so the caller starts at least 3 s after
        // a refresh and before second 57; at 12:00:58 it waits until 12:01:03.
        while (LocalTime.now().getSecond() > 56 || LocalTime.now().getSecond() < 3) {
            Thread.sleep(200);
        }
    }

    // Always sends in binary form (v "2"); meshCall's body carries op and key.
    static Message call(String op, String key) throws Exception {
        return send("2", "meshCall", "{\"op\":\"" + op + "\",\"key\":\"" + key + "\"}");
    }

    static Message send(String v, String id, String body) throws Exception {
        return send(v, id, body, null);
    }

    // dstSu su1 is the sidecar route to the app's callback port; the header v tells the sidecar
    // which form the body is in, and the reply is decoded in the same form.
    static Message send(String v, String id, String body, String sessionName) throws Exception {
        ProtoMessage message = new ProtoMessage();
        message.setSessionName(sessionName);
        // getTopicAttribute is filled in place because ProtoMessage has no setter in use here.
        message.getTopicAttribute().putAll(Map.of("type", "TRN", "id", id, "dstSu", "su1"));
        // The body travels Base64-encoded inside the message.
        message.setBody(Base64.encodeBase64String(body.getBytes(StandardCharsets.UTF_8)));
        byte[] bytes = "2".equals(v) ? ProtoMessageSerializer.protoMsg2Bytes(message, null)
                : ProtoMessageSerializer.protoMsg2String(message, null).getBytes(StandardCharsets.UTF_8);
        byte[] reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18200/v1/send-request-reply-msg"))
                .header("v", v).POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        return ProtoMsgConvet.protoMsg2msg("2".equals(v) ? ProtoMessageSerializer.bytes2ProtoMsg(reply)
                : ProtoMessageSerializer.string2ProtoMsg(new String(reply, StandardCharsets.UTF_8)));
    }

    // Decodes the reply body as UTF-8; used for every string comparison in the tests.
    static String body(Message message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    // Built as a plain string, so the fields must be in the same order as the kit's own output for
    // assertEquals to match.
    static String envelope(String response) {
        return "{\"errorCode\":\"0\",\"errorMsg\":\"\",\"response\":" + response + "}";
    }

    static Sidecar start() {
        try {
            // the HTTP downstream answers with the method and content type it received
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18202), 0);
            http.createContext("/", exchange -> {
                byte[] reply = envelope("{\"method\":\"" + exchange.getRequestMethod() + "\",\"type\":\""
                        + exchange.getRequestHeaders().getFirst("Content-Type") + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                // Closing the exchange ends the response so the client gets the full body.
                exchange.close();
            });
            http.start();
            // this one answers on a plain socket and notes whether the caller then closes the connection
            ServerSocket plain = new ServerSocket(18203, 50, InetAddress.getLoopbackAddress());
            Thread plainThread = new Thread(() -> {
                // Serves one connection at a time, forever; the thread is a daemon so it does not
                // keep the JVM alive.
                while (true) {
                    try (Socket socket = plain.accept()) {
                        // Turns a caller that keeps the connection open into a
                        // SocketTimeoutException after 3 s, which queues false.
                        socket.setSoTimeout(3000);
                        // Reads whatever part of the request arrives in one read; its content is
                        // never checked.
                        socket.getInputStream().read(new byte[65536]);
                        byte[] reply = envelope("{\"closing\":1}").getBytes(StandardCharsets.UTF_8);
                        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        socket.getOutputStream().write(reply);
                        // Drains until end of stream, which only comes when the caller closes its
                        // side.
                        while (socket.getInputStream().read() != -1) {
                        }
                        CLOSED.add(true);
                    } catch (IOException e) {
                        CLOSED.add(false);
                    }
                }
            });
            plainThread.setDaemon(true);
            plainThread.start();
            // Routes su1 and meshEcho to the app's callback port 18201; the addressing event id
            // matches addressing.topicIDOfServer.
            return new Sidecar(new Toml().read("port = 18200\n[routes]\nsu1 = \"http://127.0.0.1:18201\"\n"
                    + "meshEcho = \"http://127.0.0.1:18201\"\n"
                    + "[addressing]\neventId = \"meshAddressing\"\n[addressing.org1.wks1.dev]\naddr = \"127.0.0.1:6379\"\n")).start();
        } catch (Exception e) {
            // Wraps every checked exception; a failure here fails class initialization and so
            // every test.
            throw new IllegalStateException(e);
        }
    }

    /** app.toml is put first in the environment; the test's own properties go before it. */
    static class TestPropertiesFirst implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            MutablePropertySources sources = context.getEnvironment().getPropertySources();
            // remove returns the inline properties source it takes out, and addFirst puts it ahead
            // of every other source, app.toml included.
            sources.addFirst(sources.remove(TestPropertySourceUtils.INLINED_PROPERTIES_PROPERTY_SOURCE_NAME));
        }
    }

    @SpringBootApplication
    @EnableKitSupports
    @Import(Handlers.class)
    static class App {
    }

    // Public fields so the decoder can fill them; the constraints only act on routes that enable
    // validation.
    public static class Person {
        @NotBlank
        public String name;
        @Min(1)
        public int age;
    }

    @EventHandler
    public static class Handlers extends BaseHandler {
        @Router(eventID = "meshEcho")
        public Map<String, Object> echo(Map<String, Object> request) {
            // Lets a caller pick the error code by putting it in the body under fail.
            if (request.containsKey("fail")) {
                throw new ServiceException((String) request.get("fail"), "failed on purpose");
            }
            return Map.of("echo", request);
        }

        @Router(eventKey = "meshKey")
        public Map<String, Object> keyed(Map<String, Object> request) {
            return Map.of("keyed", request.get("name"));
        }

        /**
         * Reached by any event id made of meshRe and digits.
         */
        @Router(matcherExpressionOfEventID = "meshRe[0-9]+")
        public Map<String, Object> regex(Map<String, Object> request) {
            return Map.of("regex", getMsgTopicId());
        }

        /**
         * Empty interceptors mean the XML reply is sent without the success envelope.
         */
        @Router(prefixOfEventID = "meshPre", decoder = CodecType.XML, encoder = CodecType.XML, interceptors = {})
        public Map<String, Object> xml(Map<String, Object> request) {
            return new TreeMap<>(Map.of("xml", "hi " + request.get("name")));
        }

        @Router(suffixOfEventID = "_meshSuf", decoder = CodecType.TEXT, encoder = CodecType.TEXT, interceptors = {})
        public byte[] text(byte[] request) {
            return ("text " + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }

        @Router(eventID = "meshLoose")
        public Map<String, Object> loose(Person person) {
            return Map.of("loose", person.name);
        }

        @Router(eventID = "meshStrict", validation = Router.ValidationType.ENABLED_AND_COMBINE_ERRORS)
        public Map<String, Object> strict(Person person) {
            return Map.of("strict", person.name);
        }

        /**
         * No interceptors, so this map is the whole reply body and its errorCode is what the
         * caller reads.
         */
        @Router(eventID = "meshBodyErr", interceptors = {})
        public Map<String, Object> bodyError(Map<String, Object> request) {
            return Map.of("errorCode", "1001", "errorMsg", "refused in the body");
        }

        @Router(eventID = "meshSink")
        public Map<String, Object> sink(Map<String, Object> request) {
            // Map.copyOf keeps a snapshot of the headers and throws NullPointerException on any
            // null key or value.
            SINK.add(Map.copyOf(getRequestHeader()));
            return null;
        }

        @Router(eventID = "meshSemi")
        public Map<String, Object> semi(Map<String, Object> request) {
            // Sends the semi-sync answer itself; the null return adds nothing to the reply.
            replyTo(DefaultResponse.build().setBody(Map.of("semi", "hi " + request.get("key"))));
            return null;
        }

        @Router(eventID = "meshSilent")
        public Map<String, Object> silent(Map<String, Object> request) {
            // Never calls replyTo, so a semi-sync caller only ends by timeout.
            return null;
        }

        @Router(eventID = "meshLocal")
        public Map<String, Object> local(Map<String, Object> request) {
            // Lets the test check afterwards that this thread has ended.
            localThread = Thread.currentThread();
            return Map.of("local", request.get("key"));
        }

        @Router(eventID = "meshCall")
        public Map<String, Object> call(Map<String, String> in) {
            String key = in.get("key");
            DefaultRequest request = DefaultRequest.build().setBody(in);
            // Only op local keeps the macro model; every other op turns it off.
            request.requestOptions().setDisableMacroModel(!"local".equals(in.get("op")));
            switch (in.get("op")) {
                case "syncCallw":
                    return syncCallw("ACC", "1", key, request, Map.class).response();
                case "syncCalls":
                    // syncCalls reads topic type and event id from the options, not from
                    // arguments.
                    request.requestOptions().setTopicType("TRN").setEventID("meshEcho");
                    return syncCalls(request, Map.class).response();
                case "local":
                    return syncCall("su9", key, request, Map.class).response();
                case "async":
                case "sync":
                    if ("async".equals(in.get("op"))) {
                        // asyncCall does not wait for sink, so the reply can come before SINK is
                        // filled.
                        asyncCall("su1", key, request);
                    } else {
                        syncCall("su1", key, request, Map.class);
                    }
                    // The caller's span, returned so the test can compare it with what the callee
                    // received.
                    SpanContext span = HandlerContext.getContext().getSpanContext();
                    return Map.of("spanId", span.getSpanId(), "traceId", span.getTraceId());
                case "semi":
                    Map<?, ?> semi = semiSyncCall("su1", key, request, Map.class).response();
                    // The second call reuses the body in, so echo reports op and key of this
                    // request.
                    return new TreeMap<>(Map.of("semi", semi, "then", syncCall("su1", "echo", DefaultRequest.build().setBody(in), Map.class).response()));
                default:
                    // Covers syncCall and every op not named above.
                    return syncCall("su1", key, request, Map.class).response();
            }
        }
    }
}
