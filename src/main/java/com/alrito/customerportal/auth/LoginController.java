/*
 * Runs sign-in by one-time code over HTTP. requestCode checks the mobile format and the rate
 * limits, records a pending row, looks the number up in the ERP, stores a hashed six-digit code
 * and has the ERP send it. verify takes the newest row for that number, checks its age, attempt
 * count and hash, uses the code once and starts a cookie session through Sessions. Most refusals
 * are PortalError answers with an HTTP status and a short code string. me returns the customer
 * that the Sessions interceptor put on the request.
 */
package com.alrito.customerportal.auth;

import com.alrito.customerportal.PortalError;
import com.alrito.customerportal.erp.ErpClient;
import com.alrito.customerportal.erp.ErpUnavailable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.FORBIDDEN;
import static org.springframework.http.HttpStatus.GONE;
import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;
import static org.springframework.http.HttpStatus.TOO_MANY_REQUESTS;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;

@RestController
public class LoginController {

    /**
     * verify treats a code as expired once more than 300,000 ms have passed since its request
     * time.
     */
    private static final Duration CODE_LIFETIME = Duration.ofMinutes(5);
    /**
     * Serves as the minimum gap between code requests and also as the resendInSeconds value of 60
     * returned on success.
     */
    private static final Duration RESEND_WAIT = Duration.ofSeconds(60);
    /**
     * countAttempt lets attempts rise from 0 to 5, so five checks are allowed per code and the
     * sixth is refused, whether it is right or wrong.
     */
    private static final int MAX_WRONG_ATTEMPTS = 5;
    /**
     * Applies separately to the typed number and to the ERP customer: once five rows fall within
     * the last hour, the next request is refused.
     */
    private static final int MAX_CODES_PER_HOUR = 5;
    private static final Logger log = LoggerFactory.getLogger(LoginController.class);
    private static final SecureRandom random = new SecureRandom();

    record CodeRequest(String mobile) {
    }

    record VerifyRequest(String mobile, String code) {
    }

    record CodeSent(long resendInSeconds) {
    }

    record SignedInCustomer(String code, String name1, String name2) {
    }

    private final ErpClient erp;
    private final Sessions sessions;
    private final SignInCodes codes;
    private final Clock clock;

    public LoginController(ErpClient erp, Sessions sessions, SignInCodes codes, Clock clock) {
        this.erp = erp;
        this.sessions = sessions;
        this.codes = codes;
        this.clock = clock;
    }

    @PostMapping("/api/auth/code")
    public ResponseEntity<?> requestCode(@RequestBody CodeRequest request) {
        var mobile = request.mobile();
        // Accepts a plus sign followed by 7 to 15 digits, e.g. +4915112345678; spaces or dashes
        // are refused, not stripped.
        if (mobile == null || !mobile.matches("\\+\\d{7,15}"))
            return refuse(BAD_REQUEST, "invalid-mobile", "The mobile number must be + and 7 to 15 digits.");
        long now = clock.millis();

        // Also deletes every login_code row older than one hour, so the list holds only this
        // number's rows from the last hour, newest first.
        var typedMobileRequests = codes.requestTimesInTheLastHour(mobile, now);
        // A number asked for within the last 60 seconds whose newest row still has no customer
        // gets the same forbidden answer as a number the ERP rejects, not a resend-wait answer.
        if (!typedMobileRequests.isEmpty()
                && now - typedMobileRequests.getFirst() < RESEND_WAIT.toMillis()
                && codes.latestFor(mobile).customer().customerId() == null) {
            return contactTheBusiness();
        }
        // Passing 0 as the third argument makes now - 0 larger than any gap, so the wait shown
        // comes from the newest request alone.
        var typedMobileIsLimited = refusalWhenLimited(typedMobileRequests, now, 0);
        if (typedMobileIsLimited != null) return typedMobileIsLimited;
        // The pending row has an empty hash and is written before the ERP calls, so it counts
        // toward the limits of later requests; both failure paths below delete it again.
        codes.recordRequest(mobile, now);

        try {
            var lookup = erp.findCustomerByMobile(mobile);
            if (!lookup.isPortalCustomer()) return contactTheBusiness();

            // nextInt(1_000_000) gives 0 to 999,999, zero-padded to six digits, e.g. 4217 becomes
            // 004217.
            var code = "%06d".formatted(random.nextInt(1_000_000));
            // Making the code must be one step: a quota that was read earlier must not let a parallel
            // request create more than the last allowed code.
            synchronized (this) {
                // This quota is per ERP customer across every number. Passing now as the third
                // argument makes the min zero, so a refusal reports the full 60 seconds.
                var customerIsLimited = refusalWhenLimited(codes.codeTimesInTheLastHour(lookup.customerId(), now), now, now);
                if (customerIsLimited != null) return customerIsLimited;
                // Only this request's own pending row, matched by number and request time,
                // receives the hash and customer fields.
                codes.issue(mobile, now, code, lookup);
            }
            boolean sent = erp.sendSignInCode(lookup.customerId(), code);
            if (!sent) {
                log.error("The ERP Customer Portal Configuration has no OTP notification, so no sign-in code could be sent");
                codes.forgetRequest(mobile, now);
                return refuse(SERVICE_UNAVAILABLE, "code-not-sent",
                        "The sign-in code could not be sent. Please try again later.");
            }
            // Older codes of the customer are closed only after the send succeeded, so a failed
            // send leaves an earlier code usable.
            codes.endOtherCodesOfTheCustomer(mobile, now, lookup);
        } catch (RuntimeException e) {
            // A runtime failure from the lookup, the issue step or the send removes the row before
            // the answer goes out through ErpUnavailable.
            codes.forgetRequest(mobile, now);
            return ErpUnavailable.response(log, "Could not send a sign-in code through the ERP", e);
        }

        return ResponseEntity.ok(new CodeSent(RESEND_WAIT.toSeconds()));
    }

    /**
     * Takes times newest first and returns null when no limit applies. The wait is rounded up to
     * whole seconds: a request 12,500 ms ago gives (60,000 - 12,500 + 999) / 1000 = 48.
     */
    private ResponseEntity<?> refusalWhenLimited(List<Long> requestedInTheLastHourNewestFirst,
                                                 long now, long typedMobileAskedAt) {
        if (requestedInTheLastHourNewestFirst.isEmpty()) return null;
        long sinceTheLatest = now - requestedInTheLastHourNewestFirst.getFirst();
        if (sinceTheLatest < RESEND_WAIT.toMillis())
            return PortalError.answer(TOO_MANY_REQUESTS, new PortalError("resend-wait",
                    "A code was sent a moment ago. Please wait before asking again.",
                    (RESEND_WAIT.toMillis() - Math.min(sinceTheLatest, now - typedMobileAskedAt) + 999) / 1000));
        if (requestedInTheLastHourNewestFirst.size() >= MAX_CODES_PER_HOUR)
            return refuse(TOO_MANY_REQUESTS, "too-many-requests",
                    "Too many codes were asked for this hour. Please try again later.");
        return null;
    }

    @PostMapping("/api/auth/verify")
    public ResponseEntity<?> verify(@RequestBody VerifyRequest request, HttpServletResponse response) {
        var issued = codes.latestFor(request.mobile());

        // A missing row, a row with an empty hash (pending, used or closed), or one requested more
        // than 300,000 ms ago all answer 410.
        if (issued == null || !issued.hasCode() || clock.millis() - issued.requestedAt() > CODE_LIFETIME.toMillis())
            return expiredCode();

        // The attempt is counted before the code is compared, so a correct code also uses one of
        // the five attempts.
        if (!codes.countAttempt(issued, MAX_WRONG_ATTEMPTS))
            return refuse(TOO_MANY_REQUESTS, "code-locked", "Too many wrong codes. Please ask for a new code.");

        // Both sides are hex SHA-256 of number:code, and MessageDigest.isEqual compares them
        // without stopping at the first differing byte.
        boolean correctCode = MessageDigest.isEqual(issued.codeHash().getBytes(),
                SignInCodes.hash(request.mobile(), request.code()).getBytes());
        if (!correctCode)
            return refuse(UNAUTHORIZED, "wrong-code", "The code is not right.");
        // The database update decides which single request may use the code.
        if (!codes.useOnce(issued))
            return expiredCode();

        // The session copies the customer fields stored on the code row, and the response body
        // repeats them.
        sessions.start(issued.customer(), response);
        return ResponseEntity.ok(describe(issued.customer()));
    }

    @PostMapping("/api/auth/logout")
    public ResponseEntity<Void> logout(HttpServletRequest request, HttpServletResponse response) {
        sessions.end(request, response);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/api/me")
    public SignedInCustomer me(@RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer) {
        return describe(customer);
    }

    private static SignedInCustomer describe(Sessions.Customer customer) {
        // A null customer code becomes an empty string, while the two names pass through as
        // stored, null included.
        return new SignedInCustomer(Objects.toString(customer.code(), ""), customer.name1(), customer.name2());
    }

    private static ResponseEntity<PortalError> expiredCode() {
        return refuse(GONE, "expired-code", "The code has expired. Please ask for a new code.");
    }

    private static ResponseEntity<PortalError> contactTheBusiness() {
        return refuse(FORBIDDEN, "contact-business", "This number cannot sign in. Please contact the business.");
    }

    private static ResponseEntity<PortalError> refuse(HttpStatus status, String code, String message) {
        return PortalError.answer(status, code, message);
    }
}
