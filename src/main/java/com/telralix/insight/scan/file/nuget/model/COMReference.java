package com.telralix.insight.scan.file.nuget.model;

/**
 * A COM type library reference of a .csproj file, versioned by its VersionMajor and VersionMinor elements.
 */
public class COMReference {
  private String include;

  private String versionMajor;

  private String versionMinor;

  public String getInclude() {
    return include;
  }

  /**
   * "major.minor", or null when either part is missing.
   */
  public String getVersion() {
    return versionMajor == null || versionMinor == null ? null : versionMajor + "." + versionMinor;
  }
}
