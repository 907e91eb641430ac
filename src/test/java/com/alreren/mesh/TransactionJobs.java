/*
 * Integration tests for a try/confirm/cancel transaction run across a sidecar, with the
 * coordinator answering begin, join and end. Each test posts a txnRoot request to the sidecar's
 * request-reply endpoint. Root's try calls Branch either directly or through the Pass propagator,
 * and the test then reads back the confirm or cancel callbacks that reached the participants.
 * Those callbacks append to the static CALLS queue, which run copies and then clears. Subclasses
 * supply agent() and the settings that choose the communication mode.
 */
package com.alreren.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.proto.ProtoMessage;
import com.alreren.eventkit.common.serializer.ProtoMessageSerializer;
import com.alreren.eventkit.common.utils.ProtoMsgConvet;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.client.mesh.DefaultRequest;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.handler.call.RemoteCall;
import com.alreren.eventkit.kit.transaction.annotation.Compensable;
import com.alreren.eventkit.kit.transaction.annotation.EnableTransactionSupports;
import com.alreren.eventkit.kit.transaction.util.Codec;
import com.alreren.eventkit.stubs.Sidecar;
import com.moandjiezana.toml.Toml;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;

/** Job 20 through the stand-in coordinator: a root calls a branch (or a propagator that calls it); subclasses set the mode. */
@TestPropertySource(properties = {"transaction.transactionClient.confirmEventId=txnConfirm",
        "transaction.transactionClient.cancelEventId=txnCancel", "transaction.transactionClient.confirmAddressURL=/v1/txn/confirm",
        "transaction.transactionClient.cancelAddressURL=/v1/txn/cancel", "downstream.branch.eventType=TRN",
        "downstream.branch.eventId=txnBranch", "downstream.pass.eventType=TRN", "downstream.pass.eventId=txnPass"})
@ContextConfiguration(initializers = MeshSidecarTest.TestPropertiesFirst.class)
abstract class TransactionJobs {
    // Shared by every test and participant, with entries of the form "<role>.<confirm|cancel>
    // <id>". It is only correct because run empties it after each request; a thread-safe queue
    // lets callbacks add to it off the test thread.
    static final Queue<String> CALLS = new ConcurrentLinkedQueue<>();

    @Autowired
    ServiceConfigsProperties config;
    @Autowired
    Root root;

    /** the transaction agent address a root of this mode hands to its branches */
    abstract String agent();

    // No "root" key, so pay returns normally with the force flag false. The coordinator confirms
    // its participants in recorded order, root first.
    @Test
    void rootOkConfirmsRootAndBranch() throws Exception {
        assertEquals(List.of("root.confirm a", "branch.confirm a"), run("{\"id\":\"a\"}"));
    }

    @Test
    void failedTryCancels() throws Exception {
        // With "root":"fail", the branch try has already joined and succeeded before Root throws
        // E2001, so both participants are cancelled.
        assertEquals(List.of("root.cancel b", "branch.cancel b"), run("{\"id\":\"b\",\"root\":\"fail\"}"));
        // a failed branch reports its end itself and is left out of the cancel when tryFailedIgnoreCallbackCancel is on
        assertEquals(config.getTransaction().isTryFailedIgnoreCallbackCancel() ? List.of("root.cancel c") : List.of("root.cancel c", "branch.cancel c"),
                run("{\"id\":\"c\",\"branch\":\"fail\"}"));
    }

    @Test
    void propagatorPassesTheTransactionOn() throws Exception {
        // "via":"pass" makes call use the key "pass", which maps to txnPass. The expected list has
        // no pass entries, so only root and branch get callbacks here.
        assertEquals(List.of("root.confirm d", "branch.confirm d"), run("{\"id\":\"d\",\"via\":\"pass\"}"));
    }

    @Test
    void forceCancelGlobalTransaction() throws Exception {
        // "root":"force" sets the force-cancel flag after a successful branch try. pay still
        // returns normally, yet both participants are cancelled.
        assertEquals(List.of("root.cancel e", "branch.cancel e"), run("{\"id\":\"e\",\"root\":\"force\"}"));
    }

    @Test
    void errorPaths() throws Exception {
        // a callback for a service nobody registered
        byte[] callback = Codec.encode(Map.of("request", Map.of("serviceName", "nope", "rootXid", "r1")), Codec.serialParams(Map.of("id", "f")));
        // In direct mode the callback is posted straight to the app's confirm path on
        // config.getPort(); otherwise it goes as DXC event txnConfirm through the sidecar. Either
        // way, service "nope" matches no registered participant.
        String reply = "direct".equals(config.getTransaction().getCommType())
                ? new String(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + config.getPort() + "/v1/txn/confirm"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(callback)).build(), HttpResponse.BodyHandlers.ofByteArray()).body(), StandardCharsets.UTF_8)
                : body(send("DXC", "txnConfirm", callback, Map.of()));
        // The expected -1 is the app's error code, which differs from the coordinator's own error
        // code of 1.
        assertTrue(reply.contains("\"errorCode\":-1"), reply);
        // the coordinator refuses to join a root it does not know
        Message refused = send("TRN", "txnBranch", "{\"id\":\"g\"}".getBytes(StandardCharsets.UTF_8), Map.of("TxnRootXId", "gone", "TxnAddress", agent()));
        // Joining under root xid "gone", which the coordinator never began, makes it reply "no
        // root transaction gone". That text shows up in the reply's app properties.
        assertTrue(refused.getAppProps().toString().contains("no root transaction gone"), refused.getAppProps().toString());
        // a try method called outside any handler
        assertEquals("handlerContexts is null", assertThrows(ServiceException.class, () -> root.pay(Map.of("id", "h"))).getErrorMsg());
        // None of the three error paths may reach a confirm or cancel method.
        assertTrue(CALLS.isEmpty());
    }

    // Sends the body as event txnRoot and returns the callbacks recorded since the last clear, in
    // arrival order.
    List<String> run(String body) throws Exception {
        // The request-reply body itself is ignored; only the callbacks it caused are checked.
        send("TRN", "txnRoot", body.getBytes(StandardCharsets.UTF_8), Map.of());
        List<String> calls = new ArrayList<>(CALLS);
        CALLS.clear();
        return calls;
    }

    // Builds a message for SU su1 with the given event type and id, Base64-encodes the raw body,
    // and posts it to the server's request-reply endpoint. The returned reply is converted back to
    // a Message.
    Message send(String type, String id, byte[] body, Map<String, String> headers) throws Exception {
        ProtoMessage message = new ProtoMessage();
        message.getTopicAttribute().putAll(Map.of("type", type, "id", id, "dstSu", "su1"));
        message.getAppProps().putAll(headers);
        message.setBody(Base64.encodeBase64String(body));
        String reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(config.getServerAddress() + "/v1/send-request-reply-msg"))
                .POST(HttpRequest.BodyPublishers.ofString(ProtoMessageSerializer.protoMsg2String(message, null))).build(), HttpResponse.BodyHandlers.ofString()).body();
        return ProtoMsgConvet.protoMsg2msg(ProtoMessageSerializer.string2ProtoMsg(reply));
    }

    static String body(Message message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    /** the stand-in sidecar: su1 and the callback event ids go to the test app, the coordinator answers txnBegin/txnJoin/txnEnd */
    static Sidecar sidecar(int port, int callbackPort) {
        // A quoted URL ending in a newline, so each key it is appended to forms one complete TOML
        // line.
        String app = "\"http://127.0.0.1:" + callbackPort + "\"\n";
        try {
            return new Sidecar(new Toml().read("port = " + port + "\n[routes]\nsu1 = " + app + "txnConfirm = " + app + "txnCancel = " + app
                    + "[transaction]\ntxnBeginEventId = \"txnBegin\"\ntxnJoinEventId = \"txnJoin\"\ntxnEndEventId = \"txnEnd\"\n")).start();
        } catch (Exception e) {
            // Wraps the checked failures of parsing and start so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    // key is a downstream name, "branch" or "pass", which the properties map to TRN with eventId
    // txnBranch or txnPass. The call is synchronous to su1, and the response body comes back as a
    // map.
    static Map<String, String> call(RemoteCall remoteCall, String key, Map<String, String> in) {
        DefaultRequest request = DefaultRequest.build().setBody(in);
        // Turns off the macro model option for this request.
        request.requestOptions().setDisableMacroModel(true);
        return remoteCall.syncCall("su1", key, request, Map.class).response();
    }

    // Boots the kit with transaction support and registers the handlers and the three participants
    // as beans.
    @SpringBootApplication
    @EnableKitSupports
    @EnableTransactionSupports
    @Import({Handlers.class, Root.class, Branch.class, Pass.class})
    static class App {
    }

    // Maps each event id to the try method of one participant bean.
    @EventHandler
    public static class Handlers {
        @Autowired
        Root root;
        @Autowired
        Branch branch;
        @Autowired
        Pass pass;

        @Router(eventID = "txnRoot")
        public Map<String, String> root(Map<String, String> in) {
            return root.pay(in);
        }

        @Router(eventID = "txnBranch")
        public Map<String, String> branch(Map<String, String> in) {
            return branch.reserve(in);
        }

        @Router(eventID = "txnPass")
        public Map<String, String> pass(Map<String, String> in) {
            return pass.forward(in);
        }
    }

    // pay calls downstream before checking its own outcome, so the branch has already joined when
    // the root fails or forces a cancel.
    @Compensable(tryMethod = "pay", confirmMethod = "confirm", cancelMethod = "cancel", serviceName = "txnRoot")
    public static class Root {
        @Autowired
        RemoteCall remoteCall;

        public Map<String, String> pay(Map<String, String> in) {
            // Without "via", the root calls the branch directly.
            call(remoteCall, in.getOrDefault("via", "branch"), in);
            if ("fail".equals(in.get("root"))) {
                throw new ServiceException("E2001", "root try failed");
            }
            // Written on every successful try, so it is false unless "root" is "force".
            HandlerContext.getContext().getTransactionContext().setForceCancelGlobalTransaction("force".equals(in.get("root")));
            return in;
        }

        public void confirm(Map<String, String> in) {
            CALLS.add("root.confirm " + in.get("id"));
        }

        public void cancel(Map<String, String> in) {
            CALLS.add("root.cancel " + in.get("id"));
        }
    }

    // Its try fails only for "branch":"fail"; confirm and cancel record the id.
    @Compensable(tryMethod = "reserve", confirmMethod = "confirm", cancelMethod = "cancel", serviceName = "txnBranch")
    public static class Branch {
        public Map<String, String> reserve(Map<String, String> in) {
            if ("fail".equals(in.get("branch"))) {
                throw new ServiceException("E2002", "branch try failed");
            }
            return in;
        }

        public void confirm(Map<String, String> in) {
            CALLS.add("branch.confirm " + in.get("id"));
        }

        public void cancel(Map<String, String> in) {
            CALLS.add("branch.cancel " + in.get("id"));
        }
    }

    // Marked as a propagator that passes the caller's transaction on to Branch.
    @Compensable(tryMethod = "forward", confirmMethod = "confirm", cancelMethod = "cancel", serviceName = "txnPass", isPropagator = true)
    public static class Pass {
        @Autowired
        RemoteCall remoteCall;

        public Map<String, String> forward(Map<String, String> in) {
            // Forwards the unchanged input to the branch and returns the branch's reply.
            return call(remoteCall, "branch", in);
        }

        public void confirm(Map<String, String> in) {
            CALLS.add("pass.confirm " + in.get("id"));
        }

        public void cancel(Map<String, String> in) {
            CALLS.add("pass.cancel " + in.get("id"));
        }
    }
}
