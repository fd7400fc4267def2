package com.telralix.nexus.git.utils.commit;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Finds the commit hash of the build, from the first source that has one.
 */
public class CommitHashFinder
{
  private final List<Supplier<Optional<String>>> sources;

  CommitHashFinder(final List<Supplier<Optional<String>>> sources) {
    this.sources = sources;
  }

  public Optional<String> tryGetCommitHash() {
    for (Supplier<Optional<String>> source : sources) {
      Optional<String> hash = source.get();
      if (hash.isPresent()) {
        return hash;
      }
    }
    return Optional.empty();
  }
}
