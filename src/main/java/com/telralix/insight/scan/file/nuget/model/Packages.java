package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * The root of a packages.config file.
 */
public class Packages {
  private List<Package> packages;

  /**
   * Null when the file lists no package.
   */
  public List<Package> getPackages() {
    return packages;
  }
}
