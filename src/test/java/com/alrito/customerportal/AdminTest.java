/*
 * Checks first-run setup, the cp-admin sign-in and lockout, the admin settings screen, and how the
 * portal treats its settings file. startFresh deletes the file before each test, so each test
 * begins not set up. A test then posts /api/setup, writes the file with writeSettings or
 * setUpWithErp, or writes it by hand. savedSettings reads the file back as Properties, so the
 * tests can check what the portal stored, such as the trimmed username and the hashed password.
 */
package com.alrito.customerportal;

import com.alrito.customerportal.config.AdminPassword;

import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminTest extends PortalTest {

    /**
     * The setup form as the admin screen sends it, in a mutable map so a test can change one field
     * at a time. The padded username lets tests check that it is stored trimmed.
     */
    private Map<String, String> setup(String erpUrl) {
        return new HashMap<>(Map.of("erpUrl", erpUrl, "apiKey", "stand-in-key", "configurationCode", "PORTAL-1",
                "adminUsername", " admin ", "adminPassword", "secret-pass"));
    }

    /**
     * Reads the file the portal wrote, with the same property keys that writeSettings uses.
     */
    private Properties savedSettings() throws Exception {
        var saved = new Properties();
        try (var in = Files.newInputStream(SETTINGS)) {
            saved.load(in);
        }
        return saved;
    }

    /**
     * Fails the test unless sign-in answers 204, then returns the admin session cookie.
     */
    private String login(String password) {
        var reply = call("POST", "/api/admin/login", Map.of("username", "admin", "password", password));
        assertEquals(204, reply.status(), String.valueOf(reply.body()));
        return reply.cookie();
    }

    @Test
    void cpAdminRedirectsToTheAdminScreen() {
        // The JDK HttpClient does not follow redirects by default, so the 302 and its relative
        // Location can be checked.
        var reply = get("/cp-admin");
        assertEquals(302, reply.status());
        assertEquals("./#/cp-admin", reply.headers().firstValue("Location").orElseThrow());
    }

    @Test
    void firstSetupIsRefusedUntilItIsComplete() throws Exception {
        var entered = setup("http://localhost:" + deadPort());
        // A forwarded client address from another machine makes setup refused, and status then
        // reports setupAllowedHere false. Requests without the header come from this machine.
        assertRefused(call("POST", "/api/setup", entered, "X-Forwarded-For", "203.0.113.9"), 403, "setup-only-on-server");
        var status = get("/api/setup/status", "X-Forwarded-For", "203.0.113.9").body();
        assertFalse(status.path("configured").asBoolean());
        assertFalse(status.path("setupAllowedHere").asBoolean());

        // A key of only spaces counts as missing.
        entered.put("apiKey", " ");
        assertRefused(call("POST", "/api/setup", entered), 400, "missing-field");
        entered.put("apiKey", "stand-in-key");
        // Refused: a scheme other than http, and an http URL without "//" and a host.
        entered.put("erpUrl", "ftp://erp.local");
        assertRefused(call("POST", "/api/setup", entered), 400, "invalid-erp-url");
        entered.put("erpUrl", "http:erp");
        assertRefused(call("POST", "/api/setup", entered), 400, "invalid-erp-url");
        entered.put("erpUrl", "http://localhost:" + deadPort());
        // The URL is valid again, so only the short password can be the reason for this refusal.
        entered.put("adminPassword", "short");
        assertRefused(call("POST", "/api/setup", entered), 400, "short-password");
        // None of the refused attempts wrote the file.
        assertFalse(Files.exists(SETTINGS));
    }

    @Test
    void firstSetupSavesTheSettingsAndSignsTheAdminIn() throws Exception {
        int dead = deadPort();
        // The URL ends in a slash, which the saved URL drops.
        var reply = call("POST", "/api/setup", setup("http://localhost:" + dead + "/"));
        assertEquals(200, reply.status());
        // Setup still succeeds when no ERP listens at the dead port; the reply only reports the
        // problem.
        assertFalse(reply.body().path("erpAnswered").asBoolean());
        assertEquals("The ERP could not be reached at this address.", reply.body().path("erpProblem").asText());

        var saved = savedSettings();
        assertEquals("http://localhost:" + dead, saved.getProperty("portal.erp.url"));
        assertEquals("admin", saved.getProperty("portal.admin.username"));
        // The password is stored as a hash that AdminPassword.matches accepts.
        assertTrue(AdminPassword.matches("secret-pass", saved.getProperty("portal.admin.password")));

        // The setup reply's cookie already signs the admin in.
        var status = get("/api/setup/status", "Cookie", reply.cookie()).body();
        assertTrue(status.path("configured").asBoolean());
        assertTrue(status.path("setupAllowedHere").asBoolean());
        assertTrue(status.path("adminSignedIn").asBoolean());
        // Once the file is complete, setup answers 409 and cannot overwrite it.
        assertRefused(call("POST", "/api/setup", setup("http://localhost:" + dead)), 409, "already-set-up");
    }

    @Test
    void loginLocksOutAfterFiveWrongPasswordsForFifteenMinutes() throws Exception {
        // writeSettings stores the password in clear text, and sign-in accepts it.
        writeSettings("http://localhost:" + deadPort(), "stand-in-key");
        assertTrue(get("/api/setup/status", "Cookie", login("secret-pass")).body().path("adminSignedIn").asBoolean());
        // The username is matched case-sensitively. This miss counts, so with the four below there
        // are five failures, and even the right password then gets 429.
        assertRefused(call("POST", "/api/admin/login", Map.of("username", "Admin", "password", "secret-pass")), 401, "wrong-credentials");
        for (int i = 0; i < 4; i++) {
            assertRefused(call("POST", "/api/admin/login", Map.of("username", "admin", "password", "wrong")), 401, "wrong-credentials");
        }
        assertRefused(call("POST", "/api/admin/login", Map.of("username", "admin", "password", "secret-pass")), 429, "too-many-attempts");
        // The movable clock ends the fifteen-minute lock without waiting.
        clock.pass(Duration.ofMinutes(15));
        login("secret-pass");
    }

    @Test
    void logoutEndsTheAdminSession() throws Exception {
        writeSettings("http://localhost:" + deadPort(), "stand-in-key");
        var cookie = login("secret-pass");
        // After logout the old cookie is refused, and a logout without any session answers 401.
        assertEquals(204, call("POST", "/api/admin/logout", null, "Cookie", cookie).status());
        assertRefused(get("/api/admin/settings", "Cookie", cookie), 401, "not-signed-in");
        assertRefused(call("POST", "/api/admin/logout", null), 401, "not-signed-in");
    }

    @Test
    void settingsAreShownWithoutKeyAndPassword() throws Exception {
        writeSettings("http://localhost:" + deadPort(), "stand-in-key");
        assertRefused(get("/api/admin/settings"), 401, "not-signed-in");
        var shown = get("/api/admin/settings", "Cookie", login("secret-pass")).body();
        assertEquals("PORTAL-1", shown.path("configurationCode").asText());
        assertEquals("admin", shown.path("adminUsername").asText());
        // The screen shows where the settings file lies, as an absolute path.
        assertEquals(SETTINGS.toAbsolutePath().toString(), shown.path("settingsFile").asText());
        // The key and password fields are left out entirely, not sent as empty.
        assertFalse(shown.has("apiKey") || shown.has("adminPassword"));
    }

    @Test
    void changedSettingsKeepABlankKeyAndPassword() throws Exception {
        setUpWithErp();
        var cookie = login("secret-pass");
        // Kept so the test can show that a blank password leaves the stored hash untouched.
        var hash = savedSettings().getProperty("portal.admin.password");
        var entered = setup("http://localhost:" + erp.port());
        // Empty key and password keep the stored ones, while the changed username is saved.
        entered.put("apiKey", "");
        entered.put("adminPassword", "");
        entered.put("adminUsername", "owner");
        var reply = call("PUT", "/api/admin/settings", entered, "Cookie", cookie);
        // The ERP accepts the kept key, so the check after saving succeeds.
        assertTrue(reply.body().path("erpAnswered").asBoolean(), reply.body().toString());
        assertEquals("stand-in-key", savedSettings().getProperty("portal.erp.api-key"));
        assertEquals(hash, savedSettings().getProperty("portal.admin.password"));
        assertEquals("owner", savedSettings().getProperty("portal.admin.username"));

        // The ERP server refuses a key it does not know with HTTP 401. The settings are still
        // saved, as the new password's hash shows.
        entered.put("apiKey", "another-key");
        entered.put("adminPassword", "new-password");
        reply = call("PUT", "/api/admin/settings", entered, "Cookie", cookie);
        assertEquals("The ERP answered HTTP 401.", reply.body().path("erpProblem").asText());
        assertTrue(AdminPassword.matches("new-password", savedSettings().getProperty("portal.admin.password")));
        // A host without a scheme is refused.
        entered.put("erpUrl", "localhost");
        assertRefused(call("PUT", "/api/admin/settings", entered, "Cookie", cookie), 400, "invalid-erp-url");
    }

    @Test
    void aHandEditedFileIsReadOnTheNextRequestAndItsPasswordHashed() throws Exception {
        // A file without key and password leaves the portal not configured. The file is read again
        // on each request, with no restart.
        Files.writeString(SETTINGS, "# written by hand\nportal.erp.url=http://localhost:1\nportal.admin.username=admin\n");
        assertFalse(get("/api/setup/status").body().path("configured").asBoolean());
        writeSettings("http://localhost:1", "stand-in-key");
        // Reading the clear-text password makes the portal rewrite it in the file as a hash.
        assertTrue(get("/api/setup/status").body().path("configured").asBoolean());
        var stored = savedSettings().getProperty("portal.admin.password");
        assertTrue(AdminPassword.isHashed(stored), stored);
        login("secret-pass");
        // Sign-in leaves the stored hash as it was; a fresh hash would carry a new salt and
        // differ.
        assertEquals(stored, savedSettings().getProperty("portal.admin.password"));
    }

    @Test
    void theGateAnswersSetupRequiredUntilTheSettingsAreComplete() throws Exception {
        // Until the settings are complete, the API answers 503 setup-required, admin sign-in
        // included; only setup status answers.
        assertRefused(get("/api/points"), 503, "setup-required");
        assertRefused(call("POST", "/api/admin/login", Map.of("username", "admin", "password", "secret-pass")), 503, "setup-required");
        assertEquals(200, get("/api/setup/status").status());
        writeSettings("http://localhost:1", "stand-in-key");
        // Once configured, the same endpoint asks for a customer session instead.
        assertRefused(get("/api/points"), 401, "not-signed-in");
    }

    @Test
    void healthIsOpenAtAllTimes() throws Exception {
        // Health answers UP both before and after setup.
        assertEquals("UP", get("/api/health").body().path("status").asText());
        writeSettings("http://localhost:1", "stand-in-key");
        assertEquals("UP", get("/api/health").body().path("status").asText());
    }

    @Test
    void requestsThatReachNoEndpointAnswerAsPortalErrors() {
        // Replies are parsed as JSON in call, so each of these failures must come back as a JSON
        // body with a code: an unknown path, a wrong method, broken or mistyped JSON, and a body
        // that is not JSON.
        assertRefused(get("/nothing-here"), 404, "not-found");
        assertRefused(call("DELETE", "/api/setup", null), 405, "method-not-allowed");
        assertRefused(call("POST", "/api/setup", "{not json"), 400, "bad-request");
        assertRefused(call("POST", "/api/setup", "{\"erpUrl\": [1]}"), 400, "bad-request");
        assertRefused(call("POST", "/api/setup", "erpUrl=x", "Content-Type", "text/plain"), 415, "unsupported-media-type");
    }
}
