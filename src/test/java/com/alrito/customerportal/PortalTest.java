package com.alrito.customerportal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.ErpStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The portal as Tomcat joins it, on a random port, with its settings file and database in a
 * temporary folder, a clock the tests move, and the ERP stand-in from stubs/ on a free port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        classes = {CustomerPortalApplication.class, PortalTest.Clocks.class})
abstract class PortalTest {

    static final Path FOLDER = folder();
    static final Path SETTINGS = FOLDER.resolve("customer-portal.properties");
    /** Today for every test, unless a test moves the clock. */
    static final Instant NOW = Instant.parse("2026-12-20T10:00:00Z");
    static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @LocalServerPort
    int port;
    @Autowired
    MovableClock clock;
    @Autowired
    JdbcTemplate jdbc;
    ErpStandIn erp;

    @DynamicPropertySource
    static void files(DynamicPropertyRegistry registry) {
        registry.add("portal.settings.file", SETTINGS::toString);
        registry.add("portal.db.path", () -> FOLDER.resolve("portal.db").toString());
    }

    /** A clock that stands still where the test puts it. */
    static class MovableClock extends Clock {
        Instant now = NOW;

        void pass(Duration time) {
            now = now.plus(time);
        }

        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }
    }

    @TestConfiguration(proxyBeanMethods = false)
    static class Clocks {
        @Bean
        @Primary
        MovableClock movableClock() {
            return new MovableClock();
        }
    }

    record Reply(int status, JsonNode body, HttpHeaders headers) {
        /** The session cookie it set, as a Cookie header sends it back. */
        String cookie() {
            var set = headers.firstValue("Set-Cookie").orElseThrow();
            return set.substring(0, set.indexOf(';'));
        }

        String code() {
            return body.path("code").asText();
        }
    }

    /** Each test starts with the portal not set up, no sign-in codes or sessions, and the clock at NOW. */
    @BeforeEach
    void startFresh() throws IOException {
        clock.now = NOW;
        jdbc.update("delete from login_code");
        jdbc.update("delete from session");
        Files.deleteIfExists(SETTINGS);
    }

    @AfterEach
    void stopErp() {
        if (erp != null) erp.stop();
    }

    /** Starts the ERP stand-in with its shipped data, and sets the portal up for it by hand. */
    void setUpWithErp() throws IOException {
        erp = new ErpStandIn(0, Path.of("stubs/erp-data.json"));
        writeSettings("http://localhost:" + erp.port(), "stand-in-key");
    }

    static void writeSettings(String erpUrl, String apiKey) throws IOException {
        Files.writeString(SETTINGS, "portal.erp.url=" + erpUrl + "\nportal.erp.api-key=" + apiKey
                + "\nportal.erp.configuration-code=PORTAL-1\nportal.admin.username=admin\nportal.admin.password=secret-pass\n");
    }

    /** A port on this machine where nothing listens. */
    static int deadPort() throws IOException {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Asks for a code for the customer's mobile, reads it off the stand-in and signs in: the session cookie. */
    String signIn(String mobile, String customerId) {
        assertEquals(200, call("POST", "/api/auth/code", Map.of("mobile", mobile)).status());
        var verified = call("POST", "/api/auth/verify", Map.of("mobile", mobile, "code", erp.lastCodeSentTo(customerId)));
        assertEquals(200, verified.status());
        return verified.cookie();
    }

    Reply get(String path, String... headers) {
        return call("GET", path, null, headers);
    }

    /** A request with a JSON body (a String is sent as it is), and header name and value pairs. */
    Reply call(String method, String path, Object body, String... headers) {
        try {
            var request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
            boolean typed = false;
            for (int i = 0; i < headers.length; i += 2) {
                request.header(headers[i], headers[i + 1]);
                typed |= headers[i].equals("Content-Type");
            }
            if (body != null && !typed) request.header("Content-Type", "application/json");
            request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body instanceof String text ? text : JSON.writeValueAsString(body)));
            var response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), JSON.readTree(response.body()), response.headers());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void assertRefused(Reply reply, int status, String code) {
        assertEquals(status, reply.status(), reply.body().toString());
        assertEquals(code, reply.code(), reply.body().toString());
    }

    private static Path folder() {
        try {
            return Files.createTempDirectory("customer-portal-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
