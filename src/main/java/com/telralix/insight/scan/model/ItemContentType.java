package com.telralix.insight.scan.model;

/**
 * The kinds of dependency manifest whose processed content a scan item can carry. The format is the package-URL
 * type of the manifest's ecosystem.
 */
public enum ItemContentType
{
  GO_MODULE_FILE("golang"),
  GRADLE_BUILD_FILE("maven"),
  JAVASCRIPT_PACKAGE_JSON_FILE("npm"),
  NPM_PACKAGE_LOCK_FILE("npm"),
  MAVEN_POM_FILE("maven"),
  NUGET_CSPROJ_FILE("nuget"),
  NUGET_PACKAGES_CONFIG_FILE("nuget");

  public final String format;

  ItemContentType(final String format) {
    this.format = format;
  }
}
