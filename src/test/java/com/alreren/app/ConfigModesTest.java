/*
 * Checks config loading, logging setup and refresh three ways: in this JVM's Spring context, in
 * child JVMs, and by running RefreshConfigJob's scheduled task directly. Each child JVM runs
 * ChildApp, which starts the kit, may edit its config file, runs one refresh, prints RESULT, EVENT
 * and ANSWER lines, then exits. The tests search that captured output. jar writes one-entry jars
 * into the temp dir, and child puts dir/app.jar ahead of the test classpath.
 */
package com.alreren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alreren.eventkit.common.config.CryptInfo;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.config.ConfigAutoConfiguration;
import com.alreren.eventkit.kit.config.loader.OriginConfigLoader;
import com.alreren.eventkit.kit.config.refresh.ConfigChangeEvent;
import com.alreren.eventkit.kit.config.refresh.RefreshConfigJob;
import com.alreren.eventkit.kit.config.security.Security;
import com.alreren.eventkit.kit.config.starter.OriginConfigStarter;
import com.alreren.eventkit.kit.handler.BaseHandler;
import com.alreren.eventkit.kit.utils.RASUtil;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Config jobs: origin load (this JVM, shared app.toml), standard mode and refresh (child JVMs,
 * since mode and config_file are env vars), and the refresh/decrypt faults.
 */
@SpringBootTest(classes = KitStartTest.App.class)
class ConfigModesTest {

    /**
     * Base config for the child runs. Tests swap "LOGS" for the temp dir so log files land there;
     * callbackPort and port give the child its listening ports.
     */
    static final String TOML = """
            serverAddress = "http://127.0.0.1:18590"
            callbackPort = 18591
            port = 6591
            [service]
            serviceId = "kit-cfg"
            org = "org5"
            nodeId = "node5"
            su = "su5"
            [heartbeat]
            topicName = "HBT"
            intervalSeconds = 3600
            [log]
            logFile = "cfg.log"
            logLevel = "warn"
            logFileRootPath = "LOGS"
            [transaction]
            commType = "mesh"
            """;

    /**
     * JUnit makes a fresh directory for each test, so app.jar, my.toml and out.txt never carry
     * over between tests.
     */
    @TempDir
    Path dir;
    @Autowired
    ServiceConfigsProperties config;
    @Autowired
    Environment env;

    @Test
    void originLoadsClasspathTomlAndLogging() {
        // su1, org1 and maxSize 10 come from the app.toml on this JVM's test classpath, read
        // through both the typed getters and the string-keyed getString, getLong and getBoolean.
        assertEquals("su1", config.getService().getSu());
        assertEquals(3600, config.getHeartbeat().getIntervalSeconds());
        assertEquals("org1", config.getString("service.org"));
        assertEquals(10, config.getLong("log.maxSize"));
        assertFalse(config.getBoolean("deployment.enableSecure"));
        // Logging properties are derived from the loaded config. The file check shows logging was
        // already live during startup.
        assertEquals("target/logs/test-1/test.log", env.getProperty("logging.file.name"));
        assertEquals("10MB", env.getProperty("logging.file.total-size-cap"));
        assertTrue(new File("target/logs/test-1/test.log").exists());
    }

    @Test
    void standardModeBindsTomlAndSetsUpLogging() throws Exception {
        // no deployment, db, cache, code mapping or mask rules, and [transaction] without
        // transactionServer; app.toml is in dir/app.jar, on the child's classpath
        jar("app.jar", "app.toml", TOML.replace("serviceId", "serviceID").replace("LOGS", dir.toString()));
        // config_file is absent, so ChildApp.run skips the file edit and goes straight to the
        // refresh.
        String out = child(Map.of("mode", "standard", "NODE_ID", "node-env"));
        // the refresh ran (StandardRefreshContext gives null): no event
        assertTrue(out.contains("RESULT su=su5 origin=false org=org5 info=true"), out);
        // The POST of {"k":1} to /cfg/ping comes back inside the envelope with the string code
        // "0", showing the HTTP port routes to Ping.
        assertTrue(out.contains("ANSWER {\"errorCode\":\"0\",\"errorMsg\":\"\",\"response\":{\"k\":1}}"), out);
        assertFalse(out.contains("EVENT"), out);
        // The log file sits under the root path taken from logFileRootPath and holds JSON lines.
        assertTrue(Files.readString(dir.resolve("test-1/cfg.log")).contains("\"level\":\"INFO\""));
    }

    @Test
    void originRefreshPublishesChangedFile() throws Exception {
        Path toml = dir.resolve("my.toml");
        Files.writeString(toml, TOML.replace("LOGS", dir.toString()));
        // Only config_file is set, so the child loads my.toml; ChildApp.run then rewrites su5 to
        // su6 before refreshing.
        String out = child(Map.of("config_file", toml.toString()));
        // The refresh must see the edited file and publish a ConfigChangeEvent with both the old
        // and the new su.
        assertTrue(out.contains("EVENT old=su5 new=su6"), out);
        // info=false: the warn level from the TOML took effect on this path.
        assertTrue(out.contains("RESULT su=su6 origin=true org=org5 info=false"), out);
        assertTrue(dir.resolve("test-1/cfg.log").toFile().exists());
    }

    @Test
    void missingConfigFileStopsStartup() throws Exception {
        // No TOML exists to supply ports and the log root, so they are passed as environment
        // variables.
        String out = child(Map.of("config_file", dir.resolve("none.toml").toString(),
                "log.logFileRootPath", dir.toString(), "callbackPort", "18592", "port", "6592"));
        // Startup fails, main's catch prints the trace, and run never reaches RESULT; exit(0)
        // still ends the child.
        assertTrue(out.contains("Application run failed") && !out.contains("RESULT"), out);
    }

    @Test
    void classpathWithLangJarOrWithoutToml() throws Exception {
        // locale files only in a jar, as in a packaged application
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // With a null parent, only langs.jar and bootstrap classes are visible, so locale_xx.ini
        // can be found only inside the jar.
        try (URLClassLoader langs = new URLClassLoader(new URL[]{jar("langs.jar", "locale_xx.ini", "[errors]\nE1 = bad %s\n")}, null)) {
            // Swapping the context loader points langConfig's lookup at langs.jar; finally
            // restores it for the rest of the run.
            Thread.currentThread().setContextClassLoader(langs);
            // The E1 pattern "bad %s" formatted with "k" gives "bad k".
            assertEquals("bad k", new ConfigAutoConfiguration().langConfig().getErrorMessage("xx", "E1", "k"));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        // no config_file and no app.toml on the classpath: the environment is left as it is
        List<URL> urls = new ArrayList<>();
        // Dropping test-classes from the classpath removes the test app.toml but keeps the kit and
        // its dependencies.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.contains("test-classes")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        // With the platform loader as parent, Spring and kit classes load again from urls, apart
        // from this test's copies.
        try (URLClassLoader kit = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Object env = kit.loadClass(StandardEnvironment.class.getName()).getConstructor().newInstance();
            Class<?> starter = kit.loadClass(OriginConfigStarter.class.getName());
            // Called by reflection because these classes come from the kit loader and cannot be
            // cast to this file's imported types.
            starter.getMethod("load", kit.loadClass(ConfigurableEnvironment.class.getName())).invoke(starter.getConstructor().newInstance(), env);
            // The environment's toString lists its property sources; no tomlConfigSource means
            // load added nothing.
            assertFalse(env.toString().contains("tomlConfigSource"), env.toString());
        }
    }

    @Test
    void refreshDecryptsWithKeptCryptInfo() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The keys are Base64 of their encoded forms, X.509 public and PKCS#8 private, as RASUtil
        // expects.
        CryptInfo crypt = new CryptInfo(b64(kp.getPublic().getEncoded()), b64(kp.getPrivate().getEncoded()));
        // the Jackson round trip in Security keeps a (cluster) cache entry
        ServiceConfigsProperties live = Security.decryptWithCryptInfo(secure(crypt, "p1"), crypt);
        assertEquals("p1", live.getCache().get("main").getPassword());
        // The refreshes decrypt new configs with the CryptInfo kept on the live deployment.
        live.getDeployment().setCryptInfo(crypt);
        // An empty refreshed context is enough to receive the events the job publishes.
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.refresh();
        // Each run of the task takes the next config in turn: p2, then p3, then p4.
        Iterator<ServiceConfigsProperties> fresh = List.of(secure(crypt, "p2"), secure(crypt, "p3"), secure(crypt, "p4")).iterator();
        Runnable task = refreshTask(new RefreshConfigJob(live, ctx, fresh::next));
        task.run();
        task.run();
        // Two runs applied p2 and then p3, so the live password ends at p3.
        assertEquals("p3", live.getCache().get("main").getPassword());
        live.setDeployment(null);
        // The third run has no deployment and so no kept CryptInfo; it must still return without
        // throwing.
        task.run();
    }

    /**
     * cache.main.password holds the RSA ciphertext in Base64, and cryptoKeyPath marks that JSON
     * path for decryption. The config comes back still encrypted, so Security or the refresh job
     * must decrypt it.
     */
    static ServiceConfigsProperties secure(CryptInfo crypt, String password) throws Exception {
        StandardEnvironment env = new StandardEnvironment();
        env.getPropertySources().addFirst(new MapPropertySource("t", Map.of("deployment.enableSecure", true,
                "deployment.cryptoKeyPath[0]", "$.cache.main.password", "cache.main.addr", "127.0.0.1:7001,127.0.0.1:7002",
                "cache.main.password", b64(RASUtil.encrypt(crypt.getPublicKey(), password.getBytes())))));
        return new OriginConfigLoader(env).loadConfig();
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * configureTasks registers into a bare registrar, and the first cron task's runnable runs a
     * refresh at once without a scheduler.
     */
    static Runnable refreshTask(RefreshConfigJob job) {
        ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
        job.configureTasks(registrar);
        return registrar.getCronTaskList().get(0).getRunnable();
    }

    /**
     * Text is written in the platform default charset; the jar URL is returned for class loaders.
     */
    URL jar(String name, String entry, String text) throws Exception {
        Path jar = dir.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(text.getBytes());
        }
        return jar.toUri().toURL();
    }

    /**
     * Starts a new java from this JVM's home with the test classpath. A missing app.jar entry is
     * simply skipped by the class loader.
     */
    String child(Map<String, String> env) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                dir.resolve("app.jar") + File.pathSeparator + System.getProperty("java.class.path"), ChildApp.class.getName());
        // Added to the inherited environment; this is how mode, config_file and the overrides
        // reach the child.
        pb.environment().putAll(env);
        Path out = dir.resolve("out.txt");
        // stderr is merged into out.txt, so stack traces from main can be searched too.
        Process p = pb.redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // A child still running after 60 seconds is killed, and whatever it had written is still
        // returned.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return Files.readString(out);
    }

    /**
     * Starts the kit, rewrites config_file (if set), runs one refresh and prints the live config.
     */
    @Configuration
    @EnableAutoConfiguration
    @EnableKitSupports
    @Import(ChildApp.Ping.class)
    static class ChildApp {
        @EventHandler
        public static class Ping extends BaseHandler {
            @Router(eventID = "cfg.ping", handlePost = "/cfg/ping")
            public Map<String, Object> ping(Map<String, Object> in) {
                // Returns the posted map unchanged, so ANSWER shows only the kit's wrapping.
                return in;
            }
        }

        @Bean
        ApplicationListener<ConfigChangeEvent> printChange() {
            // Prints only when a ConfigChangeEvent is published, so tests can tell whether the
            // refresh saw a change.
            return e -> System.out.println("EVENT old=" + e.getOldConfig().getService().getSu() + " new=" + e.getNewConfig().getService().getSu());
        }

        public static void main(String[] args) {
            try {
                // Failures are printed rather than thrown, so they reach out.txt.
                run(SpringApplication.run(ChildApp.class, args));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Ends the child even though the started context is still running.
            System.exit(0);
        }

        static void run(ConfigurableApplicationContext ctx) throws Exception {
            String file = System.getenv("config_file");
            if (file != null) {
                // The edit happens after startup, so only the following refresh can pick up su6.
                Files.writeString(Path.of(file), Files.readString(Path.of(file)).replace("su5", "su6"));
            }
            // Runs the same cron runnable the scheduler would, but now and on this thread.
            refreshTask(ctx.getBean(RefreshConfigJob.class)).run();
            ServiceConfigsProperties config = ctx.getBean(ServiceConfigsProperties.class);
            // isInfoEnabled on the root logger shows the log level actually in force.
            System.out.println("RESULT su=" + config.getService().getSu() + " origin=" + config.isOriginConfig()
                    + " org=" + config.getString("service.org") + " info=" + LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME).isInfoEnabled());
            // The port comes from the loaded config (6591 from the TOML).
            HttpRequest ping = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + config.getPort() + "/cfg/ping"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"k\":1}")).build();
            System.out.println("ANSWER " + HttpClient.newHttpClient().send(ping, HttpResponse.BodyHandlers.ofString()).body());
        }
    }
}
