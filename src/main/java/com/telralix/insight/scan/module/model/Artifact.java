/*
 * A file a module produces or consumes, with its id and a monitored flag. The setters return this
 * so calls can chain, as in new Artifact().setPathname(file).setId(id).setMonitored(true).
 */
package com.telralix.insight.scan.module.model;

import java.io.File;

/**
 * A file a module produces or consumes.
 */
public class Artifact
{
  private File pathname;

  private String id;

  private boolean monitored;

  public File getPathname() {
    return pathname;
  }

  public Artifact setPathname(final File pathname) {
    this.pathname = pathname;
    return this;
  }

  public String getId() {
    return id;
  }

  public Artifact setId(final String id) {
    this.id = id;
    return this;
  }

  public boolean isMonitored() {
    return monitored;
  }

  public Artifact setMonitored(final boolean monitored) {
    this.monitored = monitored;
    return this;
  }
}
