package com.telralix.insight.scan.file;

/**
 * Unchecked, so that the visitor's handling of runtime errors takes it.
 */
class CannotCalculateChecksumException
    extends RuntimeException
{
  CannotCalculateChecksumException(final String path, final Throwable cause) {
    super("Could not calculate checksum of " + path, cause);
  }
}
