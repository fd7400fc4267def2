/*
 * Streams a scan into a gzip-compressed UTF-8 XML file through StAX, one element at a time.
 * Callers must follow document order: openScan, writeConfiguration, writeMetadata, then for each
 * module openModule, its dependencies and items, closeModule, and at the end writeSummary,
 * closeScan and close. The class does not check that order. Because closeModule and
 * closeDirectoryScanItem both just end the innermost open element, the open and close calls must
 * balance. Every XMLStreamException comes out as an IOException through write.
 */
package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanMetadata;
import com.telralix.insight.scan.model.ScanSummary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes one scan as a gzipped XML document while the scan goes on:
 * <pre>
 * &lt;scan&gt;
 *   &lt;configuration&gt;&lt;property name="" value=""/&gt;...&lt;/configuration&gt;
 *   &lt;metadata commitHash=""/&gt;
 *   &lt;module id="" idKind="" name="" basedir=""&gt;
 *     &lt;dependency id="" direct=""&gt;&lt;child id=""/&gt;...&lt;/dependency&gt;...
 *     &lt;item path="" noPathReason="" nameSha1="" sha1="" size="" lastModified="" dependency="" id="" proprietary=""&gt;
 *       &lt;hash type="" value=""/&gt;... &lt;artifactId format="" id=""/&gt;... &lt;content type=""&gt;text&lt;/content&gt;
 *       &lt;item .../&gt;... (the entries of an archive)
 *     &lt;/item&gt;...
 *   &lt;/module&gt;...
 *   &lt;summary startTime="" endTime="" operatingSystem="" javaRuntime=""&gt;&lt;count name="" value=""/&gt;...&lt;/summary&gt;
 * &lt;/scan&gt;
 * </pre>
 * Attributes without a value are left out.
 */
public class ScanWriter
    implements AutoCloseable
{
  /**
   * File, then buffer, then gzip; the gzip trailer is only written when this stream is closed.
   */
  private final OutputStream out;

  private final XMLStreamWriter xml;

  /**
   * Package-private; ScanWriterFactory creates the parent folders first. If StAX cannot create a
   * writer, the already opened file stream is closed before the error is rethrown.
   */
  ScanWriter(final File scanFile) throws IOException {
    out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(scanFile)));
    try {
      xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
    }
    catch (XMLStreamException e) {
      out.close();
      throw new IOException(e);
    }
  }

  public void openScan(final Scan scan) throws IOException {
    write(() -> {
      xml.writeStartDocument("UTF-8", "1.0");
      xml.writeStartElement("scan");
    });
  }

  public void writeConfiguration(final ScanConfiguration configuration) throws IOException {
    write(() -> {
      xml.writeStartElement("configuration");
      // The TreeMap copy sorts the properties by key, so the order is stable rather than
      // Properties' hash order; it needs keys that compare with each other, as Strings do.
      for (Map.Entry<Object, Object> property : new TreeMap<>(configuration.getProperties()).entrySet()) {
        xml.writeEmptyElement("property");
        attribute("name", property.getKey());
        attribute("value", property.getValue());
      }
      xml.writeEndElement();
    });
  }

  public void writeMetadata(final ScanMetadata metadata) throws IOException {
    write(() -> {
      // StAX accepts attributes after writeEmptyElement until the next write; a null commit hash
      // leaves a bare metadata element.
      xml.writeEmptyElement("metadata");
      attribute("commitHash", metadata.getCommitHash());
    });
  }

  public void openModule(final String id, final String idKind, final String name, final File basedir)
      throws IOException
  {
    write(() -> {
      // The element stays open until closeModule; basedir is written through File.toString.
      xml.writeStartElement("module");
      attribute("id", id);
      attribute("idKind", idKind);
      attribute("name", name);
      attribute("basedir", basedir);
    });
  }

  /**
   * One node of the module's dependency graph, with the ids of its children.
   */
  public void writeDependency(final String id, final boolean direct, final List<String> childIds) throws IOException {
    write(() -> {
      xml.writeStartElement("dependency");
      attribute("id", id);
      // Always written, as "true" or "false"; an empty childIds list gives a dependency element
      // with no children, while a null list fails in the loop.
      attribute("direct", direct);
      for (String childId : childIds) {
        xml.writeEmptyElement("child");
        attribute("id", childId);
      }
      xml.writeEndElement();
    });
  }

  public void closeModule() throws IOException {
    // Ends whichever element is innermost, which the caller must keep being this module.
    closeElement();
  }

  /**
   * Opens the item of an archive; the items written until {@link #closeDirectoryScanItem(File)} are its entries.
   */
  public void openDirectoryScanItem(final DirectoryScanItem item, final File file) throws IOException {
    write(() -> {
      xml.writeStartElement("item");
      writeItemBody(item);
    });
  }

  public void closeDirectoryScanItem(final File file) throws IOException {
    // Ends the innermost open element, which must be the item opened by openDirectoryScanItem.
    closeElement();
  }

  public void writeScanItem(final ScanItem item) throws IOException {
    write(() -> {
      xml.writeStartElement("item");
      writeItemBody(item);
      xml.writeEndElement();
    });
  }

  public void writeSummary(final ScanSummary summary) throws IOException {
    write(() -> {
      xml.writeStartElement("summary");
      attribute("startTime", summary.getStartTime());
      attribute("endTime", summary.getEndTime());
      attribute("operatingSystem", summary.getOperatingSystem());
      attribute("javaRuntime", summary.getJavaRuntime());
      for (Map.Entry<String, Long> count : summary.getCounts().entrySet()) {
        xml.writeEmptyElement("count");
        attribute("name", count.getKey());
        attribute("value", count.getValue());
      }
      xml.writeEndElement();
    });
  }

  public void closeScan() throws IOException {
    write(() -> {
      // writeEndDocument ends any elements still open. flush pushes the bytes into the gzip
      // stream, but the file is only complete after close.
      xml.writeEndDocument();
      xml.flush();
    });
  }

  @Override
  public void close() throws IOException {
    // StAX's close does not close the underlying stream, so out is closed in finally, which runs
    // even when xml.close fails.
    try {
      write(xml::close);
    }
    finally {
      out.close();
    }
  }

  /**
   * Attributes come before the hash, artifactId and content children, as XML requires;
   * lastModified is always written, while dependency and proprietary appear only when true.
   */
  private void writeItemBody(final ScanItem item) throws XMLStreamException {
    attribute("path", item.getPath());
    attribute("noPathReason", item.getNoPathReason());
    attribute("nameSha1", item.getNameSha1());
    attribute("sha1", item.getSha1());
    attribute("size", item.getSize());
    attribute("lastModified", item.getLastModified());
    if (item.isDependency()) {
      attribute("dependency", true);
    }
    attribute("id", item.getId());
    if (item.isProprietary()) {
      attribute("proprietary", true);
    }
    for (Map.Entry<String, String> hash : item.getHashes().entrySet()) {
      xml.writeEmptyElement("hash");
      attribute("type", hash.getKey());
      attribute("value", hash.getValue());
    }
    for (ArtifactId artifactId : item.getIds()) {
      xml.writeEmptyElement("artifactId");
      attribute("format", artifactId.getFormat());
      attribute("id", artifactId.getId());
    }
    if (item.getContent() != null) {
      xml.writeStartElement("content");
      // ItemContentType does not override toString, so the enum constant's name is written, such
      // as MAVEN_POM_FILE.
      attribute("type", item.getContentType());
      xml.writeCharacters(item.getContent());
      xml.writeEndElement();
    }
  }

  /**
   * Null leaves the attribute out; anything else goes through toString, so 42L gives "42" and true
   * gives "true".
   */
  private void attribute(final String name, final Object value) throws XMLStreamException {
    if (value != null) {
      xml.writeAttribute(name, value.toString());
    }
  }

  private void closeElement() throws IOException {
    write(xml::writeEndElement);
  }

  private void write(final XmlWrite write) throws IOException {
    try {
      write.run();
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  /**
   * A functional interface whose run may throw the checked XMLStreamException, so the lambdas
   * above can call StAX directly.
   */
  private interface XmlWrite
  {
    void run() throws XMLStreamException;
  }
}
