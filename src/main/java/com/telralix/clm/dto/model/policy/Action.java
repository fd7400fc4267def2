package com.telralix.clm.dto.model.policy;

/**
 * An action a policy takes at a stage, such as {@code fail} or {@code warn}.
 */
public class Action
{
  private String actionTypeId;

  public String getActionTypeId() {
    return actionTypeId;
  }
}
