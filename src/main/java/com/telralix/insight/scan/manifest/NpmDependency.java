package com.telralix.insight.scan.manifest;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One installed npm package of a lock file, with the packages installed beneath it (its own node_modules).
 */
public class NpmDependency {
  public final String packageId;

  public final String version;

  public final Set<NpmDependency> dependencies = new LinkedHashSet<>();

  public NpmDependency(final String packageId, final String version) {
    this.packageId = packageId;
    this.version = version;
  }
}
