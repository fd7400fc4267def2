/*
 * Counts of one module scan, kept in atomic integers that are incremented during the walk;
 * ScanUtils.handleError counts errors, for example. FileScanner passes them to the scan summary
 * once the module is done.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ScanSummary;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What one module scan counted.
 */
class Stats
{
  final AtomicInteger files = new AtomicInteger();

  final AtomicInteger classFiles = new AtomicInteger();

  final AtomicInteger directories = new AtomicInteger();

  final AtomicInteger archives = new AtomicInteger();

  final AtomicInteger symlinks = new AtomicInteger();

  final AtomicInteger inaccessibleFiles = new AtomicInteger();

  final AtomicInteger errors = new AtomicInteger();

  /**
   * Each counter goes to the summary under its field's name.
   */
  void addTo(final ScanSummary summary) {
    summary.addCount("files", files.get());
    summary.addCount("classFiles", classFiles.get());
    summary.addCount("directories", directories.get());
    summary.addCount("archives", archives.get());
    summary.addCount("symlinks", symlinks.get());
    summary.addCount("inaccessibleFiles", inaccessibleFiles.get());
    summary.addCount("errors", errors.get());
  }
}
