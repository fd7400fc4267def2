/*
 * Runs FileScanner on zip archives built in a temporary folder and checks the item tree it writes
 * to a gzipped XML scan file. The scan helper turns "key=value" settings into properties,
 * completes them with defaults and aliases, and writes one scan through ScanWriter. The list
 * helper then flattens the item elements into indented strings, so each test compares a whole tree
 * with one list.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The rules the visitor applies, through the file scanner as the goals run it.
 */
class FileScannerTest
{
  /**
   * JUnit gives each test a fresh folder for its archives and its scan file.
   */
  @TempDir
  File dir;

  @Test
  void selectionHiddenAndProprietaryNames() throws Exception {
    // Arguments alternate entry name and content; the content of hidden.zip is itself a zip.
    File app = zip("app.zip", "a/keep.txt", "k", "skip/x.txt", "x", "a/trace.log", "l", "secret/s.txt", "s",
        "com/acme/A.class", "c", "hidden.zip", zipBytes("h.txt", "h"));
    // skip/x.txt and a/trace.log are excluded and absent, secret/s.txt and com/acme/A.class stay
    // as items marked hiddenResourceNames, and hidden.zip is listed without its name while its
    // entry h.txt still appears.
    assertEquals(List.of("app.zip", " a/keep.txt", " #hiddenResourceNames", " #hiddenResourceNames", " [hidden]",
            "  h.txt"),
        scan(app, "excludeDirs=**/skip", "excludeFiles=**/*.log", "hiddenResourceNames=secret/**",
            "proprietaryPackages=com.acme", "hiddenArchiveNames=**/hidden.zip", "nameHashes=true"));
  }

  @Test
  void depthJarsAndRepeats() throws Exception {
    // The same bytes serve as the nested deep.zip and the top-level copy.zip, so the scanner meets
    // identical content twice.
    byte[] deep = zipBytes("d.txt", "d");
    File app = zip("app.zip", "inner.zip", zipBytes("deep.zip", deep), "lib.jar", zipBytes("c.txt", "c"),
        "copy.zip", deep);
    // deep.zip is beyond the depth (set under its alias), and copy.zip, met again, is recorded but not entered
    assertEquals(List.of("app.zip", " inner.zip", "  deep.zip", " lib.jar", " copy.zip"), scan(app, "scanDepth=2"));
    // With resourceDetails=true and the default depth, the expected list includes d.txt and c.txt,
    // and copy.zip is still not entered.
    assertEquals(List.of("app.zip", " inner.zip", "  deep.zip", "   d.txt", " lib.jar", "  c.txt", " copy.zip"),
        scan(app, "resourceDetails=true"));
  }

  /**
   * Scans the file as a produced file of a module, with the given settings completed as the goals do, and lists the
   * items, indented by nesting, by path, "[name]" for an archive shown without its name, or "#reason".
   */
  private List<String> scan(final File file, final String... settings) throws Exception {
    Properties properties = new Properties();
    for (String setting : settings) {
      // Splits at the first '=', so a value may itself contain '='.
      properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
    }
    ScanPropertiesLoader loader = new ScanPropertiesLoader();
    loader.loadDefaults(properties, "configuration.properties");
    // Aliases are resolved after the defaults are loaded, so a setting given under its alias, such
    // as scanDepth, still takes effect.
    loader.resolveAliases(properties);
    Scan scan = new Scan();
    scan.setConfiguration(new ScanConfiguration(properties));
    File scanFile = new File(dir, "scan.xml.gz");
    try (ScanWriter writer = new ScanWriterFactory().newWriter(scanFile)) {
      // The scan is opened before scanning and closed before the writer is closed, so the file is
      // complete when it is read back.
      writer.openScan(scan);
      ModuleScanRequest request = new ModuleScanRequest(new ScanSession(scan, writer));
      request.setBasedir(dir);
      request.setModule("g:a:jar:1", "maven", null);
      // The archive is added as a produced file of the module, so it becomes a top-level item in
      // the expected lists.
      request.addProducedFile(file, "g:a:zip:1");
      new FileScanner().scan(request);
      writer.closeScan();
    }
    List<String> items = new ArrayList<>();
    try (InputStream in = new GZIPInputStream(Files.newInputStream(scanFile.toPath()))) {
      list(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), "", items);
    }
    return items;
  }

  private static void list(final Element parent, final String indent, final List<String> items) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      // Only item and module elements are walked; a module adds no line and no indent, so its
      // items start at depth zero.
      if (node instanceof Element item && ("item".equals(item.getNodeName()) || "module".equals(item.getNodeName()))) {
        if ("item".equals(item.getNodeName())) {
          String path = item.getAttribute("path");
          // The path is shown if present, else the noPathReason behind "#", else "[hidden]".
          items.add(indent + (!path.isEmpty() ? path
              : item.hasAttribute("noPathReason") ? "#" + item.getAttribute("noPathReason") : "[hidden]"));
        }
        list(item, "item".equals(item.getNodeName()) ? indent + ' ' : indent, items);
      }
    }
  }

  private File zip(final String name, final Object... entries) throws IOException {
    File file = new File(dir, name);
    Files.write(file.toPath(), zipBytes(entries));
    return file;
  }

  private static byte[] zipBytes(final Object... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String) entries[i]));
        // String content is written as UTF-8 and anything else as bytes, such as a nested zip; an
        // odd number of arguments would run past the array.
        zip.write(entries[i + 1] instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
      }
    }
    return bytes.toByteArray();
  }
}
