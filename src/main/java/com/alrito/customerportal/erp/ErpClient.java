package com.alrito.customerportal.erp;

import java.time.LocalDate;
import java.util.List;

/**
 * The portal's access to the ERP.  Controllers depend on this interface; the implementation knows
 * about the ERP's addresses and shapes and translates them into the portal's own.
 */
public interface ErpClient {

  PortalConfig getPortalConfig();

  CustomerLookup findCustomerByMobile(String rawMobile);

  /** Sends the sign-in code to the customer; returns whether the ERP accepted it. */
  boolean sendSignInCode(String customerId, String code);

  Points getPoints(String customerId);

  List<ErpInvoice> listInvoices(String customerId);

  /** The customer's statement of account for the date range. */
  Statement getStatement(String customerId, LocalDate from, LocalDate to);

  /**
   * Takes no conversation id, unlike the calls that change a conversation.
   */
  Conversation getConversation(String customerId);

  /** The support group the ERP assigns the customer. */
  SupportGroup getSupportGroup(String customerId);

  /** Starts a new support conversation. */
  Conversation startConversation(String customerId, String text);

  /** Appends the customer's message and returns it. */
  ChatMessage sendMessage(String customerId, String conversationId, String text);

  /** Ends the conversation and returns it. */
  Conversation endConversation(String customerId, String conversationId);

  /**
   * Returns nothing, unlike startConversation, which returns the new conversation.
   */
  void startNewConversation(String customerId);

  /**
   * entityType and id are the pair an ErpInvoice row carries, so a list row is enough to fetch its
   * detail.
   */
  ErpInvoiceDetail getInvoice(String customerId, String entityType, String invoiceId);
}
