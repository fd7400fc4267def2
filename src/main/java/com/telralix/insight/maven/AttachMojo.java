/*
 * Goal "attach": scans only the current module and attaches the resulting file to the project as
 * an extra artifact of type xml.gz with the scan classifier. Before scanning it warns, without
 * stopping, when the build seems not to have packaged its output yet.
 */
package com.telralix.insight.maven;

import com.telralix.insight.scan.file.ScanSession;
import com.telralix.insight.scan.model.ClientScanResult;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProjectHelper;

/**
 * Performs scan of builds using Maven by attaching the scan to the build
 * as an artifact with type <tt>xml.gz</tt> and classifier <tt>sonatype-clm-scan</tt>.
 */
@Mojo(name = "attach", requiresDependencyResolution = ResolutionScope.TEST)
public class AttachMojo
    extends AbstractClmScanMojo
{
  @Component
  private MavenProjectHelper projectHelper;

  @Override
  protected void processScanFile(final ClientScanResult scanResult) {
    projectHelper.attachArtifact(mvnProject, "xml.gz", "sonatype-clm-scan", scanResult.getScanFile());
  }

  /**
   * The produced-artifact check only logs warnings; it still returns true, so the scan runs
   * without the missing outputs.
   */
  @Override
  protected boolean validatePreconditions() throws MojoExecutionException {
    if (!super.validatePreconditions()) {
      return false;
    }

    if (requireProducedArtifacts(mvnProject)) {
      getLog().warn("It seems the build has not reached the 'package' lifecycle phase yet.");
      getLog().warn("As a result, this scan could not consider produced artifacts and might be incomplete.");
      getLog().warn("To ensure all output artifacts are scanned, please bind this goal to the 'verify' phase.");
    }

    return true;
  }

  /**
   * Scans the current project alone, not the other modules of the reactor.
   */
  @Override
  protected void scanModules(final ScanSession scanSession) throws Exception {
    scanModules(scanSession, mvnProject);
  }
}
