package com.telralix.insight.scan.model;

import java.util.Properties;

/**
 * The properties a scan runs with, written at the head of the scan file and read by the file scanner's settings.
 */
public class ScanConfiguration
{
  private final Properties properties;

  public ScanConfiguration(final Properties properties) {
    this.properties = properties;
  }

  public Properties getProperties() {
    return properties;
  }
}
