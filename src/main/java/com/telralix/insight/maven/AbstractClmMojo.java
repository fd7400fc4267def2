/*
 * Base for the plugin's scanning goals: execute first runs validatePreconditions, which stops on
 * the skip flag or on a Tycho build and otherwise parses the configured additional scopes into an
 * enum set, then creates a Factory with the plugin log and hands control to the subclass's exec.
 * The helpers that follow select the produced artifacts (main plus attached) and the consumed
 * (resolved dependency) artifacts worth scanning, and build the dependency graph and the
 * coordinate ids used in the scan. The scope set read by isConsumedArtifactMonitored and
 * getClmAdditionalScopesProperty is filled only during validatePreconditions, so those helpers
 * reflect the configuration only after that step has run.
 */
package com.telralix.insight.maven;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.graph.DependencyGraphBuilder;
import org.apache.maven.shared.dependency.graph.DependencyNode;
import org.codehaus.plexus.util.StringUtils;

public abstract class AbstractClmMojo extends AbstractMojo {
  /**
   * Key under which the comma-separated lowercase scope list is passed on as a scan configuration
   * property.
   */
  private static final String ADDITIONAL_SCOPES_PROP = "additionalScopes";

  protected static final String ID_KIND = "maven";

  /**
   * Skip CLM processing.
   */
  @Parameter(property = "clm.skip", defaultValue = "false")
  private boolean skip;

  /**
   * Additional scopes to include in detected application.
   *
   * Valid values are: provided, system, test.
   */
  @Parameter(property = "clm.additionalScopes")
  private String additionalScopes;

  /**
   * Plugin Version.
   */
  @Parameter(defaultValue = "${plugin.version}")
  protected String pluginVersion;

  /**
   * The current Maven project.
   */
  @Parameter(defaultValue = "${project}", readonly = true)
  protected MavenProject mvnProject;

  /**
   * The current Maven session.
   */
  @Parameter(defaultValue = "${session}", readonly = true)
  protected MavenSession mvnSession;

  @Component
  private DependencyGraphBuilder depGraphBuilder;

  /**
   * Starts empty and is filled by parseAdditionalScopeString; while empty, test, provided and
   * system scoped dependencies are all excluded from monitoring.
   */
  private final EnumSet<AdditionalScope> additionalScopesSet = EnumSet.noneOf(AdditionalScope.class);

  /**
   * Stays null until execute passes the preconditions, so subclasses may use it only from exec and
   * what exec calls.
   */
  protected Factory factory;

  protected abstract void exec() throws MojoExecutionException;

  /**
   * Preconditions run first so a skipped or Tycho build returns before any Factory is built; the
   * factory must exist before exec runs.
   */
  @Override
  public void execute() throws MojoExecutionException {
    if (!validatePreconditions()) {
      return;
    }

    this.factory = new Factory(getLog());

    exec();
  }

  public enum AdditionalScope {
    PROVIDED,
    SYSTEM,
    TEST
  }

  /**
   * The key is always present, holding an empty string when no scopes are configured. EnumSet
   * iterates in declaration order, so configuring "test,provided" yields "provided,test".
   */
  protected Properties getClmAdditionalScopesProperty() {
    Properties result = new Properties();
    result.setProperty(ADDITIONAL_SCOPES_PROP, "");
    if (!additionalScopesSet.isEmpty()) {
      StringBuilder scopes = new StringBuilder();
      String delimiter = "";
      for ( AdditionalScope as : additionalScopesSet) {
        scopes.append(delimiter).append(as.toString().toLowerCase(Locale.ENGLISH));
        delimiter = ",";
      }
      result.setProperty(ADDITIONAL_SCOPES_PROP, scopes.toString());
    }
    return result;
  }

  /**
   * Returning false makes execute end quietly; an unparsable scope throws instead and fails the
   * build. Subclass overrides call this first and keep its result.
   */
  protected boolean validatePreconditions() throws MojoExecutionException {
    if (skip) {
      getLog().info("Skipped execution as per configuration");
      return false;
    }

    if (isTychoProject()) {
      getLog().warn("Skipped execution, Tycho-based projects are currently not supported");
      return false;
    }

    parseAdditionalScopeString();

    return true;
  }

  /**
   * Entries are trimmed and upper-cased, so " Test , provided" gives TEST and PROVIDED. An unknown
   * entry such as "compile", or an empty one in "test,,provided", makes valueOf throw and is
   * reported with the list "[provided, system, test]".
   */
  private void parseAdditionalScopeString() throws MojoExecutionException {
    if ( StringUtils.isNotBlank(additionalScopes) ) {
      String[] scopes = additionalScopes.split(",");
      for (String scope : scopes) {
        try {
          additionalScopesSet.add(AdditionalScope.valueOf(scope.trim().toUpperCase(Locale.ENGLISH)));
        } catch (Exception e) {
          throw new MojoExecutionException(
              "Unable to parse additional scope [" + scope + "], valid additional scopes are " +
                  Arrays.toString(AdditionalScope.values()).toLowerCase(Locale.ENGLISH));
        }
      }
    }
  }

  /**
   * Only packagings starting with "eclipse-" are checked further; Tycho then counts as present
   * when either known lifecycle participant class can be loaded through this plugin's class
   * loader.
   */
  private boolean isTychoProject() {
    String packaging = mvnProject.getPackaging();

    if (!packaging.startsWith("eclipse-")) {
      return false;
    }

    String[] tychoClasses = {
        "org.eclipse.tycho.core.maven.TychoMavenLifecycleParticipant",
        "org.codehaus.tycho.maven.TychoMavenLifecycleParticipant"};

    ClassLoader classLoader = getClass().getClassLoader();

    for (String tychoClass : tychoClasses) {
      try {
        // A successful load of either name is enough; a ClassNotFoundException just moves on to
        // the next name.
        classLoader.loadClass(tychoClass);
        getLog().debug("Detected Tycho: " + tychoClass);
        return true;
      }
      catch (ClassNotFoundException e) {
        // ignore
      }
    }

    return false;
  }

  /**
   * The main artifact comes first, followed by attached artifacts in the project's order; each
   * must pass isProducedArtifactMonitored.
   */
  protected List<Artifact> getProducedArtifacts(MavenProject mvnProject) {
    List<Artifact> artifacts = new ArrayList<>();

    Artifact mainArtifact = mvnProject.getArtifact();
    if (isProducedArtifactMonitored(mainArtifact)) {
      artifacts.add(mainArtifact);
    }

    for (Artifact artifact : mvnProject.getAttachedArtifacts()) {
      if (isProducedArtifactMonitored(artifact)) {
        artifacts.add(artifact);
      }
    }

    return artifacts;
  }

  /**
   * The file check runs first, so a null artifact or one not yet built is rejected before its
   * handler is read.
   */
  private boolean isProducedArtifactMonitored(Artifact artifact) {
    if (!isPackaged(artifact)) {
      return false;
    }
    String type = artifact.getType();
    String cls = artifact.getClassifier();
    String ext = artifact.getArtifactHandler().getExtension();
    // pom, tests, sources, javadoc and signature (*.asc) artifacts are not monitored
    if ("pom".equals(type)) {
      return false;
    }
    else if ("tests".equals(cls) || "sources".equals(cls) || "javadoc".equals(cls)) {
      return false;
    }
    else if (ext.endsWith(".asc")) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * True only when the artifact has a file that exists and is a regular file; a directory path
   * yields false.
   */
  private boolean isPackaged(Artifact artifact) {
    if (artifact == null) {
      return false;
    }
    File file = artifact.getFile();
    if (file != null && file.isFile()) {
      return true;
    }
    return false;
  }

  /**
   * With monitoredOnly false every packaged resolved artifact is returned; with true,
   * isConsumedArtifactMonitored also filters by optional flag and scope.
   */
  protected List<Artifact> getConsumedArtifacts(MavenProject mvnProject, boolean monitoredOnly) {
    List<Artifact> artifacts = new ArrayList<>();

    for (Artifact artifact : mvnProject.getArtifacts()) {
      if (isPackaged(artifact)) {
        if (!monitoredOnly || isConsumedArtifactMonitored(artifact)) {
          artifacts.add(artifact);
        }
      }
    }

    return artifacts;
  }

  /**
   * Example: a test-scoped jar is rejected when no scopes are configured and accepted once "test"
   * is listed; compile and runtime scopes always pass unless the artifact is optional.
   */
  protected boolean isConsumedArtifactMonitored(Artifact artifact) {
    // optional artifacts are never monitored; test, provided and system scopes only when configured
    if (artifact.isOptional()) {
      return false;
    }
    String scope = artifact.getScope();
    if ( ( !additionalScopesSet.contains(AdditionalScope.TEST) && Artifact.SCOPE_TEST.equals(scope) )
        || ( !additionalScopesSet.contains(AdditionalScope.PROVIDED) && Artifact.SCOPE_PROVIDED.equals(scope) )
        || ( !additionalScopesSet.contains(AdditionalScope.SYSTEM) && Artifact.SCOPE_SYSTEM.equals(scope) ) ) {
      return false;
    }

    return true;
  }

  /**
   * The null filter passed to the builder applies no filtering to the graph.
   */
  protected DependencyNode buildDependencyGraph(MavenProject mvnProject) throws Exception {
    return depGraphBuilder.buildDependencyGraph(mvnProject, null);
  }

  /**
   * Builds groupId:artifactId:extension[:classifier]:baseVersion, for example
   * "org.example:lib:jar:tests:1.0-SNAPSHOT"; the handler's extension is used rather than the
   * type, and the base version keeps a snapshot's -SNAPSHOT form.
   */
  protected String getId(Artifact artifact) {
    StringBuilder buffer = new StringBuilder(128);

    buffer.append(artifact.getGroupId());

    buffer.append(':').append(artifact.getArtifactId());

    buffer.append(':').append(artifact.getArtifactHandler().getExtension());

    if (artifact.hasClassifier()) {
      buffer.append(':').append(artifact.getClassifier());
    }

    buffer.append(':').append(artifact.getBaseVersion());

    return buffer.toString();
  }
}
