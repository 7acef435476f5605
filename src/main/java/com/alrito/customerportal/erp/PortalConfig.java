package com.alrito.customerportal.erp;

import java.math.BigDecimal;

/**
 * Assembled in HttpErpClient.getPortalConfig, where a missing hidePaymentState becomes false.
 */
public record PortalConfig(
    String brandName,
    /** A data: URL holding the logo; null when there is no logo. */
    String logoUrl,
    String primaryColor,
    String secondaryColor,
    String defaultMobileCountry,
    String defaultLanguage,
    BigDecimal paidTolerance,
    boolean hidePaymentState) {}
