package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads scanned files, which may be entries of archives.
 */
public class FileUtils {
  private FileUtils() {
  }

  /**
   * The file's lines, read as UTF-8. An I/O error is rethrown unchecked.
   */
  public static List<String> readLines(final TFile file) {
    try (BufferedReader reader =
             new BufferedReader(new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8))) {
      return reader.lines().collect(Collectors.toList());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
