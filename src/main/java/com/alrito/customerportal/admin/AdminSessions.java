package com.alrito.customerportal.admin;

import jakarta.servlet.http.Cookie;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.WebUtils;

/**
 * Logging in to cp-admin, and how long that login lasts.
 *
 * <p>The browser gets a random cookie; the portal keeps only a hash of it and when it was last
 * used. A session idle for longer than {@link #IDLE_LIMIT} is no longer accepted, and every use
 * extends the cookie by that much again.
 */
@Component
public class AdminSessions implements HandlerInterceptor, WebMvcConfigurer {

  static final String COOKIE = "cp_admin_session";

  /**
   * This is also the cookie's Max-Age, so the browser drops the cookie after the same 30 idle
   * minutes.
   */
  static final Duration IDLE_LIMIT = Duration.ofMinutes(30);

  /** Wrong passwords a client may send before it is locked out, and for how long. */
  static final int MAX_WRONG_ATTEMPTS = 5;
  static final Duration LOCKOUT = Duration.ofMinutes(15);

  /**
   * firstAt is the epoch millisecond of the first wrong attempt in the current window.
   */
  private record Failures(int count, long firstAt) {}

  private static final SecureRandom random = new SecureRandom();

  /**
   * Token hash → when it was last used. The hash and not the token, so this map holds nothing a
   * cookie could be made from.
   */
  private final Map<String, Long> lastUsedByTokenHash = new ConcurrentHashMap<>();

  /**
   * Wrong passwords per client address, kept in memory only.
   */
  private final Map<String, Failures> failuresByClient = new ConcurrentHashMap<>();

  private final Clock clock;

  public AdminSessions(Clock clock) {
    this.clock = clock;
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    // Logout is covered too, so logging out without a live session answers 401. The /api/setup
    // paths are not covered.
    registry.addInterceptor(this)
        .addPathPatterns("/api/admin/**")
        .excludePathPatterns("/api/admin/login");
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
      throws IOException {
    if (isSignedIn(request, response)) {
      return true;
    }
    response.setStatus(HttpStatus.UNAUTHORIZED.value());
    response.setContentType("application/json");
    // This writes the PortalError shape by hand with code not-signed-in, and it must be kept in
    // step with that record.
    response.getWriter().write(
        "{\"code\":\"not-signed-in\",\"message\":\"Please sign in to cp-admin.\"}");
    return false;
  }

  public boolean isSignedIn(HttpServletRequest request, HttpServletResponse response) {
    var cookie = WebUtils.getCookie(request, COOKIE);
    if (cookie == null) {
      return false;
    }

    String tokenHash = sha256(cookie.getValue());
    long now = clock.millis();
    var lastUsed = lastUsedByTokenHash.get(tokenHash);

    // A session last used at minute 0 is refused from minute 30 on, because at exactly the limit
    // it has already expired.
    if (lastUsed == null || lastUsed <= now - IDLE_LIMIT.toMillis()) {
      lastUsedByTokenHash.remove(tokenHash); // expired sessions are dropped
      return false;
    }

    // The expiry slides: every accepted request restarts the 30 minutes.
    lastUsedByTokenHash.put(tokenHash, now);
    setCookie(response, cookie.getValue(), IDLE_LIMIT); // moves the cookie's expiry forward
    return true;
  }

  /** A fresh cookie for a fresh login. */
  public void start(HttpServletResponse response) {
    // 32 random bytes become 43 base64url characters once the padding is dropped.
    byte[] token = new byte[32];
    random.nextBytes(token);
    String cookieValue = Base64.getUrlEncoder().withoutPadding().encodeToString(token);

    lastUsedByTokenHash.put(sha256(cookieValue), clock.millis());
    setCookie(response, cookieValue, IDLE_LIMIT);
  }

  /** Logout. */
  public void end(HttpServletRequest request, HttpServletResponse response) {
    var cookie = WebUtils.getCookie(request, COOKIE);
    if (cookie != null) {
      lastUsedByTokenHash.remove(sha256(cookie.getValue()));
    }
    // Max-Age 0 makes the browser delete the cookie, and this is sent even when no cookie came in.
    setCookie(response, "", Duration.ZERO);
  }

  /**
   * Has this client used up its tries?
   *
   * <p>The client is the remote address of the request, as the servlet container reports it.
   */
  public boolean isLockedOut(HttpServletRequest request) {
    Failures failures = failuresByClient.get(clientOf(request));
    if (failures == null) {
      return false;
    }
    // The window counts from the first wrong attempt, not the fifth. For example, if the first
    // comes at minute 0 and the fifth at minute 10, the lockout ends at minute 15.
    if (failures.firstAt() <= clock.millis() - LOCKOUT.toMillis()) {
      failuresByClient.remove(clientOf(request)); // the lockout period has passed; the count starts again
      return false;
    }
    return failures.count() >= MAX_WRONG_ATTEMPTS;
  }

  public void wrongPassword(HttpServletRequest request) {
    long now = clock.millis();
    // The merge is atomic per address in ConcurrentHashMap and keeps the first attempt's time
    // while it adds one to the count.
    failuresByClient.merge(clientOf(request), new Failures(1, now),
        (old, one) -> new Failures(old.count() + 1, old.firstAt()));
  }

  public void rightPassword(HttpServletRequest request) {
    failuresByClient.remove(clientOf(request));
  }

  private static String clientOf(HttpServletRequest request) {
    return request.getRemoteAddr();
  }

  private void setCookie(HttpServletResponse response, String value, Duration maxAge) {
    response.addHeader(HttpHeaders.SET_COOKIE, ResponseCookie.from(COOKIE, value)
        .httpOnly(true)
        .secure(true)
        .sameSite("Strict")
        .path("/")
        .maxAge(maxAge)
        .build()
        .toString());
  }

  private static String sha256(String text) {
    try {
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // every JRE has SHA-256
    }
  }
}
