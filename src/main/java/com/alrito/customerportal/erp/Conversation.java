package com.alrito.customerportal.erp;

import java.util.List;

/**
 * One conversation with the business: its id, whether it is ended and when, and its messages.
 */
public record Conversation(String id, boolean ended, String endedAt, List<ChatMessage> messages) {}
