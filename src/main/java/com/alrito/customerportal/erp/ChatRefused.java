package com.alrito.customerportal.erp;

/**
 * The ERP refused a chat action with a 409: its code and message. Unchecked, because it is thrown
 * from inside RestClient's exchange functions.
 */
public class ChatRefused extends RuntimeException {

  private final String code;

  public ChatRefused(String code, String message) {
    super(message);
    this.code = code;
  }

  public String code() {
    return code;
  }
}
