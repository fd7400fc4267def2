package com.telralix.insight.scan.model;

import java.io.File;

/**
 * A finished scan file, handed to the goal that processes it.
 */
public class ClientScanResult
{
  private final File scanFile;

  private final boolean thirdPartyScanContent;

  public ClientScanResult(final File scanFile, final boolean thirdPartyScanContent) {
    this.scanFile = scanFile;
    this.thirdPartyScanContent = thirdPartyScanContent;
  }

  public File getScanFile() {
    return scanFile;
  }

  public boolean hasThirdPartyScanContent() {
    return thirdPartyScanContent;
  }
}
