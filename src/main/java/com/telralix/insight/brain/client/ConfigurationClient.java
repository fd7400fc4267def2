package com.telralix.insight.brain.client;

import com.telralix.clm.dto.model.ProprietaryConfig;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.HttpClientUtils.Configuration;

import java.io.IOException;
import java.net.URI;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Reads the server's version and an application's settings, and creates the application when it is missing.
 */
public class ConfigurationClient
{
  private static final Gson GSON = new Gson();

  private final Configuration configuration;

  public ConfigurationClient(final Configuration configuration) {
    this.configuration = configuration;
  }

  /**
   * @throws UnsupportedServerVersionException when the server is older than the minimum version
   */
  public void validateServerVersion(final String minimumVersion)
      throws IOException, UnsupportedServerVersionException
  {
    final String json = HttpClientUtils.execute(configuration,
        new HttpGet(HttpClientUtils.uri(configuration, "api/version")), HttpClientUtils::body);
    final String serverVersion = GSON.fromJson(json, JsonObject.class).get("version").getAsString();
    if (compareVersions(serverVersion, minimumVersion) < 0) {
      throw new UnsupportedServerVersionException(serverVersion, minimumVersion);
    }
  }

  /**
   * @return true when the application exists or was created, false when it does not exist and the user may not
   * create it
   */
  public boolean verifyOrCreateApplication(final String applicationId) throws IOException {
    final URI uri = applicationUri(applicationId, "");
    if (HttpClientUtils.execute(configuration, new HttpGet(uri), r -> bodyUnless(r, HttpStatus.SC_NOT_FOUND)) != null) {
      return true;
    }
    return HttpClientUtils.execute(configuration, new HttpPost(uri), r -> bodyUnless(r, HttpStatus.SC_FORBIDDEN)) != null;
  }

  public ProprietaryConfig getProprietaryConfigForApplicationEvaluation(final String applicationId) throws IOException {
    final String json = HttpClientUtils.execute(configuration, new HttpGet(applicationUri(applicationId, "/proprietary")),
        HttpClientUtils::body);
    return GSON.fromJson(json, ProprietaryConfig.class);
  }

  private URI applicationUri(final String applicationId, final String suffix) {
    return HttpClientUtils.uri(configuration, "api/applications/" + HttpClientUtils.segment(applicationId) + suffix);
  }

  /**
   * Null when the answer has the given status, else the body of a 2xx answer.
   */
  private static String bodyUnless(final HttpResponse response, final int status) throws IOException {
    return response.getStatusLine().getStatusCode() == status ? null : HttpClientUtils.body(response);
  }

  /**
   * Compares dotted versions number by number; a missing number counts as 0 and a number's non-digit tail
   * (e.g. {@code -SNAPSHOT}) is ignored.
   */
  private static int compareVersions(final String left, final String right) {
    final String[] l = left.split("\\.");
    final String[] r = right.split("\\.");
    for (int i = 0; i < Math.max(l.length, r.length); i++) {
      final int diff = Integer.compare(number(l, i), number(r, i));
      if (diff != 0) {
        return diff;
      }
    }
    return 0;
  }

  private static int number(final String[] parts, final int index) {
    final String digits = index < parts.length ? parts[index].replaceFirst("^(\\d*).*$", "$1") : "";
    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
  }
}
