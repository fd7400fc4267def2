package com.telralix.clm.dto.model.policy;

import java.util.ArrayList;
import java.util.List;

/**
 * A policy violation that has actions for the evaluated stage.
 */
public class PolicyAlert
{
  private PolicyFact trigger;

  private List<Action> actions = new ArrayList<>();

  public PolicyFact getTrigger() {
    return trigger;
  }

  public List<Action> getActions() {
    return actions;
  }
}
