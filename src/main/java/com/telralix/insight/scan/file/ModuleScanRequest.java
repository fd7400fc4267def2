/*
 * Collects what FileScanner.scan reads. setModule names the module, setBasedir gives the folder
 * that produced files are made relative to, and the add methods fill the file maps and the
 * dependency list, which the getters return as the live collections.
 */
package com.telralix.insight.scan.file;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One module to scan: its identity, the files it consumes and produces (with their ids), and its dependency graph.
 */
public class ModuleScanRequest
{
  private final ScanSession scanSession;

  private File basedir;

  private String id;

  private String idKind;

  private String name;

  /**
   * Insertion-ordered, so files are walked in the order they were added; adding the same File
   * again replaces its id but keeps its first position.
   */
  private final Map<File, String> consumedFiles = new LinkedHashMap<>();

  private final Map<File, String> producedFiles = new LinkedHashMap<>();

  /**
   * A list, so a dependency added twice is written twice.
   */
  private final List<ModuleDependency> dependencies = new ArrayList<>();

  public ModuleScanRequest(final ScanSession scanSession) {
    this.scanSession = scanSession;
  }

  public ScanSession getScanSession() {
    return scanSession;
  }

  public File getBasedir() {
    return basedir;
  }

  /**
   * Must be set before scanning a request with produced files, because their prefixes are
   * relativized against this folder.
   */
  public void setBasedir(final File basedir) {
    this.basedir = basedir;
  }

  public void setModule(final String id, final String idKind, final String name) {
    this.id = id;
    this.idKind = idKind;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getIdKind() {
    return idKind;
  }

  public String getName() {
    return name;
  }

  public void addConsumedFile(final File file, final String id) {
    consumedFiles.put(file, id);
  }

  public Map<File, String> getConsumedFiles() {
    return consumedFiles;
  }

  public void addProducedFile(final File file, final String id) {
    producedFiles.put(file, id);
  }

  public Map<File, String> getProducedFiles() {
    return producedFiles;
  }

  public void addDependency(final String id, final boolean direct, final List<String> childIds) {
    dependencies.add(new ModuleDependency(id, direct, childIds));
  }

  public List<ModuleDependency> getDependencies() {
    return dependencies;
  }

  /**
   * A node of the module's dependency graph.
   */
  public record ModuleDependency(String id, boolean direct, List<String> childIds)
  {
  }
}
