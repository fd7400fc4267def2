/*
 * Holds what a scanner records about one scanned file or archive entry; ScanWriter turns each
 * field into an attribute or child of an item element and leaves out the attributes whose value is
 * null. The maps and lists are live: callers add to them through the getters or addId.
 */
package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One scanned file or archive entry.
 */
public class ScanItem
{
  private String path;

  private String noPathReason;

  private String nameSha1;

  private String sha1;

  /**
   * Insertion-ordered, so ScanWriter writes the hash elements in the order the algorithms were
   * added; callers fill it through getHashes.
   */
  private final Map<String, String> hashes = new LinkedHashMap<>();

  /**
   * Boxed so that an item whose size was never set stays null and gets no size attribute; setSize
   * takes a primitive, so a size once set is never null.
   */
  private Long size;

  /**
   * A primitive, so ScanWriter always writes it, as 0 when it was never set.
   */
  private long lastModified;

  /**
   * ScanWriter writes the dependency attribute only when this is true, so false and unset look the
   * same in the file.
   */
  private boolean dependency;

  private String id;

  /**
   * As with dependency, it is written only when true.
   */
  private boolean proprietary;

  private final List<ArtifactId> ids = new ArrayList<>();

  private ItemContentType contentType;

  private String content;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public String getNoPathReason() {
    return noPathReason;
  }

  public void setNoPathReason(final String noPathReason) {
    this.noPathReason = noPathReason;
  }

  public String getNameSha1() {
    return nameSha1;
  }

  public void setNameSha1(final String nameSha1) {
    this.nameSha1 = nameSha1;
  }

  public String getSha1() {
    return sha1;
  }

  public void setSha1(final String sha1) {
    this.sha1 = sha1;
  }

  /**
   * Hashes other than sha1, by algorithm name.
   */
  public Map<String, String> getHashes() {
    return hashes;
  }

  public Long getSize() {
    return size;
  }

  public void setSize(final long size) {
    this.size = size;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(final long lastModified) {
    this.lastModified = lastModified;
  }

  public boolean isDependency() {
    return dependency;
  }

  public void setDependency(final boolean dependency) {
    this.dependency = dependency;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public boolean isProprietary() {
    return proprietary;
  }

  public void setProprietary(final boolean proprietary) {
    this.proprietary = proprietary;
  }

  public List<ArtifactId> getIds() {
    return ids;
  }

  public void addId(final ArtifactId artifactId) {
    ids.add(artifactId);
  }

  public ItemContentType getContentType() {
    return contentType;
  }

  public String getContent() {
    return content;
  }

  /**
   * The type and the text are set together; ScanWriter writes a content element only for non-null
   * text, tagged with this type.
   */
  public void setContent(final ItemContentType contentType, final String content) {
    this.contentType = contentType;
    this.content = content;
  }
}
