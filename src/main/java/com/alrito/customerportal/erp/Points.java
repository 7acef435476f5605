/*
 * Points as the ERP returns them from getPoints: a balance, its value in a currency, and each
 * movement with its dates and source document.
 */
package com.alrito.customerportal.erp;

import java.math.BigDecimal;
import java.util.List;

public record Points(
    BigDecimal balance,
    BigDecimal value,
    String currency,
    List<Entry> entries) {

  /** One movement of the customer's points. */
  public record Entry(
      String valueDate,
      String expiryDate,
      String kind,
      String documentCode,
      String documentId,
      String documentType,
      BigDecimal points) {}
}
