package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;

/**
 * Asks for the scan of the client the build runs on.
 */
public class ClientScanRequest
{
  private final Scan scan;

  public ClientScanRequest(final Scan scan) {
    this.scan = scan;
  }

  public Scan getScan() {
    return scan;
  }
}
