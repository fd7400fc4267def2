/*
 * Submits a scan file for evaluation against one application and stage, then polls that evaluation
 * until the server answers with anything but 202 Accepted, and parses that answer as the result.
 * Every request goes through HttpClientUtils.execute with the shared Configuration, so each submit
 * and each poll builds and closes its own HTTP client. The loop ends only on a result, on a
 * failing request or status, or on an interrupt.
 */
package com.telralix.insight.brain.client;

import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.Stage;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.HttpClientUtils.Configuration;
import com.telralix.insight.scan.model.ClientScanResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

/**
 * Has the server evaluate an application's policies on a scan.
 */
public class PolicyClient
{
  private static final long POLL_INTERVAL_MILLIS = 500;

  private static final Gson GSON = new Gson();

  private final Configuration configuration;

  private final String applicationId;

  public PolicyClient(final Configuration configuration, final String applicationId) {
    this.configuration = configuration;
    this.applicationId = applicationId;
  }

  /**
   * Submits the scan file for the stage, then asks for the result at a fixed interval until it is ready.
   */
  public PolicyEvaluationPollingResult evaluateCI(final ClientScanResult scanResult, final Stage stage)
      throws IOException
  {
    // Both ids are path-encoded by segment, so a space or slash cannot break the URL; thirdParty
    // is the boolean's text, "true" or "false".
    final HttpPost submit = new HttpPost(HttpClientUtils.uri(configuration,
        "api/applications/" + HttpClientUtils.segment(applicationId) + "/evaluations?stage="
            + HttpClientUtils.segment(stage.getStageTypeId()) + "&thirdParty=" + scanResult.hasThirdPartyScanContent()));
    submit.setEntity(new FileEntity(scanResult.getScanFile(), ContentType.APPLICATION_OCTET_STREAM));
    // body throws unless the answer is 2xx; a JSON answer without a scanId member gives null from
    // get and so a NullPointerException here.
    final String scanId = GSON.fromJson(HttpClientUtils.execute(configuration, submit, HttpClientUtils::body),
        JsonObject.class).get("scanId").getAsString();

    // Built once and reused by every poll.
    final URI status = HttpClientUtils.uri(configuration, "api/evaluations/" + HttpClientUtils.segment(scanId));
    while (true) {
      // 202 Accepted: not evaluated yet
      final String json = HttpClientUtils.execute(configuration, new HttpGet(status),
          r -> r.getStatusLine().getStatusCode() == HttpStatus.SC_ACCEPTED ? null : HttpClientUtils.body(r));
      // The handler turns 202 into null, so null means not ready yet; any other 2xx body is the
      // result, and any other status has already thrown through body.
      if (json != null) {
        return GSON.fromJson(json, PolicyEvaluationPollingResult.class);
      }
      try {
        Thread.sleep(POLL_INTERVAL_MILLIS);
      }
      catch (InterruptedException e) {
        // Restores the interrupt flag that catching cleared, so callers still see it, while the
        // InterruptedIOException keeps the method within its IOException signature.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Interrupted while waiting for the evaluation of scan " + scanId);
      }
    }
  }
}
