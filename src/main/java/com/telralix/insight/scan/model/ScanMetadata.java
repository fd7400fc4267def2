package com.telralix.insight.scan.model;

/**
 * Facts about the scanned source, such as the commit it was built from.
 */
public class ScanMetadata
{
  private String commitHash;

  public String getCommitHash() {
    return commitHash;
  }

  public void setCommitHash(final String commitHash) {
    this.commitHash = commitHash;
  }
}
