package com.alrito.customerportal.support;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrito.customerportal.PortalError;
import com.alrito.customerportal.auth.Sessions;
import com.alrito.customerportal.erp.ChatMessage;
import com.alrito.customerportal.erp.ChatRefused;
import com.alrito.customerportal.erp.Conversation;
import com.alrito.customerportal.erp.ErpClient;
import com.alrito.customerportal.erp.ErpInvoice;
import com.alrito.customerportal.erp.ErpUnavailable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The support chat between the customer and the seller, kept in the ERP.
 * Every endpoint scopes to the signed-in customer. Opening a conversation takes its first
 * message; invoice mentions in the messages are detected here at read time, against the
 * customer's invoice list.
 */
@RestController
public class ChatController {

    private static final Logger log = LoggerFactory.getLogger(ChatController.class);

    /** The longest accepted message, enforced on send and on starting a conversation. */
    private static final int LONGEST_MESSAGE = 10_000;

    private final ErpClient erp;

    public ChatController(ErpClient erp) {
        this.erp = erp;
    }

    /** A message to send, by a new conversation or into the current one. */
    public record MessageRequest(String text) {}

    /** A conversation as shown to the customer: its id, whether and when it ended, and its messages. */
    public record Chat(
            String id,
            boolean ended,
            String endedAt,
            List<Message> messages) {}

    /**
     * The conversation endpoint's body: the conversation, or null in `conversation` when there
     * is none, so the endpoint does not answer 404 for a missing one.
     */
    public record CustomerChat(Chat conversation) {}

    /**
     * One message. `mine` marks the customer's own. An `@code` that matches one of the
     * customer's invoices comes as a mention part naming that invoice.
     */
    public record Message(
            String id,
            boolean mine,
            String senderName1,
            String senderName2,
            String text,
            String sentAt,
            boolean endLine,
            List<Part> parts) {}

    /**
     * One stretch of a message body: plain text, or an invoice mention. A plain part carries
     * the text alone; a mention carries the mentioned text as typed and the invoice it names.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Part(String text, String invoiceId, String invoiceType) {
        /**
         * With NON_NULL, a plain part is serialized as its text alone, with no invoice fields.
         */
        static Part plain(String text) {
            return new Part(text, null, null);
        }
    }

    @GetMapping("/api/conversations")
    public ResponseEntity<?> conversation(@RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer) {
        // A missing conversation still gives a non-null CustomerChat, so this endpoint answers 200
        // with a null conversation and never 404.
        return answer(() -> new CustomerChat(shown(customer.customerId(), erp.getConversation(customer.customerId()))));
    }

    /** Opens the conversation by sending its first message; no conversation from the ERP means support is unavailable. */
    @PostMapping("/api/conversations")
    public ResponseEntity<?> start(
            @RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer,
            @RequestBody(required = false) MessageRequest body) {
        // The text is checked before the ERP is called, so an empty or oversized message never
        // reaches it.
        var text = textOf(body);
        if (text == null) return badText();
        // Here a null from the ERP means support is unavailable, so it becomes 503 instead of the
        // default 404.
        return answer(
                () -> shown(customer.customerId(), erp.startConversation(customer.customerId(), text)),
                supportUnavailable());
    }

    /** Ends the given conversation. */
    @PostMapping("/api/conversations/{conversationId}/end")
    public ResponseEntity<?> end(
            @RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer,
            @PathVariable String conversationId) {
        // A null from the ERP, such as a conversation that is not this customer's, becomes 404.
        return answer(
                () -> shown(customer.customerId(), erp.endConversation(customer.customerId(), conversationId)));
    }

    /** Asks the ERP to start a new conversation and answers the empty view, with no conversation in it. */
    @PostMapping("/api/conversations/start-new")
    public ResponseEntity<?> startNew(@RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer) {
        return answer(() -> {
            // Whatever the ERP returns is ignored; the answer is always the empty view.
            erp.startNewConversation(customer.customerId());
            return new CustomerChat(null);
        });
    }

    /** The customer's support group, from the ERP. */
    @GetMapping("/api/support-group")
    public ResponseEntity<?> supportGroup(@RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer) {
        return answer(() -> erp.getSupportGroup(customer.customerId()));
    }

    private static ResponseEntity<PortalError> supportUnavailable() {
        return PortalError.answer(
                HttpStatus.SERVICE_UNAVAILABLE,
                "support-unavailable",
                "Support is not available for this customer right now.");
    }

    /** Sends into the given conversation; 404 when the ERP returns no message. */
    @PostMapping("/api/conversations/{conversationId}/messages")
    public ResponseEntity<?> send(
            @RequestAttribute(Sessions.CUSTOMER) Sessions.Customer customer,
            @PathVariable String conversationId,
            @RequestBody(required = false) MessageRequest body) {
        var text = textOf(body);
        if (text == null) return badText();
        return answer(() -> {
            var sent = erp.sendMessage(customer.customerId(), conversationId, text);
            // The single message is wrapped in a list to reuse mention detection, so the invoice
            // list is fetched only if its text contains "@". A null message falls through to 404.
            return sent == null
                    ? null
                    : withInvoiceMentions(customer.customerId(), List.of(sent)).getFirst();
        });
    }

    /**
     * Null when there is no conversation; otherwise its messages with invoice mentions detected
     * against the customer's invoice list, read live.
     */
    private Chat shown(String customerId, Conversation conversation) {
        if (conversation == null) return null;
        return new Chat(
                conversation.id(),
                conversation.ended(),
                conversation.endedAt(),
                withInvoiceMentions(customerId, conversation.messages()));
    }

    /**
     * Each `@code` that matches one of the customer's invoices becomes a linked part in the
     * messages, by the customer's invoice list, fetched only when some message has an `@`.
     */
    private List<Message> withInvoiceMentions(String customerId, List<ChatMessage> messages) {
        // The merge function keeps the first invoice for a repeated code; without it toMap would
        // throw IllegalStateException on duplicate codes.
        var invoiceByCode = messages.stream().anyMatch(message -> message.text().contains("@"))
                ? erp.listInvoices(customerId).stream()
                        .collect(Collectors.toMap(ErpInvoice::code, invoice -> invoice, (first, later) -> first))
                : Map.<String, ErpInvoice>of();
        // Longest code first, so "@110" wins over its prefix "@11"; outside a word, so a
        // quoted "ref@1102" is plain text.
        var mention = invoiceByCode.isEmpty()
                ? null
                : Pattern.compile("(?<![\\p{L}\\p{N}])@(" + invoiceByCode.keySet().stream()
                                .sorted(Comparator.comparingInt(String::length).reversed())
                                .map(Pattern::quote)
                                .collect(Collectors.joining("|"))
                        + ")(?![\\p{L}\\p{N}])");
        return messages.stream()
                .map(message -> new Message(
                        message.id(),
                        message.mine(),
                        message.senderName1(),
                        message.senderName2(),
                        message.text(),
                        message.sentAt(),
                        message.endLine(),
                        parts(message.text(), mention, invoiceByCode)))
                .toList();
    }

    /** The body split into plain stretches and the mentions among them; one plain part when there are none. */
    private static List<Part> parts(
            String text, Pattern mention, Map<String, ErpInvoice> invoiceByCode) {
        var parts = new ArrayList<Part>();
        int plainFrom = 0;
        // A null pattern means there are no invoices to match, which also avoids building "@()", a
        // pattern that would match a bare "@". The whole text then stays plain.
        Matcher found = mention == null ? null : mention.matcher(text);
        while (found != null && found.find()) {
            // Only non-empty plain stretches are added, so adjacent mentions give no empty parts
            // between them.
            if (found.start() > plainFrom) parts.add(Part.plain(text.substring(plainFrom, found.start())));
            // Group 1 is always one of the quoted codes exactly, so the lookup finds an invoice.
            var mentioned = invoiceByCode.get(found.group(1));
            // The whole match, including the "@", is kept as the part's text.
            parts.add(new Part(found.group(), mentioned.id(), mentioned.entityType()));
            plainFrom = found.end();
        }
        // An empty message text gives an empty part list.
        if (plainFrom < text.length()) parts.add(Part.plain(text.substring(plainFrom)));
        return parts;
    }

    private static String textOf(MessageRequest body) {
        // The text is trimmed before the length check: whitespace alone is rejected, and the limit
        // counts the trimmed text in UTF-16 chars.
        var text = body == null || body.text() == null ? "" : body.text().trim();
        return text.isEmpty() || text.length() > LONGEST_MESSAGE ? null : text;
    }

    private static ResponseEntity<PortalError> badText() {
        return PortalError.badRequest("The message text is empty or longer than " + LONGEST_MESSAGE + " characters.");
    }

    /** A null from the ERP is answered as 404. */
    private static ResponseEntity<?> answer(Supplier<Object> fromErp) {
        // Every chat endpoint without its own null answer turns a null from the ERP into 404.
        return answer(
                fromErp,
                PortalError.answer(HttpStatus.NOT_FOUND, PortalError.NOT_FOUND, "What was asked for was not found."));
    }

    /**
     * Answers what the ERP returned, `whenNull` when it returned nothing, and a 409 with the
     * ERP's code when it refused.
     */
    private static ResponseEntity<?> answer(Supplier<Object> fromErp, ResponseEntity<?> whenNull) {
        return ErpUnavailable.answerFromErp(log, "Could not reach the support chat in the ERP", () -> {
            try {
                // ChatRefused is caught inside the lambda, so a refusal never reaches
                // answerFromErp and comes back as 409 with the ERP's code and message.
                var found = fromErp.get();
                return found == null ? whenNull : ResponseEntity.ok(found);
            } catch (ChatRefused refused) {
                return PortalError.answer(HttpStatus.CONFLICT, refused.code(), refused.getMessage());
            }
        });
    }
}
