package com.alrito.customerportal.invoices;

import com.alrito.customerportal.PortalError;
import com.alrito.customerportal.auth.Sessions;
import com.alrito.customerportal.erp.ErpBranch;
import com.alrito.customerportal.erp.ErpClient;
import com.alrito.customerportal.erp.ErpCurrency;
import com.alrito.customerportal.erp.ErpInvoice;
import com.alrito.customerportal.erp.ErpInvoiceDetail;
import com.alrito.customerportal.erp.ErpUnavailable;
import com.alrito.customerportal.erp.PortalConfig;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RestController;

/**
 * The customer's invoices. An invoice's payment state is computed here, never stored: paid when
 * the remaining amount is within the configured tolerance of zero, due when unpaid and not yet
 * past its due date, overdue when unpaid and past it, unclassified for a credit note. The ERP
 * returns the payment fields, the portal only classifies. The controller always scopes to the
 * signed-in customer.
 */
@RestController
public class InvoiceController {

    private static final Logger log = LoggerFactory.getLogger(InvoiceController.class);

    private final ErpClient erp;
    private final Clock clock;

    public InvoiceController(ErpClient erp, Clock clock) {
        this.erp = erp;
        this.clock = clock;
    }

    /**
     * One invoice in the customer's list: the fields the list shows, including the payment
     * state. Detail lines are not part of this.
     */
    public record Invoice(
            String id,
            String entityType,
            boolean isReturn,
            String code,
            LocalDate valueDate,
            LocalDate dueDate,
            BigDecimal amount,
            BigDecimal paid,
            BigDecimal remaining,
            ErpCurrency currency,
            ErpBranch branch,
            String status) {}

    /** The customer's invoices. */
    public record InvoiceList(List<Invoice> invoices) {}

    /** One invoice in full: its dates, amounts and currency, branch, lines and link. */
    public record FullInvoice(
            String id,
            String entityType,
            boolean isReturn,
            String code,
            LocalDate valueDate,
            LocalDate dueDate,
            BigDecimal amount,
            BigDecimal paid,
            BigDecimal remaining,
            ErpCurrency currency,
            ErpBranch branch,
            String status,
            BigDecimal subtotal,
            BigDecimal tax,
            List<ErpInvoiceDetail.Line> details,
            String link) {}

    @GetMapping("/api/invoices")
    public ResponseEntity<?> invoices(@RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer) {
        // The invoice list is fetched only under answerFromErp, so a failing ERP call ends in that
        // helper's answer with this message rather than escaping the controller.
        return ErpUnavailable.answerFromErp(log, "Could not read the invoices from the ERP", () -> {
            // Built once per request, so every invoice in the list is classified against the same
            // date and tolerance, and the portal configuration is read only once however long the
            // list is.
            var state = paymentState();
            return ResponseEntity.ok(new InvoiceList(erp.listInvoices(customer.customerId()).stream()
                    .map(invoice -> describe(invoice, state))
                    .toList()));
        });
    }

    /**
     * One invoice in full: the list fields plus the subtotal, tax, the detail lines and the
     * link, fetched from the ERP by type and id. A missing invoice is 404.
     */
    @GetMapping("/api/invoices/{entityType}/{invoiceId}")
    public ResponseEntity<?> invoice(
            @RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer,
            @PathVariable String entityType,
            @PathVariable String invoiceId) {
        return ErpUnavailable.answerFromErp(log, "Could not read the invoice from the ERP", () -> {
            var invoice = erp.getInvoice(customer.customerId(), entityType, invoiceId);
            // The lookup is keyed by the session's customer id as well as type and id, and a null
            // from the ERP becomes 404 rather than a 200 with an empty body.
            if (invoice == null) return notFound();
            // The status is the only field computed here; paymentState() reads the configuration
            // again for this single invoice.
            return ResponseEntity.ok(new FullInvoice(
                    invoice.id(),
                    invoice.entityType(),
                    invoice.isReturn(),
                    invoice.code(),
                    invoice.valueDate(),
                    invoice.dueDate(),
                    invoice.amount(),
                    invoice.paid(),
                    invoice.remaining(),
                    invoice.currency(),
                    invoice.branch(),
                    paymentState().status(invoice.summary()),
                    invoice.subtotal(),
                    invoice.tax(),
                    invoice.details(),
                    invoice.link()));
        });
    }

    private static ResponseEntity<PortalError> notFound() {
        return PortalError.answer(HttpStatus.NOT_FOUND, PortalError.NOT_FOUND, "This invoice was not found.");
    }

    /**
     * Copies the ERP fields as they are and adds only the status, so the list and the full invoice
     * agree on every shared field.
     */
    private static Invoice describe(ErpInvoice invoice, PaymentState state) {
        return new Invoice(
                invoice.id(),
                invoice.entityType(),
                invoice.isReturn(),
                invoice.code(),
                invoice.valueDate(),
                invoice.dueDate(),
                invoice.amount(),
                invoice.paid(),
                invoice.remaining(),
                invoice.currency(),
                invoice.branch(),
                state.status(invoice));
    }

    /**
     * What the tenant's configuration decides about payment state: how close to zero the
     * remaining amount must be to count as paid, and whether the state is hidden entirely.
     */
    private PaymentState paymentState() {
        PortalConfig config = erp.getPortalConfig();
        // With no tolerance configured, one unit counts as paid: a remaining of 0.75 or 1.00 is
        // paid, 1.01 is not.
        var tolerance = config.paidTolerance() == null ? BigDecimal.ONE : config.paidTolerance();
        return new PaymentState(LocalDate.now(clock), tolerance, config.hidePaymentState());
    }

    /**
     * The lowercased constant names are the status values sent to the client, so renaming a
     * constant changes the API.
     */
    private enum InvoiceStatus {
        PAID,
        DUE,
        OVERDUE
    }

    /** The payment-state rule: money left on an invoice is due or overdue, an invoice fully paid is not. */
    private record PaymentState(LocalDate today, BigDecimal paidTolerance, boolean hidden) {

        /**
         * Classified from the remaining amount and the due date only. Credit notes and a
         * hidden state carry no classification: null is sent in those cases.
         */
        String status(ErpInvoice invoice) {
            // A hidden state wins first; credit notes are never classified, whatever their
            // remaining amount.
            if (hidden || invoice.isReturn()) return null;
            // Locale.ROOT keeps the values "paid", "due" and "overdue" whatever the server's
            // default locale is.
            return statusOf(invoice).name().toLowerCase(Locale.ROOT);
        }

        private InvoiceStatus statusOf(ErpInvoice invoice) {
            // compareTo ignores scale, so 1.0 and 1.00 compare equal. A null or negative remaining
            // also counts as paid.
            boolean paid =
                    invoice.remaining() == null || invoice.remaining().compareTo(paidTolerance) <= 0;
            if (paid) return InvoiceStatus.PAID;
            // isBefore is strict, so an invoice due today is still due, and one with no due date
            // is never overdue.
            return invoice.dueDate() != null && invoice.dueDate().isBefore(today)
                    ? InvoiceStatus.OVERDUE
                    : InvoiceStatus.DUE;
        }
    }
}
