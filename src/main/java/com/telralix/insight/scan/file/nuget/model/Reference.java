package com.telralix.insight.scan.file.nuget.model;

/**
 * An assembly reference of a .csproj file. Its Include is the assembly name, optionally followed by properties:
 * {@code System.Data, Version=4.0.0.0, Culture=neutral, PublicKeyToken=b77a5c561934e089}.
 */
public class Reference {
  private static final String VERSION = "Version=";

  private String include;

  public String getName() {
    return include == null ? null : include.split(",")[0].trim();
  }

  /**
   * Null when the Include names no version.
   */
  public String getVersion() {
    if (include != null) {
      for (String property : include.split(",")) {
        if (property.trim().startsWith(VERSION)) {
          return property.trim().substring(VERSION.length());
        }
      }
    }
    return null;
  }
}
