package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.util.List;

/**
 * The version of a dependency: its value, null when the declaration gives none, and the rich
 * version items of a {@code version { ... }} block.
 */
public class Version {
  private final String value;

  private String prefer;

  private List<String> reject;

  private String require;

  private String strictly;

  public Version(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public String getPrefer() {
    return prefer;
  }

  public void setPrefer(String prefer) {
    this.prefer = prefer;
  }

  public List<String> getReject() {
    return reject;
  }

  public void setReject(List<String> reject) {
    this.reject = reject;
  }

  public String getRequire() {
    return require;
  }

  public void setRequire(String require) {
    this.require = require;
  }

  public String getStrictly() {
    return strictly;
  }

  public void setStrictly(String strictly) {
    this.strictly = strictly;
  }
}
