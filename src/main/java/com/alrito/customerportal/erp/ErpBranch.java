package com.alrito.customerportal.erp;

/** A business branch: its code and its display names. */
public record ErpBranch(String code, String name1, String name2) {}
