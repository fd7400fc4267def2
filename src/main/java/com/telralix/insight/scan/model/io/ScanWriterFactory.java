package com.telralix.insight.scan.model.io;

import java.io.File;
import java.io.IOException;

/**
 * Creates the writers of scan files.
 */
public class ScanWriterFactory
{
  /**
   * Creates the file, and its folders, and opens a writer on it.
   */
  public ScanWriter newWriter(final File scanFile) throws IOException {
    scanFile.getAbsoluteFile().getParentFile().mkdirs();
    return new ScanWriter(scanFile);
  }
}
