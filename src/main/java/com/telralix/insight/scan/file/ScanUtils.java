package com.telralix.insight.scan.file;

import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ScanItem;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

final class ScanUtils
{
  private static final String SHA1 = "SHA-1";

  private ScanUtils() {
  }

  /**
   * Counts and logs an error; the scan goes on.
   */
  static void handleError(final Stats stats, final Exception e, final ScanItem item, final String path,
                          final Logger log)
  {
    stats.errors.incrementAndGet();
    log.warn("Failed to scan {}: {}", path, e.getMessage());
    log.debug("Error details", e);
  }

  /**
   * Releases a top-level archive once its walk is done; nested archives go with it.
   */
  static void unmount(final TFile file, final Logger log, final String path) {
    if (file.isArchive() && file.getEnclArchive() == null) {
      try {
        TVFS.umount(file);
      }
      catch (FsSyncException e) {
        log.warn("Failed to unmount {}: {}", path, e.getMessage());
      }
    }
  }

  /**
   * Sets the sha1 and the other hashes of the file's bytes (an archive's own bytes, not its entries).
   */
  static void setHash(final ScanItem item, final TFile file, final Digester digester, final List<String> hashTypes)
      throws IOException
  {
    List<String> algorithms = new ArrayList<>(hashTypes);
    algorithms.add(0, SHA1);
    try (InputStream in = new TFileInputStream(new TFile(file.getParentFile(), file.getName(), TArchiveDetector.NULL))) {
      Map<String, String> hashes = digester.digest(in, algorithms);
      item.setSha1(hashes.remove(SHA1));
      item.getHashes().putAll(hashes);
    }
  }
}
