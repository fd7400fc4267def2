package com.telralix.insight.brain.client;

/**
 * The server is older than the version this client needs.
 */
public class UnsupportedServerVersionException
    extends Exception
{
  public UnsupportedServerVersionException(final String serverVersion, final String minimumVersion) {
    super(String.format("Server version %s is not supported, version %s or newer is required.", serverVersion,
        minimumVersion));
  }
}
