package com.alrito.customerportal.erp;

/**
 * A message in a conversation, from either side.
 */
public record ChatMessage(String id, boolean mine, String senderName1, String senderName2, String text, String sentAt, boolean endLine) {}
