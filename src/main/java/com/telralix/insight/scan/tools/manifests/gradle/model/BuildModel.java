package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a build.gradle declares: its dependencies in file order and its properties.
 */
public class BuildModel {
  private final List<ExternalDependency> dependencies = new ArrayList<>();

  private final List<Property> properties = new ArrayList<>();

  public List<ExternalDependency> getDependencies() {
    return dependencies;
  }

  public List<Property> getProperties() {
    return properties;
  }
}
