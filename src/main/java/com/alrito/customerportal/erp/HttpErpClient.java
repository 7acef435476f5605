package com.alrito.customerportal.erp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrito.customerportal.config.PortalSettings;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * The live {@link ErpClient}.
 *
 * <p>The client resolves the ERP connection on each call and rebuilds its HTTP client only when the
 * connection changes. One portal can therefore be installed, updated, and pointed elsewhere without
 * restarting.</p>
 */
@Component
public class HttpErpClient implements ErpClient {
    /**
     * Read afresh on every call, so a settings change is picked up by the next request with no
     * restart.
     */
    private final Supplier<Connection> connection;

    /**
     * Volatile so a client built on one thread is seen by the others. Two threads may both rebuild
     * for the same new connection; the last write stays, and each caller uses a client matching
     * the connection it read.
     */
    private volatile Built built;

    private static final String CONVERSATIONS = "/customer-portal/customer/{customerId}/conversations";
    private static final String MESSAGES = "/customer-portal/customer/{customerId}/conversations/{conversationId}/messages";
    private static final String END = "/customer-portal/customer/{customerId}/conversations/{conversationId}/end";
    private static final String START_NEW = "/customer-portal/customer/{customerId}/conversations/start-new";
    private static final String SUPPORT_GROUP = "/customer-portal/customer/{customerId}/support-group";

    /** The ERP's code for "nobody is on staff", the one 503 a customer acts on. */
    private static final String NO_SUPPORT_STAFF = "no-support-staff";

    /**
     * The ERP's branding answer, which carries the logo as raw base64 and its content type apart.
     * Only here: {@link #getPortalConfig()} assembles the {@link PortalConfig} the UI consumes.
     */
    private record Branding(String brandName, String logoBase64, String logoContentType, String primaryColor,
            String secondaryColor, String defaultMobileCountry, String defaultLanguage, BigDecimal paidTolerance,
            Boolean hidePaymentState) {
    }
    /** The ERP endpoint, its API key and the portal's configuration code. */
    public record Connection(String erpUrl, String apiKey, String configurationCode) {}

    /** The HTTP client built for one connection, kept so it survives until the connection changes. */
    private record Built(Connection connection, RestClient client) {}

    /** Spring's way in: the connection is the settings store's current value, read on each call. */
    @Autowired
    public HttpErpClient(PortalSettings settings) {
        // settings.current() is asked on every call, never cached here; the record built from it
        // is what erp() compares.
        this(() -> {
            PortalSettings.Values values = settings.current();
            return new Connection(values.erpUrl(), values.apiKey(), values.configurationCode());
        });
    }

    /** A fixed connection to one ERP. */
    public HttpErpClient(String erpUrl, String apiKey, String configurationCode) {
        this(() -> new Connection(erpUrl, apiKey, configurationCode));
    }

    private HttpErpClient(Supplier<Connection> connection) {
        this.connection = connection;
    }

    /** The HTTP client for the ERP the portal is pointed at right now. */
    private RestClient erp() {
        // Connection is a record, so equals compares URL, key and code; a change to any one of
        // them rebuilds the client.
        Connection now = connection.get();
        // Read the field once, so the check and the returned client come from the same Built.
        Built current = built;
        if (current == null || !current.connection().equals(now)) {
            current = new Built(now, clientFor(now));
            built = current;
        }
        return current.client();
    }

    private static RestClient clientFor(Connection connection) {
        // These throw before anything is assigned, so an unconfigured portal fails each call and
        // is retried on the next one.
        requireSetting(connection.erpUrl(), "portal.erp.url");
        requireSetting(connection.apiKey(), "portal.erp.api-key");
        requireSetting(connection.configurationCode(), "portal.erp.configuration-code");
        SimpleClientHttpRequestFactory timeouts = new SimpleClientHttpRequestFactory();
        // A 5-second connect limit and a 30-second read limit per request.
        timeouts.setConnectTimeout(Duration.ofSeconds(5));
        timeouts.setReadTimeout(Duration.ofSeconds(30));
        // The ERP may answer with the text/json media type, so this JSON converter accepts it
        // alongside application/json.
        MappingJackson2HttpMessageConverter erpJson = new MappingJackson2HttpMessageConverter();
        // Setting the media types replaces the converter's defaults. The converter is appended
        // after the defaults already in the list.
        erpJson.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON, new MediaType("text", "json")));
        return RestClient.builder()
                .requestFactory(timeouts)
                .baseUrl(connection.erpUrl())
                .defaultHeader("X-API-Key", connection.apiKey())
                .defaultHeader("X-Portal-Configuration-Code", connection.configurationCode())
                .messageConverters(converters -> converters.add(erpJson))
                .build();
    }

    private static void requireSetting(String value, String key) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(key + " is not set. Set up the portal on its setup page, or in cp-admin.");
        }
    }

    @Override
    public PortalConfig getPortalConfig() {
        Branding branding = erp().get()
                .uri("/customer-portal/configuration")
                .retrieve()
                .body(Branding.class);
        // The ERP answers with the logo as raw base64 bytes; a data: URL is the form <img> takes
        // directly, so the image never needs its own round trip to the ERP.
        String logoUrl = (branding.logoBase64() == null || branding.logoBase64().isEmpty())
                ? null
                : "data:" + (branding.logoContentType() == null ? "image/png" : branding.logoContentType())
                        + ";base64," + branding.logoBase64();
        // A missing hidePaymentState reads as false rather than null.
        return new PortalConfig(branding.brandName(), logoUrl, branding.primaryColor(), branding.secondaryColor(),
                branding.defaultMobileCountry(), branding.defaultLanguage(), branding.paidTolerance(),
                Boolean.TRUE.equals(branding.hidePaymentState()));
    }

    @Override
    public CustomerLookup findCustomerByMobile(String mobile) {
        return erp().get()
                .uri("/customer-portal/customer/find-by-mobile?mobile={mobile}", mobile)
                .retrieve()
                .body(CustomerLookup.class);
    }

    @Override
    public Points getPoints(String customerId) {
        return erp().get()
                .uri("/customer-portal/customer/{customerId}/points", customerId)
                .retrieve()
                .body(Points.class);
    }

    @Override
    public boolean sendSignInCode(String customerId, String code) {
        // The status is read bare, without a throwing handler: a 503 is this method's answer, not
        // its failure.
        return Boolean.TRUE.equals(erp().post()
                .uri("/customer-portal/sign-in-code")
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("customerId", customerId, "code", code))
                .exchange((request, response) -> {
                    // Every 503 answers false here, whatever its body; unlike startConversation,
                    // no error code is checked.
                    if (response.getStatusCode().value() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                        return false;
                    }
                    // Any other 4xx or 5xx fails, carrying the ERP's status and body.
                    if (response.getStatusCode().isError()) {
                        throw new IllegalStateException(
                                "The ERP could not send the sign-in code: " + failureOf(response));
                    }
                    // Any status below 400 counts as sent; the response body is not read.
                    return true;
                }));
    }

    /** The ERP's invoice list answer, unwrapped here. */
    private record InvoiceList(List<ErpInvoice> invoices) {}

    @Override
    public List<ErpInvoice> listInvoices(String customerId) {
        // If the ERP's answer lacks an invoices field, this returns null, not an empty list.
        return erp().get()
                .uri("/customer-portal/customer/{customerId}/invoices", customerId)
                .retrieve()
                .body(InvoiceList.class)
                .invoices();
    }

    @Override
    public Statement getStatement(String customerId, LocalDate from, LocalDate to) {
        return erp().post()
                .uri("/customer-portal/statement")
                .contentType(MediaType.APPLICATION_JSON)
                .body(statementRequest(customerId, from, to))
                .retrieve()
                .body(Statement.class);
    }

    private static Map<String, String> statementRequest(String customerId, LocalDate from, LocalDate to) {
        // Map.of refuses null values, so a null customerId fails here. Null dates fail on
        // toString. Dates go as ISO year-month-day text.
        return Map.of("customerId", customerId, "from", from.toString(), "to", to.toString());
    }

    /** The ERP's answer to asking for the conversation, unwrapped here. */
    private record CustomerChat(Conversation conversation) {}

    /**
     * Shared by all threads; it is only used to read error bodies as trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String INVOICE = "/customer-portal/customer/{customerId}/invoices/{entityType}/{invoiceId}";

    @Override
    public Conversation getConversation(String customerId) {
        // A reply without a conversation field returns null.
        return erp().get()
                .uri(CONVERSATIONS, customerId)
                .retrieve()
                .body(CustomerChat.class)
                .conversation();
    }

    @Override
    public SupportGroup getSupportGroup(String customerId) {
        return erp().get()
                .uri(SUPPORT_GROUP, customerId)
                .retrieve()
                .body(SupportGroup.class);
    }

    @Override
    public Conversation startConversation(String customerId, String text) {
        // Null means "nobody is on staff": the one 503 a chat can have that the customer reads as
        // information rather than as a failure. Every other 503 is refused like any other failure.
        return erp().post()
                .uri(CONVERSATIONS, customerId)
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("text", text))
                .exchange((sent, response) -> {
                    // The 503 check comes before the 409 check and the error check. The body is
                    // read as text only for a 503, and only once, so any other 503 keeps it.
                    if (response.getStatusCode().isSameCodeAs(HttpStatus.SERVICE_UNAVAILABLE)) {
                        var body = response.bodyTo(String.class);
                        if (isNoSupportStaff(body)) {
                            return null;
                        }
                        throw new IllegalStateException(
                                "The ERP answered HTTP 503 " + body + " to " + sent.getURI().getPath());
                    }
                    // A 409 becomes ChatRefused, before the generic error check can turn it into
                    // an IllegalStateException.
                    refuseWhenConflict(response);
                    if (response.getStatusCode().isError()) {
                        throw new IllegalStateException(
                                "The ERP answered " + failureOf(response) + " to " + sent.getURI().getPath());
                    }
                    return response.bodyTo(Conversation.class);
                });
    }

    private static boolean isNoSupportStaff(String errorBody) {
        try {
            // A JSON body without a code field yields empty text here, so it never matches.
            return NO_SUPPORT_STAFF.equals(JSON.readTree(errorBody).path("code").asText());
        } catch (Exception notJson) {
            // A 503 whose body cannot be read as JSON is not the no-staff answer; the customer reads
            // it as the failure it is.
            return false;
        }
    }

    /** A refused chat action travels as a 409 carrying the ERP's code and message. */
    private static void refuseWhenConflict(RestClient.RequestHeadersSpec.ConvertibleClientHttpResponse response) throws IOException {
        // Any status other than 409 passes through untouched for the caller to judge.
        if (!response.getStatusCode().isSameCodeAs(HttpStatus.CONFLICT)) {
            return;
        }
        // A 409 body that is not JSON fails with the parser's IOException instead of ChatRefused.
        var error = JSON.readTree(response.bodyTo(String.class));
        // A missing code or message arrives in ChatRefused as empty text, not null.
        throw new ChatRefused(error.path("code").asText(), error.path("message").asText());
    }

    @Override
    public ChatMessage sendMessage(String customerId, String conversationId, String text) {
        // A conversation that no longer exists answers 404, which reads as null here.
        return nullWhenNotFound(erp().post()
                .uri(MESSAGES, customerId, conversationId)
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("text", text)), ChatMessage.class);
    }

    @Override
    public Conversation endConversation(String customerId, String conversationId) {
        // No request body is sent; a 404 means the conversation is gone and reads as null.
        return nullWhenNotFound(erp().post()
                .uri(END, customerId, conversationId), Conversation.class);
    }

    @Override
    public void startNewConversation(String customerId) {
        erp().post()
                .uri(START_NEW, customerId)
                .exchange((sent, response) -> {
                    refuseWhenConflict(response);
                    if (response.getStatusCode().isError()) {
                        throw new IllegalStateException(
                                "The ERP answered " + failureOf(response) + " to " + sent.getURI().getPath());
                    }
                    // The lambda must return a value; the ERP's success body is ignored.
                    return null;
                });
    }

    /** The line an ERP failure is refused with: the status and whatever the ERP said about it. */
    private static String failureOf(RestClient.RequestHeadersSpec.ConvertibleClientHttpResponse response) throws IOException {
        // The ERP's body is included verbatim, for example "HTTP 500 " followed by whatever text
        // the ERP sent.
        return "HTTP " + response.getStatusCode().value() + " " + response.bodyTo(String.class);
    }

    private static <T> T nullWhenNotFound(RestClient.RequestHeadersSpec<?> request, Class<T> type) {
        return nullWhen(HttpStatus.NOT_FOUND, request, type);
    }

    /** The given status reads as null; a 409 is refused and any other error is thrown. */
    private static <T> T nullWhen(HttpStatus status, RestClient.RequestHeadersSpec<?> request, Class<T> type) {
        // Order matters: the given status returns null first. A 409 is refused only when it is not
        // that status, and other errors throw after that.
        return request.exchange((sent, response) -> {
            if (response.getStatusCode().value() == status.value()) {
                return null;
            }
            refuseWhenConflict(response);
            if (response.getStatusCode().isError()) {
                throw new IllegalStateException(
                        "The ERP answered " + failureOf(response) + " to " + sent.getURI().getPath());
            }
            // Only a non-error status reaches here and has its body converted to the requested
            // type.
            return response.bodyTo(type);
        });
    }

    @Override
    public ErpInvoiceDetail getInvoice(String customerId, String entityType, String invoiceId) {
        // A 404 for an unknown invoice reads as null rather than an error.
        return nullWhenNotFound(erp().get()
                .uri(INVOICE, customerId, entityType, invoiceId), ErpInvoiceDetail.class);
    }
}
