package com.alrito.customerportal.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Keeps the API shut with a clear "not set up" answer until the portal's settings are complete.
 * As an interceptor it only sees requests the DispatcherServlet has mapped.  The health and setup
 * endpoints stay open, so the portal can be watched and configured while it is shut.  The decision
 * is read fresh from {@link PortalSettings}, so an edit of {@link PortalSettings#file() the settings
 * file} also opens the gate, with no restart.
 */
@Component
public class SetupGate implements HandlerInterceptor, WebMvcConfigurer {

  public static final String SETUP_REQUIRED = "setup-required";

  private final PortalSettings settings;

  public SetupGate(PortalSettings settings) {
    this.settings = settings;
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    // Integer.MIN_VALUE puts this interceptor ahead of all others, so no other interceptor runs
    // while the portal is not set up.
    registry.addInterceptor(this).addPathPatterns("/api/**").excludePathPatterns("/api/health", "/api/setup/**").order(Integer.MIN_VALUE);
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    // isComplete() re-reads the settings file when its date or size changed, so each request sees
    // the file's current state.
    if (settings.isComplete()) {
      return true;
    }
    response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
    response.setContentType(MediaType.APPLICATION_JSON_VALUE);
    // The body is hand-written JSON, so the message must not contain quotes or backslashes.
    // Clients check the code field.
    response.getWriter().write("{\"code\":\"" + SETUP_REQUIRED + "\",\"message\":\"The portal is not set up yet.\"}");
    return false;
  }

  /**
   * True when the request arrived from a loopback address with no forwarding headers — i.e. it came
   * from the server itself.  A request through a proxy that adds forwarding headers counts as remote.
   */
  public static boolean isOnTheServerItself(HttpServletRequest request) {
    // Any of these headers counts as forwarded whatever its value, even an empty one.
    boolean forwarded =
        request.getHeader("X-Forwarded-For") != null
            || request.getHeader("Forwarded") != null
            || request.getHeader("X-Forwarded-Host") != null;
    if (forwarded) {
      return false;
    }
    try {
      return InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress();
    } catch (UnknownHostException e) {
      // An address that cannot be parsed counts as remote.
      return false;
    }
  }
}
