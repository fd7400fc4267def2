package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.util.HashSet;
import java.util.Set;

/**
 * What the module scans of one scan share: the scan, its writer, and the sha1s of the archives already entered.
 */
public class ScanSession
{
  private final Scan scan;

  private final ScanWriter scanWriter;

  private final Set<String> fileHashes = new HashSet<>();

  public ScanSession(final Scan scan, final ScanWriter scanWriter) {
    this.scan = scan;
    this.scanWriter = scanWriter;
  }

  public Scan getScan() {
    return scan;
  }

  public ScanWriter getScanWriter() {
    return scanWriter;
  }

  public Set<String> getFileHashes() {
    return fileHashes;
  }
}
