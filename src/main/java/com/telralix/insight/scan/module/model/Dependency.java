/*
 * A node of a module's dependency graph, holding its file, id, whether it is direct, and its child
 * nodes. Children are added as whole Dependency objects through addDependency, so a graph is built
 * by nesting, and the same node object can be added under several parents.
 */
package com.telralix.insight.scan.module.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a module's dependency graph.
 */
public class Dependency
{
  private File pathname;

  private String id;

  private boolean direct;

  /**
   * Not final and starts empty; addDependency relies on it being non-null.
   */
  private List<Dependency> dependencies = new ArrayList<>();

  public File getPathname() {
    return pathname;
  }

  public void setPathname(final File pathname) {
    this.pathname = pathname;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public boolean isDirect() {
    return direct;
  }

  public void setDirect(final boolean direct) {
    this.direct = direct;
  }

  /**
   * Null for a node read back without children.
   */
  public List<Dependency> getDependencies() {
    return dependencies;
  }

  public void addDependency(final Dependency dependency) {
    dependencies.add(dependency);
  }
}
