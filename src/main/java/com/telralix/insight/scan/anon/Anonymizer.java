/*
 * Turns a name into the lowercase hex of the SHA-1 digest of its UTF-8 bytes, so equal names
 * always give equal hashes.
 */
package com.telralix.insight.scan.anon;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Replaces names that must not leave the build by their sha1.
 */
public class Anonymizer
{
  public String hash(final String name) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8)));
    }
    catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-1, so this wraps a checked exception that cannot
      // occur in practice.
      throw new IllegalStateException(e);
    }
  }

  public String anonymizeArtifactId(final String artifactId) {
    return hash(artifactId);
  }
}
