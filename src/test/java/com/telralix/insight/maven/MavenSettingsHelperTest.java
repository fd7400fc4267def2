/*
 * Checks two static helpers of MavenSettingsHelper through their results: selectProxy, which picks
 * a proxy from Maven settings for a URL, and decrypt, which returns a server or proxy with its
 * password decrypted. The proxy factory builds the Proxy objects both tests use.
 */
package com.telralix.insight.maven;

import static com.telralix.insight.maven.MavenSettingsHelper.decrypt;
import static com.telralix.insight.maven.MavenSettingsHelper.selectProxy;
import static org.junit.jupiter.api.Assertions.*;

import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.plexus.components.cipher.DefaultPlexusCipher;
import org.sonatype.plexus.components.sec.dispatcher.DefaultSecDispatcher;

class MavenSettingsHelperTest
{
  /**
   * Sets only the four fields these tests vary; every other Proxy field keeps its Maven default.
   */
  private static Proxy proxy(String id, boolean active, String protocol, String nonProxyHosts) {
    Proxy proxy = new Proxy();
    proxy.setId(id);
    proxy.setActive(active);
    proxy.setProtocol(protocol);
    proxy.setNonProxyHosts(nonProxyHosts);
    return proxy;
  }

  @Test
  void selectsActiveProxyOfProtocolUnlessHostIsExcluded() throws Exception {
    Settings settings = new Settings();
    // The inactive http proxy comes first, so expecting "web" for an http URL shows inactive
    // entries are passed over rather than taken by order.
    settings.addProxy(proxy("off", false, "http", null));
    settings.addProxy(proxy("tls", true, "https", null));
    settings.addProxy(proxy("web", true, "http", "localhost|*.Corp.example"));
    assertEquals("web", selectProxy(settings, "http://policy.example.com:8070").getId());
    // An https URL gets "tls", the one active https proxy, not the http proxy "web".
    assertEquals("tls", selectProxy(settings, "https://policy.example.com").getId());
    // The host policy.corp.EXAMPLE matches the exclusion *.Corp.example despite the different
    // case, so no proxy is expected.
    assertNull(selectProxy(settings, "http://policy.corp.EXAMPLE/"));
    assertNull(selectProxy(settings, "http://localhost:8070"));
    // A URL without a scheme is expected to fail with MalformedURLException rather than give null.
    assertThrows(MalformedURLException.class, () -> selectProxy(settings, "policy.example.com"));
  }

  @Test
  void decryptsCopiesWithMasterPasswordOfSecurityFile(@TempDir Path dir) throws Exception {
    DefaultPlexusCipher cipher = new DefaultPlexusCipher();
    Path security = dir.resolve("settings-security.xml");
    // The master password "m" is stored encrypted under "settings.security", the fixed key Maven
    // uses for the master password.
    Files.writeString(security, "<settingsSecurity><master>" + cipher.encryptAndDecorate("m", "settings.security")
        + "</master></settingsSecurity>");
    // The dispatcher reads its master password from the temporary security file.
    DefaultSecDispatcher dispatcher = new DefaultSecDispatcher(cipher, Map.of(), security.toString());
    Server server = new Server();
    // The server password is encrypted with the master password "m", and the proxy gets the same
    // encrypted value.
    server.setPassword(cipher.encryptAndDecorate("secret", "m"));
    Proxy proxy = proxy("p", true, "http", null);
    proxy.setPassword(server.getPassword());

    assertEquals("secret", decrypt(dispatcher, server).getPassword());
    assertEquals("secret", decrypt(dispatcher, proxy).getPassword());
    // The server still holds the encrypted value, so decrypt is expected to return a copy rather
    // than change its argument.
    assertNotEquals("secret", server.getPassword());
  }
}
