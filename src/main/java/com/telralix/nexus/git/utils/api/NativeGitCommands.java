package com.telralix.nexus.git.utils.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The git command lines run by {@link NativeGitApi} and {@link NativeGitUtils}, without the executable.
 */
public enum NativeGitCommands {
  VERSION("--version"),
  EXEC_PATH("--exec-path"),
  /** Run inside the .git directory, prints true. */
  REPO_EXISTS("rev-parse", "--is-inside-git-dir"),
  /** Exits 0 if the given full ref exists, 128 if not. */
  HEAD_EXISTS("show-ref", "--verify"),
  /** Prints nothing when tracked files are unchanged. */
  GIT_STATUS("status", "--porcelain", "--untracked-files=no"),
  GET_ORIGIN("config", "--get", "remote.origin.url"),
  CLEAN("clean", "-f", "-d"),
  CHECKOUT("checkout"),
  FETCH("fetch", "origin"),
  HARD_RESET("reset", "--hard"),
  CREATE_BRANCH_AND_CHECKOUT("checkout", "-b"),
  /** Prints the HEAD commit id without a trailing newline. */
  HEAD_REF("log", "-1", "--pretty=format:%H"),
  /** Followed by branch, url and target directory. */
  CLONE("clone", "--depth", "1", "--no-checkout", "--single-branch", "--branch"),
  SPARSE_CHECKOUT("config", "core.sparseCheckout", "true"),
  CONFIG_LOCAL("config", "--local"),
  /** Commits changes of tracked files. */
  COMMIT("commit", "-a"),
  /** Pushes the current branch to the branch of the same name, which need not exist yet. */
  PUSH("push", "origin", "HEAD");

  private final List<String> commands;

  NativeGitCommands(final String... commands) {
    this.commands = Collections.unmodifiableList(Arrays.asList(commands));
  }

  public List<String> getCommands() {
    return commands;
  }

  /**
   * @return a new list of this command followed by the arguments
   */
  public List<String> with(final String... args) {
    List<String> result = new ArrayList<>(commands);
    result.addAll(Arrays.asList(args));
    return result;
  }
}
