package com.telralix.insight.scan.model;

/**
 * One scan: its configuration, its summary, and whether a manifest processor recorded third-party content in it.
 */
public class Scan
{
  private ScanConfiguration configuration;

  private final ScanSummary summary = new ScanSummary();

  private boolean thirdPartyScanContent;

  public ScanConfiguration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(final ScanConfiguration configuration) {
    this.configuration = configuration;
  }

  public ScanSummary getSummary() {
    return summary;
  }

  public boolean hasThirdPartyScanContent() {
    return thirdPartyScanContent;
  }

  public void setThirdPartyScanContent(final boolean thirdPartyScanContent) {
    this.thirdPartyScanContent = thirdPartyScanContent;
  }
}
