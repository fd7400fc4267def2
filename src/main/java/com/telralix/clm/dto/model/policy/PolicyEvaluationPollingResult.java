package com.telralix.clm.dto.model.policy;

import com.telralix.clm.dto.model.ScanReceipt;

/**
 * A finished evaluation: the receipt of the submitted scan and the result of its evaluation.
 */
public class PolicyEvaluationPollingResult
{
  private ScanReceipt scanReceipt;

  private PolicyEvaluationResult result;

  public ScanReceipt getScanReceipt() {
    return scanReceipt;
  }

  public PolicyEvaluationResult getResult() {
    return result;
  }
}
