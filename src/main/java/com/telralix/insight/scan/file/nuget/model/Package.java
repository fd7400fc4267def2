package com.telralix.insight.scan.file.nuget.model;

/**
 * A package of a packages.config file: {@code <package id="Name" version="1.2.3"/>}.
 */
public class Package {
  private String id;

  private String version;

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }
}
