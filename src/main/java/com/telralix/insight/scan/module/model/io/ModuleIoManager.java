/*
 * Loads and stores Module descriptors as XML, building a fresh XStream from XStreamFactory on
 * every read and write. Reading refuses any document whose root is not a Module. Writing creates
 * missing parent directories and encodes the output as UTF-8. XStream failures in either direction
 * come back as IOException, so callers handle a single checked exception type.
 */
package com.telralix.insight.scan.module.model.io;

import com.telralix.insight.scan.module.model.Module;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * I/O manager for {@link Module} instances.
 */
@Named
public class ModuleIoManager
{
  private final Logger log;

  /**
   * Injection entry point that delegates to the logger-taking constructor with a logger named for
   * this class.
   */
  @Inject
  public ModuleIoManager() {
    this(LoggerFactory.getLogger(ModuleIoManager.class));
  }

  public ModuleIoManager(final Logger log) {
    this.log = log;
  }

  /**
   * Read module from source file.
   *
   * @throws IOException if module could not be read
   */
  public Module readModule(final File srcFile) throws IOException {
    log.debug("Reading module descriptor from {}", srcFile);

    try (InputStream is = new FileInputStream(srcFile)) {
      XStream xstream = XStreamFactory.newInstance();
      Object root = xstream.fromXML(is);
      // A well-formed file whose root is another permitted type, such as an Artifact, is refused
      // here.
      if (!(root instanceof Module)) {
        throw new IOException("Unsupported file format in " + srcFile);
      }

      return (Module) root;
    }
    catch (XStreamException ex) {
      throw new IOException("Unsupported file format in " + srcFile, ex);
    }
  }

  /**
   * Write model to module descriptor.
   *
   * @throws IOException if module could not be written
   */
  public void writeModule(final File dstFile, final Module module) throws IOException {
    log.debug("Writing module descriptor to {}", dstFile);

    // The absolute path is taken so a bare name like module.xml still has a parent directory. The
    // mkdirs result is ignored, so a directory that cannot be created shows up as the stream open
    // throwing.
    dstFile.getAbsoluteFile().getParentFile().mkdirs();
    try (Writer writer = new BufferedWriter(
        new OutputStreamWriter(new FileOutputStream(dstFile), StandardCharsets.UTF_8)))
    {
      XStream xstream = XStreamFactory.newInstance();
      xstream.toXML(module, writer);
    }
    catch (XStreamException ex) {
      throw new IOException(ex.getMessage(), ex);
    }
  }
}
