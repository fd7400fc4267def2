/*
 * Static helpers for talking to the policy server: building URIs below the server URL, encoding
 * path segments, sending requests and reading 2xx bodies. execute reads the Configuration afresh
 * and builds a new client on each call, so a change to the Configuration applies to the next
 * request. The client is closed once the handler returns, so a handler must read everything it
 * needs from the response before returning.
 */
package com.telralix.insight.client.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests to the policy server as a {@link Configuration} says: basic authentication (sent preemptively)
 * with the server credentials, the proxy with its credentials, and for PKI the client certificate from the JVM's
 * key store settings ({@code javax.net.ssl.keyStore}...).
 */
public final class HttpClientUtils
{
  private static final Logger log = LoggerFactory.getLogger(HttpClientUtils.class);

  private HttpClientUtils() {
  }

  /**
   * The URI of a path of the server API, e.g. {@code api/version}, below the server URL.
   */
  public static URI uri(final Configuration configuration, final String path) {
    final String serverUrl = configuration.getServerUrl();
    return URI.create(serverUrl + (serverUrl.endsWith("/") ? "" : "/") + path);
  }

  /**
   * Encodes one segment of a path.
   */
  public static String segment(final String value) {
    // URLEncoder writes form encoding, where a space becomes "+"; a literal "+" has already become
    // %2B, so the replace turns only spaces into %20, e.g. "my app" becomes "my%20app", and a "/"
    // becomes %2F, keeping the value a single segment.
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * Sends one request and hands the answer to the handler.
   */
  public static <T> T execute(final Configuration configuration, final HttpUriRequest request,
                              final ResponseHandler<? extends T> handler) throws IOException
  {
    // One provider holds both the server's and the proxy's credentials, each under its own host
    // scope.
    final CredentialsProvider credentials = new BasicCredentialsProvider();
    // The system-default SSL context takes its key and trust stores from the javax.net.ssl
    // properties, which is how a PKI client certificate reaches the connection.
    final HttpClientBuilder builder = HttpClients.custom()
        .setSSLContext(SSLContexts.createSystemDefault())
        .setDefaultCredentialsProvider(credentials);
    final HttpClientContext context = HttpClientContext.create();

    final SimpleAuthentication serverAuth = configuration.getServerAuth();
    // A serverAuth without a username means PKI, so no basic credentials are set up.
    if (serverAuth != null && serverAuth.getUsername() != null) {
      // The host, scheme and port come from the server URL, so the credentials are offered only to
      // that host.
      final HttpHost server = URIUtils.extractHost(URI.create(configuration.getServerUrl()));
      credentials.setCredentials(new AuthScope(server),
          new UsernamePasswordCredentials(serverAuth.getUsername(), serverAuth.getPassword()));
      // A BasicScheme cached for the server makes the client send the Authorization header on the
      // first request instead of waiting for a 401 challenge.
      final AuthCache authCache = new BasicAuthCache();
      authCache.put(server, new BasicScheme());
      context.setAuthCache(authCache);
    }

    if (configuration.getProxy() != null) {
      final HttpHost proxy = new HttpHost(configuration.getProxy(), configuration.getProxyPort());
      builder.setProxy(proxy);
      final SimpleAuthentication proxyAuth = configuration.getProxyAuth();
      // The proxy's credentials are not cached as a scheme, so they are sent only after the proxy
      // asks for authentication.
      if (proxyAuth != null) {
        credentials.setCredentials(new AuthScope(proxy),
            new UsernamePasswordCredentials(proxyAuth.getUsername(), proxyAuth.getPassword()));
      }
    }

    // Only the method and URI are logged, never credentials.
    log.debug("{} {}", request.getMethod(), request.getURI());
    try (CloseableHttpClient client = builder.build()) {
      // The handler runs inside the try, before the client is closed.
      return client.execute(request, handler, context);
    }
  }

  /**
   * The body of a 2xx answer; any other answer raises an exception naming its status.
   */
  public static String body(final HttpResponse response) throws IOException {
    final int status = response.getStatusLine().getStatusCode();
    // Any status outside 200-299 is rejected here, including 3xx answers that reach the handler.
    if (status < 200 || status >= 300) {
      throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
    }
    // A missing entity gives "" rather than null, so a null from a handler only ever means a
    // status the caller chose to treat specially.
    return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
  }

  /**
   * Where and how to reach the policy server.
   */
  public static class Configuration
  {
    /**
     * Must be an absolute URL: it is both the base of every URI and the source of the host that
     * server credentials are scoped to.
     */
    private String serverUrl;

    private SimpleAuthentication serverAuth;

    /**
     * A null proxy host means requests go directly to the server and the port and proxy
     * credentials are ignored.
     */
    private String proxy;

    private int proxyPort;

    private SimpleAuthentication proxyAuth;

    public String getServerUrl() {
      return serverUrl;
    }

    public void setServerUrl(final String serverUrl) {
      this.serverUrl = serverUrl;
    }

    public SimpleAuthentication getServerAuth() {
      return serverAuth;
    }

    public void setServerAuth(final SimpleAuthentication serverAuth) {
      this.serverAuth = serverAuth;
    }

    public String getProxy() {
      return proxy;
    }

    public void setProxy(final String proxy) {
      this.proxy = proxy;
    }

    public int getProxyPort() {
      return proxyPort;
    }

    public void setProxyPort(final int proxyPort) {
      this.proxyPort = proxyPort;
    }

    public SimpleAuthentication getProxyAuth() {
      return proxyAuth;
    }

    public void setProxyAuth(final SimpleAuthentication proxyAuth) {
      this.proxyAuth = proxyAuth;
    }
  }
}
