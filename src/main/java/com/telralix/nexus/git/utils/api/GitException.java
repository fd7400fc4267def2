package com.telralix.nexus.git.utils.api;

/**
 * Checked exception for a failed git operation.
 */
public class GitException extends Exception {
  public GitException(final String message) {
    super(message);
  }

  public GitException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
