/*
 * Drives the git command-line program to clone or update a repository, create branches, commit and
 * push, with every git step run as its own child process in the target directory. The public
 * methods validate their arguments and check for a repository before chaining private helpers.
 * Clone and update both write a fixed list of file names into `.git/info/sparse-checkout` before
 * checkout. Each `runCommand` call writes a new askpass helper script, passes the token and
 * username to git through environment variables, enforces the timeout and accepted exit codes, and
 * deletes the script afterwards. Failures become `GitException` with any `GIT_TOKEN=` value
 * redacted from the messages.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.MessageLogger;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

/**
 * Client for interacting with native git
 */
public class NativeGitApi
    implements GitApi
{
  /**
   * Default executable name, resolved through PATH. It is used when no explicit executable is
   * given, including by `NativeGitUtils`.
   */
  public static final String GIT_IN_PATH = "git";

  /**
   * Only the last path segment is compared, so `/usr/bin/git` passes while `/usr/bin/git2` fails.
   */
  private static final List<String> SUPPORTED_GIT_NAMES = Arrays.asList(GIT_IN_PATH, "git.exe");

  private static final Logger log = LoggerFactory.getLogger(NativeGitApi.class);

  static final Integer EXIT_CODE_SUCCESS = 0;
  /**
   * Only the two probing commands accept this code, so a failed probe makes them return false
   * instead of throwing.
   */
  private static final Integer EXIT_CODE_FAILURE_128 = 128;

  /**
   * Written one name per line into `.git/info/sparse-checkout`, so checkouts fill the working tree
   * only with files matching these names.
   */
  private static final List<String> SPARSE_CHECKOUT_FILES = Collections.unmodifiableList(
      Arrays.asList("package.json",
          "pom.xml", // java
          "cran-installed.packages", // r file
          "conda.txt", // conda file
          "Podfile.lock", // cocoapods
          "Gemfile.lock", // rubygems:
          "composer.lock",// composer
          "bower.json", // bower
          "conanfile.txt", "conaninfo.txt", "conanfile.py", // conan
          "requirements.txt", "go.sum", "go.list", // pypi, go
          "clair-scanner-output.json", // dockerfile
          "Cargo.lock", // cargo
          "alpine.txt", "debian-packages.txt", "drupal-components.csv", "yum-packages.txt",
          "bom.xml")
  );

  /**
   * Windows askpass script that prints the token whatever prompt git passes to it.
   */
  private static final List<String> WINDOWS_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList("@echo \"%GIT_TOKEN%\"");

  /**
   * Windows script used when a username is set. It compares the first eight characters of the
   * prompt argument with Password or Username and echoes the token or the username.
   */
  private static final List<String> WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "@set arg=%~1",
      "@if (%arg:~0,8%)==(Password) echo %GIT_TOKEN%",
      "@if (%arg:~0,8%)==(Username) echo %GIT_USERNAME%"
  );

  /**
   * Unix counterpart of the token-only script.
   */
  private static final List<String> NIX_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList("#!/bin/sh",
      "echo \"$GIT_TOKEN\"");

  /**
   * Unix script that picks the answer by matching the prompt prefix.
   */
  private static final List<String> NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "#!/bin/sh",
      "case \"$1\" in",
      "Username*) echo \"$GIT_USERNAME\" ;;",
      "Password*) echo \"$GIT_TOKEN\" ;;",
      "esac"
  );

  /**
   * Applied separately to each child process, not to a whole sequence of commands.
   */
  private final int timeout;

  private final String repositoryUrl;

  /**
   * Converted back to a String for the environment on every `runCommand` call.
   */
  private final char[] token;

  /**
   * May be null or empty, which selects the token-only askpass script.
   */
  private final String username;

  private final String gitExecutable;

  /**
   * Redacts the format string before delegating to zt-exec's debug logger.
   */
  private MessageLogger nativeGitLogger = new NativeGitMessageLogger();

  /**
   * @param timeout       Timeout for a process to be executed. This value is in seconds.
   * @param repositoryUrl repository address
   * @param token         the token for this repository
   * @param username      The username of the user this will be used when interacting with native git.
   * @param gitExecutable the git executable
   */
  public NativeGitApi(final int timeout, final String repositoryUrl, final String token, final String username,
                      final String gitExecutable)
  {
    this.timeout = timeout;
    // Rejecting a leading '-' keeps git from reading the URL as an option when it is passed to
    // clone.
    this.repositoryUrl = validateNotOption(Validate.notEmpty(repositoryUrl, "Repository url is required"),
        "Repository url");
    this.token = Validate.notEmpty(token, "Token is required").toCharArray();
    this.username = username;
    // A null executable falls back to plain `git` on PATH. An explicit one must exist and have an
    // accepted name.
    this.gitExecutable = (gitExecutable != null) ? validateGitExecutable(gitExecutable) : GIT_IN_PATH;
  }

  /**
   * @param repositoryUrl repository address
   * @param token         the token for this repository
   * @param username      The username of the user this will be used when interacting with native git.
   * @param gitExecutable the git executable
   */
  public NativeGitApi(final String repositoryUrl, final String token, final String username,
                      final String gitExecutable)
  {
    // Default timeout is 300 seconds per command.
    this(300, repositoryUrl, token, username, gitExecutable);
  }

  /**
   * @param repositoryUrl repository address
   * @param token         the token for this repository
   */
  public NativeGitApi(final String repositoryUrl, final String token, final String username) {
    this(repositoryUrl, token, username, null);
  }

  /**
   * If `target` already holds a repository, it is cleaned and reset to `origin/<branch>`.
   * Otherwise the directory must be empty and is cloned. The result is the raw output of the
   * HEAD_REF command. A null branch passes `validateNotOption`.
   */
  @Override
  public String cloneOrPullRepository(final File target, final String branch) throws GitException {
    validateNotOption(branch, "Branch");
    validateTarget(target);
    if (repositoryExists(target)) {
      return cleanResetAndPull(target, branch);
    }
    else {
      return cloneRepo(target, branch);
    }
  }

  /**
   * A branch that already exists locally under `refs/heads` is refused before any branch is
   * created.
   */
  @Override
  public String branch(final File target, final String branch) throws GitException {
    validateNotOption(branch, "Branch");
    checkRepositoryExists(target);
    if (branchExists(target, branch)) {
      throw new GitException("Branch already exists: " + branch);
    }

    return gitCreateBranch(target, branch);
  }

  /**
   * The clean-tree check runs before any identity config is written, so a rejected commit leaves
   * the config untouched.
   */
  @Override
  public String commit(final File target, final String username, final String email, final String message)
      throws GitException
  {
    if (StringUtils.isAnyBlank(username, email, message)) {
      throw new IllegalArgumentException("Parameters username, email and message are required.");
    }

    checkRepositoryExists(target);
    if (isCleanRepository(target)) {
      throw new GitException("Nothing to commit, working tree clean.");
    }

    return gitCommit(target, username, email, message);
  }

  /**
   * Returns the HEAD ref read after the push completes.
   */
  @Override
  public String push(final File target) throws GitException {
    checkRepositoryExists(target);
    return gitPush(target);
  }

  /**
   * Used by branch, commit and push, which never create a repository themselves.
   */
  private void checkRepositoryExists(final File target) throws GitException {
    validateTarget(target);
    if (!repositoryExists(target)) {
      throw new GitException("No repository present in target directory: " + target.getAbsolutePath());
    }
  }

  /**
   * Checks to see if the targetDirectory contains a `.git` subdirectory, at which point runs the repository
   * check command inside that `.git` directory.
   *
   * @param target directory that contains a `.git` directory.
   * @return true if target is in a work tree, false otherwise
   */
  private boolean repositoryExists(final File target) throws GitException {
    // A `.git` entry that is a file rather than a directory counts as no repository.
    File nestedGitDir = new File(target, ".git");
    if (!(nestedGitDir.exists() && nestedGitDir.isDirectory())) {
      return false;
    }

    // The probe runs inside `.git` itself. Exit code 128 is accepted so a directory that is not a
    // repository yields false instead of an exception.
    ProcessResult result = runCommand(nestedGitDir,
        NativeGitCommands.REPO_EXISTS.getCommands(),
        Arrays.asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128)
    );

    String resultText = result.outputUTF8();
    // True only for exit code 0 with trimmed output that `Boolean.parseBoolean` reads as true,
    // which is case-insensitive.
    if (result.getExitValue() != EXIT_CODE_SUCCESS || resultText == null ||
        !Boolean.parseBoolean(resultText.trim())) {
      return false;
    }

    return true;
  }

  /**
   * Exit code 0 means the ref exists and 128 means it does not. Any other code throws from
   * `runCommand`.
   */
  private boolean branchExists(final File target, final String branch) throws GitException {
    ProcessResult result = runCommand(target,
        NativeGitCommands.HEAD_EXISTS.with("refs/heads/" + branch),
        Arrays.asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128)
    );

    if (result.getExitValue() == EXIT_CODE_SUCCESS) {
      return true;
    }

    return false;
  }

  /**
   * Output is compared untrimmed, so any output at all, even a blank line, counts as not clean.
   */
  private boolean isCleanRepository(File target) throws GitException {
    ProcessResult result = runCommand(target, NativeGitCommands.GIT_STATUS.getCommands());
    return "".equals(result.outputString());
  }

  /**
   * Given an existing repository, call git clean, git checkout, git fetch, git reset.
   *
   * @param branch to reset and pull into local copy.
   * @return the HEAD ref
   */
  private String cleanResetAndPull(final File target, final String branch)
      throws GitException
  {
    // The remote check comes before anything that changes files, and a mismatch throws
    // `IllegalArgumentException`. The sparse file is rewritten on every update, so changes to the
    // list take effect.
    validateRepository(target);
    enableSparseCheckout(target);

    gitClean(target);
    // The checkout comes before fetch, and the hard reset to `origin/<branch>` comes last, so the
    // checked-out branch ends at the fetched remote state.
    gitCheckout(target, branch);
    gitFetch(target);
    gitReset(target, branch);

    return getHeadRef(target);
  }

  private String cloneRepo(final File target, final String branch) throws GitException {
    try {
      // An `IOException` from the emptiness check is wrapped as `GitException`, while a non-empty
      // directory throws `IllegalStateException`.
      if (!isDirEmpty(target.toPath())) {
        throw new IllegalStateException(
            "Target directory for new clone is not empty: " + target.getAbsolutePath());
      }
    }
    catch (IOException e) {
      throw new GitException(
          "Failed to check if target path '" + target.getAbsolutePath() + "' is empty", e);
    }

    // The checkout runs only after the sparse patterns are written, so only listed files are
    // placed in the working tree.
    shallowCloneNoCheckout(target, branch);
    enableSparseCheckout(target);
    gitCheckout(target, branch);
    return getHeadRef(target);
  }

  /**
   * Validates the remote URL configured for this repository against the one specified
   *
   * @param target the target
   * @throws GitException if validation fails
   */
  private void validateRepository(final File target) throws GitException {
    // Compared by exact string after trimming, so URLs that differ only by a trailing slash do not
    // match.
    ProcessResult result = runCommand(target, NativeGitCommands.GET_ORIGIN.getCommands());
    String remoteUrl = StringUtils.trim(result.outputUTF8());
    Validate.isTrue(remoteUrl.equals(this.repositoryUrl),
        "This repository is configured for a different remote url: " +
            "%s than the one specified: %s", remoteUrl,
        this.repositoryUrl
    );
  }

  private void gitClean(final File target) throws GitException {
    runCommand(target, NativeGitCommands.CLEAN.getCommands());
  }

  private void gitCheckout(final File target, final String branch) throws GitException {
    runCommand(target, NativeGitCommands.CHECKOUT.with(branch));
  }

  private void gitFetch(final File target) throws GitException {
    runCommand(target, NativeGitCommands.FETCH.getCommands());
  }

  private void gitReset(final File target, final String branch) throws GitException {
    // The reset targets the remote-tracking ref, so for branch `main` it is `origin/main`.
    runCommand(target, NativeGitCommands.HARD_RESET.with("origin/" + branch));
  }

  private String gitCreateBranch(final File target, final String branch) throws GitException {
    runCommand(target, NativeGitCommands.CREATE_BRANCH_AND_CHECKOUT.with(branch));
    return getHeadRef(target);
  }

  private String getHeadRef(final File target) throws GitException {
    // Output is returned untrimmed, so any trailing newline printed by git stays in the returned
    // value.
    return runCommand(target, NativeGitCommands.HEAD_REF.getCommands()).outputUTF8();
  }

  private void shallowCloneNoCheckout(final File target, final String branch) throws GitException {
    // "." clones into `target`, which is the process working directory. The URL and branch were
    // already checked for a leading '-'.
    runCommand(target, NativeGitCommands.CLONE.with(branch, repositoryUrl, "."));
  }

  private String gitCommit(final File target, final String username, final String email, final String message)
      throws GitException
  {
    // set the committer identity locally and disable GPG signing
    runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("user.email", email));
    // These settings persist in the repository's local config after the method returns.
    runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("user.name", username));
    runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("commit.gpgsign", "false"));

    // The message goes as a single argument after `-m`.
    runCommand(target, NativeGitCommands.COMMIT.with("-m", message));
    return getHeadRef(target);
  }

  private String gitPush(final File target) throws GitException {
    // Push output is discarded, and the caller gets only the HEAD ref.
    runCommand(target, NativeGitCommands.PUSH.getCommands());
    return getHeadRef(target);
  }

  private void enableSparseCheckout(final File target) throws GitException {
    // The SPARSE_CHECKOUT command runs before the pattern file is written.
    runCommand(target, NativeGitCommands.SPARSE_CHECKOUT.getCommands());

    File dotGit = new File(target, ".git");
    File info = new File(dotGit, "info");
    File sparse = new File(info, "sparse-checkout");

    try {
      if (!info.exists()) {
        // The `mkdirs` result is only logged. If creation failed, the write below throws and
        // becomes `GitException`.
        boolean mkdirs = info.mkdirs();
        log.info("Created .git/info directory as it did not exist. Result: {}", mkdirs);
      }
      // The default write options create or truncate the file, so earlier patterns are replaced.
      Files.write(sparse.toPath(), SPARSE_CHECKOUT_FILES, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new GitException("Unable to write sparse checkout file", e);
    }
  }

  private ProcessResult runCommand(final File target, List<String> command) throws GitException {
    // The default accepts only exit code 0.
    return runCommand(target, command, Collections.singletonList(EXIT_CODE_SUCCESS));
  }

  private ProcessResult runCommand(final File target, List<String> command, List<Integer> exitValues)
      throws GitException
  {
    // Each command gets its own helper file, which the finally block deletes whether the command
    // succeeds or fails.
    File credentialFile = writeCredentialFile();
    Map<String, String> environment = new HashMap<>();
    environment.put("GIT_TOKEN", new String(token));
    environment.put("GIT_USERNAME", username);
    //Prevent interactive prompts
    environment.put("GIT_TERMINAL_PROMPT", "0");
    //Ensure git doesn't fallback to other commands
    environment.put("GIT_ASKPASS", credentialFile.getAbsolutePath());
    // `GIT_ASKPASS` and `SSH_ASKPASS` point at the same script.
    environment.put("SSH_ASKPASS", credentialFile.getAbsolutePath());
    // On Windows the command is prefixed with `cmd.exe /c`.
    List<String> commandWithExecutable = NativeGitUtils.createCommandList(gitExecutable, command);
    String commandMsg = String.join(" ", commandWithExecutable);
    // The random id links the COMMAND, OUTPUT and OUTPUT ERROR log lines of one run.
    String execId = UUID.randomUUID().toString();
    log.trace("COMMAND ({}): {}", execId, commandMsg);
    try {
      // Exit codes outside `exitValues` raise `InvalidExitValueException`. Timeouts and I/O errors
      // reach the generic catch.
      ProcessResult processResult = new ProcessExecutor()
          .command(commandWithExecutable)
          .directory(target)
          .environment(environment)
          .timeout(this.timeout, TimeUnit.SECONDS)
          .setMessageLogger(nativeGitLogger)
          .exitValues(exitValues.stream().mapToInt(i -> i).toArray())
          .readOutput(true)
          .execute();
      // Output is trimmed only for the log, and the returned result is unchanged.
      if (log.isTraceEnabled()) {
        String output = processResult.outputUTF8().trim();
        log.trace("OUTPUT ({}): {}", execId, (output.isEmpty() ? "<no output>" : output));
      }
      return processResult;
    }
    catch (InvalidExitValueException e) {
      // The failing process output is logged at error level before the exception is wrapped.
      log.error("OUTPUT ERROR ({}): {}", execId, e.getResult().outputUTF8().trim());
      throw cleanGitException(
          String.format("Invalid exit code executing command '%s' in path '%s'.", commandMsg,
              target.getAbsolutePath()), e
      );
    }
    catch (Exception e) {
      throw cleanGitException(
          String.format("Failed to run command '%s' in path '%s'.", commandMsg, target.getAbsolutePath()), e
      );
    }
    finally {
      // The `delete()` result is ignored.
      credentialFile.delete();
    }
  }

  /**
   * Redacts the exception's message and writes it back into the private `detailMessage` field, so
   * the wrapped cause prints the redacted text. If reflection is refused, for example by module
   * access rules, the cause is replaced by a `RuntimeException` carrying the original type name,
   * the redacted message and the original stack trace.
   */
  private GitException cleanGitException(String message, Exception e) {
    String newMessage = redactToken(e.getMessage());
    try {
      Field f = Throwable.class.getDeclaredField("detailMessage");
      f.setAccessible(true);
      f.set(e, newMessage);
    }
    catch (NoSuchFieldException | IllegalAccessException | InaccessibleObjectException e1) {
      // if there was a problem with making the field accessible then we will wrap our existing
      // exception in a runtime exception and report its type, message, and stacktrace so that we have
      // some idea of which exception occurred when doing error reporting
      String error =
          "An exception occurred but the git token was unable to be redacted so the exception has been suppressed\n" +
              "The original exception type was: " + e.getClass().getName() + "\n" +
              "The original exception message (with token redacted) was: " + newMessage + "\n" +
              "The original exception stacktrace was: ";
      RuntimeException rte = new RuntimeException(error);
      rte.setStackTrace(e.getStackTrace());
      return new GitException(message, rte);
    }
    return new GitException(message, e);
  }

  private File writeCredentialFile() throws GitException {
    try {
      // The `.bat` suffix on Windows lets `cmd` run the script. Elsewhere `.sh` is used.
      File tempFile = File.createTempFile("nexus-iq-git-helper", NativeGitUtils.IS_OS_WINDOWS ? ".bat" : ".sh");
      // A null or empty username selects the token-only script. Otherwise the prompt-matching
      // script is chosen.
      List<String> askpassContents = StringUtils.isEmpty(username) ? (NativeGitUtils.IS_OS_WINDOWS
          ? WINDOWS_TOKEN_CREDENTIAL_CONTENTS
          : NIX_TOKEN_CREDENTIAL_CONTENTS)
          : NativeGitUtils.IS_OS_WINDOWS ? WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS
              : NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS;
      Files.write(tempFile.toPath(), askpassContents, StandardCharsets.UTF_8);
      // The `setExecutable` result is ignored.
      tempFile.setExecutable(true);
      return tempFile;
    }
    catch (IOException e) {
      throw new GitException("Unable to write Git Credential helper file", e);
    }
  }

  private String validateGitExecutable(final String gitExecutable) {
    File git = new File(Objects.requireNonNull(gitExecutable));
    // A path ending in `git.exe` is accepted only if the file exists, and a name like `gitx` is
    // always rejected.
    boolean valid = SUPPORTED_GIT_NAMES.contains(git.getName()) && git.exists();
    if (!valid) {
      throw new IllegalArgumentException("gitExecutable must exist and be named 'git' or 'git.exe'. This value is " +
          "not valid: " + gitExecutable);
    }

    return gitExecutable;
  }

  private static String validateNotOption(final String value, final String name) {
    // Null is returned unchanged. Only the first character is checked, so `-b` is rejected but
    // `feature/-x` passes.
    if (value != null && value.startsWith("-")) {
      throw new IllegalArgumentException(name + " must not start with '-': " + value);
    }
    return value;
  }

  private static String redactToken(String message) {
    // Non-greedy up to the first comma or closing brace. For example `{GIT_TOKEN=abc,
    // GIT_USERNAME=bob}` becomes `{GIT_TOKEN=<redacted>, GIT_USERNAME=bob}`.
    return message.replaceAll("(GIT_TOKEN=).*?([,}])", "$1<redacted>$2");
  }

  /**
   * Message logger that redacts the git token from the logged format before delegating to the debug logger.
   */
  static class NativeGitMessageLogger
      implements MessageLogger
  {
    MessageLogger logger = MessageLoggers.DEBUG;

    @Override
    public void message (Logger log, String format, Object... arguments) {
      // Only the format string goes through `redactToken`. The arguments are passed on as they
      // are.
      logger.message(log, redactToken(format), arguments);
    }
  }
}
