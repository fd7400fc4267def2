package com.telralix.insight.scan.model;

/**
 * An identity found inside a scanned file, in a given format; for Maven the id is groupId:artifactId:version.
 */
public class ArtifactId
{
  private final String format;

  private String id;

  public ArtifactId(final String format, final String id) {
    this.format = format;
    this.id = id;
  }

  public static ArtifactId maven(final String groupId, final String artifactId, final String version) {
    return new ArtifactId("maven", groupId + ':' + artifactId + ':' + version);
  }

  public String getFormat() {
    return format;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }
}
