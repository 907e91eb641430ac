/*
 * Starts a sidecar on port 19600 that answers key requests from a key file, encrypts a database
 * password with that file's public key into a system property, and creates the database user with
 * the plain password, all before the app starts. The app must then fetch the key pair, decrypt the
 * property and log in with it. A second test starts another instance on other ports asking for
 * keys of an unknown service and expects startup to fail with the key service's message.
 */
package com.alreren.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.annotation.EnableKitSupports;
import com.alreren.eventkit.kit.db.model.DynamicDataSource;
import com.alreren.eventkit.kit.utils.RASUtil;
import com.alreren.eventkit.stubs.Sidecar;
import com.moandjiezana.toml.Toml;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.support.TestPropertySourceUtils;

/**
 * Job 15: db.main.password is encrypted with the example service's public key (stubs/skm-keys.toml);
 * the kit gets the pair from the stand-in key service through the stand-in sidecar and connects to
 * MariaDB as kit15 with the plain password.
 */
@SpringBootTest(classes = SecureConfigTest.App.class, properties = {
        "serverAddress=http://127.0.0.1:19600", "callbackPort=19601", "port=7601",
        "deployment.enableSecure=true", "deployment.getSKMPubKeyTopic=skmPub", "deployment.getServicesKeysTopic=skmKeys",
        "deployment.cryptoKeyType=rsa", "deployment.cryptoServiceKey=example", "deployment.cryptoKeyPath[0]=$.db.main.password",
        "db.main.type=mysql", "db.main.su=su1", "db.main.default=true", "db.main.addr=127.0.0.1:3306",
        "db.main.user=kit15", "db.main.database=kit15", "db.main.pool.maxIdleConns=1"})
@ContextConfiguration(initializers = MeshSidecarTest.TestPropertiesFirst.class)
class SecureConfigTest {
    // Shared by the user creation in start() and the assertion, so the database and the decrypted
    // value must agree.
    static final String PASSWORD = "s3cret-15";

    @Autowired
    ServiceConfigsProperties config;
    @Autowired
    DynamicDataSource dataSource;
    @Autowired
    ConfigurableEnvironment env;

    // Must finish before the context starts, because the app decrypts the password during its
    // startup.
    @BeforeAll
    static void start() throws Exception {
        // The event ids match deployment.getSKMPubKeyTopic and deployment.getServicesKeysTopic.
        new Sidecar(new Toml().read("port = 19600\n[skm]\npubKeyEventId = \"skmPub\"\nkeysEventId = \"skmKeys\"\n"
                + "keyFile = \"stubs/skm-keys.toml\"\n")).start();
        // The same key file the sidecar serves, so the app's fetched private key can decrypt this.
        String publicKey = new Toml().read(new File("stubs/skm-keys.toml")).getString("example.publicKey");
        // made at run time; a system property stands behind app.toml, which sets no db.* or deployment.* key
        System.setProperty("db.main.password", Base64.getEncoder().encodeToString(RASUtil.encrypt(publicKey, PASSWORD.getBytes())));
        // Logs in as root with no password and needs a database server on port 3306.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", null); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS kit15");
            // The password is bound as a parameter, not built into the SQL text.
            try (PreparedStatement p = c.prepareStatement("CREATE OR REPLACE USER 'kit15'@'127.0.0.1' IDENTIFIED BY ?")) {
                p.setString(1, PASSWORD);
                p.execute();
            }
            s.execute("GRANT ALL ON kit15.* TO 'kit15'@'127.0.0.1'");
        }
    }

    @Test
    void encryptedDbPasswordReachesTheAppInPlainText() throws Exception {
        // The config holds the decrypted text, not the encrypted property.
        assertEquals(PASSWORD, config.getDb().get("main").getPassword());
        // su1 matches db.main.su; CURRENT_USER() answers user@host, which shows the kit15 login
        // worked.
        try (Connection c = dataSource.getDataSource("su1", "any").getConnection(); ResultSet r = c.createStatement().executeQuery("SELECT CURRENT_USER()")) {
            r.next();
            assertEquals("kit15@127.0.0.1", r.getString(1));
        }
    }

    /** The same app, asking for a service the key service has no keys for, does not start. */
    @Test
    void keyServiceErrorStopsTheStart() {
        // Copies the test's inline properties, then puts a source in front that moves both ports
        // off 19601/7601 and asks for service nobody.
        Exception e = assertThrows(Exception.class, () -> new SpringApplicationBuilder(App.class).initializers(c -> {
            MutablePropertySources sources = c.getEnvironment().getPropertySources();
            sources.addFirst(env.getPropertySources().get(TestPropertySourceUtils.INLINED_PROPERTIES_PROPERTY_SOURCE_NAME));
            sources.addFirst(new MapPropertySource("nobody", Map.of("callbackPort", 19602, "port", 7602, "deployment.cryptoServiceKey", "nobody")));
        }).run());
        // getMostSpecificCause digs through the startup exception wrappers to the key service's
        // own message.
        assertEquals("getSKMPriKey fail, err:parse body fail, errorCode:1, errorMsg:no rsa keys for service nobody",
                NestedExceptionUtils.getMostSpecificCause(e).getMessage());
    }

    @SpringBootApplication
    @EnableKitSupports
    static class App {
    }
}
