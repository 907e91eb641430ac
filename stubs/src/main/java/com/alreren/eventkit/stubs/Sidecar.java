// Stand-in for the mesh sidecar (not the real one), used by the example and the tests; see the class comment.
package com.alreren.eventkit.stubs;

import com.alreren.eventkit.common.constant.ErrorCode;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.proto.ProtoMessage;
import com.alreren.eventkit.common.serializer.ProtoMessageSerializer;
import com.alreren.eventkit.common.utils.ProtoMsgConvet;
import com.alreren.eventkit.sed.callback.SedConstant;
import com.moandjiezana.toml.Toml;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the mesh sidecar (the "SED server" at serverAddress), for the example and the tests;
 * not the real sidecar. It serves the paths the kit calls, in the kit's own `v: 1` (JSON) and
 * `v: 2` (binary) encodings: a request-reply message is delivered to the target's /v1/newmsg,
 * found by topic `id` or `dstSu` in [routes], and its reply goes back in the caller's encoding; a
 * semi-sync call waits for /v1/reply-semi-sync-call; topic messages are delivered in the background
 * and heartbeats are recorded and logged. Event ids in SERVICES are answered in process.
 */
public class Sidecar {
    private static final Logger logger = LoggerFactory.getLogger(Sidecar.class);

    /** Services the stand-in answers itself, by event id; other stand-in files register theirs here. */
    public static final Map<String, Function<Message, Message>> SERVICES = new ConcurrentHashMap<>();

    /** Plain HTTP paths (JSON in, JSON out) that stand-in services answer directly, e.g. /v1/gls/lookup. */
    public static final Map<String, UnaryOperator<byte[]>> PATHS = new ConcurrentHashMap<>();

    private final Server server;
    private final Map<String, String> routes = new HashMap<>();
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final Map<String, CompletableFuture<ProtoMessage>> semiSyncCalls = new ConcurrentHashMap<>();
    private final List<ProtoMessage> heartbeats = new CopyOnWriteArrayList<>();

    /** settings: `port`, and a [routes] table from topic id or dstSu to a callback address. */
    public Sidecar(Toml settings) {
        server = new Server(settings.getLong("port", 18080L).intValue());
        Toml table = settings.getTable("routes");
        if (null != table) {
            table.toMap().forEach((key, address) -> routes.put(key, address.toString()));
        }
        Addressing.register(settings);
        Gls.register(settings);
        Coordinator.register(this, settings);
        Skm.register(settings);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
                serve(target, baseRequest, request, response);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(ch.qos.logback.classic.Level.INFO);
        new Sidecar(new Toml().read(new File(args.length > 0 ? args[0] : "sidecar.toml"))).start().server.join();
    }

    public Sidecar start() throws Exception {
        server.start();
        logger.info("stand-in sidecar listens on {}, routes {}", server.getURI(), routes);
        return this;
    }

    public List<ProtoMessage> heartbeats() {
        return heartbeats;
    }

    /** Delivers a message through [routes] to its service's /v1/newmsg and returns the reply (for stand-in services). */
    public Message deliver(Message message) {
        ProtoMessage proto = ProtoMsgConvet.msg2ProtoMsg(message);
        return ProtoMsgConvet.protoMsg2msg(forward(route(proto), proto, "1", 30000));
    }

    private void serve(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        baseRequest.setHandled(true);
        if (PATHS.containsKey(target)) {
            response.setContentType("application/json");
            response.getOutputStream().write(PATHS.get(target).apply(request.getInputStream().readAllBytes()));
            return;
        }
        String version = "2".equals(request.getHeader("v")) ? "2" : "1";
        ProtoMessage reply = null;
        ServiceException error = null;
        try {
            ProtoMessage message = decode(request.getInputStream().readAllBytes(), version);
            switch (target) {
                case SedConstant.SEND_REQUEST_REPLY_MSG_PATH -> reply = requestReply(message, version);
                case SedConstant.SEND_TOPIC_MSG_PATH -> publish(message, version);
                case SedConstant.REPLY_SEMI_SYNC_CALL_PATH -> replySemiSyncCall(message);
                default -> throw new ServiceException("SY99999999", "unknown path %s", target);
            }
        } catch (ServiceException e) {
            error = e;
        } catch (Exception e) {
            error = new ServiceException("SY99999999", "stand-in sidecar failed: %s", e);
        }
        if (null != error) {
            logger.warn("{} answers error {}: {}", target, error.getErrorCode(), error.getErrorMsg());
        }
        response.setHeader("v", version);
        response.getOutputStream().write(encode(reply, error, version));
    }

    private ProtoMessage requestReply(ProtoMessage message, String version) throws Exception {
        // _TO3, the target's budget, is half the caller's _TO1, so that a timeout is answered before the caller gives up even when the call waited to be taken
        String to1 = message.getAppProps().get("_TO1");
        int budget = (null == to1 ? 30000 : Integer.parseInt(to1)) / 2;
        message.getAppProps().put("_TO3", String.valueOf(budget));
        Function<Message, Message> service = SERVICES.get(String.valueOf(message.getTopicAttribute().get("id")));
        if (null != service) {
            return ProtoMsgConvet.msg2ProtoMsg(service.apply(ProtoMsgConvet.protoMsg2msg(message)));
        }
        String address = route(message);
        if (!"1".equals(message.getAppProps().get("_IS_SEMI_SYNC_CALL"))) {
            return forward(address, message, version, budget);
        }
        // semi-sync: the reply comes later on /v1/reply-semi-sync-call with this token as _REPLY_TO
        String token = UUID.randomUUID().toString();
        CompletableFuture<ProtoMessage> reply = new CompletableFuture<>();
        semiSyncCalls.put(token, reply);
        message.getAppProps().put("_REPLY_TO", token);
        CompletableFuture.runAsync(() -> forward(address, message, version, budget), background)
                .whenComplete((ignored, e) -> {
                    if (null != e) {
                        reply.completeExceptionally(e.getCause());
                    }
                });
        try {
            return reply.get(budget, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new ServiceException(ErrorCode.SYSTEM_MESH_REQUEST_REPLY_TIMEOUT, "no reply to semi-sync call %s within %d ms", message.getTopicAttribute(), budget);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof ServiceException ? (ServiceException) e.getCause() : e;
        } finally {
            semiSyncCalls.remove(token);
        }
    }

    private void publish(ProtoMessage message, String version) {
        String id = String.valueOf(message.getTopicAttribute().get("id"));
        if ("HBT".equals(message.getTopicAttribute().get("type"))) {
            heartbeats.add(message);
            logger.info("heartbeat {} from {}: {}", id, message.getAppProps(),
                    null == message.getBody() ? "" : new String(Base64.decodeBase64(message.getBody()), StandardCharsets.UTF_8));
            if (!routes.containsKey(id) && !SERVICES.containsKey(id)) {
                return;
            }
        }
        Function<Message, Message> service = SERVICES.get(id);
        String address = null == service ? route(message) : null;
        background.execute(() -> {
            try {
                if (null != service) {
                    service.apply(ProtoMsgConvet.protoMsg2msg(message));
                } else {
                    forward(address, message, version, 30000);
                }
            } catch (Exception e) {
                logger.warn("delivery of topic message {} failed: {}", message.getTopicAttribute(), e.getMessage());
            }
        });
    }

    private void replySemiSyncCall(ProtoMessage message) {
        String token = message.getAppProps().remove("_REPLY_TO");
        CompletableFuture<ProtoMessage> waiting = null == token ? null : semiSyncCalls.get(token);
        if (null == waiting) {
            throw new ServiceException("SY99999999", "no semi-sync call waits for reply-to [%s]", token);
        }
        waiting.complete(message);
    }

    private String route(ProtoMessage message) {
        Map<String, String> topic = message.getTopicAttribute();
        String address = routes.getOrDefault(topic.get("id"), routes.get(topic.get("dstSu")));
        if (null == address) {
            throw new ServiceException(ErrorCode.CAN_NOT_FOUND_HANDLER_WITH_EVENT_ID_ERROR, "no route for topic %s", topic);
        }
        return address;
    }

    private ProtoMessage forward(String address, ProtoMessage message, String version, int timeoutMilliseconds) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(address + "/v1/newmsg"))
                .timeout(Duration.ofMillis(timeoutMilliseconds)).header("v", version)
                .POST(HttpRequest.BodyPublishers.ofByteArray(encode(message, null, version))).build();
        try {
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            return decode(response.body(), response.headers().firstValue("v").orElse("1"));
        } catch (HttpTimeoutException e) {
            throw new ServiceException(ErrorCode.SYSTEM_CALLBACK_APP_TIMEOUT, "%s gave no reply within %d ms", address, timeoutMilliseconds);
        } catch (ConnectException e) {
            throw new ServiceException(ErrorCode.SYSTEM_CALLBACK_APP_CONNECTION_REFUSED, "cannot connect to %s", address);
        } catch (IOException | InterruptedException e) {
            throw new ServiceException("SY99999999", "delivery to %s failed: %s", address, e);
        }
    }

    private static ProtoMessage decode(byte[] body, String version) {
        return "2".equals(version) ? ProtoMessageSerializer.bytes2ProtoMsg(body)
                : ProtoMessageSerializer.string2ProtoMsg(new String(body, StandardCharsets.UTF_8));
    }

    private static byte[] encode(ProtoMessage message, ServiceException error, String version) {
        return "2".equals(version) ? ProtoMessageSerializer.protoMsg2Bytes(message, error)
                : ProtoMessageSerializer.protoMsg2String(message, error).getBytes(StandardCharsets.UTF_8);
    }
}
