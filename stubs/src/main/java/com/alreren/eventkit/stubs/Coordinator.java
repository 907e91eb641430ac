// Stand-in for the transaction coordinator (not the real one), served by the stand-in sidecar; see the class comment.
package com.alreren.eventkit.stubs;

import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.transaction.models.CallbackModel;
import com.alreren.eventkit.kit.transaction.util.Codec;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.moandjiezana.toml.Toml;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the transaction coordinator that kit/transaction's Manager calls; not the real one.
 * Begin records a root and join a branch, each with its participant address ("event|confirmId|cancelId"
 * or "direct|address|confirmPath|cancelPath"), service name, headers and try parameters. The root's
 * end calls every recorded participant's confirm (ok) or cancel (not ok) with a length-prefixed
 * callback JSON plus its parameters (kit/transaction/util/Codec), by event through the sidecar's
 * routes or by HTTP POST; a branch's failed end with tryFailedIgnoreCallbackCancel drops that branch.
 * Reached by the event ids in settings table [transaction] and by the direct /v1/txn_mgt/* paths.
 */
@SuppressWarnings("unchecked")
public class Coordinator {
    private static final Logger logger = LoggerFactory.getLogger(Coordinator.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Sidecar sidecar;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /** root xid -> its participants, the root first */
    private final Map<String, List<Map<String, Object>>> roots = new ConcurrentHashMap<>();

    private Coordinator(Sidecar sidecar) {
        this.sidecar = sidecar;
    }

    /** settings: table [transaction] with txnBeginEventId, txnJoinEventId, txnEndEventId and the three txn*URLPath. */
    static void register(Sidecar sidecar, Toml settings) {
        Toml table = settings.getTable("transaction");
        if (null == table) {
            return;
        }
        Coordinator coordinator = new Coordinator(sidecar);
        Map<String, UnaryOperator<byte[]>> operations = Map.of(
                "Begin", body -> coordinator.answer(body, true), "Join", body -> coordinator.answer(body, false), "End", coordinator::end);
        operations.forEach((name, operation) -> {
            Sidecar.SERVICES.put(table.getString("txn" + name + "EventId"), message -> reply(operation.apply(message.getBody())));
            Sidecar.PATHS.put(table.getString("txn" + name + "URLPath", "/v1/txn_mgt/txn_" + name.toLowerCase()), operation);
        });
    }

    private static Message reply(byte[] body) {
        Message message = new Message();
        message.setBody(body);
        return message;
    }

    /** begin (root) or join (branch): the JSON part's "request" plus the try parameters after it */
    private byte[] answer(byte[] body, boolean begin) {
        try {
            CallbackModel<Map> model = Codec.decode(body, Map.class);
            Map<String, Object> participant = (Map<String, Object>) model.getJsonObject().get("request");
            participant.put("paramData", model.getParamData());
            String rootXid = (String) participant.get("rootXid");
            String xid = begin ? rootXid : (String) participant.get("branchXid");
            if (null == xid || xid.isBlank() || (begin && roots.containsKey(xid))) {
                xid = UUID.randomUUID().toString();
            }
            participant.put("branchXid", xid);
            if (begin) {
                participant.put("rootXid", xid);
                roots.put(xid, new CopyOnWriteArrayList<>(List.of(participant)));
            } else if (roots.containsKey(rootXid)) {
                roots.get(rootXid).add(participant);
            } else {
                return error("no root transaction " + rootXid);
            }
            logger.info("{} {} of {}: {}", begin ? "begin" : "join", xid, participant.get("rootXid"), participant.get("participantAddress"));
            return ok(Map.of(begin ? "rootXid" : "branchXid", xid, "responseTime", LocalDateTime.now().toString()));
        } catch (Exception e) {
            return error("bad request: " + e);
        }
    }

    private byte[] end(byte[] body) {
        try {
            Map<String, Object> request = (Map<String, Object>) JSON.readValue(body, Map.class).get("request");
            String rootXid = (String) request.get("rootXid");
            boolean ok = Boolean.TRUE.equals(request.get("ok"));
            List<Map<String, Object>> participants = roots.get(rootXid);
            if (null == participants) {
                return error("no root transaction " + rootXid);
            }
            if (!rootXid.equals(request.get("branchXid"))) {
                // a branch reports its failed try: its own cancel is left out
                if (!ok && Boolean.TRUE.equals(request.get("tryFailedIgnoreCallbackCancel"))) {
                    participants.removeIf(p -> p.get("branchXid").equals(request.get("branchXid")));
                }
                return ok(Map.of("responseTime", LocalDateTime.now().toString()));
            }
            roots.remove(rootXid);
            for (Map<String, Object> participant : participants) {
                callback(participant, ok);
            }
            return ok(Map.of("responseTime", LocalDateTime.now().toString()));
        } catch (Exception e) {
            return error("bad request: " + e);
        }
    }

    private void callback(Map<String, Object> participant, boolean confirm) {
        String[] address = ((String) participant.get("participantAddress")).split("\\|", -1);
        boolean direct = "direct".equals(address[0]);
        String target = address[(direct ? 2 : 1) + (confirm ? 0 : 1)];
        if (target.isEmpty()) {
            return;
        }
        Map<String, Object> request = new HashMap<>();
        for (String key : new String[]{"parentXid", "rootXid", "branchXid", "serviceName", "headers"}) {
            request.put(key, participant.get(key));
        }
        request.put("requestTime", LocalDateTime.now().toString());
        try {
            byte[] body = Codec.encode(Map.of("head", Map.of("service", confirm ? "atomicTxnConfirmRequest" : "atomicTxnCancelRequest"),
                    "request", request), (byte[]) participant.get("paramData"));
            byte[] reply;
            if (direct) {
                reply = http.send(HttpRequest.newBuilder(URI.create(address[1] + target)).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                        HttpResponse.BodyHandlers.ofByteArray()).body();
            } else {
                Message message = reply(body);
                message.setTopicAttribute(new HashMap<>(Map.of("type", "DXC", "id", target)));
                reply = sidecar.deliver(message).getBody();
            }
            logger.info("{} {} of {} at {}: {}", confirm ? "confirm" : "cancel", participant.get("branchXid"),
                    participant.get("rootXid"), target, JSON.readValue(reply, Map.class));
        } catch (Exception e) {
            // a real coordinator retries; the stand-in logs the failed callback and goes on with the others
            logger.warn("{} {} at {} failed: {}", confirm ? "confirm" : "cancel", participant.get("branchXid"), target, e.toString());
        }
    }

    private static byte[] ok(Map<String, Object> response) {
        return json(Map.of("errorCode", 0, "errorMsg", "", "response", response));
    }

    private static byte[] error(String message) {
        logger.warn("coordinator refuses: {}", message);
        return json(Map.of("errorCode", 1, "errorMsg", message));
    }

    private static byte[] json(Object value) {
        try {
            return JSON.writeValueAsBytes(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
