/*
 * Checks customer sign-in by one-time code: the public config taken from the ERP, who may ask for
 * a code and how often, verifying, expiry and lockout, then /api/me and logout. The code is read
 * off the ERP server with lastCodeSentTo, as if it were the customer's phone, and the movable
 * clock stands in for waiting.
 */
package com.alrito.customerportal;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignInTest extends PortalTest {

    /**
     * The mobile of customer C1 in the ERP data.
     */
    private static final String LAYLA = "+966500000001";

    @BeforeEach
    void erp() throws Exception {
        setUpWithErp();
    }

    private Reply askCode(String mobile) {
        return call("POST", "/api/auth/code", Map.of("mobile", mobile));
    }

    private Reply verify(String code) {
        return call("POST", "/api/auth/verify", Map.of("mobile", LAYLA, "code", code));
    }

    @Test
    void configComesFromTheErpWithTheLogoAsADataUrl() throws Exception {
        // Config needs no session; the logo becomes a data URL built from the ERP's base64 image.
        var config = get("/api/config").body();
        assertEquals("Alrito Home", config.path("brandName").asText());
        assertEquals("data:image/png;base64," + erp.data().path("configuration").path("logoBase64").asText(),
                config.path("logoUrl").asText());
        assertEquals(0, config.path("paidTolerance").decimalValue().compareTo(BigDecimal.ONE));
        // With the ERP unreachable, config answers 502.
        writeSettings("http://localhost:" + deadPort(), "stand-in-key");
        assertRefused(get("/api/config"), 502, "erp-unavailable");
    }

    @Test
    void numbersThatAreNoCustomerCannotAskForACode() {
        // A local number without a country code is invalid. Numbers that belong to no customer get
        // 403, the second time as well.
        assertRefused(askCode("0500000001"), 400, "invalid-mobile");
        assertRefused(askCode("+966599999999"), 403, "contact-business");
        assertRefused(askCode("+966599999999"), 403, "contact-business");
        assertRefused(askCode("+966500000009"), 403, "contact-business");
    }

    @Test
    void codesAreAskedForOnceAMinuteAndFiveTimesAnHour() {
        // After the first code, the next may be asked for in 60 seconds.
        assertEquals(60, askCode(LAYLA).body().path("resendInSeconds").asLong());
        clock.pass(Duration.ofMillis(15_500));
        // 60 − 15.5 = 44.5 seconds are left, reported rounded up as 45.
        var wait = askCode(LAYLA);
        assertRefused(wait, 429, "resend-wait");
        assertEquals(45, wait.body().path("resendInSeconds").asLong());
        // Each ask 61 seconds apart succeeds, up to five codes. The sixth, only 320.5 seconds
        // after the first, hits the hourly limit.
        for (int i = 0; i < 4; i++) {
            clock.pass(Duration.ofSeconds(61));
            assertEquals(200, askCode(LAYLA).status());
        }
        clock.pass(Duration.ofSeconds(61));
        assertRefused(askCode(LAYLA), 429, "too-many-requests");
    }

    @Test
    void noCodeIsSentWhenTheErpCannotSendIt() {
        // When the ERP configuration says it cannot send codes, the request answers 503.
        erp.data().with("configuration").put("canSendSignInCodes", false);
        assertRefused(askCode(LAYLA), 503, "code-not-sent");
        erp.data().with("configuration").put("canSendSignInCodes", true);
        assertEquals(200, askCode(LAYLA).status());
    }

    @Test
    void theCodeSignsTheCustomerInOnce() {
        askCode(LAYLA);
        var code = erp.lastCodeSentTo("C1");
        assertTrue(code.matches("\\d{6}"), code);
        // Picks a six-digit code that surely differs from the real one.
        assertRefused(verify(code.equals("000000") ? "000001" : "000000"), 401, "wrong-code");
        var signedIn = verify(code);
        assertEquals(200, signedIn.status());
        assertEquals("CU-1001", signedIn.body().path("code").asText());
        assertNotNull(signedIn.cookie());
        // A used code answers as expired, so it signs in only once.
        assertRefused(verify(code), 410, "expired-code");
    }

    @Test
    void fiveTriesLockTheCode() {
        askCode(LAYLA);
        // After five wrong tries, even the right code is refused.
        for (int i = 0; i < 5; i++) {
            assertRefused(verify("wrong"), 401, "wrong-code");
        }
        assertRefused(verify(erp.lastCodeSentTo("C1")), 429, "code-locked");
    }

    @Test
    void aCodeExpiresAfterFiveMinutes() {
        askCode(LAYLA);
        // One millisecond past five minutes, the code has expired.
        clock.pass(Duration.ofMinutes(5).plusMillis(1));
        assertRefused(verify(erp.lastCodeSentTo("C1")), 410, "expired-code");
    }

    @Test
    void meNeedsTheSession() {
        assertRefused(get("/api/me"), 401, "not-signed-in");
        // Both name fields come from the ERP customer record.
        var me = get("/api/me", "Cookie", signIn(LAYLA, "C1")).body();
        assertEquals("Layla Haddad", me.path("name1").asText());
        assertEquals("ليلى حداد", me.path("name2").asText());
    }

    @Test
    void logoutEndsTheSession() {
        var cookie = signIn(LAYLA, "C1");
        var out = call("POST", "/api/auth/logout", null, "Cookie", cookie);
        assertEquals(204, out.status());
        // Logout clears the cookie with Max-Age=0, and the old value is refused afterwards as
        // well.
        assertTrue(out.headers().firstValue("Set-Cookie").orElseThrow().contains("Max-Age=0"));
        assertRefused(get("/api/me", "Cookie", cookie), 401, "not-signed-in");
    }
}
