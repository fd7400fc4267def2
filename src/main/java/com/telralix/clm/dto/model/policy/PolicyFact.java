package com.telralix.clm.dto.model.policy;

/**
 * A violated policy and the component that violated it.
 */
public class PolicyFact
{
  private String policyName;

  private int threatLevel;

  /**
   * The component's Maven id (groupId:artifactId:version), null when it has none.
   */
  private String componentId;

  private String sha1;

  /**
   * As shown in the build log, e.g. {@code policy 'Security-High' (threat level 9) on component org.foo:bar:1.0}.
   */
  @Override
  public String toString() {
    return "policy '" + policyName + "' (threat level " + threatLevel + ") on component "
        + (componentId != null ? componentId : "with sha1 " + sha1);
  }
}
