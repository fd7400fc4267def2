/*
 * Runs clone, pull, branch, commit and push against one remote URL with JGit, authenticating every
 * network step with credentials fixed at construction. cloneOrPullRepository is the entry point
 * for a working directory: it clones into an empty directory, or, when target/.git exists, checks
 * that the origin URL matches and forces the tree to the remote branch. branch, commit and push
 * need that repository to exist already, and each opens its own handles and closes them before
 * returning. The Git operations each return a commit hash.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link GitApi} implementation backed by JGit.
 */
public class JGitApi
    implements GitApi
{
  private static final Logger log = LoggerFactory.getLogger(JGitApi.class);

  /**
   * Clone and pull timeout handed to JGit, which counts it in seconds; the shorter constructors
   * use 300.
   */
  private final int timeout;

  private final String repositoryUrl;

  private final CredentialsProvider credentialsProvider;

  static final String OAUTH2_USER = "oauth2";

  public JGitApi(final int timeout, final String repositoryUrl, final String token, final String username) {
    this.timeout = timeout;
    this.repositoryUrl = Validate.notEmpty(repositoryUrl, "Repository url is required");
    // The token is only checked here; it becomes the password of the credentials built below.
    Validate.notEmpty(token, "Token is required");

    if (StringUtils.isNotEmpty(username)) {
      log.debug("Username '{}' was detected, using username/password authentication for {}", username, repositoryUrl);
      this.credentialsProvider = new UsernamePasswordCredentialsProvider(username, token);
    }
    else {
      // Without a username, the token is sent as the password with the fixed user name oauth2.
      log.debug("No username was detected, using OAuth token authentication for {}", repositoryUrl);
      this.credentialsProvider = new UsernamePasswordCredentialsProvider(OAUTH2_USER, token);
    }
  }

  public JGitApi(final String repositoryUrl, final String token, final String username) {
    this(300, repositoryUrl, token, username);
  }

  public JGitApi(final String repositoryUrl, final String token) {
    this(300, repositoryUrl, token, null);
  }

  @Override
  public String cloneOrPullRepository(final File target, final String branch) throws GitException {
    validateTarget(target);
    Validate.notEmpty(branch, "Branch is required");

    // The repository opened here is closed by the try block once the pull finishes.
    Optional<Repository> existingRepository = findRepository(target);
    if (existingRepository.isPresent()) {
      try (Repository repository = existingRepository.get()) {
        return cleanResetAndPull(repository, branch);
      }
    }
    else {
      return cloneRepo(target, branch);
    }
  }

  @Override
  public String branch(final File target, final String branchName) throws GitException {

    // Git.open builds a second handle on the same directory, and both handles are closed on exit.
    try (Repository repository = findExistingRepository(target);
         Git git = Git.open(repository.getDirectory())) {
      if (branchExists(branchName, git)) {
        throw new GitException("Branch already exists: " + branchName);
      }

      // The new branch starts at the current HEAD and is checked out, so the returned hash is that
      // HEAD commit.
      Ref ref = git.checkout().setName(branchName).setCreateBranch(true).call();
      return ref.getObjectId().name();
    }
    catch (IOException | GitAPIException ex) {
      throw new GitException("Failed to create branch: " + branchName, ex);
    }
  }

  @Override
  public String commit(final File target,
                       final String username,
                       final String email,
                       final String message) throws GitException
  {
    try (Repository repository = findExistingRepository(target);
         Git git = Git.open(repository.getDirectory())) {
      // setAll stages modified and deleted tracked files but not new untracked ones. With
      // allowEmpty false, a commit with no changes fails and is reported as Failed commit.
      RevCommit commit = git.commit()
          .setAll(true)
          .setAllowEmpty(false)
          .setAuthor(username, email)
          .setCommitter(username, email)
          .setSign(false)
          .setMessage(message)
          .call();

      return commit.name();
    }
    catch (IOException | GitAPIException ex) {
      throw new GitException("Failed commit", ex);
    }
  }

  @Override
  public String push(final File target) throws GitException {
    try (Repository repository = findExistingRepository(target);
         Git git = Git.open(repository.getDirectory())) {
      Iterable<PushResult> push = git.push().setCredentialsProvider(credentialsProvider).call();

      // Check to see if the push was rejected
      Iterator<PushResult> iterator = push.iterator();
      while (iterator.hasNext()) {
        PushResult result = iterator.next();
        for (RemoteRefUpdate update : result.getRemoteUpdates()) {
          RemoteRefUpdate.Status status = update.getStatus();

          // Any status other than OK or UP_TO_DATE, such as a rejected non-fast-forward update,
          // aborts the call; updates after the first failing one are not checked.
          if (!RemoteRefUpdate.Status.OK.equals(status) && !RemoteRefUpdate.Status.UP_TO_DATE.equals(status)) {
            throw new GitException("Failed to push with status: " + status);
          }
        }
      }

      return git.getRepository().findRef("HEAD").getObjectId().name();
    }
    catch (IOException | GitAPIException ex) {
      throw new GitException("Failed push", ex);
    }
  }

  /**
   * Clone the repository at the specified branch into the target.
   *
   * @param target The target directory to clone the repo to.
   * @param branch The branch to clone
   * @return the hash of the cloned head
   */
  private String cloneRepo(final File target, final String branch) throws GitException {
    // A non-empty directory without a .git folder is refused with IllegalStateException rather
    // than GitException.
    if (!isDirEmpty(target.toPath())) {
      throw new IllegalStateException("Target directory for new clone is not empty: " + target.getAbsolutePath());
    }

    try (Git git = Git.cloneRepository()
        .setURI(repositoryUrl)
        .setCredentialsProvider(credentialsProvider)
        .setBranch(branch)
        .setCloneAllBranches(false)
        .setDirectory(target)
        .setTimeout(timeout)
        .call()) {

      // The branch is looked up among the local and remote-tracking branches of the fresh clone.
      if (!branchExists(branch, git)) {
        throw new GitException("Branch '" + branch + "' does not exist");
      }

      return getHeadRef(git);
    }
    catch (IOException | GitAPIException ex) {
      throw new GitException("Unable to clone from repoUrl '" + repositoryUrl + "' with branch '" + branch + "'", ex);
    }
  }

  /**
   * The steps run in this order: clean deletes untracked files and directories, checkout switches
   * to the branch, fetch and pull bring in remote commits, and the hard reset to origin/branch
   * discards any local commits or edits so the tree matches the remote exactly.
   */
  private String cleanResetAndPull(final Repository repository, final String branch) throws GitException {
    validateRepository(repository);

    try (Git git = Git.open(repository.getDirectory())) {
      git.clean().setCleanDirectories(true).call();
      git.checkout().setName(branch).call();
      git.fetch().setCredentialsProvider(credentialsProvider).call();
      git.pull().setCredentialsProvider(credentialsProvider).setTimeout(timeout).call();
      git.reset().setMode(ResetCommand.ResetType.HARD).setRef("origin/" + branch).call();

      return git.getRepository().findRef("HEAD").getObjectId().name();
    }
    catch (IOException | GitAPIException ex) {
      throw new GitException("Failed to reset and pull in directory: " + repository.getDirectory(), ex);
    }
  }

  private void validateRepository(final Repository repository) {
    // The URLs are compared as plain strings, so the same remote written with and without a
    // trailing .git counts as different, and Validate.isTrue throws IllegalArgumentException.
    String remoteUrl = repository.getConfig().getString("remote", "origin", "url");
    Validate.isTrue(repositoryUrl.equals(remoteUrl),
        "This repository is configured for a different remote url: %s than the one specified: %s",
        remoteUrl, repositoryUrl);
  }

  private Repository findExistingRepository(final File target) {
    return findRepository(target).orElseThrow(
        () -> new IllegalStateException("No repository present in target directory: " + target.getAbsolutePath()));
  }

  private Optional<Repository> findRepository(final File target) {
    try {
      FileRepositoryBuilder fileRepositoryBuilder = new FileRepositoryBuilder();
      // setMustExist makes build throw when target/.git is not a repository, which turns into an
      // empty Optional. The caller owns any Repository returned and must close it.
      Repository repository = fileRepositoryBuilder.setGitDir(new File(target, ".git"))
          .setMustExist(true)
          .build();
      return Optional.of(repository);
    }
    catch (IOException ex) {
      return Optional.empty();
    }
  }

  private String getHeadRef(Git git) throws IOException {
    return git.getRepository().findRef("HEAD").getObjectId().name();
  }

  private boolean branchExists(final String branchName, final Git git) throws GitAPIException {
    return git.branchList()
        .setListMode(ListBranchCommand.ListMode.ALL)
        .call().stream().anyMatch(ref -> {
          // Only the local prefix is stripped, so refs/heads/main matches main while
          // refs/remotes/origin/main never does; a branch that exists only on the remote is not
          // counted.
          final String name = ref.getName().replaceAll("refs/heads/", "");
          return name.equals(branchName);
        });
  }

  @Override
  public boolean isDirEmpty(final Path directory) {
    try {
      // An I/O error while listing the directory is logged and treated as not empty, so a clone
      // into that directory is refused.
      return GitApi.super.isDirEmpty(directory);
    }
    catch (IOException ex) {
      log.error("Failed to test if directory was empty: {}", directory, ex);
      return false;
    }
  }
}
