package com.alrito.customerportal;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * The one shape a failed request is answered with, everywhere in the portal.
 */
public record PortalError(
    String code,
    String message,
    /**
     * How many seconds to wait before retrying, when the caller sets it. Null, and therefore
     * absent from the answer, otherwise.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL) Long resendInSeconds) {

  /**
   * The two-argument form leaves resendInSeconds null, so that field is left out of the JSON body.
   */
  public PortalError(String code, String message) {
    this(code, message, null);
  }

  /**
   * AdminSessions writes not-signed-in into its own answer by hand, so renaming this constant does
   * not change that answer.
   */
  public static final String NOT_SIGNED_IN = "not-signed-in";
  public static final String NOT_FOUND = "not-found";
  public static final String BAD_REQUEST = "bad-request";
  public static final String ERP_UNAVAILABLE = "erp-unavailable";
  public static final String ERP_ERROR = "erp-error";

  public static ResponseEntity<PortalError> answer(HttpStatus status, String code, String message) {
    return answer(status, new PortalError(code, message));
  }

  /**
   * The full body goes down the wire, {@code resendInSeconds} included.
   */
  public static ResponseEntity<PortalError> answer(HttpStatus status, PortalError error) {
    // The content type is set here rather than negotiated, so the error body is JSON even when the
    // request asked for another type.
    return ResponseEntity.status(status)
        .contentType(MediaType.APPLICATION_JSON)
        .body(error);
  }

  public static ResponseEntity<PortalError> badRequest(String message) {
    return answer(HttpStatus.BAD_REQUEST, BAD_REQUEST, message);
  }

  /**
   * Answers, in the portal's own shape, requests that the framework turned away before they
   * reached an endpoint.
   */
  @RestControllerAdvice
  static class RequestsThatReachNoEndpoint {

    /**
     * These handlers replace Spring's default error body for failures raised before any controller
     * method runs, such as a body Jackson cannot bind.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    ResponseEntity<PortalError> unreadable() {
      return PortalError.badRequest("The request body is not valid JSON of the expected shape.");
    }

    @ExceptionHandler(NoResourceFoundException.class)
    ResponseEntity<PortalError> unknownPath() {
      return answer(HttpStatus.NOT_FOUND, NOT_FOUND, "Nothing is served at this path.");
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    ResponseEntity<PortalError> wrongMethod() {
      // This code and unsupported-media-type have no constants; they appear only here.
      return answer(HttpStatus.METHOD_NOT_ALLOWED, "method-not-allowed",
          "This path does not accept this HTTP method.");
    }

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    ResponseEntity<PortalError> wrongBodyType() {
      return answer(HttpStatus.UNSUPPORTED_MEDIA_TYPE, "unsupported-media-type",
          "The request body must be JSON.");
    }
  }
}
