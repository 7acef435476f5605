package com.alrito.customerportal.erp;

/** A currency: its code and its display names. */
public record ErpCurrency(String code, String name1, String name2) {}
