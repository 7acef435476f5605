/*
 * Serves GET /api/config with the ERP's portal configuration as a 200 answer; answerFromErp logs
 * any runtime failure of that ERP call and answers 502 instead.
 */
package com.alrito.customerportal.branding;

import com.alrito.customerportal.erp.ErpClient;
import com.alrito.customerportal.erp.ErpUnavailable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the portal configuration the ERP holds for this portal.
 */
@RestController
public class PortalConfigController {

  private static final Logger log = LoggerFactory.getLogger(PortalConfigController.class);

  private final ErpClient erp;

  public PortalConfigController(ErpClient erp) {
    this.erp = erp;
  }

  @GetMapping("/api/config")
  public ResponseEntity<?> config() {
    // The lambda defers the ERP call so answerFromErp can catch its failure; calling it directly
    // would throw before the wrapper runs.
    return ErpUnavailable.answerFromErp(
        log,
        "Could not read the portal configuration from the ERP",
        () -> ResponseEntity.ok(erp.getPortalConfig()));
  }
}
