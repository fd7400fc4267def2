package com.telralix.insight.scan.hash;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Computes several digests of a stream in one pass.
 */
public class Digester
{
  /**
   * @param algorithms JDK digest names, such as {@code SHA-1} or {@code SHA-256}
   * @return the lower-case hex digests by algorithm name, in the order given
   */
  public Map<String, String> digest(final InputStream in, final Collection<String> algorithms) throws IOException {
    Map<String, MessageDigest> digests = new LinkedHashMap<>();
    for (String algorithm : algorithms) {
      try {
        digests.put(algorithm, MessageDigest.getInstance(algorithm));
      }
      catch (NoSuchAlgorithmException e) {
        throw new IllegalArgumentException("Unknown hash type " + algorithm, e);
      }
    }

    byte[] buffer = new byte[65536];
    for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
      for (MessageDigest digest : digests.values()) {
        digest.update(buffer, 0, read);
      }
    }

    Map<String, String> result = new LinkedHashMap<>();
    digests.forEach((algorithm, digest) -> result.put(algorithm, HexFormat.of().formatHex(digest.digest())));
    return result;
  }
}
