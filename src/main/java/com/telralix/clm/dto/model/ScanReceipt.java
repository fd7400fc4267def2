package com.telralix.clm.dto.model;

/**
 * The server's receipt for a submitted scan: its id and the report's URL relative to the server URL.
 */
public class ScanReceipt
{
  private String scanId;

  private String reportUrl;

  public String getScanId() {
    return scanId;
  }

  public String getReportUrl() {
    return reportUrl;
  }

  /**
   * Joins the server URL and the relative report URL with exactly one slash between them.
   */
  public String resolveReportUrl(final String serverUrl) {
    String base = serverUrl;
    while (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    String path = reportUrl;
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    return base + '/' + path;
  }
}
