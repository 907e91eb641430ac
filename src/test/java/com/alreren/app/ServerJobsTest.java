/*
 * Boots one app on HTTP port 6301 and mesh port 18301 and checks the server side end to end: mesh
 * messages are posted as JSON with a Base64 body, HTTP routes are called with a JDK client, and
 * log output is captured by attaching Lines appenders to named loggers. The properties map error
 * codes, wrap every reply in a code, msg and data template, add header and body mask rules, enable
 * APM and declare the inner downstream. beforeTheApp prepares state the app reads: the sj.path
 * property, the APM log file and a self-signed server.crt whose key pair later signs JWTs. Some
 * tests call ApmLogger, JsonMask, JwtVerifier and Log directly, without going through the app.
 */
package com.alreren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.alreren.eventkit.common.apm.ApmLogger;
import com.alreren.eventkit.common.apm.ApmRecord;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.utils.FileUtil;
import com.alreren.eventkit.common.utils.Log;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.client.mesh.DefaultRequest;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.contexts.SpanContext;
import com.alreren.eventkit.kit.handler.BaseHandler;
import com.alreren.eventkit.kit.interceptor.Interceptor;
import com.alreren.eventkit.kit.interceptor.instance.AuditInterceptor;
import com.alreren.eventkit.kit.interceptor.instance.LoggingInterceptor;
import com.alreren.eventkit.kit.jwt.JwtVerifier;
import com.alreren.eventkit.kit.mask.JsonMask;
import com.alreren.eventkit.kit.mask.masker.Masker;
import com.alreren.eventkit.kit.utils.RASUtil;
import com.alreren.eventkit.kit.wrapper.instance.LoggingWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Jobs 3, 4, 10, 11, 12 and 22 through one app: error replies, HTTP routes, interceptors and
 * wrappers, masking, JWT and the Log facade.
 */
@SpringBootTest(classes = ServerJobsTest.App.class, properties = {"callbackPort=18301", "port=6301",
        "service.responseCodeMapping.E01=M01",
        "service.customResponseTemplate.value={\"code\":\"{{.errorCode}}\",\"msg\":\"{{.errorMsg}}\",\"data\":{{.data}}}",
        "service.responseAutoParseKeyMapping.errorCodeKey=code",
        "service.responseAutoParseKeyMapping.errorMsgKey=msg",
        "service.responseAutoParseKeyMapping.responseDataKey=data",
        "service.skipHandleInterceptors[0]=sj-nope",
        "eventKey.sjdel=sj.delete",
        "log.requestHeaderMaskRules[0]=X-Card|password",
        "log.requestHeaderMaskRules[1]=X-Phone|overlay|3,7",
        "log.responseHeaderMaskRules[0]=X-Out|password",
        "log.requestBodyMaskRules[0]=$.card|overlay|2,5",
        "log.requestBodyMaskRules[1]=$.password|password",
        "log.responseBodyMaskRules[0]=$.data.body.card|SjMask",
        "apm.enable=true",
        "downstream.inner.eventType=TRN",
        "downstream.inner.eventId=sj.inner",
        "downstream.inner.enableLogging=true"})
class ServerJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    // Pinned to HTTP/1.1, so the client makes no HTTP/2 upgrade attempt on the plain-HTTP server.
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    // Class-wide temporary directory holding server.crt, the folder JwtVerifier.initJwt is pointed
    // at.
    @TempDir
    static Path sslDir;

    // The file the app's APM records land in under this configuration; beforeTheApp appends "kept"
    // to it, and a later test checks that line survives.
    private static final Path APM = Paths.get("target/logs/test-1/apm.log");

    // The public key is in server.crt, so tokens signed with this private key verify and tokens
    // signed with any other key do not.
    private static KeyPair keys;

    /** app.toml is added ahead of the test properties, so the ports go in after it. */
    @SpringBootApplication
    @EnableKitSupports
    @Import(Handlers.class)
    static class App {
        @Bean
        Interceptor stampInterceptor() {
            return new Interceptor() {
                public void preHandle(Message request) {
                }

                public void postHandle(Message request, Message response) {
                    // Added after the handler has run; on the HTTP route the app property comes
                    // out as the X-Stamp response header.
                    response.addAppProperty("X-Stamp", "1");
                }

                public String name() {
                    return "SJ-STAMP";
                }
            };
        }

        @Bean
        Masker sjMasker() {
            return new Masker() {
                public Object mask(Object origin, String... parameters) {
                    // Every value becomes "#"; the response body rule on $.data.body.card selects
                    // this masker by the name below.
                    return "#";
                }

                public String name() {
                    return "SjMask";
                }
            };
        }
    }

    @EventHandler
    public static class Handlers extends BaseHandler {
        @Router(eventID = "sj.fail", handlePost = "/sj/fail")
        public Object fail(Map<String, Object> req) {
            // The %s is filled from x, so {"x":"y"} gives "bad y", and E01 is turned into M01 by
            // responseCodeMapping.
            throw new ServiceException("E01", "bad %s", req.get("x"));
        }

        /**
         * The path comes from the sj.path placeholder, which resolves to /sj/conf; SJ-NOPE is
         * listed here but named in lower case in service.skipHandleInterceptors.
         */
        @Router(eventID = "sj.echo", handlePost = "${sj.path}",
                interceptors = {"LOGGING", "SERVER-RESPONSE", "TRANSACTION", "AUDIT", "SJ-STAMP", "SJ-NOPE"})
        public Map<String, Object> echo(Map<String, Object> req) {
            HandlerContext c = HandlerContext.getContext();
            // A response header; responseHeaderMaskRules mask it only in the log lines, not in the
            // reply.
            addResponseHeader("X-Out", "out");
            Map<String, Object> res = new HashMap<>();
            res.put("body", req);
            res.put("card", getRequestHeaderValWithKey("X-Card"));
            res.put("q", getRequestHeaderValWithKey("q"));
            res.put("region", c.getTopicAttributes().get("region"));
            // Root xid and agent address come from the TxnRootXId and DTS_AGENT_ADDRESS request
            // headers; the agent value gains wks1 and dev after its first field, so a|b|c|d|e|f|g
            // becomes a|wks1|dev|b|c|d|e|f|g.
            res.put("root", c.getTransactionContext().getRootXid());
            res.put("agent", c.getTransactionContext().getTransactionAgentAddress());
            return res;
        }

        @Router(eventID = "sj.outer", handlePost = "/sj/outer")
        public Map<String, Object> outer(Map<String, Object> req) {
            SpanContext s = HandlerContext.getContext().getSpanContext();
            // Calls the inner downstream for su1 with the same body; the inner reply is returned
            // whole so the test can compare both spans.
            Map<?, ?> inner = syncCall("su1", "inner", DefaultRequest.build().setBody(req), Map.class).response();
            return Map.of("trace", s.getTraceId(), "span", s.getSpanId(), "inner", inner);
        }

        @Router(eventID = "sj.inner")
        public Map<String, Object> inner(Map<String, Object> req) {
            SpanContext s = HandlerContext.getContext().getSpanContext();
            // parent lets the test check that the inner span hangs under the outer one.
            return Map.of("trace", s.getTraceId(), "span", s.getSpanId(), "parent", s.getParentSpanId());
        }

        // one route per HTTP method key, each under a different event routing key
        @Router(eventID = "sj.head", handleHead = "/sj/head")
        public Object head(Map<String, Object> req) {
            return req;
        }

        /**
         * Matches any event id starting with sj.opt.
         */
        @Router(prefixOfEventID = "sj.opt.", handleOptions = "/sj/options")
        public Object options(Map<String, Object> req) {
            return req;
        }

        /**
         * Matches any event id ending in .sjput.
         */
        @Router(suffixOfEventID = ".sjput", handlePut = "/sj/put")
        public Object put(Map<String, Object> req) {
            return req;
        }

        /**
         * Matches ids such as sj.patch12; the dot is escaped, so only a literal dot is accepted.
         */
        @Router(matcherExpressionOfEventID = "sj\\.patch\\d+", handlePatch = "/sj/patch")
        public Object patch(Map<String, Object> req) {
            return req;
        }

        /**
         * The key sjdel is resolved through eventKey.sjdel to the event id sj.delete.
         */
        @Router(eventKey = "sjdel", handleDelete = "/sj/delete")
        public Object delete(Map<String, Object> req) {
            return req;
        }

        @Router(eventID = "sj.get", handleGet = "/sj/get")
        public Object get(Map<String, Object> req) {
            return req;
        }
    }

    /** Collects formatted messages with the MDC of the moment, for one logger. */
    static class Lines extends AppenderBase<ILoggingEvent> {
        final List<String> lines = new CopyOnWriteArrayList<>();

        static Lines of(Class<?> type) {
            return of(type.getName());
        }

        /**
         * Starts the appender, lowers the logger to DEBUG so debug lines are kept, and attaches
         * it; the returned Lines collects from then on.
         */
        static Lines of(String name) {
            Lines lines = new Lines();
            lines.start();
            Logger logger = (Logger) LoggerFactory.getLogger(name);
            logger.setLevel(Level.DEBUG);
            logger.addAppender(lines);
            return lines;
        }

        @Override
        protected void append(ILoggingEvent e) {
            // Each entry is the level, a space, the formatted message and then the MDC map, e.g.
            // "WARN a 1 2{}" when the MDC is empty.
            lines.add(e.getLevel() + " " + e.getFormattedMessage() + e.getMDCPropertyMap());
        }

        boolean any(String... parts) {
            // True only when a single captured line contains every part; parts spread over several
            // lines do not match.
            return lines.stream().anyMatch(l -> Set.of(parts).stream().allMatch(l::contains));
        }
    }

    @BeforeAll
    static void beforeTheApp() throws Exception {
        // HTTP placeholders are resolved by every later app in this JVM too (the route registry is
        // static), so this one comes from a system property rather than from this app's properties.
        System.setProperty("sj.path", "/sj/conf");
        // an APM file left by an earlier run is kept
        Files.createDirectories(APM.getParent());
        // CREATE with APPEND adds the "kept" line to an existing file instead of replacing it.
        Files.write(APM, List.of("kept"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        keys = rsa();
        Date now = new Date();
        X500Name name = new X500Name("CN=sj");
        // Self-signed: subject and issuer are both CN=sj, the serial is 1, it is valid for one
        // hour from now, and it is signed SHA256withRSA with the same key pair.
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 3600_000),
                name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))
                .getEncoded();
        // The DER bytes are written as server.crt, the file name JwtVerifier loads from the
        // folder.
        Files.write(sslDir.resolve("server.crt"), cert);
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    // The passport claim is a JSON string carrying tenant t1 and account alice; a negative
    // lifeMillis makes a token that has already expired.
    static String token(PrivateKey key, long lifeMillis) {
        return Jwts.builder().claim("passport", "{\"tenantCode\":\"t1\",\"accountName\":\"alice\"}")
                .setExpiration(new Date(System.currentTimeMillis() + lifeMillis))
                .signWith(SignatureAlgorithm.RS256, key).compact();
    }

    // Every request carries a body, GET and HEAD included; headers are name, value pairs and are
    // passed on only when there are some.
    static HttpResponse<String> http(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:6301" + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sends a v1 (JSON) message to the mesh server and returns the reply message. */
    static JsonNode mesh(String eventId, String lang, String body) throws Exception {
        // The body goes in Base64 inside the message JSON, and UserLang chooses the locale used
        // for error messages.
        String message = JSON.writeValueAsString(Map.of(
                "topicAttribute", Map.of("type", "TRN", "id", eventId),
                "appProps", Map.of("UserLang", lang),
                "body", Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8))));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18301/v1/newmsg"))
                .header("v", "1").POST(HttpRequest.BodyPublishers.ofString(message)).build();
        return JSON.readTree(CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    static JsonNode bodyOf(JsonNode reply) throws Exception {
        // Undoes the encoding of mesh(): Base64-decodes the reply's body field and parses the
        // bytes as JSON.
        return JSON.readTree(Base64.getDecoder().decode(reply.get("body").asText()));
    }

    @Test
    void errorReplyHasMappedCodeLocaleMessageAndCustomTemplate() throws Exception {
        JsonNode reply = mesh("sj.fail", "zh-CN", "{\"x\":\"y\"}");
        // The mapped code M01 appears both in the reply's retErrCode app property and in the
        // templated body.
        assertEquals("M01", reply.get("appProps").get("retErrCode").asText());
        JsonNode body = bodyOf(reply);
        assertEquals("M01", body.get("code").asText());
        // The zh-CN locale text with the argument y filled in, rather than the exception's own
        // message.
        assertEquals("请求失败: y", body.get("msg").asText());
        // The handler produced no data, so the template's data slot holds JSON null.
        assertTrue(body.get("data").isNull());
        // no locale file for the language: the exception's own message
        assertEquals("bad y", bodyOf(mesh("sj.fail", "fr-FR", "{\"x\":\"y\"}")).get("msg").asText());
    }

    @Test
    void httpRouteCarriesHeadersAttrsQueryAndRunsInterceptors() throws Exception {
        // Attached before the request, so the interceptor lines it writes are captured.
        Lines logged = Lines.of(LoggingInterceptor.class);
        Lines audit = Lines.of(AuditInterceptor.class);
        // Loads server.crt before the request, so the Bearer token is verified and its passport
        // feeds the audit line.
        JwtVerifier.initJwt(sslDir.toString());
        // The _attr.region header becomes the region topic attribute, and q=7 in the query string
        // is read by the handler like a header.
        HttpResponse<String> response = http("POST", "/sj/conf?q=7", "{\"card\":\"abcdefgh\"}",
                "X-Card", "1234", "X-Phone", "13812345678", "_attr.region", "r1", "Authorization", "Bearer " + token(keys.getPrivate(), 60_000),
                "TxnRootXId", "root1", "DTS_AGENT_ADDRESS", "a|b|c|d|e|f|g");
        assertEquals(200, response.statusCode());
        JsonNode body = JSON.readTree(response.body());
        assertEquals("0", body.get("code").asText());
        JsonNode data = body.get("data");
        // the handler and the reply see the headers unmasked; only the log lines are masked
        assertEquals("1234", data.get("card").asText());
        assertEquals("abcdefgh", data.get("body").get("card").asText());
        assertEquals("7", data.get("q").asText());
        assertEquals("r1", data.get("region").asText());
        assertEquals("root1", data.get("root").asText());
        // Shows the agent address reshaped as described in the handler.
        assertEquals("a|wks1|dev|b|c|d|e|f|g", data.get("agent").asText());
        assertEquals("out", response.headers().firstValue("X-Out").orElse(null));
        assertEquals("1", response.headers().firstValue("X-Stamp").orElse(null));
        // the body has no $.password: that rule is skipped and the others still apply
        assertTrue(logged.any("Request:", "X-Card=****", "X-Phone=138****5678", "\"card\":\"ab***fgh\""), logged.lines.toString());
        assertTrue(logged.any("Response:", "X-Out=***", "\"card\":\"#\""), logged.lines.toString());
        // The audit line takes user and org from the JWT passport: alice and t1.
        assertTrue(audit.any("user=,\"user\":\"alice\"", "org=,\"org\":\"t1\""), audit.lines.toString());
        // a body the JSON masker cannot read is not logged in clear; a mesh request without a body is logged, answered and audited
        http("POST", "/sj/conf", "{\"card\":\"abcdefgh\"");
        // No request log line may show the unmasked card from the malformed body.
        assertTrue(logged.lines.stream().noneMatch(l -> l.startsWith("INFO Request:") && l.contains("abcdefgh")), logged.lines.toString());
        // A mesh message with an empty body still gets a templated reply whose msg reports the
        // failed decode.
        assertEquals("decode request fail, decodeRequest is null", bodyOf(mesh("sj.echo", "zh-CN", "")).get("msg").asText());
        // The audit line for the bodyless request names the event sj.echo as operator and an empty
        // request.
        assertTrue(audit.any("operator=,\"operator\":\"sj.echo\"", "request=,\"request\":\"\""), audit.lines.toString());
    }

    @Test
    void eachHttpMethodKeyIsServed() throws Exception {
        for (String method : new String[]{"HEAD", "OPTIONS", "PUT", "PATCH", "DELETE", "GET"}) {
            // Each method hits its own path, so each route is found by method and path together.
            HttpResponse<String> response = http(method, "/sj/" + method.toLowerCase(), "{\"k\":1}");
            assertEquals(200, response.statusCode(), method);
            // A HEAD reply has no body, so only the status is checked for it.
            if (!"HEAD".equals(method)) {
                // On success the template puts code "0", an empty msg and the echoed request as
                // data.
                assertEquals("{\"code\":\"0\",\"msg\":\"\",\"data\":{\"k\":1}}", response.body(), method);
            }
        }
    }

    @Test
    void localCallGetsChildSpanAndIsRecordedByWrappersAndApm() throws Exception {
        Lines wrapperLog = Lines.of(LoggingWrapper.class);
        JsonNode data = JSON.readTree(http("POST", "/sj/outer", "{\"k\":1}").body()).get("data");
        JsonNode inner = data.get("inner");
        String trace = data.get("trace").asText();
        // Both spans belong to one trace; the inner span's parent is the outer span, and its own
        // id differs.
        assertEquals(trace, inner.get("trace").asText());
        assertEquals(data.get("span").asText(), inner.get("parent").asText());
        assertTrue(!inner.get("span").asText().equals(data.get("span").asText()));
        // downstream.inner.enableLogging makes the logging wrapper write its before line for the
        // inner call.
        assertTrue(wrapperLog.any("logging.before"), wrapperLog.lines.toString());
        List<String> apm = Files.readAllLines(APM);
        assertTrue(apm.contains("kept"));
        // The trace appears in a record starting with s| and in one starting with c| that also
        // names sj.inner.
        assertTrue(apm.stream().anyMatch(l -> l.startsWith("s|") && l.contains(trace)), apm.toString());
        assertTrue(apm.stream().anyMatch(l -> l.startsWith("c|") && l.contains(trace) && l.contains("sj.inner")), apm.toString());
        // the start of each record is wall-clock microseconds
        assertTrue(apm.stream().filter(l -> l.contains(trace)).allMatch(l -> Math.abs(Long.parseLong(l.split("\\|")[1]) / 1000 - System.currentTimeMillis()) < 60_000), apm.toString());
    }

    @Test
    void apmFilesRotateWithoutLosingRecords(@TempDir Path dir) throws Exception {
        // An instance of its own, set up on a temporary directory, separate from the app's APM
        // output.
        ApmLogger apm = new ApmLogger() {
        };
        // a restart rotates to the number after the files already there
        Files.write(dir.resolve("apm.log.7"), List.of("old"));
        // Three records are written under a limit of 3, after which apm.log.7 is left as it was
        // and the first rotated file, apm.log.8, starts with t1.
        apm.init(dir.resolve("apm.log").toString(), 3);
        for (String trace : new String[]{"t1", "t2", "t3"}) {
            apm.doApmLogging(ApmRecord.build().setTraceID(trace));
        }
        assertEquals(List.of("old"), Files.readAllLines(dir.resolve("apm.log.7")));
        assertTrue(Files.readAllLines(dir.resolve("apm.log.8")).get(0).contains("|t1|"));
        // a rotation that cannot rename keeps the records in apm.log
        Files.createDirectory(dir.resolve("apm.log.9"));
        apm.doApmLogging(ApmRecord.build().setTraceID("t4"));
        assertEquals(3, Files.readAllLines(dir.resolve("apm.log")).size());
        // threads logging at once all get their records in, whatever rotates
        Path many = Files.createDirectory(dir.resolve("many"));
        // Re-initialised on a fresh directory with a limit of 50, so 2000 records force many
        // rotations while threads log at once.
        apm.init(many.resolve("apm.log").toString(), 50);
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> calls = new ArrayList<>();
        // 2000 tasks run on 8 threads; get() waits for each and rethrows any failure inside a
        // task.
        for (int i = 0; i < 2000; i++) {
            calls.add(pool.submit(() -> apm.doApmLogging(ApmRecord.build())));
        }
        for (Future<?> call : calls) {
            call.get();
        }
        pool.shutdown();
        long lines = 0;
        // Lines are summed over every file in the directory, rotated or not; a total of 2000 means
        // nothing was lost or written twice.
        for (File file : many.toFile().listFiles()) {
            lines += Files.readAllLines(file.toPath()).size();
        }
        assertEquals(2000, lines);
        // listing a folder leaves no directory open
        int open = new File("/proc/self/fd").list().length;
        // /proc/self/fd lists this process's open descriptors (Linux only); 100 listings in this
        // loop must add fewer than 50 to it.
        for (int i = 0; i < 50; i++) {
            FileUtil.listAllFileNameWithPrefix(dir.toString(), "apm");
            FileUtil.listAllFileNameWithSuffix(dir.toString(), ".7");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    void jsonMaskAppliesEachMasker() throws Exception {
        KeyPair rsa = rsa();
        // Encrypts "s3" with the public key so that the decryptMasker rule, given the private key
        // as its parameter, can recover it.
        String secret = Base64.getEncoder().encodeToString(
                RASUtil.encrypt(Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()), "s3".getBytes()));
        String json = "{\"a\":\"abc\",\"p\":\"pass\",\"r\":\"abcdefgh\",\"c\":\"0123456789\",\"s\":\"" + secret
                + "\",\"l\":[{\"n\":\"xy\"},{\"n\":\"zw\"},{\"k\":1}],\"o\":\"abcd\",\"e\":\"\",\"t\":\"abc\"}";
        // overlay without a parameter keeps the value; an empty value, a range past the end and an
        // element without the field do not stop the other rules
        byte[] masked = JsonMask.mask(json.getBytes(), Set.of("$.a|BASE64", "$.p|password", "$.r|overlay|2,5",
                "$.c|overlay|0.5", "$.s|decryptMasker|" + Base64.getEncoder().encodeToString(rsa.getPrivate().getEncoded()),
                "$.l[*].n|password", "$.missing|password", "$.o|overlay", "$.e|overlay|0.5", "$.t|overlay|2,5"));
        // Worked examples: overlay 2,5 on abcdefgh stars positions 2 to 4 (ab***fgh), overlay 0.5
        // on ten characters stars the middle five (012*****89), 2,5 on abc stars only up to the
        // end (ab*), and the third list element, with no n, is left as it was.
        assertEquals(JSON.readTree("{\"a\":\"YWJj\",\"p\":\"****\",\"r\":\"ab***fgh\",\"c\":\"012*****89\",\"s\":\"s3\","
                + "\"l\":[{\"n\":\"**\"},{\"n\":\"**\"},{\"k\":1}],\"o\":\"abcd\",\"e\":\"\",\"t\":\"ab*\"}"), JSON.readTree(masked));
    }

    @Test
    void jwtVerifierChecksTokensAgainstServerCrt() throws Exception {
        JwtVerifier.initJwt(sslDir.toString());
        // A Bearer prefix is accepted but not required; the account and tenant come from the
        // passport claim.
        assertEquals("alice", JwtVerifier.verifyToken("Bearer " + token(keys.getPrivate(), 60_000)).getAccountName());
        assertEquals("t1", JwtVerifier.verifyToken(token(keys.getPrivate(), 60_000)).getTenantCode());
        // A token signed with another key, an expired token and a folder without server.crt each
        // fail with ServiceException.
        assertThrows(ServiceException.class, () -> JwtVerifier.verifyToken(token(rsa().getPrivate(), 60_000)));
        assertThrows(ServiceException.class, () -> JwtVerifier.verifyToken(token(keys.getPrivate(), -60_000)));
        assertThrows(ServiceException.class, () -> JwtVerifier.initJwt(sslDir.resolve("none").toString()));
    }

    @Test
    void logFacadeWritesV2JsonLines() throws Exception {
        Lines byName = Lines.of("sj.v2");
        Lines byClass = Lines.of(ServerJobsTest.class);
        // The arguments map to JSON fields as checked below: g1 to QJserialNo, t1 to serialNo,
        // sj.topic to serviceID, m1 to funcName, 12 to cost, "0" to retCode and ok to msg.
        Log.getLogger("sj.v2").info_v2("g1", "t1", "sj.topic", "m1", 12, "0", "ok");
        Log.getLogger("sj.v2").error_v2("g2", "t2", "sj.topic", "m2", 3, "E1", "bad");
        Log.getLogger(ServerJobsTest.class).warn("a {} {}", 1, 2);
        // Lines puts the level and a space in front, so that prefix is cut off before the rest is
        // parsed as JSON.
        JsonNode line = JSON.readTree(byName.lines.get(0).substring("INFO ".length()));
        assertEquals("g1|12|m1|0|t1|sj.topic|ok", String.join("|", line.get("QJserialNo").asText(), line.get("cost").asText(),
                line.get("funcName").asText(), line.get("retCode").asText(), line.get("serialNo").asText(),
                line.get("serviceID").asText(), line.get("msg").asText()));
        assertTrue(byName.lines.get(1).startsWith("ERROR {\"QJserialNo\":\"g2\""), byName.lines.toString());
        // The JSON line carries its own level field as well, in lower case.
        assertEquals("error", JSON.readTree(byName.lines.get(1).substring("ERROR ".length())).get("level").asText());
        // warn fills the {} placeholders in order, and the empty MDC adds "{}" at the end.
        assertEquals(List.of("WARN a 1 2{}"), byClass.lines);
    }
}
