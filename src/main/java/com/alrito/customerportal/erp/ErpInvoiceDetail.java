package com.alrito.customerportal.erp;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * An invoice's header and lines: the subtotal, tax and total, what is paid, and the open remainder,
 * as the ERP sends them.
 */
public record ErpInvoiceDetail(
    String id,
    String entityType,
    boolean isReturn,
    String code,
    LocalDate valueDate,
    LocalDate dueDate,
    BigDecimal subtotal,
    BigDecimal tax,
    BigDecimal amount,
    BigDecimal paid,
    BigDecimal remaining,
    ErpCurrency currency,
    ErpBranch branch,
    List<ErpInvoiceDetail.Line> details,
    String link) {

  public record Line(String name1, String name2, BigDecimal quantity, BigDecimal unitPrice, BigDecimal total, String barcode, String imageUrl) {}

  /** The row shape the invoice list shows, derived from this header. */
  public ErpInvoice summary() {
    // Drops subtotal, tax, the lines and the link. Amount, paid and remaining pass through
    // unchanged, so a row and its detail show the same figures.
    return new ErpInvoice(id, entityType, isReturn, code, valueDate, dueDate, amount, paid, remaining, currency, branch);
  }
}
