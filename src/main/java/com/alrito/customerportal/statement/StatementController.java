package com.alrito.customerportal.statement;

import com.alrito.customerportal.PortalError;
import com.alrito.customerportal.auth.Sessions;
import com.alrito.customerportal.erp.ErpClient;
import com.alrito.customerportal.erp.ErpUnavailable;
import com.alrito.customerportal.erp.Statement;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The customer's account statement for a period: the opening balance, the period's lines, and
 * the closing balance, all read from the ERP. The controller always scopes to the signed-in
 * customer, so there is no way to read another customer's statement.
 */
@RestController
public class StatementController {

    private static final Logger log = LoggerFactory.getLogger(StatementController.class);

    private final ErpClient erp;
    private final Clock clock;

    public StatementController(ErpClient erp, Clock clock) {
        this.erp = erp;
        this.clock = clock;
    }

    /**
     * One period of the statement: the date range, the currency, the opening and closing
     * balances, and the period's lines.
     */
    public record PeriodStatement(
            String from,
            String to,
            String currency,
            BigDecimal opening,
            BigDecimal closing,
            List<Statement.Line> details) {}

    /**
     * The statement for a period, as balances and lines. Periods: month to date, the last three
     * months, year to date, or a custom from/to; a custom range needs both dates in ISO format,
     * the from not after the to. Anything else is a 400.
     */
    @GetMapping("/api/statement")
    public ResponseEntity<?> statement(
            @RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer,
            @RequestParam(name = "period", defaultValue = "3m") String preset,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) {
        // The period is resolved and checked before any ERP call, so a bad period is a 400 that
        // never reaches the ERP. Today comes from the injected clock, so the presets can be tested
        // against a fixed date. With no period parameter the preset is "3m".
        var period = StatementPeriod.of(preset, from, to, LocalDate.now(clock));
        if (period == null) return invalidPeriod();
        return ErpUnavailable.answerFromErp(log, "Could not read the account statement from the ERP", () -> {
            // The range sent to the ERP is the resolved one, with both ends inclusive of the given
            // dates as computed by StatementPeriod.
            var statement = erp.getStatement(customer.customerId(), period.from(), period.to());
            // The resolved from and to are echoed back in ISO form, so the client sees the dates a
            // preset turned into.
            return ResponseEntity.ok(new PeriodStatement(
                    period.from().toString(),
                    period.to().toString(),
                    statement.currency(),
                    statement.opening(),
                    statement.closing(),
                    statement.details()));
        });
    }

    /**
     * One answer covers an unknown preset, a missing or malformed custom date and a from after the
     * to.
     */
    private static ResponseEntity<PortalError> invalidPeriod() {
        return PortalError.answer(
                HttpStatus.BAD_REQUEST,
                "invalid-period",
                "The period is not one of the presets or not a valid from and to date.");
    }
}
