/*
 * Records one module: its path, id and id kind, key-value facts about the tool that built it, the
 * artifacts it produces and consumes, and the top nodes of its dependency graph. All state is
 * mutable, and the getters return the live lists, so callers can also add through them.
 */
package com.telralix.insight.scan.module.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the index goal records of a module: its identity, the tool that built it, the artifacts it produces and
 * consumes, and its dependency graph.
 */
public class Module
{
  public static final String FORMAT_VERSION = "1.0";

  /**
   * Starts at FORMAT_VERSION, and the class has no setter for it.
   */
  private String formatVersion = FORMAT_VERSION;

  private File pathname;

  private String id;

  private String idKind;

  /**
   * getBuilderInfo gives null for a key that was never set, and setBuilderInfo replaces an earlier
   * value for the same key.
   */
  private Map<String, String> builderInfo = new HashMap<>();

  /**
   * Produced and consumed artifacts, and the dependencies below, keep the order they were added
   * in.
   */
  private List<Artifact> producedArtifacts = new ArrayList<>();

  private List<Artifact> consumedArtifacts = new ArrayList<>();

  /**
   * Only the top nodes; deeper nodes hang under them through Dependency.addDependency.
   */
  private List<Dependency> dependencies = new ArrayList<>();

  public String getFormatVersion() {
    return formatVersion;
  }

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

  public String getIdKind() {
    return idKind;
  }

  public void setIdKind(final String idKind) {
    this.idKind = idKind;
  }

  public String getBuilderInfo(final String key) {
    return builderInfo.get(key);
  }

  public void setBuilderInfo(final String key, final String value) {
    builderInfo.put(key, value);
  }

  public List<Artifact> getProducedArtifacts() {
    return producedArtifacts;
  }

  public void addProducedArtifact(final Artifact artifact) {
    producedArtifacts.add(artifact);
  }

  public List<Artifact> getConsumedArtifacts() {
    return consumedArtifacts;
  }

  public void addConsumedArtifact(final Artifact artifact) {
    consumedArtifacts.add(artifact);
  }

  public List<Dependency> getDependencies() {
    return dependencies;
  }

  public void addDependency(final Dependency dependency) {
    dependencies.add(dependency);
  }
}
