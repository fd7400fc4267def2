package com.telralix.insight.maven;

import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.insight.scan.module.model.io.ModuleIoManager;

import org.apache.maven.plugin.logging.Log;

/**
 * Creates the scanning parts the goals work with; the parts log through SLF4J, which Maven hands to plugins.
 */
class Factory
{
  Factory(final Log log) {
  }

  ScanWriterFactory getScanWriterFactory() {
    return new ScanWriterFactory();
  }

  ClientScanner getClientScanner() {
    return new ClientScanner();
  }

  FileScanner getFileScanner() {
    return new FileScanner();
  }

  ScanPropertiesLoader getScanPropertiesLoader() {
    return new ScanPropertiesLoader();
  }

  ModuleIoManager getModuleIoManager() {
    return new ModuleIoManager();
  }
}
