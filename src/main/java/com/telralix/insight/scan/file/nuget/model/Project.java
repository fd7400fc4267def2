package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * The root of a .csproj file; only its item groups are read.
 */
public class Project {
  private List<ItemGroup> itemGroups;

  /**
   * Null when the project has no ItemGroup.
   */
  public List<ItemGroup> getItemGroups() {
    return itemGroups;
  }
}
