package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;

/**
 * Git operations on a local working copy of one remote repository. Each operation returns the
 * 40-hex id of the commit at HEAD afterwards.
 */
public interface GitApi {
  /**
   * Clones the branch into the empty target, or, when target already holds a clone of the same
   * remote, cleans it, checks out the branch and resets it to the remote branch.
   */
  String cloneOrPullRepository(File target, String branch) throws GitException;

  /**
   * Creates the branch at HEAD and checks it out; fails if the branch already exists.
   */
  String branch(File target, String branchName) throws GitException;

  /**
   * Commits the changes of tracked files; fails if there is nothing to commit.
   */
  String commit(File target, String username, String email, String message) throws GitException;

  /**
   * Pushes the current branch to the remote.
   */
  String push(File target) throws GitException;

  /**
   * @return true if the directory has no entries
   */
  default boolean isDirEmpty(final Path directory) throws IOException {
    try (Stream<Path> entries = Files.list(directory)) {
      return !entries.findAny().isPresent();
    }
  }

  /**
   * @throws IllegalArgumentException if the target is not an existing directory
   */
  default void validateTarget(final File target) {
    Validate.isTrue(target != null && target.isDirectory(), "Target must be an existing directory: %s", target);
  }
}
