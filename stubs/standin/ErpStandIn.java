/*
 * Stands in for the business's ERP, which cannot be had here. It serves the customer-portal
 * endpoints that the portal's erp/HttpErpClient calls, with the JDK's HTTP server, and computes
 * every answer from its data file (stubs/erp-data.json) and the chats held in memory. Not the ERP
 * and not part of the portal: the tests start it in-process, the README starts it by itself.
 */
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class ErpStandIn {

    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);
    private static final Pattern CUSTOMER_PATH = Pattern.compile("/customer-portal/customer/([^/]+)(/.*)");

    private record Answer(int status, Object body) {}

    private final ObjectNode data;
    private final HttpServer server;
    /** The last code sent to each customer: the customer's phone, as far as anyone here can see. */
    private final Map<String, String> lastCodeSent = new ConcurrentHashMap<>();
    /** Each customer's current conversation. */
    private final Map<String, ObjectNode> conversations = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** Starts on the port set as erp.port (8090 when unset), with the data file set as erp.data. */
    public static void main(String[] args) throws IOException {
        var erp = new ErpStandIn(Integer.getInteger("erp.port", 8090),
                Path.of(System.getProperty("erp.data", "stubs/erp-data.json")));
        System.out.println("ERP stand-in at http://localhost:" + erp.port() + " with API key "
                + erp.data.path("apiKey").asText() + " and configuration code " + erp.data.path("configurationCode").asText());
    }

    /** Reads the data file and serves it on the port (0 for any free one) of this machine's loopback address. */
    public ErpStandIn(int port, Path dataFile) throws IOException {
        data = (ObjectNode) JSON.readTree(dataFile.toFile());
        for (var customer : data.path("customers")) {
            if (customer.has("conversation")) {
                var seeded = newConversation();
                for (var message : customer.path("conversation").path("messages")) {
                    messages(seeded).add(message(message.path("mine").asBoolean(), message.path("senderName1").asText(),
                            message.path("senderName2").asText(), message.path("text").asText(), false)
                            .put("sentAt", message.path("sentAt").asText()));
                }
                conversations.put(customer.path("id").asText(), seeded);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/customer-portal/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The data it answers from; a change shows in the next answer. */
    public ObjectNode data() {
        return data;
    }

    public String lastCodeSentTo(String customerId) {
        return lastCodeSent.get(customerId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        var headers = exchange.getRequestHeaders();
        if (!data.path("apiKey").asText().equals(headers.getFirst("X-API-Key"))) {
            answer = refusal(401, "wrong-api-key", "The API key is not the one this ERP accepts.");
        } else if (!data.path("configurationCode").asText().equals(headers.getFirst("X-Portal-Configuration-Code"))) {
            answer = refusal(404, "unknown-configuration", "No customer portal configuration has this code.");
        } else {
            var body = exchange.getRequestBody().readAllBytes();
            try {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI(),
                        body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body));
            } catch (RuntimeException | IOException e) {
                answer = refusal(500, "erp-failure", String.valueOf(e));
            }
        }
        var bytes = answer.body() == null ? new byte[0] : JSON.writeValueAsBytes(answer.body());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String method, URI uri, JsonNode body) {
        switch (method + " " + uri.getPath()) {
            case "GET /customer-portal/configuration":
                return ok(((ObjectNode) data.path("configuration").deepCopy()).without(List.of("pointValue", "canSendSignInCodes")));
            case "GET /customer-portal/customer/find-by-mobile":
                return ok(findByMobile(queryValue(uri, "mobile")));
            case "POST /customer-portal/sign-in-code":
                return sendSignInCode(body.path("customerId").asText(), body.path("code").asText());
            case "POST /customer-portal/statement":
                var customer = customer(body.path("customerId").asText());
                return customer == null ? noSuchCustomer() : ok(statement(customer, body.path("from").asText(), body.path("to").asText()));
            default:
        }
        var customerPath = CUSTOMER_PATH.matcher(uri.getPath());
        var customer = customerPath.matches() ? customer(customerPath.group(1)) : null;
        if (customer == null) return noSuchCustomer();
        var asked = method + " " + customerPath.group(2);
        var part = asked.split("/");
        var text = body.path("text").asText();
        if (asked.equals("GET /points")) return ok(points(customer));
        if (asked.equals("GET /invoices")) return ok(Map.of("invoices", invoices(customer).stream()
                .map(invoice -> invoice.without(List.of("subtotal", "tax", "details", "link"))).toList()));
        if (asked.matches("GET /invoices/[^/]+/[^/]+")) return invoices(customer).stream()
                .filter(invoice -> invoice.path("entityType").asText().equals(part[2]) && invoice.path("id").asText().equals(part[3]))
                .findFirst().map(ErpStandIn::ok).orElse(refusal(404, "not-found", "This customer has no such invoice."));
        if (asked.equals("GET /support-group")) {
            var group = staffedGroupOf(customer);
            return ok(group == null ? Map.of("available", false)
                    : Map.of("available", true, "name1", group.path("name1"), "name2", group.path("name2")));
        }
        if (asked.equals("GET /conversations")) {
            return ok(JSON.createObjectNode().set("conversation", conversations.get(customer.path("id").asText())));
        }
        if (asked.equals("POST /conversations")) return startConversation(customer, text);
        if (asked.equals("POST /conversations/start-new")) return startNewConversation(customer);
        if (asked.matches("POST /conversations/[^/]+/(messages|end)")) {
            var conversation = conversations.get(customer.path("id").asText());
            if (conversation == null || !conversation.path("id").asText().equals(part[2])) {
                return refusal(404, "not-found", "This customer has no such conversation.");
            }
            return part[3].equals("end") ? ok(end(customer, conversation)) : sendMessage(customer, conversation, text);
        }
        return refusal(404, "not-found", "Nothing is served at this path.");
    }

    private Map<String, String> findByMobile(String mobile) {
        var found = customers().stream().filter(customer -> customer.path("mobile").asText().equals(mobile)).toList();
        if (found.size() != 1) return Map.of("status", found.isEmpty() ? "not-registered" : "ambiguous");
        var customer = found.getFirst();
        return Map.of("status", "ok", "customerId", customer.path("id").asText(), "code", customer.path("code").asText(),
                "name1", customer.path("name1").asText(), "name2", customer.path("name2").asText());
    }

    /** "Sends" the code: prints it with the customer and mobile it went to, and keeps it as the customer's last. */
    private Answer sendSignInCode(String customerId, String code) {
        if (!data.path("configuration").path("canSendSignInCodes").asBoolean()) {
            return refusal(503, "no-sign-in-notification", "This portal configuration cannot send sign-in codes.");
        }
        var customer = customer(customerId);
        if (customer == null) return noSuchCustomer();
        lastCodeSent.put(customerId, code);
        System.out.println("Sign-in code " + code + " sent to " + customer.path("mobile").asText()
                + " for customer " + customerId + " (" + customer.path("name1").asText() + ")");
        return new Answer(204, null);
    }

    private Map<String, Object> points(JsonNode customer) {
        var balance = BigDecimal.ZERO;
        for (var entry : customer.path("points")) {
            balance = balance.add(entry.path("points").decimalValue());
        }
        var pointValue = data.path("configuration").path("pointValue").decimalValue();
        return Map.of("balance", balance, "value", balance.multiply(pointValue),
                "currency", data.path("currency").path("code").asText(), "entries", customer.path("points"));
    }

    /** Each invoice in full: line totals from quantity and unit price, the subtotal their sum, the amount subtotal plus tax. */
    private List<ObjectNode> invoices(JsonNode customer) {
        var invoices = new ArrayList<ObjectNode>();
        for (var invoice : customer.path("invoices")) {
            var full = (ObjectNode) invoice.deepCopy();
            var lines = full.putArray("details");
            var subtotal = BigDecimal.ZERO;
            for (var line : invoice.path("lines")) {
                var total = line.path("quantity").decimalValue().multiply(line.path("unitPrice").decimalValue());
                subtotal = subtotal.add(total);
                lines.add(((ObjectNode) line.deepCopy()).put("total", total));
            }
            var amount = subtotal.add(invoice.path("tax").decimalValue());
            full.remove("lines");
            full.put("subtotal", subtotal).put("amount", amount).put("remaining", amount.subtract(invoice.path("paid").decimalValue()))
                    .put("link", data.path("documentsUrl").asText() + "/" + invoice.path("entityType").asText() + "/" + invoice.path("id").asText());
            full.set("currency", data.path("currency"));
            full.set("branch", find(data.path("branches"), "code", invoice.path("branch").asText()));
            invoices.add(full);
        }
        return invoices;
    }

    /** The opening balance adds up the movements before from; each movement from from to to carries the running balance. */
    private Map<String, Object> statement(JsonNode customer, String from, String to) {
        var movements = new ArrayList<JsonNode>();
        customer.path("ledger").forEach(movements::add);
        movements.sort(Comparator.comparing(movement -> movement.path("valueDate").asText()));
        var balance = BigDecimal.ZERO;
        var opening = BigDecimal.ZERO;
        var details = JSON.createArrayNode();
        for (var movement : movements) {
            var date = movement.path("valueDate").asText();
            if (date.compareTo(to) > 0) break;
            balance = balance.add(movement.path("debit").decimalValue()).subtract(movement.path("credit").decimalValue());
            if (date.compareTo(from) < 0) {
                opening = balance;
            } else {
                details.add(((ObjectNode) movement.deepCopy()).put("balance", balance));
            }
        }
        return Map.of("currency", data.path("currency").path("code").asText(), "opening", opening, "closing", balance,
                "details", details);
    }

    private Answer startConversation(JsonNode customer, String text) {
        if (staffedGroupOf(customer) == null) {
            return refusal(503, "no-support-staff", "Nobody is on staff in this customer's support group.");
        }
        var id = customer.path("id").asText();
        if (conversations.containsKey(id)) {
            return refusal(409, "conversation-exists", "This customer already has a conversation.");
        }
        var conversation = newConversation();
        messages(conversation).add(mine(customer, text, false));
        conversations.put(id, conversation);
        return ok(conversation);
    }

    private Answer sendMessage(JsonNode customer, ObjectNode conversation, String text) {
        if (conversation.path("ended").asBoolean()) {
            return refusal(409, "conversation-ended", "This conversation has ended.");
        }
        var message = mine(customer, text, false);
        messages(conversation).add(message);
        return ok(message);
    }

    private ObjectNode end(JsonNode customer, ObjectNode conversation) {
        if (!conversation.path("ended").asBoolean()) {
            conversation.put("ended", true).put("endedAt", Instant.now().toString());
            messages(conversation).add(mine(customer, "The conversation has ended.", true));
        }
        return conversation;
    }

    private Answer startNewConversation(JsonNode customer) {
        var current = conversations.get(customer.path("id").asText());
        if (current != null && !current.path("ended").asBoolean()) {
            return refusal(409, "conversation-open", "The current conversation is still open.");
        }
        conversations.remove(customer.path("id").asText());
        return new Answer(204, null);
    }

    private ObjectNode newConversation() {
        var conversation = JSON.createObjectNode().put("id", "V" + nextId.getAndIncrement()).put("ended", false).putNull("endedAt");
        conversation.putArray("messages");
        return conversation;
    }

    private static ArrayNode messages(ObjectNode conversation) {
        return (ArrayNode) conversation.get("messages");
    }

    private ObjectNode mine(JsonNode customer, String text, boolean endLine) {
        return message(true, customer.path("name1").asText(), customer.path("name2").asText(), text, endLine);
    }

    private ObjectNode message(boolean mine, String name1, String name2, String text, boolean endLine) {
        return JSON.createObjectNode().put("id", "M" + nextId.getAndIncrement()).put("mine", mine)
                .put("senderName1", name1).put("senderName2", name2).put("text", text)
                .put("sentAt", Instant.now().toString()).put("endLine", endLine);
    }

    /** The customer's support group when it has staff on duty, else null. */
    private JsonNode staffedGroupOf(JsonNode customer) {
        var group = find(data.path("supportGroups"), "id", customer.path("supportGroup").asText());
        return group != null && group.path("staffOnDuty").asInt() > 0 ? group : null;
    }

    private JsonNode customer(String id) {
        return find(data.path("customers"), "id", id);
    }

    private List<JsonNode> customers() {
        var customers = new ArrayList<JsonNode>();
        data.path("customers").forEach(customers::add);
        return customers;
    }

    private static JsonNode find(JsonNode list, String field, String value) {
        for (var item : list) {
            if (item.path(field).asText().equals(value)) return item;
        }
        return null;
    }

    private static String queryValue(URI uri, String name) {
        for (var pair : String.valueOf(uri.getRawQuery()).split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    private static Answer noSuchCustomer() {
        return refusal(404, "not-found", "No such customer.");
    }

    private static Answer refusal(int status, String code, String message) {
        return new Answer(status, Map.of("code", code, "message", message));
    }
}
