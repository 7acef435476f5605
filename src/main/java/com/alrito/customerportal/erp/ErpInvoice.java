package com.alrito.customerportal.erp;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * One row of the invoice list: the amount, what is paid and what is still open, in a currency, from
 * a branch.  {@code isReturn} marks a return.
 */
public record ErpInvoice(
    String id,
    String entityType,
    boolean isReturn,
    String code,
    LocalDate valueDate,
    LocalDate dueDate,
    BigDecimal amount,
    BigDecimal paid,
    BigDecimal remaining,
    ErpCurrency currency,
    ErpBranch branch) {}
