/*
 * Keeps customer sessions in the session table, keyed by the SHA-256 of a random cookie token, so
 * the raw token is held only in the browser cookie. start creates a row and a cookie after
 * sign-in, and end deletes both. preHandle guards the customer API paths and is registered on
 * itself by addInterceptors. Each guarded request refreshes last_used_at and the cookie's 30-day
 * Max-Age, so a session ends after 30 idle days, and it hands the stored Customer to the handler
 * under the CUSTOMER request attribute.
 */
package com.alrito.customerportal.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.WebUtils;

@Component
public class Sessions implements HandlerInterceptor, WebMvcConfigurer {

    /**
     * LoginController.me reads the customer through this attribute name.
     */
    public static final String CUSTOMER = "portalCustomer";

    static final String COOKIE = "portal_session";
    /**
     * Serves both as the database idle cutoff and as the cookie Max-Age sent on every use.
     */
    static final Duration IDLE_LIMIT = Duration.ofDays(30);

    public record Customer(String customerId, String code, String name1, String name2) {
    }

    private static final SecureRandom random = new SecureRandom();

    private final JdbcTemplate jdbc;
    private final Clock clock;

    public Sessions(JdbcTemplate jdbc, Clock clock) {
        this.jdbc = jdbc;
        this.clock = clock;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Health, config, sign-in, setup and admin paths need no customer session.
        registry.addInterceptor(this)
                .addPathPatterns("/api/**")
                .excludePathPatterns("/api/health", "/api/config",
                        "/api/auth/**", "/api/setup/**", "/api/admin/**");
    }

    public void start(Customer customer, HttpServletResponse response) {
        // 32 random bytes encode to a 43-character URL-safe string without padding.
        var token = new byte[32];
        random.nextBytes(token);
        var cookieValue = Base64.getUrlEncoder().withoutPadding().encodeToString(token);

        // Only the hash of the cookie value is stored, and the customer fields are copied so later
        // requests read them from this row.
        jdbc.update("insert into session (token_hash, customer_id, code, name1, name2, last_used_at) values (?, ?, ?, ?, ?, ?)",
                sha256(cookieValue), customer.customerId(), customer.code(), customer.name1(), customer.name2(), clock.millis());

        setCookie(response, cookieValue, IDLE_LIMIT);
    }

    public void end(HttpServletRequest request, HttpServletResponse response) {
        var cookie = WebUtils.getCookie(request, COOKIE);
        // The row is deleted only when a cookie is present, but the cookie is cleared in every
        // case.
        if (cookie != null)
            jdbc.update("delete from session where token_hash = ?", sha256(cookie.getValue()));

        // An empty value with Max-Age 0 tells the browser to drop the cookie.
        setCookie(response, "", Duration.ZERO);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        var cookie = WebUtils.getCookie(request, COOKIE);
        var customer = cookie == null ? null : useSession(cookie.getValue());
        // A missing cookie, an unknown token and an idle-expired session all get the same 401 JSON
        // body, and returning false stops the handler from running.
        if (customer == null) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.setContentType("application/json");
            response.getWriter().write("{\"code\":\"not-signed-in\",\"message\":\"Please sign in.\"}");
            return false;
        }
        setCookie(response, cookie.getValue(), IDLE_LIMIT);   // slide the expiry from the last use
        request.setAttribute(CUSTOMER, customer);
        return true;
    }

    private Customer useSession(String cookieValue) {
        var tokenHash = sha256(cookieValue);
        long now = clock.millis();
        // The update touches only a row used within the last 30 days and moves its last_used_at to
        // now. A row last used 31 days ago matches nothing, so it is deleted and null is returned.
        if (jdbc.update("update session set last_used_at = ? where token_hash = ? and last_used_at > ?",
                now, tokenHash, now - IDLE_LIMIT.toMillis()) == 0) {
            jdbc.update("delete from session where token_hash = ?", tokenHash);
            return null;
        }
        // The row is read after the update, and if it was deleted in between, the empty result
        // gives null.
        var found = jdbc.query("select customer_id, code, name1, name2 from session where token_hash = ?",
                (r, i) -> new Customer(r.getString(1), r.getString(2), r.getString(3), r.getString(4)), tokenHash);
        return found.isEmpty() ? null : found.getFirst();
    }

    private void setCookie(HttpServletResponse response, String value, Duration maxAge) {
        // HttpOnly keeps the cookie from page scripts, Secure limits it to HTTPS, and SameSite Lax
        // withholds it from most cross-site subrequests.
        response.addHeader(HttpHeaders.SET_COOKIE, ResponseCookie.from(COOKIE, value)
                .httpOnly(true).secure(true).sameSite("Lax").path("/")
                .maxAge(maxAge).build().toString());
    }

    static String sha256(String text) {
        try {
            // Returns 64 lowercase hex characters. Every Java platform must support SHA-256, so
            // the catch only wraps an unexpected failure.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
