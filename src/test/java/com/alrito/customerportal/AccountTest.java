/*
 * Checks what a signed-in customer sees of their account: the points balance, the invoice list
 * with its payment states, one invoice in full, and the statement for each kind of period. Before
 * each test, setUpWithErp writes the settings for a fresh ERP server loaded from its data file,
 * and the customer C1 signs in. Some tests change erp.data() during the test, and the next request
 * already shows the change, so the portal reads that ERP configuration on every request.
 */
package com.alrito.customerportal;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Points, invoices and the statement of Layla (C1 in the stand-in's data), as of 2026-12-20. */
class AccountTest extends PortalTest {

    /**
     * The session cookie of customer C1, made anew before each test and sent as a Cookie header
     * with every request.
     */
    private String layla;

    @BeforeEach
    void signIn() throws Exception {
        // This must come first, because signIn reads the sign-in code off the ERP server that it
        // starts.
        setUpWithErp();
        layla = signIn("+966500000001", "C1");
    }

    /**
     * Compares with compareTo, so scale is ignored: "509" matches 509.00.
     */
    private static void assertAmount(String expected, JsonNode actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual.decimalValue()), expected + " != " + actual);
    }

    /**
     * Each entry is "code status". asText(null) yields null for a missing or JSON-null status,
     * which the concatenation prints as "null", as returns show.
     */
    private List<String> statuses() {
        var statuses = new ArrayList<String>();
        get("/api/invoices", "Cookie", layla).body().path("invoices").forEach(invoice -> statuses.add(
                invoice.path("code").asText() + " " + invoice.path("status").asText(null)));
        return statuses;
    }

    @Test
    void pointsAreTheErpBalanceAndItsValue() {
        var points = get("/api/points", "Cookie", layla).body();
        // The value checks out as 509 points at 0.05 each: 509 × 0.05 = 25.45.
        assertAmount("509", points.path("balance"));
        assertAmount("25.45", points.path("value"));
        assertEquals(3, points.path("entries").size());
    }

    @Test
    void invoicesCarryTheirPaymentState() {
        // Paid; 0.50 left, within the tolerance of 1.00; due today; overdue; a return.
        assertEquals(List.of("INV-1001 paid", "INV-1002 paid", "INV-1003 due", "INV-1004 overdue", "INV-1004-R null"), statuses());
        // With a tolerance of 0.25, the 0.50 still open on INV-1002 is more than is forgiven, so
        // it becomes overdue instead of paid.
        erp.data().with("configuration").put("paidTolerance", new BigDecimal("0.25"));
        assertEquals("INV-1002 overdue", statuses().get(1));
        // Hiding the payment state drops every status, including the paid ones.
        erp.data().with("configuration").put("hidePaymentState", true);
        assertEquals(List.of("INV-1001 null", "INV-1002 null", "INV-1003 null", "INV-1004 null", "INV-1004-R null"), statuses());
    }

    @Test
    void oneInvoiceInFullAndNoneOfAnotherCustomer() {
        // A single invoice is addressed by its document type and ERP id, not by its code.
        var invoice = get("/api/invoices/sales-invoice/5002", "Cookie", layla).body();
        assertEquals("paid", invoice.path("status").asText());
        assertAmount("230", invoice.path("subtotal"));
        // The 34.50 between subtotal and amount is 15% of 230.
        assertAmount("264.50", invoice.path("amount"));
        assertAmount("30", invoice.path("details").get(1).path("total"));
        assertEquals("Riyadh", invoice.path("branch").path("name1").asText());
        // The link is the ERP's document address for the same type and id.
        assertEquals("https://erp.alrito.example/documents/sales-invoice/5002", invoice.path("link").asText());
        // Invoice 5006 belongs to another customer and answers 404 not-found.
        assertRefused(get("/api/invoices/sales-invoice/5006", "Cookie", layla), 404, "not-found");
    }

    @Test
    void statementPresetsRunToToday() {
        // The month preset runs from the first of the current month to today; its one line moves
        // the balance by 741.75 − 691.75 = 50.
        var month = get("/api/statement?period=month", "Cookie", layla).body();
        assertEquals("2026-12-01 2026-12-20", month.path("from").asText() + " " + month.path("to").asText());
        assertAmount("741.75", month.path("opening"));
        assertAmount("691.75", month.path("closing"));
        assertEquals(1, month.path("details").size());

        // With no period, the statement starts three months before today, on the same day of the
        // month.
        var threeMonths = get("/api/statement", "Cookie", layla).body();
        assertEquals("2026-09-20", threeMonths.path("from").asText());
        assertAmount("180", threeMonths.path("opening"));
        assertEquals(8, threeMonths.path("details").size());

        // Year to date starts on the first of January and closes where the month preset does,
        // since both end today.
        var yearToDate = get("/api/statement?period=ytd", "Cookie", layla).body();
        assertEquals("2026-01-01", yearToDate.path("from").asText());
        assertAmount("100", yearToDate.path("opening"));
        assertAmount("691.75", yearToDate.path("closing"));
    }

    @Test
    void aCustomStatementNeedsTwoDatesInOrder() {
        // A custom period takes from and to as yyyy-MM-dd.
        var october = get("/api/statement?period=custom&from=2026-10-01&to=2026-10-31", "Cookie", layla).body();
        assertEquals(3, october.path("details").size());
        assertAmount("755", october.path("closing"));
        assertEquals("SAR", october.path("currency").asText());
        // Refused: an unknown preset, a missing end date, a day written with one digit, and a
        // start after the end.
        for (var query : List.of("period=week", "period=custom&from=2026-10-01", "period=custom&from=2026-10-1&to=2026-10-31",
                "period=custom&from=2026-11-01&to=2026-10-31")) {
            assertRefused(get("/api/statement?" + query, "Cookie", layla), 400, "invalid-period");
        }
    }
}
