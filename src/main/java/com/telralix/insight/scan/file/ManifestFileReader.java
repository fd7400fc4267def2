package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;

/**
 * Reads a line-based manifest file, such as go.sum.
 */
public class ManifestFileReader {
  /**
   * See {@link FileUtils#readLines(TFile)}.
   */
  public List<String> readLines(final TFile file) {
    return FileUtils.readLines(file);
  }
}
