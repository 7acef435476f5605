package com.alrito.customerportal.erp;

import com.alrito.customerportal.PortalError;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;

/**
 * Turns a failure talking to the ERP into the portal's own answer.  An unreachable ERP is named
 * plainly; any other failure says the request "could not" be completed, not that the ERP "cannot
 * be reached".
 */
public final class ErpUnavailable {

  private ErpUnavailable() {}

  /**
   * Runs a body that talks to the ERP and passes its answer through, turning any runtime failure
   * into a 502.
   */
  public static ResponseEntity<?> answerFromErp(Logger log, String whatFailed, Supplier<ResponseEntity<?>> answer) {
    try {
      // Only RuntimeException is caught; an Error propagates unchanged.
      return answer.get();
    } catch (RuntimeException e) {
      return response(log, whatFailed, e);
    }
  }

  public static ResponseEntity<PortalError> response(Logger log, String whatFailed, RuntimeException failure) {
    // The full exception goes to the log, while the client only sees the fixed message below.
    log.error(whatFailed, failure);
    // ResourceAccessException is Spring's I/O failure, such as a refused connection or a timeout.
    // Anything else, including an error status from the ERP, becomes erp-error.
    var error =
        failure instanceof ResourceAccessException
            ? new PortalError(PortalError.ERP_UNAVAILABLE, "The business system cannot be reached right now. Please try again shortly.")
            : new PortalError(PortalError.ERP_ERROR, "The business system could not complete this request. Please contact the business.");
    return PortalError.answer(HttpStatus.BAD_GATEWAY, error);
  }
}
