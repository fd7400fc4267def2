package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.ScanSummary;

/**
 * Records on the scan the client it runs on: its operating system and Java runtime.
 */
public class ClientScanner
{
  public void scan(final ClientScanRequest request) {
    ScanSummary summary = request.getScan().getSummary();
    summary.setOperatingSystem(
        System.getProperty("os.name") + ' ' + System.getProperty("os.version") + ' ' + System.getProperty("os.arch"));
    summary.setJavaRuntime(System.getProperty("java.vendor") + ' ' + System.getProperty("java.version"));
  }
}
