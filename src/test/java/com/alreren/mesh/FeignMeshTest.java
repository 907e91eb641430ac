/*
 * Runs a second kit app in a child JVM and checks that @DownStream Feign calls from this app reach
 * it through a Sidecar and come back as replies. The test's start() launches the Sidecar and the
 * child process once, when the class initialises, and waits until the child answers. Each test
 * then posts JSON to this app's own HTTP port. Caller picks one of two Feign clients, which reach
 * the Remote app's feignMeshEcho handler through the Sidecar. Caller returns the echo, or the
 * error's code and message, inside the normal reply envelope.
 */
package com.alreren.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.annotation.DownStream;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.stubs.Sidecar;
import com.moandjiezana.toml.Toml;

import feign.FeignException;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * A @DownStream Feign call through the stand-in sidecar to a second kit app. The event registry is
 * JVM-wide (an event handled here is called locally), so the second app runs in its own JVM.
 */
@SpringBootTest(classes = FeignMeshTest.App.class, properties = {
        "serverAddress=http://127.0.0.1:19400", "callbackPort=19401", "port=7401",
        "downstream.meshFeign.eventType=TRN", "downstream.meshFeign.eventId=feignMeshEcho",
        "downstream.meshGuard.eventType=TRN", "downstream.meshGuard.eventId=feignMeshEcho", "downstream.meshGuard.circuitBreaker.enable=true"})
@ContextConfiguration(initializers = MeshSidecarTest.TestPropertiesFirst.class)
class FeignMeshTest {
    // Holding the process in a static final field makes start() run once per JVM, so every test
    // shares one Sidecar and one Remote process.
    static final Process REMOTE = start();

    @Test
    void downStreamCallAnsweredThroughSidecar() throws Exception {
        // The reply envelope wraps whatever Caller returns under "response". Here the name "ann"
        // comes back as {"hello":"ann"} from Downstream.echo in the other JVM.
        assertEquals("{\"errorCode\":\"0\",\"errorMsg\":\"\",\"response\":{\"hello\":\"ann\"}}", call("{\"name\":\"ann\"}"));
    }

    @Test
    void downStreamCallUnderCircuitBreaker() throws Exception {
        // The "guard" key only steers Caller to the Guarded client. It travels on to Downstream,
        // which ignores it, so the answer has the same shape as the plain call.
        assertEquals("{\"errorCode\":\"0\",\"errorMsg\":\"\",\"response\":{\"hello\":\"cy\"}}", call("{\"name\":\"cy\",\"guard\":\"on\"}"));
    }

    @Test
    void remoteErrorKeepsItsCode() throws Exception {
        // The envelope's errorCode stays "0" because Caller catches the FeignException and returns
        // the remote code and message as an ordinary response body.
        assertEquals("{\"errorCode\":\"0\",\"errorMsg\":\"\",\"response\":{\"code\":\"E2001\",\"msg\":\"refused bob\"}}",
                call("{\"name\":\"bob\",\"fail\":\"E2001\"}"));
    }

    static String call(String json) throws Exception {
        // Posts to port 7401, this app's "port" property, at the path that Caller's @Router
        // declares as handlePost.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:7401/v1/feignmesh/call"))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Starts the stand-in sidecar and the Remote app, and waits until Remote answers its status. */
    static Process start() {
        try {
            // Port 19400 is the serverAddress of both apps. The route sends event feignMeshEcho to
            // 19402, which is Remote's callbackPort, so both clients' calls end up in the child
            // JVM.
            new Sidecar(new Toml().read("port = 19400\n[routes]\nfeignMeshEcho = \"http://127.0.0.1:19402\"\n")).start();
            // The child reuses this JVM's java binary and class path so that Remote and its
            // handlers load. Its stdout and stderr are merged into one log file under target/.
            Process remote = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), Remote.class.getName())
                    .redirectErrorStream(true).redirectOutput(new File("target/feign-mesh-remote.log")).start();
            // The hook kills the child when this JVM exits, because nothing else stops it after
            // the tests end.
            Runtime.getRuntime().addShutdownHook(new Thread(remote::destroy));
            // Polls Remote's status URL until it accepts a connection. At most 600 retries 100 ms
            // apart gives roughly a one-minute limit.
            for (int i = 0; ; i++) {
                try {
                    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:19402/v1/client/status")).build(),
                            HttpResponse.BodyHandlers.discarding());
                    return remote;
                } catch (java.net.ConnectException e) {
                    // Stops waiting early if the child has already exited, for example when a port
                    // is taken, instead of spending the full minute.
                    if (i == 600 || !remote.isAlive()) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SpringBootApplication
    @EnableKitSupports
    @EnableFeignClients(clients = {Calls.class, Guarded.class})
    @Import(Caller.class)
    static class App {
    }

    @FeignClient(name = "feignMesh")
    interface Calls {
        /**
         * The serviceKey matches the downstream.meshFeign.* properties above, which name event
         * type TRN and id feignMeshEcho.
         */
        @DownStream(serviceKey = "meshFeign")
        @PostMapping("/echo")
        Map echo(Map<String, String> request);
    }

    /** Its downstream has the circuit breaker on, so the call runs on a Hystrix thread. */
    @FeignClient(name = "meshGuard")
    interface Guarded {
        /**
         * Targets the same feignMeshEcho event as Calls. The only difference is the
         * circuitBreaker.enable property under this serviceKey.
         */
        @DownStream(serviceKey = "meshGuard")
        @PostMapping("/echo")
        Map echo(Map<String, String> request);
    }

    @EventHandler
    public static class Caller {
        @Autowired
        Calls calls;
        @Autowired
        Guarded guarded;

        /** Replies with the downstream's answer, or with the code and message of its error. */
        @Router(eventID = "feignMeshCall", handlePost = "/v1/feignmesh/call")
        public Map call(Map<String, String> request) {
            try {
                // The whole request map, including "guard" and "fail", is forwarded, so Downstream
                // sees the same keys the test sent.
                return request.containsKey("guard") ? guarded.echo(request) : calls.echo(request);
            } catch (FeignException e) {
                // The remote ServiceException is expected as the Feign error's cause. Its code and
                // message are copied out here.
                ServiceException cause = (ServiceException) e.getCause();
                // The TreeMap sorts the keys so "code" is written before "msg". Map.of gives no
                // fixed order, and the test compares the exact JSON text.
                return new TreeMap<>(Map.of("code", cause.getErrorCode(), "msg", cause.getErrorMsg()));
            }
        }
    }

    /** The downstream app, in its own JVM with its own ports. */
    @EnableAutoConfiguration
    @EnableKitSupports
    @Import(Downstream.class)
    public static class Remote {
        public static void main(String[] args) {
            // Adding the source first lets these ports override any other property source the
            // child would read. Otherwise it could bind the same ports as this app.
            new SpringApplicationBuilder(Remote.class).initializers(c -> c.getEnvironment().getPropertySources().addFirst(new MapPropertySource("ports",
                    Map.of("serverAddress", "http://127.0.0.1:19400", "callbackPort", 19402, "port", 7402)))).run(args);
        }
    }

    @EventHandler
    public static class Downstream {
        @Router(eventID = "feignMeshEcho")
        public Map<String, String> echo(Map<String, String> request) {
            // {"name":"bob","fail":"E2001"} throws code E2001 with message "refused bob", which
            // the caller sees as its FeignException's cause.
            if (request.containsKey("fail")) {
                throw new ServiceException(request.get("fail"), "refused " + request.get("name"));
            }
            // Map.of rejects null values, so a request without "name" fails here instead of
            // echoing null.
            return Map.of("hello", request.get("name"));
        }
    }
}
