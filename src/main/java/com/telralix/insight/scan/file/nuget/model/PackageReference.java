package com.telralix.insight.scan.file.nuget.model;

/**
 * A NuGet package of a .csproj file: {@code <PackageReference Include="Name" Version="1.2.3"/>}. Version,
 * IncludeAssets and ExcludeAssets may each be an attribute or a child element.
 */
public class PackageReference {
  private String include;

  private String version;

  private String includeAssets;

  private String excludeAssets;

  public String getInclude() {
    return include;
  }

  public String getVersion() {
    return version;
  }

  public String getIncludeAssets() {
    return includeAssets;
  }

  public String getExcludeAssets() {
    return excludeAssets;
  }
}
