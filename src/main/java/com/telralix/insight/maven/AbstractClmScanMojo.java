/*
 * Produces a scan file for a build: exec builds the scan configuration from the additional scopes
 * and the project and session properties prefixed clm.scan., then writes to the scan file in a
 * fixed order: open, configuration, commit metadata, client scan, module content from the
 * subclass's scanModules, summary with start and end times, close. Subclasses decide which modules
 * to scan and what to do with the finished file in processScanFile. The scanModules helper fills a
 * module request with monitored consumed files, produced files and the full dependency tree before
 * passing it to the file scanner.
 */
package com.telralix.insight.maven;

import com.telralix.insight.scan.client.ClientScanRequest;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.ModuleScanRequest;
import com.telralix.insight.scan.file.ScanSession;
import com.telralix.insight.scan.model.ClientScanResult;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanMetadata;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.nexus.git.utils.commit.CommitHashFinderBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.graph.DependencyNode;

/**
 * Abstract mojo that handles artifact scanning.
 */
abstract class AbstractClmScanMojo
    extends AbstractClmMojo
{

  /**
   * Stripped from matching keys, so "clm.scan.foo" becomes configuration key "foo".
   */
  private static final String SCAN_PROP_PREFIX = "clm.scan.";

  /**
   * Scan file to write to.
   */
  @Parameter(property = "clm.scan.file",
             defaultValue = "${project.build.directory}/sonatype/build-scan.xml.gz",
             required = true)
  private File scanFile;

  /**
   * Final so subclasses shape the scan only through scanModules and processScanFile; configuration
   * failures and writing failures are reported with different messages.
   */
  @Override
  protected final void exec() throws MojoExecutionException {
    getLog().info("Starting scan...");

    Scan scan = new Scan();
    try {
      scan.setConfiguration(new ScanConfiguration(getScanConfigProps()));
    } catch (Exception e) {
      throw new MojoExecutionException("Could not communicate with IQ Server", e);
    }

    // try-with-resources closes the writer even when a step throws, and any such failure becomes a
    // MojoExecutionException naming the scan file.
    try (ScanWriter writer = factory.getScanWriterFactory().newWriter(scanFile)) {
      writer.openScan(scan);
      writer.writeConfiguration(scan.getConfiguration());
      writer.writeMetadata(createMetadata());

      // The start time is taken after configuration and metadata are written, so the summary times
      // span the client scan and module scanning.
      scan.getSummary().setStartTime();
      factory.getClientScanner().scan(new ClientScanRequest(scan));

      ScanSession scanSession = new ScanSession(scan, writer);
      scanModules(scanSession);

      scan.getSummary().setEndTime();
      writer.writeSummary(scan.getSummary());
      writer.closeScan();
    } catch (Exception e) {
      throw new MojoExecutionException("Could not save module scan to " + scanFile, e);
    }

    getLog().info("Saved module scan to " + scanFile);

    // Runs only after the writer has been closed, so subclasses receive a completed file.
    processScanFile(new ClientScanResult(scanFile, scan.hasThirdPartyScanContent()));
  }

  protected abstract void scanModules(ScanSession scanSession) throws Exception;
  
  /**
   * Each module is identified by its project id with kind "maven"; consumed files are added before
   * produced ones.
   */
  protected void scanModules(ScanSession scanSession, MavenProject mvnProject) throws Exception {
    ModuleScanRequest request = new ModuleScanRequest(scanSession);
    request.setBasedir(mvnProject.getBasedir());
    request.setModule(mvnProject.getId(), ID_KIND, null);

    for (Artifact artifact : getConsumedArtifacts(mvnProject, true)) {
      request.addConsumedFile(artifact.getFile(), getId(artifact));
    }

    List<Artifact> producedArtifacts = getProducedArtifacts(mvnProject);
    for (Artifact artifact : producedArtifacts) {
      request.addProducedFile(artifact.getFile(), getId(artifact));
    }

    // The graph root stands for the project itself, so its children are the direct dependencies.
    DependencyNode root = buildDependencyGraph(mvnProject);
    addDependencies(request, root.getChildren(), true);

    factory.getFileScanner().scan(request);
  }


  protected abstract void processScanFile(ClientScanResult scanResult)
      throws MojoExecutionException;

  /**
   * Collects all project, session properties starting with {@code clm.scan.}
   * and loads the values as scan-related configuration properties.
   *
   * @return the built properties for this scan
   */
  protected Properties getScanConfigProps()
      throws Exception {
    // Project properties are copied first and session properties second, so for the same key the
    // session wins: clm.scan.x=a in the project and clm.scan.x=b on the session gives x=b.
    // Defaults and aliases are applied afterwards by the loader.
    Properties configProps = getClmAdditionalScopesProperty();

    // collect from project properties
    for (Map.Entry<?, ?> entry : mvnProject.getProperties().entrySet()) {
      String key = entry.getKey().toString();
      if (key.startsWith(SCAN_PROP_PREFIX)) {
        key = key.substring(SCAN_PROP_PREFIX.length());
        configProps.setProperty(key, entry.getValue().toString());
      }
    }

    // collect from session properties
    for (Map.Entry<?, ?> entry : mvnSession.getExecutionProperties().entrySet()) {
      String key = entry.getKey().toString();
      if (key.startsWith(SCAN_PROP_PREFIX)) {
        key = key.substring(SCAN_PROP_PREFIX.length());
        configProps.setProperty(key, entry.getValue().toString());
      }
    }

    ScanPropertiesLoader loader = factory.getScanPropertiesLoader();
    loader.loadDefaults(configProps, "configuration.properties");
    loader.resolveAliases(configProps);

    return configProps;
  }

  /**
   * Depth-first: a node's children are added before the node, and the returned ids let the caller
   * list them as that node's children. For A, then B, then C it adds C (indirect, none), B
   * (indirect, [C]), A (direct, [B]).
   */
  private List<String> addDependencies(ModuleScanRequest request, List<DependencyNode> nodes, boolean direct) {
    List<String> ids = new ArrayList<>();

    for (DependencyNode node : nodes) {
      String id = getId(node.getArtifact());
      ids.add(id);

      List<String> childIds = addDependencies(request, node.getChildren(), false);

      request.addDependency(id, direct, childIds);
    }

    return ids;
  }

  /**
   * Checks whether the current build fails to produce any artifacts, for example when the goal
   * is bound too early to the lifecycle.
   *
   * @param mvnProject main module
   * @return {@code true} if producing any artifacts is required to make sense out of the build, {@code false} else.
   */
  protected boolean requireProducedArtifacts(MavenProject mvnProject) {
    // Example: jar packaging whose main file is missing or a directory gives true; pom packaging,
    // or any produced artifact found, gives false.
    List<Artifact> producedArtifacts = super.getProducedArtifacts(mvnProject);
    if (producedArtifacts.isEmpty()) {
      Artifact mainArtifact = mvnProject.getArtifact();
      if (!"pom".equals(mainArtifact.getType())
          && (mainArtifact.getFile() == null || !mainArtifact.getFile().isFile())) {
        return true;
      }
    }

    return false;
  }

  private ScanMetadata createMetadata() {
    ScanMetadata scanMetadata = new ScanMetadata();

    // The commit hash is looked up via a finder built with an environment-variable default and the
    // git repository; when none is found the scan goes on without it.
    final Optional<String> optional = new CommitHashFinderBuilder()
        .withEnvironmentVariableDefault()
        .withGitRepo()
        .build()
        .tryGetCommitHash();

    if(optional.isPresent()) {
      scanMetadata.setCommitHash(optional.get());
    } else {
      getLog().debug("Commit hash could not be found.");
    }

    return scanMetadata;
  }
}
