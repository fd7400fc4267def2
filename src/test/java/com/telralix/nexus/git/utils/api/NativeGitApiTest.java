package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeGitApiTest {
  static final Function<String, GitApi> NATIVE = url -> new NativeGitApi(url, "t", null);

  @Test
  void clonePullBranchCommitPushSparse(@TempDir Path tmp) throws Exception {
    File one = JGitApiTest.job(NATIVE, tmp);
    assertTrue(new File(one, "pom.xml").isFile());
    assertFalse(new File(one, "README.md").exists());
    assertFalse(new File(one, "src").exists());
  }

  @Test
  void failures(@TempDir Path tmp) throws Exception {
    JGitApiTest.failures(NATIVE, tmp);
  }

  @Test
  void nativeGitAvailable() {
    assertTrue(NativeGitUtils.isNativeGitAvailable("git"));
    assertFalse(NativeGitUtils.isNativeGitAvailable("no-such-git-program"));
  }
}
