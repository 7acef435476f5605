/*
 * The statement the ERP returns from getStatement for a from–to date range: its opening and
 * closing amounts, its currency and its lines.
 */
package com.alrito.customerportal.erp;

import java.math.BigDecimal;
import java.util.List;

public record Statement(
    String currency,
    BigDecimal opening,
    BigDecimal closing,
    List<Statement.Line> details) {

  public record Line(
      String valueDate,
      String kind,
      String ref,
      BigDecimal debit,
      BigDecimal credit,
      BigDecimal balance) {}
}
