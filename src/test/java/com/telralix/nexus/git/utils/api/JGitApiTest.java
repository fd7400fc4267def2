package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JGitApiTest {
  static final Function<String, GitApi> JGIT = url -> new JGitApi(url, "t");

  @Test
  void clonePullBranchCommitPush(@TempDir Path tmp) throws Exception {
    job(JGIT, tmp);
  }

  @Test
  void failures(@TempDir Path tmp) throws Exception {
    failures(JGIT, tmp);
  }

  /** A bare repository with branch main holding pom.xml, README.md and src/x.txt; returns its path. */
  static String remote(Path tmp) throws Exception {
    Path w = Files.createDirectories(tmp.resolve("w/src")).getParent();
    for (String f : new String[]{"pom.xml", "README.md", "src/x.txt"}) {
      Files.writeString(w.resolve(f), f);
    }
    try (Git git = Git.init().setDirectory(w.toFile()).setInitialBranch("main").call()) {
      git.add().addFilepattern(".").call();
      git.commit().setAuthor("a", "a@b").setCommitter("a", "a@b").setSign(false).setMessage("i").call();
    }
    String url = tmp.resolve("r.git").toString();
    Git.cloneRepository().setBare(true).setURI(w.toString()).setDirectory(new File(url)).call().close();
    return url;
  }

  static String ref(String url, String branch) throws Exception {
    try (Git git = Git.open(new File(url))) {
      return git.getRepository().resolve("refs/heads/" + branch).name();
    }
  }

  static File dir(Path tmp, String name) throws Exception {
    return Files.createDirectory(tmp.resolve(name)).toFile();
  }

  static String edit(GitApi api, File dir) throws Exception {
    Files.writeString(dir.toPath().resolve("pom.xml"), dir.getName());
    return api.commit(dir, "n", "n@e", "m");
  }

  /** Runs the job and returns the first clone. */
  static File job(Function<String, GitApi> mk, Path tmp) throws Exception {
    String url = remote(tmp);
    GitApi api = mk.apply(url);
    File one = dir(tmp, "one");
    File two = dir(tmp, "two");
    assertEquals(ref(url, "main"), api.cloneOrPullRepository(one, "main"));
    api.cloneOrPullRepository(two, "main");
    String main = edit(api, two);
    assertEquals(main, api.push(two));
    assertEquals(main, ref(url, "main"));

    assertEquals(main, api.cloneOrPullRepository(one, "main"));
    assertEquals(main, api.branch(one, "f"));
    String f = edit(api, one);
    assertEquals(f, api.push(one));
    assertEquals(f, ref(url, "f"));
    assertEquals(main, ref(url, "main"));
    return one;
  }

  static void failures(Function<String, GitApi> mk, Path tmp) throws Exception {
    String url = remote(tmp);
    GitApi api = mk.apply(url);
    File one = dir(tmp, "one");
    api.cloneOrPullRepository(one, "main");
    File full = dir(tmp, "full");
    Files.writeString(full.toPath().resolve("a"), "a");
    assertThrows(IllegalStateException.class, () -> api.cloneOrPullRepository(full, "main"));
    assertThrows(GitException.class, () -> api.cloneOrPullRepository(dir(tmp, "x"), "nope"));
    assertThrows(GitException.class, () -> api.branch(one, "main"));
    assertThrows(GitException.class, () -> api.commit(one, "n", "n@e", "m"));
    GitApi other = mk.apply(url + "x");
    assertThrows(IllegalArgumentException.class, () -> other.cloneOrPullRepository(one, "main"));
  }
}
