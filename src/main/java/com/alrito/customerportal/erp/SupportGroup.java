package com.alrito.customerportal.erp;

import com.fasterxml.jackson.annotation.JsonInclude;

/** What the portal can say about chat staffing: whether someone is on staff, and two names when so. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SupportGroup(
    boolean available,
    /** Absent when nobody is on staff. */
    String name1,
    /** Absent when nobody is on staff. */
    String name2) {

  /** Nobody is on staff: the absence says it, so no name goes with it. */
  public static final SupportGroup UNAVAILABLE = new SupportGroup(false, null, null);

  /** Someone is on staff, under the two given names. */
  public static SupportGroup named(String name1, String name2) {
    // With NON_NULL, null names are dropped from the JSON, so UNAVAILABLE serializes as available
    // false alone; named leaves out any null name the same way.
    return new SupportGroup(true, name1, name2);
  }
}
