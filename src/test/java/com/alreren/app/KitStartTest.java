/*
 * Starts a bare app with kit support on mesh callback port 18091 and HTTP port 6091, then checks
 * that the mesh server's status endpoint answers 200 with a fixed JSON body.
 */
package com.alreren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alreren.eventkit.kit.annotation.EnableKitSupports;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = KitStartTest.App.class, properties = {"callbackPort=18091", "port=6091"})
class KitStartTest {

    @SpringBootApplication
    @EnableKitSupports
    static class App {
    }

    @Test
    void meshServerAnswersStatus() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:18091/v1/client/status")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        // The whole body is compared as a string, so any change in field order, status value,
        // version or protocol level fails this test.
        assertEquals("{\"Status\":4,\"Version\":\"v1.0.0\",\"ProtocolLevel\":2}", response.body());
    }
}
