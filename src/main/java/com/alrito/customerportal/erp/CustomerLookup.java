package com.alrito.customerportal.erp;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the ERP says about a mobile number.  Only the {@code OK} status makes the number a portal
 * customer.
 */
public record CustomerLookup(CustomerLookup.Status status, String customerId, String code, String name1, String name2) {

  public enum Status {
    /**
     * The ERP sends lower-case JSON names, such as not-registered.
     */
    @JsonProperty("ok")
    OK,

    @JsonProperty("not-registered")
    NOT_REGISTERED,

    @JsonProperty("ambiguous")
    AMBIGUOUS
  }

  /**
   * NOT_REGISTERED, AMBIGUOUS and a null status all give false.
   */
  public boolean isPortalCustomer() {
    return status == Status.OK;
  }
}
