/*
 * Writes one module to the session's scan writer, then walks its files. The module and each
 * dependency node are written first. Each consumed file is then walked with a visitor whose prefix
 * is its bare name, and each produced file with one whose prefix is its path under the base
 * directory. One Stats gathers the counts of all these walks and goes to the scan summary only
 * after the module is closed.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.io.ScanWriter;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans one module: writes the module and its dependency graph, then walks each consumed file (as a dependency) and
 * each produced file, opening archives as folders.
 */
public class FileScanner
{
  private static final Logger log = LoggerFactory.getLogger(FileScanner.class);

  /**
   * Built on the NULL detector, so only the suffixes listed here are opened as archives and every
   * other file is walked as a plain file.
   */
  static final TArchiveDetector ARCHIVES = new TArchiveDetector(TArchiveDetector.NULL, new Object[][] {
      { "zip", new ZipDriver(IOPoolLocator.SINGLETON) },
      { "jar|war|ear", new JarDriver(IOPoolLocator.SINGLETON) },
      { "tar", new TarDriver(IOPoolLocator.SINGLETON) },
      { "tar.gz|tgz", new TarGZipDriver(IOPoolLocator.SINGLETON) } });

  /**
   * Shared by every scan this scanner runs, as is the anonymizer below.
   */
  private final Digester digester = new Digester();

  private final Anonymizer anonymizer = new Anonymizer();

  public void scan(final ModuleScanRequest request) throws IOException {
    ScanSession session = request.getScanSession();
    ScanWriter writer = session.getScanWriter();
    writer.openModule(request.getId(), request.getIdKind(), request.getName(), request.getBasedir());
    for (ModuleScanRequest.ModuleDependency dependency : request.getDependencies()) {
      writer.writeDependency(dependency.id(), dependency.direct(), dependency.childIds());
    }

    // A single Stats for all files of the module, so the summary gets one total per counter.
    Stats stats = new Stats();
    FileWalker walker = new FileWalker();
    for (Map.Entry<File, String> consumed : request.getConsumedFiles().entrySet()) {
      File file = consumed.getKey();
      walk(walker, file, new FileVisitor(session, null, file.getName(), consumed.getValue(), true, stats, digester,
          anonymizer, log));
    }
    for (Map.Entry<File, String> produced : request.getProducedFiles().entrySet()) {
      File file = produced.getKey();
      // For example, basedir /work/app and file /work/app/target/app.jar give "target/app.jar";
      // backslashes become '/', so the prefix has the same form on Windows.
      String prefix = request.getBasedir().toPath().relativize(file.toPath()).toString().replace('\\', '/');
      walk(walker, file, new FileVisitor(session, null, prefix, produced.getValue(), stats, digester, anonymizer,
          log));
    }

    // Closed only after every consumed and produced file has been walked.
    writer.closeModule();
    stats.addTo(session.getScan().getSummary());
  }

  private void walk(final FileWalker walker, final File file, final FileVisitor visitor) throws IOException {
    try {
      // Wrapping the file with ARCHIVES lets the walker enter a jar or tar.gz as a folder.
      walker.walk(new TFile(file, ARCHIVES), visitor);
    }
    catch (InaccessibleFileException e) {
      log.warn("{}, going on with the next file", e.getMessage());
      log.debug("Error details", e);
    }
  }
}
