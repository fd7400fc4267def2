package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;

public final class TFileUtils
{
  private TFileUtils() {
  }

  /**
   * The length of the file's data: for an archive, the length of the archive file itself rather than of the folder
   * it opens as.
   */
  public static long dataLength(final TFile file) {
    if (file.isArchive()) {
      return new TFile(file.getParentFile(), file.getName(), TArchiveDetector.NULL).length();
    }
    return file.length();
  }
}
