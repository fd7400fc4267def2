package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

/**
 * Reads an npm lock file whole.
 */
public class NpmManifestFileReader {
  /**
   * The file's text, read as in {@link FileUtils#readLines(TFile)}, with its lines joined by '\n'.
   */
  public String read(final TFile file) {
    return String.join("\n", FileUtils.readLines(file));
  }
}
