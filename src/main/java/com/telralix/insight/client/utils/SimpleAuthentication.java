package com.telralix.insight.client.utils;

/**
 * A username and password. Used as server authentication without a username, it stands for PKI: the client
 * certificate then comes from the JVM's key store settings.
 */
public class SimpleAuthentication
{
  private String username;

  private String password;

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }
}
