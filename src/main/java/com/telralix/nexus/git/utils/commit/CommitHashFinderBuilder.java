package com.telralix.nexus.git.utils.commit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Builds a {@link CommitHashFinder} from sources tried in the order they are added.
 */
public class CommitHashFinderBuilder
{
  /**
   * The commit variables that common CI servers set: Jenkins, GitHub Actions, GitLab CI, Azure Pipelines,
   * Bitbucket Pipelines, CircleCI, Travis CI.
   */
  private static final List<String> CI_COMMIT_VARIABLES = List.of("GIT_COMMIT", "GITHUB_SHA", "CI_COMMIT_SHA",
      "BUILD_SOURCEVERSION", "BITBUCKET_COMMIT", "CIRCLE_SHA1", "TRAVIS_COMMIT");

  private final List<Supplier<Optional<String>>> sources = new ArrayList<>();

  public CommitHashFinderBuilder withEnvironmentVariableDefault() {
    for (String variable : CI_COMMIT_VARIABLES) {
      sources.add(() -> Optional.ofNullable(System.getenv(variable)).filter(value -> !value.isBlank()));
    }
    return this;
  }

  /**
   * The HEAD commit of the git repository that holds the working directory.
   */
  public CommitHashFinderBuilder withGitRepo() {
    sources.add(() -> {
      FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(new File(System.getProperty("user.dir")));
      if (builder.getGitDir() == null) {
        return Optional.empty();
      }
      try (Repository repository = builder.build()) {
        return Optional.ofNullable(repository.resolve("HEAD")).map(ObjectId::name);
      }
      catch (IOException e) {
        return Optional.empty();
      }
    });
    return this;
  }

  public CommitHashFinder build() {
    return new CommitHashFinder(new ArrayList<>(sources));
  }
}
