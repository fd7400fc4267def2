package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * An ItemGroup of a .csproj file. A list is null when the group has no item of its kind.
 */
public class ItemGroup {
  private List<PackageReference> packageReferences;

  private List<Reference> references;

  private List<COMReference> comReferences;

  public List<PackageReference> getPackageReferences() {
    return packageReferences;
  }

  public List<Reference> getReferences() {
    return references;
  }

  public List<COMReference> getComReferences() {
    return comReferences;
  }
}
