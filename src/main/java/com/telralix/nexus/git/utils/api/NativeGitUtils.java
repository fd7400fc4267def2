package com.telralix.nexus.git.utils.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

public class NativeGitUtils
{
  public static final int DEFAULT_TIMEOUT_IN_SECONDS = 60;

  static final boolean IS_OS_WINDOWS = System.getProperty("os.name").startsWith("Windows");

  private static final Logger log = LoggerFactory.getLogger(NativeGitUtils.class);

  private NativeGitUtils() {
  }

  /**
   * @param gitExecutable the git executable on the system. Can be "git" or "git.exe" for windows.
   * @return true if native git was present and usable, otherwise false
   */
  public static boolean isNativeGitAvailable(String gitExecutable) {
    return isNativeGitAvailable(DEFAULT_TIMEOUT_IN_SECONDS,
        Optional.ofNullable(gitExecutable).orElse(NativeGitApi.GIT_IN_PATH));
  }

  /**
   * @param timeout Timeout for the check to complete.
   * @param gitExecutable the git executable to be checked if present
   *
   * @return true if native git was present and usable, otherwise false
   */
  public static boolean isNativeGitAvailable(final int timeout, String gitExecutable) {
    try {
      exec(timeout, gitExecutable, NativeGitCommands.VERSION.getCommands());
      determineExecPath(timeout, gitExecutable);
      return true;
    }
    catch (InvalidExitValueException e) {
      // a non-zero exit code means git is not usable, so no need to log anything
      return false;
    }
    catch (IOException | InterruptedException | TimeoutException e) {
      log.error("Unable to determine if native git is available", e);
      return false;
    }
  }

  /**
   * Determine git exec path if git is installed and available
   */
  private static void determineExecPath(final int timeout, final String gitExecutable) {
    try {
      exec(timeout, gitExecutable, NativeGitCommands.EXEC_PATH.getCommands());
    }
    catch (InvalidExitValueException e) {
      log.error("Unexpected exit value ascertaining exec path", e);
    }
    catch (IOException | InterruptedException | TimeoutException e) {
      log.error("Unable to determine exec path of git", e);
    }
  }

  /**
   * Execute git with the provided args and log its result
   */
  private static void exec(
      final int timeout, String gitExecutable, final List<String> args
  ) throws IOException, InterruptedException, TimeoutException
  {
    List<String> command = createCommandList(gitExecutable, args);

    ProcessResult result = new ProcessExecutor()
        .command(command)
        .timeout(timeout, TimeUnit.SECONDS)
        .exitValue(0)
        .readOutput(true)
        .execute();
    log.debug("output of '{}': {}", String.join(" ", command), result.outputUTF8().trim());
  }

  static List<String> createCommandList(String gitExecutable, final List<String> args) {
    List<String> command = new ArrayList<>();
    if (IS_OS_WINDOWS) {
      command.addAll(Arrays.asList("cmd.exe", "/c"));
    }

    command.add(gitExecutable != null ? gitExecutable : NativeGitApi.GIT_IN_PATH);
    command.addAll(args);
    return command;
  }
}
