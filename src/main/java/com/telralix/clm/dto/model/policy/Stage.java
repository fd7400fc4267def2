package com.telralix.clm.dto.model.policy;

import java.util.Arrays;
import java.util.List;

/**
 * A stage of the development lifecycle that policies are evaluated for.
 */
public class Stage
{
  /**
   * The stage ids the server knows.
   */
  private static final List<String> STAGE_TYPE_IDS =
      Arrays.asList("develop", "source", "build", "stage-release", "release", "operate");

  private final String stageTypeId;

  /**
   * What Maven's configurator creates when no stage is given; validatePreconditions rejects it.
   */
  public Stage() {
    this(null);
  }

  public Stage(final String stageTypeId) {
    this.stageTypeId = stageTypeId;
  }

  public String getStageTypeId() {
    return stageTypeId;
  }

  public static boolean isValidStageTypeId(final String stageTypeId) {
    return STAGE_TYPE_IDS.contains(stageTypeId);
  }
}
