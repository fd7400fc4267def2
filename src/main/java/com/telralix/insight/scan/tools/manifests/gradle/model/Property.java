package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A property set in the build file, such as {@code ext.springVersion = '6.1.0'}.
 */
public class Property {
  private final String name;

  private final String value;

  public Property(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
