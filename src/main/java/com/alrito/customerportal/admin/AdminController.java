package com.alrito.customerportal.admin;

import com.alrito.customerportal.PortalError;
import com.alrito.customerportal.config.AdminPassword;
import com.alrito.customerportal.config.PortalSettings;
import com.alrito.customerportal.config.SetupGate;
import com.alrito.customerportal.erp.ErpClient;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;

/**
 * The admin side of the portal: first setup, login, the portal's settings, and whether the ERP
 * answers with the settings just saved.
 */
@RestController
public class AdminController {

  static final String ALREADY_SET_UP = "already-set-up";
  /** The first setup is accepted only from the machine the portal runs on — see {@link SetupGate}. */
  static final String SETUP_ONLY_ON_SERVER = "setup-only-on-server";
  static final String WRONG_CREDENTIALS = "wrong-credentials";
  static final String TOO_MANY_ATTEMPTS = "too-many-attempts";
  static final String INVALID_ERP_URL = "invalid-erp-url";
  static final String MISSING_FIELD = "missing-field";
  static final String SHORT_PASSWORD = "short-password";

  static final int MIN_PASSWORD_LENGTH = 8;

  private static final Logger log = LoggerFactory.getLogger(AdminController.class);

  private final PortalSettings settings;
  private final AdminSessions sessions;
  private final ErpClient erp;

  record Status(boolean configured, boolean setupAllowedHere, boolean adminSignedIn) {}

  /** The settings form as entered, for the first setup and for later changes. */
  record Settings(
      String erpUrl,
      String apiKey,
      String configurationCode,
      String adminUsername,
      String adminPassword) {}

  /** API key and password are never sent back. */
  record Shown(String erpUrl, String configurationCode, String adminUsername, String settingsFile) {}

  record Login(String username, String password) {}

  /**
   * What every successful save answers with.
   *
   * <p>{@code erpAnswered} tells whether {@code getPortalConfig}, called with the values just
   * written, answered.
   */
  record Saved(boolean erpAnswered, String erpProblem) {}

  public AdminController(PortalSettings settings, AdminSessions sessions, ErpClient erp) {
    this.settings = settings;
    this.sessions = sessions;
    this.erp = erp;
  }

  /** Redirects to the admin screen of the page. */
  @GetMapping("/cp-admin")
  public ResponseEntity<Void> adminPage() {
    // The relative Location resolves against /cp-admin, so the browser goes to /#/cp-admin.
    return ResponseEntity.status(HttpStatus.FOUND).header(HttpHeaders.LOCATION, "./#/cp-admin").build();
  }

  /**
   * Status needs no login — it is what decides which screen to draw.
   */
  @GetMapping("/api/setup/status")
  public Status status(HttpServletRequest request, HttpServletResponse response) {
    // The signed-in check also moves the session's idle time and cookie expiry forward.
    return new Status(
        settings.isComplete(),
        SetupGate.isOnTheServerItself(request),
        sessions.isSignedIn(request, response));
  }

  /** The very first setup: there is no password to check yet, because none has been set yet. */
  @PostMapping("/api/setup")
  public ResponseEntity<?> firstSetup(
      @RequestBody Settings entered, HttpServletRequest request, HttpServletResponse response) {

    // This is checked before the server-only gate, so a portal that is already set up answers 409
    // even to a remote caller.
    if (settings.isComplete()) {
      return PortalError.answer(HttpStatus.CONFLICT, ALREADY_SET_UP,
          "The portal is already set up. Use cp-admin to change its settings.");
    }
    if (!SetupGate.isOnTheServerItself(request)) {
      return PortalError.answer(HttpStatus.FORBIDDEN, SETUP_ONLY_ON_SERVER,
          "The first setup is done from a browser on the server itself, through http://localhost.");
    }

    // With passwordRequired true, the API key and password must both be given, because no stored
    // values exist to fall back on.
    var refused = refusal(entered, /* passwordRequired = */ true);
    if (refused != null) {
      return refused;
    }

    // Every field is trimmed except the password, whose spaces count, and only its hash is stored.
    settings.save(new PortalSettings.Values(
        trimmedUrl(entered.erpUrl()),
        entered.apiKey().trim(),
        entered.configurationCode().trim(),
        entered.adminUsername().trim(),
        AdminPassword.hash(entered.adminPassword())));

    sessions.start(response); // the first login is the password that was just chosen
    return ResponseEntity.ok(askErp());
  }

  @PostMapping("/api/admin/login")
  public ResponseEntity<?> login(
      @RequestBody Login login, HttpServletRequest request, HttpServletResponse response) {

    // This is checked before the password is compared, so a locked-out client gets 429 even with
    // the right password.
    if (sessions.isLockedOut(request)) {
      return PortalError.answer(HttpStatus.TOO_MANY_REQUESTS, TOO_MANY_ATTEMPTS,
          "Too many wrong attempts. Please try again in 15 minutes.");
    }

    var current = settings.current();
    // A null username fails here. The username is trimmed but compared case by case.
    boolean ok = login.username() != null
        && login.username().trim().equals(current.adminUsername())
        && AdminPassword.matches(login.password(), current.adminPassword());

    if (!ok) {
      // Only wrong attempts are counted toward the lockout.
      sessions.wrongPassword(request);
      return PortalError.answer(HttpStatus.UNAUTHORIZED, WRONG_CREDENTIALS,
          "Wrong user name or password.");
    }

    // A right password clears this address's count of wrong attempts.
    sessions.rightPassword(request);
    sessions.start(response);
    return ResponseEntity.noContent().build();
  }

  @PostMapping("/api/admin/logout")
  public ResponseEntity<Void> logout(HttpServletRequest request, HttpServletResponse response) {
    sessions.end(request, response);
    return ResponseEntity.noContent().build();
  }

  @GetMapping("/api/admin/settings")
  public Shown shown() {
    var current = settings.current();
    // The API key and password hash are left out.
    return new Shown(
        current.erpUrl(),
        current.configurationCode(),
        current.adminUsername(),
        settings.file().toAbsolutePath().toString()); // so that he knows *where* "the file" is
  }

  /** A later change: the API key and the admin password may be left alone. */
  @PutMapping("/api/admin/settings")
  public ResponseEntity<?> change(@RequestBody Settings entered) {
    var refused = refusal(entered, /* passwordRequired = */ false);
    if (refused != null) {
      return refused;
    }

    var current = settings.current();
    // A blank API key keeps the stored one. A blank password keeps the stored hash as it is,
    // without hashing it again.
    String apiKey = isEmpty(entered.apiKey()) ? current.apiKey() : entered.apiKey().trim();
    String password = isEmpty(entered.adminPassword())
        ? current.adminPassword()
        : AdminPassword.hash(entered.adminPassword());

    settings.save(new PortalSettings.Values(
        trimmedUrl(entered.erpUrl()), apiKey, entered.configurationCode().trim(),
        entered.adminUsername().trim(), password));
    // The settings are already saved when the ERP is asked, so an ERP failure is reported with
    // erpAnswered false and does not undo the save.
    return ResponseEntity.ok(askErp());
  }

  /** Null when the settings are acceptable. */
  private static ResponseEntity<PortalError> refusal(Settings entered, boolean passwordRequired) {
    // A blank value counts as missing, the same as null.
    boolean missing = isEmpty(entered.erpUrl())
        || isEmpty(entered.configurationCode())
        || isEmpty(entered.adminUsername())
        || (passwordRequired && (isEmpty(entered.apiKey()) || isEmpty(entered.adminPassword())));
    if (missing) {
      return PortalError.answer(HttpStatus.BAD_REQUEST, MISSING_FIELD, "Every field is required.");
    }

    // The address is checked after trimming, so surrounding spaces and trailing slashes do not
    // make it fail.
    if (!isHttpUrl(trimmedUrl(entered.erpUrl()))) {
      return PortalError.answer(HttpStatus.BAD_REQUEST, INVALID_ERP_URL,
          "The ERP address must be an http:// or https:// address.");
    }
    // An empty password here means "the one you already have". Only a real password is checked.
    if (!isEmpty(entered.adminPassword()) && entered.adminPassword().length() < MIN_PASSWORD_LENGTH) {
      return PortalError.answer(HttpStatus.BAD_REQUEST, SHORT_PASSWORD,
          "The password must be at least " + MIN_PASSWORD_LENGTH + " characters.");
    }
    return null;
  }

  /**
   * Asks the ERP for the portal configuration with the settings just saved. A failure is logged
   * and described for the admin.
   */
  private Saved askErp() {
    try {
      // A null configuration counts as a failure through the NullPointerException raised here.
      Objects.requireNonNull(erp.getPortalConfig());
      return new Saved(true, null);
    } catch (RuntimeException e) {
      log.warn("The ERP did not accept the portal settings just saved", e);
      return new Saved(false, problemOf(e));
    }
  }

  private static String problemOf(RuntimeException e) {
    // Refused connections, timeouts and unknown hosts arrive as this exception.
    if (e instanceof ResourceAccessException) {
      return "The ERP could not be reached at this address.";
    }
    if (e instanceof RestClientResponseException answered) {
      return "The ERP answered HTTP " + answered.getStatusCode().value()
          + (answered.getStatusCode().value() == HttpStatus.NOT_FOUND.value() ? ": no customer portal service at this address." : ".");
    }
    // Any other failure is shown by its own message, which may be null.
    return e.getMessage();
  }

  private static boolean isHttpUrl(String url) {
    try {
      // URI.create throws on malformed syntax. "http:erp" parses, but it has no host, so it is
      // refused.
      var uri = URI.create(url);
      return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
          && !isEmpty(uri.getHost());
    } catch (IllegalArgumentException notAnAddressAtAll) {
      return false;
    }
  }

  private static String trimmedUrl(String url) {
    return url.trim().replaceAll("/+$", ""); // https://x/ and https://x are the same address
  }

  private static boolean isEmpty(String value) {
    return value == null || value.isBlank();
  }
}
