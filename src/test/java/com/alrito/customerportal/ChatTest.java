/*
 * Checks the support chat of signed-in customers: whether staff is available, reading the current
 * conversation, opening one, sending messages, ending it and clearing it with start-new. Messages
 * come back split into parts, where a mention of one of the customer's own invoices becomes a part
 * carrying its ERP id and type. One test instead drives HttpErpClient directly against a local
 * server that answers 503. It checks the exception message the client builds from the status, body
 * and path.
 */
package com.alrito.customerportal;

import com.alrito.customerportal.erp.HttpErpClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The support chat of Layla (C1, her group on staff), Omar (C2, a conversation open) and Hana (C3, nobody on staff). */
class ChatTest extends PortalTest {

    /**
     * Session cookie of customer C1, signed in before each test.
     */
    private String layla;

    @BeforeEach
    void signIn() throws Exception {
        setUpWithErp();
        layla = signIn("+966500000001", "C1");
    }

    /**
     * Opens a conversation with its first message.
     */
    private Reply start(String cookie, String text) {
        return call("POST", "/api/conversations", Map.of("text", text), "Cookie", cookie);
    }

    /**
     * A POST without a body as Layla, used to end a conversation and for start-new.
     */
    private Reply post(String path) {
        return call("POST", path, null, "Cookie", layla);
    }

    @Test
    void theSupportGroupSaysWhetherStaffIsAvailable() {
        var group = get("/api/support-group", "Cookie", layla).body();
        assertTrue(group.path("available").asBoolean());
        assertEquals("Customer Care", group.path("name1").asText());
        var nobody = get("/api/support-group", "Cookie", signIn("+966500000003", "C3")).body();
        // Without staff, the reply holds only available false, with no group name.
        assertEquals("{\"available\":false}", nobody.toString());
    }

    @Test
    void theCurrentConversationShowsInvoiceMentionsAsParts() {
        // No open conversation shows as a JSON null, not as a missing field.
        assertTrue(get("/api/conversations", "Cookie", layla).body().path("conversation").isNull());
        var omar = get("/api/conversations", "Cookie", signIn("+966500000002", "C2")).body().path("conversation");
        var parts = omar.path("messages").get(0).path("parts");
        // The mention keeps its @ in the text part, and the text around it becomes separate parts.
        assertEquals("[{\"text\":\"Your order \"},{\"text\":\"@INV-2001\",\"invoiceId\":\"5006\",\"invoiceType\":\"sales-invoice\"},"
                + "{\"text\":\" is ready for pickup.\"}]", parts.toString());
    }

    @Test
    void aConversationOpensWithItsFirstMessage() {
        // Blank text and 10,001 characters are both refused.
        assertRefused(start(layla, "  "), 400, "bad-request");
        assertRefused(start(layla, "x".repeat(10_001)), 400, "bad-request");
        // Only @INV-1004-R, with its -R suffix, links as a sales return. ref@INV-1003 stays text
        // though INV-1003 is hers, and INV-2001 is another customer's invoice.
        var opened = start(layla, "About @INV-1004-R, ref@INV-1003 and @INV-2001").body();
        var first = opened.path("messages").get(0);
        assertTrue(first.path("mine").asBoolean());
        assertEquals("[{\"text\":\"About \"},{\"text\":\"@INV-1004-R\",\"invoiceId\":\"5005\",\"invoiceType\":\"sales-return\"},"
                + "{\"text\":\", ref@INV-1003 and @INV-2001\"}]", first.path("parts").toString());
        // A second conversation cannot open while one is open.
        assertRefused(start(layla, "Again"), 409, "conversation-exists");
        assertRefused(start(signIn("+966500000003", "C3"), "Hello"), 503, "support-unavailable");
    }

    @Test
    void anotherUnavailableErpKeepsItsExplanation() throws Exception {
        // Port 0 picks a free port; every path gets the same 503 answer.
        var down = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        down.createContext("/", exchange -> {
            var body = "{\"code\":\"maintenance\"}".getBytes();
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        down.start();
        try {
            // The client is built by hand, so no portal or settings file is involved.
            var client = new HttpErpClient("http://localhost:" + down.getAddress().getPort(), "stand-in-key", "PORTAL-1");
            var failure = assertThrows(IllegalStateException.class, () -> client.startConversation("C1", "Hello"));
            assertEquals("The ERP answered HTTP 503 {\"code\":\"maintenance\"} to /customer-portal/customer/C1/conversations",
                    failure.getMessage());
        } finally {
            // Runs in finally so a failed assertion does not leave the server running.
            down.stop(0);
        }
    }

    @Test
    void messagesGoIntoTheOpenConversationOnly() {
        var id = start(layla, "Hello").body().path("id").asText();
        var sent = call("POST", "/api/conversations/" + id + "/messages", Map.of("text", "Is @INV-1003 paid?"), "Cookie", layla).body();
        assertEquals("5003", sent.path("parts").get(1).path("invoiceId").asText());
        // An unknown conversation id answers 404.
        assertRefused(call("POST", "/api/conversations/V999/messages", Map.of("text", "Hi"), "Cookie", layla), 404, "not-found");
        post("/api/conversations/" + id + "/end");
        // An ended conversation takes no more messages.
        assertRefused(call("POST", "/api/conversations/" + id + "/messages", Map.of("text", "Hi"), "Cookie", layla), 409, "conversation-ended");
    }

    @Test
    void endingAConversationAddsTheEndLine() {
        var id = start(layla, "Hello").body().path("id").asText();
        // Ending returns the whole conversation, with its end time and an end line added after the
        // first message.
        JsonNode ended = post("/api/conversations/" + id + "/end").body();
        assertTrue(ended.path("ended").asBoolean());
        assertFalse(ended.path("endedAt").asText().isEmpty());
        assertTrue(ended.path("messages").get(1).path("endLine").asBoolean());
        // Ending an unknown id answers 404.
        assertRefused(post("/api/conversations/V999/end"), 404, "not-found");
    }

    @Test
    void startNewClearsTheEndedConversation() {
        var id = start(layla, "Hello").body().path("id").asText();
        // start-new is refused while the conversation is open. After it ends, start-new clears it,
        // so a new one can open.
        assertRefused(post("/api/conversations/start-new"), 409, "conversation-open");
        post("/api/conversations/" + id + "/end");
        assertEquals("{\"conversation\":null}", post("/api/conversations/start-new").body().toString());
        assertTrue(get("/api/conversations", "Cookie", layla).body().path("conversation").isNull());
        assertEquals(200, start(layla, "Hello again").status());
    }
}
