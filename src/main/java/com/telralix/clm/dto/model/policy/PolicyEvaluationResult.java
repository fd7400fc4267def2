package com.telralix.clm.dto.model.policy;

import java.util.ArrayList;
import java.util.List;

/**
 * The alerts of an evaluation, and its components and open violations counted by threat level (critical 8-10,
 * severe 4-7, moderate 1-3; a component counts once, at its highest level).
 */
public class PolicyEvaluationResult
{
  private int criticalComponentCount;

  private int severeComponentCount;

  private int moderateComponentCount;

  private int criticalPolicyViolationCount;

  private int severePolicyViolationCount;

  private int moderatePolicyViolationCount;

  private int grandfatheredPolicyViolationCount;

  private List<PolicyAlert> alerts = new ArrayList<>();

  public List<PolicyAlert> getAlerts() {
    return alerts;
  }

  public int getCriticalComponentCount() {
    return criticalComponentCount;
  }

  public int getSevereComponentCount() {
    return severeComponentCount;
  }

  public int getModerateComponentCount() {
    return moderateComponentCount;
  }

  public int getCriticalPolicyViolationCount() {
    return criticalPolicyViolationCount;
  }

  public int getSeverePolicyViolationCount() {
    return severePolicyViolationCount;
  }

  public int getModeratePolicyViolationCount() {
    return moderatePolicyViolationCount;
  }

  public int getGrandfatheredPolicyViolationCount() {
    return grandfatheredPolicyViolationCount;
  }
}
