/*
 * A Maven goal that runs once for the whole reactor: it scans every project, sends the scan to a
 * policy server for evaluation at a chosen stage, and turns the resulting alerts into a build
 * failure, a warning or an info log. execute builds the HTTP configuration (server URL, then
 * credentials from explicit properties, a settings.xml server or PKI, then a settings proxy)
 * before delegating to the superclass. The overridden hooks below all create their server clients
 * from the configuration field, which holds a value only while execute is running, so they work
 * only when called from within it. Preconditions check the stage, the authentication choice,
 * offline mode, the server version and the application, and the evaluation can also be saved to a
 * file.
 */
package com.telralix.insight.maven;

import com.telralix.clm.dto.model.ProprietaryConfig;
import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.clm.dto.model.policy.Action;
import com.telralix.clm.dto.model.policy.PolicyAlert;
import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.clm.dto.model.policy.PolicyFact;
import com.telralix.clm.dto.model.policy.Stage;
import com.telralix.insight.brain.client.ConfigurationClient;
import com.telralix.insight.brain.client.PolicyAction;
import com.telralix.insight.brain.client.PolicyClient;
import com.telralix.insight.brain.client.ScanClient;
import com.telralix.insight.brain.client.UnsupportedServerVersionException;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.SimpleAuthentication;
import com.telralix.insight.scan.file.ScanSession;
import com.telralix.insight.scan.model.ClientScanResult;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Properties;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcher;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcherException;

/**
 * Evaluates policies on builds.
 */
@Mojo(name = "evaluate", aggregator = true, requiresDependencyResolution = ResolutionScope.TEST)
public class EvaluateMojo
    extends AbstractClmScanMojo
{
  /**
   * Scan property key for the proprietary package list, filled from the server's proprietary
   * configuration in getScanConfigProps only when the key is not already set.
   */
  private static final String PROP_PROPRIETARY_PACKAGES = "proprietaryPackages";

  /**
   * Scan property key for the proprietary regex list, which getScanConfigProps joins with ":::"
   * instead of a comma.
   */
  private static final String PROP_PROPRIETARY_REGEXES = "proprietaryRegexes";

  /**
   * Lowest server version passed to validateServerVersion; an older server makes
   * verifyServerVersion fail the build with the client's own message.
   */
  public static final String MINIMAL_SERVER_VERSION_REQUIRED = "1.69.0";

  /**
   * Current execution id.
   */
  @Parameter(defaultValue = "${mojoExecution.executionId}", required = true, readonly = true)
  private String executionId;

  /**
   * Flag enabling the maven offline mode.
   */
  @Parameter(defaultValue = "${session.offline}", required = true, readonly = true)
  private boolean offline;

  /**
   * The set of projects being built in the current Maven execution.
   */
  @Parameter(defaultValue = "${session.projects}", required = true, readonly = true)
  private List<MavenProject> reactorProjects;

  /**
   * The Maven session.
   */
  @Parameter(defaultValue = "${session}")
  private MavenSession session;

  /**
   * Which method of authentication to use when contacting Sonatype CLM
   * (username/password, PKI certificate)
   */
  @Parameter(property = "clm.pkiAuthentication", defaultValue = "false")
  private boolean pkiAuthentication;

  /**
   * Specify the url for Sonatype CLM Server
   */
  @Parameter(property = "clm.serverUrl", defaultValue = "http://localhost:8070")
  private String serverUrl;

  /**
   * Id of a server from users settings.xml.
   */
  @Parameter(property = "clm.serverId")
  private String serverId;

  /**
   * Username to use when contacting Sonatype CLM Server
   */
  @Parameter(property = "clm.username")
  private String username;

  /**
   * Password to use when contacting Sonatype CLM Server
   */
  @Parameter(property = "clm.password")
  private String password;

  /**
   * Specify the application ID to use, which must exist in Sonatype CLM
   */
  @Parameter(property = "clm.applicationId")
  private String applicationId;

  /**
   * Specify the stage to evaluate against
   */
  @Parameter(property = "clm.stage")
  private Stage stage;

  /**
   * The file to save the scan result
   */
  @Parameter(property = "clm.resultFile")
  private File resultFile;

  /**
   * Decrypts credentials taken from the settings.
   */
  @Component(hint = "insight")
  private SecDispatcher secDispatcher;

  /**
   * HTTP settings shared by every server client created in this goal; assigned at the start of
   * execute and set back to null in its finally block.
   */
  private HttpClientUtils.Configuration configuration;

  // ==

  public void setStage(final String stage) {
    // Only wraps the raw string; whether it names a known stage type is checked later in
    // validatePreconditions.
    this.stage = new Stage(stage);
  }

  // ==

  @Override
  public void execute() throws MojoExecutionException {
    // Authentication and proxy are resolved here, before the superclass runs, so a missing
    // settings.xml server, an unparsable server URL or failed decryption stops the goal before any
    // scanning.
    configuration = new HttpClientUtils.Configuration();
    configuration.setServerUrl(serverUrl);
    configureAuthentication(configuration);
    configureProxy(configuration);
    try {
      super.execute();
    }
    finally {
      // Runs whether the superclass finished or threw, so the credentials held by the
      // configuration are not kept after the goal.
      configuration = null; // null it for additional safety
    }
  }

  /**
   * Fails the build when the server reports that the application can neither be found nor created;
   * any other exception from that call is reported as a communication failure.
   */
  private void verifyApplicationId(final ConfigurationClient configurationClient) throws MojoExecutionException {
    try {
      if (!configurationClient.verifyOrCreateApplication(applicationId)) {
        throw new MojoExecutionException(String.format(
            "Could not find or create an application with ID %s. Please check your application ID and permissions.",
            applicationId));
      }
    }
    catch (final MojoExecutionException e) {
      // Rethrown as is, so the application-specific message is not swallowed by the generic catch
      // below.
      throw e;
    }
    catch (final Exception e) {
      throw new MojoExecutionException("Could not communicate with IQ Server", e);
    }
  }

  private void verifyServerVersion(final ConfigurationClient configurationClient) throws MojoExecutionException {
    try {
      configurationClient.validateServerVersion(MINIMAL_SERVER_VERSION_REQUIRED);
    }
    catch (final UnsupportedServerVersionException e) {
      // Only the exception's message is kept, so the user sees the server's version detail; any
      // other failure becomes a generic communication error.
      throw new MojoExecutionException(e.getMessage());
    }
    catch (final Exception e) {
      throw new MojoExecutionException("Could not communicate with IQ Server", e);
    }
  }

  @Override
  protected boolean validatePreconditions() throws MojoExecutionException {
    // A skip reported by the superclass returns false before any validation or server contact.
    if (!super.validatePreconditions()) {
      return false;
    }

    // An unknown stage type id is treated as an error, not as a skip.
    if (!Stage.isValidStageTypeId(stage.getStageTypeId())) {
      throw new MojoExecutionException("Stage '" + stage.getStageTypeId() + "' is not valid.");
    }

    // Setting either username or serverId selects basic authentication, so combining either one
    // with pkiAuthentication is rejected.
    if (username != null || serverId != null) {
      if (pkiAuthentication) {
        throw new MojoExecutionException(
            "Only basic or PKI authentication can be enabled at a time, not both.");
      }
    }

    // A goal run from the command line gets the execution id "default-cli"; any other id means it
    // is bound in a POM, which only triggers a warning.
    if (executionId != null && !"default-cli".equals(executionId)) {
      getLog().warn("Goal 'evaluate' is not expected to be used as part of project lifecycle.");
    }

    // Offline mode returns false before any server request, so no version or application check is
    // attempted.
    if (offline) {
      getLog().warn("Maven is running in offline mode, skipping policy evaluation");
      return false;
    }

    // The version is verified before the application, so an outdated server fails with the version
    // message rather than a possibly misleading application error.
    final ConfigurationClient configurationClient = new ConfigurationClient(configuration);
    verifyServerVersion(configurationClient);
    verifyApplicationId(configurationClient);

    // ==

    // check 'package' phase has been reached over the full reactor
    boolean requireProducedArtifacts = false;
    // One project lacking produced artifacts is enough; the loop stops at the first match, and the
    // result only triggers warnings, never a failure.
    for (final MavenProject mvnProject : reactorProjects) {
      if (requireProducedArtifacts(mvnProject)) {
        requireProducedArtifacts = true;
        break;
      }
    }
    if (requireProducedArtifacts) {
      getLog().warn("It seems the build has not reached the 'package' lifecycle phase yet.");
      getLog().warn("As a result, this scan could not consider produced artifacts and might be incomplete.");
      getLog().warn("To ensure all output artifacts are scanned, please run this goal after 'package' phase.");
    }

    return true;
  }

  // scans every project of the reactor
  @Override
  protected void scanModules(final ScanSession scanSession) throws Exception {
    // Because the goal is an aggregator, every reactor project is scanned into the one shared
    // session instead of only the current project.
    for (final MavenProject mvnProject : reactorProjects) {
      scanModules(scanSession, mvnProject);
    }
  }

  @Override
  protected Properties getScanConfigProps() throws Exception {
    // Values already present from the superclass win; server values only fill keys that are
    // missing.
    final Properties result = super.getScanConfigProps();

    final ConfigurationClient configClient = new ConfigurationClient(configuration);
    // Requests the application's proprietary configuration from the server each time this method
    // is called.
    final ProprietaryConfig proprietaryConfig = configClient.getProprietaryConfigForApplicationEvaluation(applicationId);

    if (!result.containsKey(PROP_PROPRIETARY_PACKAGES)) {
      // Example: packages "com.example" and "org.sample" become "com.example,org.sample".
      result.put(PROP_PROPRIETARY_PACKAGES, StringUtils.join(proprietaryConfig.getPackages().iterator(), ","));
    }
    if (!result.containsKey(PROP_PROPRIETARY_REGEXES)) {
      // Example: regexes r1 and r2 become "r1:::r2".
      result.put(PROP_PROPRIETARY_REGEXES, StringUtils.join(proprietaryConfig.getRegexes().iterator(), ":::"));
    }

    return result;
  }

  /**
   * Passes the scan file to CLM to evaluate policies.
   *
   * @param scanResult The scan result to evaluate
   * @throws MojoExecutionException
   */
  @Override
  protected void processScanFile(final ClientScanResult scanResult) throws MojoExecutionException {
    // The ScanClient is only used to save the result file; the PolicyClient performs the
    // evaluation.
    final ScanClient clm = new ScanClient(configuration, applicationId);
    final PolicyClient client = new PolicyClient(configuration, applicationId);

    final ScanReceipt receipt;
    final PolicyEvaluationResult eval;
    try {
      getLog().info(String.format("Evaluating policies on %s ...", this.serverUrl));
      // Returns the receipt of the submitted scan together with its evaluation; only IOException
      // is wrapped here, other exceptions propagate unchanged.
      final PolicyEvaluationPollingResult policyEvaluationPollingResult = client.evaluateCI(scanResult, stage);
      receipt = policyEvaluationPollingResult.getScanReceipt();
      eval = policyEvaluationPollingResult.getResult();
    }
    catch (final IOException e) {
      throw new MojoExecutionException("Could not evaluate CLM policy", e);
    }

    // check for fail Action
    final StringBuilder message = new StringBuilder();
    PolicyAction outcome = PolicyAction.NONE;
    // Each fail or warn action is folded into outcome through PolicyAction.combine and adds one
    // line to the message; actions of any other type are ignored.
    for (final PolicyAlert alert : eval.getAlerts()) {
      final PolicyFact trigger = alert.getTrigger();
      for (final Action action : alert.getActions()) {
        final String actionTypeId = action.getActionTypeId();
        // Example: an alert carrying both a fail and a warn action adds two message lines naming
        // the same trigger.
        if ("fail".equals(actionTypeId)) {
          outcome = outcome.combine(PolicyAction.FAIL);
          message.append("Sonatype CLM reports policy failing due to ").append(trigger).append("\n");
        }
        else if ("warn".equals(actionTypeId)) {
          outcome = outcome.combine(PolicyAction.WARN);
          message.append("Sonatype CLM reports policy warning due to ").append(trigger).append("\n");
        }
      }
    }

    // export the evaluation result if needed
    if (resultFile != null) {
      try {
        // The file is written before the outcome is acted on, so it exists even when the build is
        // failed below.
        clm.saveResultData(resultFile, receipt, eval, outcome.toString());
      }
      catch (final IOException e) {
        throw new MojoExecutionException("Could not export evaluation results to " + resultFile, e);
      }
      getLog().info("Saved evaluation results to " + resultFile);
    }

    // map to appropriate response
    final String reportUrl = receipt.resolveReportUrl(this.serverUrl);
    // The summary follows the per-alert lines, so the final message lists triggers first, then
    // outcome, counts and the report link.
    message.append(String.format("Policy Action: %s\n", outcome));
    message.append(String.format("Number of components affected: %s critical, %s severe, %s moderate\n",
        eval.getCriticalComponentCount(), eval.getSevereComponentCount(), eval.getModerateComponentCount()));
    message.append(String.format("Number of open policy violations: %s critical, %s severe, %s moderate\n",
        eval.getCriticalPolicyViolationCount(), eval.getSeverePolicyViolationCount(), eval
            .getModeratePolicyViolationCount()));
    message.append(String.format("Number of grandfathered policy violations: %s\n", eval
        .getGrandfatheredPolicyViolationCount()));
    message.append("The detailed report can be viewed online at ").append(reportUrl).append("\n");
    // Only FAIL breaks the build, using the full message as the exception text; WARN logs it as a
    // warning and any other outcome logs it as info.
    if (PolicyAction.FAIL == outcome) {
      throw new MojoExecutionException(message.toString());
    }
    else if (PolicyAction.WARN == outcome) {
      getLog().warn(message);
    }
    else {
      getLog().info(message);
    }
  }

  private void configureProxy(final HttpClientUtils.Configuration configuration) throws MojoExecutionException {
    Proxy selectedProxy;

    try {
      // The proxy is picked from settings.xml by matching the server URL, so an unparsable
      // serverUrl already fails here.
      selectedProxy = MavenSettingsHelper.selectProxy(session.getSettings(), this.serverUrl);
    }
    catch (final MalformedURLException e) {
      throw new MojoExecutionException(String.format("Could not parse serverUrl '%s'", this.serverUrl), e);
    }

    if (selectedProxy != null) {
      try {
        // Proxy credentials may be encrypted in settings.xml, so they are decrypted before the
        // host, port and user are copied.
        selectedProxy = MavenSettingsHelper.decrypt(secDispatcher, selectedProxy);
      }
      catch (final SecDispatcherException e) {
        throw new MojoExecutionException("Could not decrypt proxy credentials", e);
      }

      configuration.setProxy(selectedProxy.getHost());
      configuration.setProxyPort(selectedProxy.getPort());

      getLog().debug("Using proxy " + selectedProxy.getHost() + ':' + selectedProxy.getPort());

      // Proxy authentication is set only when the proxy has a username; its password is passed on
      // as given.
      if (selectedProxy.getUsername() != null) {
        final SimpleAuthentication auth = new SimpleAuthentication();
        auth.setUsername(selectedProxy.getUsername());
        auth.setPassword(selectedProxy.getPassword());
        configuration.setProxyAuth(auth);
      }
    }
    else {
      getLog().debug("No proxy configured");
    }
  }

  /**
   * Precedence is username, then serverId, then PKI, then none; example: with both username and
   * serverId set, the explicit username and password are used and serverId is ignored.
   */
  private void configureAuthentication(final HttpClientUtils.Configuration configuration) throws MojoExecutionException {
    final SimpleAuthentication auth = new SimpleAuthentication();

    if (this.username != null) {
      getLog().debug("Authentication configured via clm.username/clm.password properties.");
      auth.setUsername(this.username);
      auth.setPassword(this.password);
    }
    else if (this.serverId != null) {
      getLog().debug("Authentication configured via clm.serverId property.");
      Server server = this.session.getSettings().getServer(this.serverId);

      if (server == null) {
        throw new MojoExecutionException("Could not find a server with id " + this.serverId + " in settings.xml.");
      }

      try {
        // The decrypted copy replaces the looked-up server before its username and password are
        // read.
        server = MavenSettingsHelper.decrypt(this.secDispatcher, server);
      }
      catch (final SecDispatcherException e) {
        throw new MojoExecutionException("Could not decrypt server credentials", e);
      }

      auth.setUsername(server.getUsername());
      auth.setPassword(server.getPassword());
    }
    else if (this.pkiAuthentication) {
      // PKI sets an empty authentication object with no username or password.
      getLog().debug("Authentication configured via clm.pkiAuthentication property.");
    }
    else {
      getLog().debug("Authentication not configured.");
      // Returns without setting any server authentication on the configuration.
      return;
    }

    configuration.setServerAuth(auth);
  }
}
