/*
 * Writes one evaluation's summary as pretty-printed JSON to a file: four header fields from the
 * application, the receipt and the policy action, followed by every top-level member that Gson
 * produces for the result. The Configuration is used only for its server URL, which turns the
 * receipt's relative report URL into a full one.
 */
package com.telralix.insight.brain.client;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.insight.client.utils.HttpClientUtils.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Works with an application's scans.
 */
public class ScanClient
{
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  private final Configuration configuration;

  private final String applicationId;

  public ScanClient(final Configuration configuration, final String applicationId) {
    this.configuration = configuration;
    this.applicationId = applicationId;
  }

  /**
   * Writes an evaluation to the file as JSON: application, scan id, report URL, policy action, then the result's
   * counts and alerts.
   */
  public void saveResultData(final File file, final ScanReceipt receipt, final PolicyEvaluationResult result,
                             final String policyAction) throws IOException
  {
    // Gson's JsonObject keeps insertion order, so the header fields come out first in the file.
    final JsonObject json = new JsonObject();
    json.addProperty("applicationId", applicationId);
    json.addProperty("scanId", receipt.getScanId());
    json.addProperty("reportUrl", receipt.resolveReportUrl(configuration.getServerUrl()));
    json.addProperty("policyAction", policyAction);
    // Copies the result's counts and alerts member by member, so they sit at the top level beside
    // the header fields rather than nested under one key.
    for (Map.Entry<String, JsonElement> member : GSON.toJsonTree(result).getAsJsonObject().entrySet()) {
      json.add(member.getKey(), member.getValue());
    }

    // The absolute form gives a relative name such as result.json the working folder as its
    // parent; only a root path has none.
    if (file.getAbsoluteFile().getParentFile() != null) {
      Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
    }
    // With no open options, the writer creates the file or truncates an existing one, so earlier
    // content is replaced.
    try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      GSON.toJson(json, writer);
    }
  }
}
