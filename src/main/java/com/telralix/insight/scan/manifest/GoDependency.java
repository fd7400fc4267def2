package com.telralix.insight.scan.manifest;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One Go module dependency, a module path and its version.
 */
public class GoDependency {
  /**
   * "module version" (a go.list line) or "module version[/go.mod] checksum" (a go.sum line). Go versions start
   * with 'v'.
   */
  private static final Pattern LINE = Pattern.compile("(\\S+)\\s+(v\\S+?)(?:/go\\.mod)?(?:\\s+\\S+)?");

  private final String name;

  private final String version;

  public GoDependency(final String name, final String version) {
    this.name = name;
    this.version = version;
  }

  /**
   * Parses a go.sum or go.list line, dropping the checksum and the "/go.mod" suffix of the version. Returns null
   * for a line that is neither, such as a blank line or the main module's versionless go.list line.
   */
  public static GoDependency fromGoModString(final String line) {
    Matcher matcher = LINE.matcher(line.trim());
    return matcher.matches() ? new GoDependency(matcher.group(1), matcher.group(2)) : null;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GoDependency)) {
      return false;
    }
    GoDependency other = (GoDependency) o;
    return name.equals(other.name) && version.equals(other.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, version);
  }

  /**
   * The go.list line this dependency stands for, "module version".
   */
  @Override
  public String toString() {
    return name + " " + version;
  }
}
