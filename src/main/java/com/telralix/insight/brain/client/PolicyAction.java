package com.telralix.insight.brain.client;

/**
 * The outcome of an evaluation for the build, from the least to the most severe.
 */
public enum PolicyAction
{
  NONE, WARN, FAIL;

  /**
   * The more severe of this and the other action.
   */
  public PolicyAction combine(final PolicyAction other) {
    return other.compareTo(this) > 0 ? other : this;
  }
}
