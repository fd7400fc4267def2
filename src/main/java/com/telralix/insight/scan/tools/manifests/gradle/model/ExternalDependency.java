package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A module declared in a configuration, such as {@code implementation 'group:name:version'}. The
 * call path names the enclosing blocks: "dependencies", or "dependencies.constraints" for a
 * constraint. Values may still hold property references such as "$springVersion".
 */
public class ExternalDependency {
  private final String configurationName;

  private final String callPath;

  private String group;

  private String name;

  private Version version;

  private String classifier;

  private String extension;

  public ExternalDependency(String configurationName, String callPath) {
    this.configurationName = configurationName;
    this.callPath = callPath;
  }

  public String getConfigurationName() {
    return configurationName;
  }

  public String getCallPath() {
    return callPath;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Version getVersion() {
    return version;
  }

  public void setVersion(Version version) {
    this.version = version;
  }

  public String getClassifier() {
    return classifier;
  }

  public void setClassifier(String classifier) {
    this.classifier = classifier;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }
}
