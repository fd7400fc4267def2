package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanItem;

import de.schlichtherle.truezip.file.TFile;

/**
 * Records the dependencies of a manifest file met during a scan on its scan item. The processor is chosen by the
 * file's name; a file of any other name is left alone.
 */
class ManifestContentProcessor {
  private final ManifestFileReader manifestFileReader = new ManifestFileReader();

  private final NpmManifestFileReader npmManifestFileReader = new NpmManifestFileReader();

  private final JavascriptPackageJsonProcessor javascriptPackageJsonProcessor = new JavascriptPackageJsonProcessor();

  /**
   * @param config the file scanner's settings; the processors read the ones they need through the visitor
   */
  ManifestContentProcessor(final Config config) {
  }

  /**
   * Processes the file when it is a manifest, and records non-empty content on the item and on the scan. A
   * processor's exception is not caught here. The processors that filter names are made for each file, as they
   * judge names through the visitor they are given.
   */
  void setScanItemContent(final ScanItem item, final TFile file, final FileVisitor visitor) {
    String name = file.getName();
    ItemContentType type;
    String content;

    if ("go.sum".equals(name) || "go.list".equals(name)) {
      type = ItemContentType.GO_MODULE_FILE;
      content = new GoModuleProcessor(visitor, manifestFileReader).process(file);
    }
    else if ("build.gradle".equals(name)) {
      type = ItemContentType.GRADLE_BUILD_FILE;
      content = new GradleBuildProcessor(visitor).process(file);
    }
    else if ("package.json".equals(name)) {
      type = ItemContentType.JAVASCRIPT_PACKAGE_JSON_FILE;
      content = javascriptPackageJsonProcessor.process(file);
    }
    else if ("package-lock.json".equals(name)) {
      type = ItemContentType.NPM_PACKAGE_LOCK_FILE;
      content = new NpmPackageLockProcessor(visitor, npmManifestFileReader).process(file);
    }
    else if (name.endsWith(".csproj")) {
      type = ItemContentType.NUGET_CSPROJ_FILE;
      content = new NugetCsProjFileProcessor(visitor).process(file);
    }
    else if ("packages.config".equals(name)) {
      type = ItemContentType.NUGET_PACKAGES_CONFIG_FILE;
      content = new NugetPackagesConfigProcessor(visitor).process(file);
    }
    else if ("pom.xml".equals(name)) {
      type = ItemContentType.MAVEN_POM_FILE;
      content = new MavenPomProcessor(visitor).process(file);
    }
    else {
      return;
    }

    if (content != null && !content.isEmpty()) {
      item.setContent(type, content);
      visitor.getScanSession().getScan().setThirdPartyScanContent(true);
    }
  }
}
