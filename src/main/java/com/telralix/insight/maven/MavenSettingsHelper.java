package com.telralix.insight.maven;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcher;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcherException;

/**
 * Reads proxies and credentials from the Maven settings.
 */
public final class MavenSettingsHelper
{
  private MavenSettingsHelper() {
  }

  /**
   * The first active proxy for the URL's protocol whose non-proxy hosts ({@code |}-separated, {@code *} as
   * wildcard, case-insensitive) do not match the URL's host; null when there is none.
   */
  public static Proxy selectProxy(final Settings settings, final String url) throws MalformedURLException {
    final URL parsed = new URL(url);
    for (Proxy proxy : settings.getProxies()) {
      if (proxy.isActive() && parsed.getProtocol().equalsIgnoreCase(proxy.getProtocol())
          && !isNonProxyHost(proxy.getNonProxyHosts(), parsed.getHost())) {
        return proxy;
      }
    }
    return null;
  }

  private static boolean isNonProxyHost(final String nonProxyHosts, final String host) {
    if (nonProxyHosts == null) {
      return false;
    }
    for (String pattern : nonProxyHosts.split("\\|")) {
      final String regex = ("\\Q" + pattern.trim() + "\\E").replace("*", "\\E.*\\Q");
      if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(host).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * A copy of the proxy with its password decrypted.
   */
  public static Proxy decrypt(final SecDispatcher secDispatcher, final Proxy proxy) throws SecDispatcherException {
    final Proxy result = proxy.clone();
    result.setPassword(secDispatcher.decrypt(proxy.getPassword()));
    return result;
  }

  /**
   * A copy of the server with its password decrypted.
   */
  public static Server decrypt(final SecDispatcher secDispatcher, final Server server) throws SecDispatcherException {
    final Server result = server.clone();
    result.setPassword(secDispatcher.decrypt(server.getPassword()));
    return result;
  }
}
