/*
 * Answers one GET with the loyalty points the ERP client returns for the customer id that the
 * session's request attribute supplies, sending that result as the response body.
 */
package com.alrito.customerportal.points;

import com.alrito.customerportal.auth.Sessions;
import com.alrito.customerportal.erp.ErpClient;
import com.alrito.customerportal.erp.ErpUnavailable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RestController;

/**
 * The customer's loyalty points. The controller always scopes to the signed-in customer, so there
 * is no way to read another customer's points.
 */
@RestController
public class PointsController {

    private static final Logger log = LoggerFactory.getLogger(PointsController.class);

    private final ErpClient erp;

    public PointsController(ErpClient erp) {
        this.erp = erp;
    }

    @GetMapping("/api/points")
    public ResponseEntity<?> points(@RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer) {
        // The lambda defers the ERP call so that answerFromErp runs it itself; the points go back
        // unchanged with 200, and the logger and message passed here are this controller's own.
        return ErpUnavailable.answerFromErp(
                log,
                "Could not read the loyalty points from the ERP",
                () -> ResponseEntity.ok(erp.getPoints(customer.customerId())));
    }
}
