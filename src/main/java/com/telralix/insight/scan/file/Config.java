/*
 * Reads the scan's Properties once, at construction, into final fields the file scanner consults.
 * Each glob list becomes its own Selector, and the proprietary packages and regexes are merged
 * into one Selector. Boolean settings that are missing or not "true" read as false, while maxDepth
 * and maxSymlinkDepth must be present and integral, so the defaults must have been loaded before
 * this runs.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.archive.Selector;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The file scanner's settings, read from the scan's properties (their defaults are in configuration.properties).
 */
class Config
{
  final Selector dirSelector;

  final Selector fileSelector;

  final Selector hiddenArchiveNamesPathSelector;

  final Selector hiddenResourceNamePathSelector;

  /**
   * Excludes names under the proprietary packages (matched as their path, or as a dotted name) and names that a
   * proprietary regex finds.
   */
  final Selector proprietaryRegexSelector;

  final boolean hashFiles;

  final boolean nameHashes;

  final boolean fileSizes;

  final boolean resourceDetails;

  final int maxDepth;

  final int maxSymlinkDepth;

  final boolean pomProperties;

  final boolean anonymizeArtifactIds;

  /**
   * JDK digest names computed besides sha1.
   */
  final List<String> hashTypes = new ArrayList<>();

  Config(final ScanConfiguration configuration) {
    Properties properties = configuration.getProperties();
    dirSelector = Selector.ofGlobs("excludeDirs", properties.getProperty("excludeDirs", ""));
    fileSelector = Selector.ofGlobs("excludeFiles", properties.getProperty("excludeFiles", ""));
    hiddenArchiveNamesPathSelector =
        Selector.ofGlobs("hiddenArchiveNames", properties.getProperty("hiddenArchiveNames", ""));
    hiddenResourceNamePathSelector =
        Selector.ofGlobs("hiddenResourceNames", properties.getProperty("hiddenResourceNames", ""));

    List<Pattern> proprietary = new ArrayList<>();
    for (String pkg : properties.getProperty("proprietaryPackages", "").split(",")) {
      if (!pkg.isBlank()) {
        // For "com.acme" this matches "com/acme/X.class", "lib/com/acme/x/Y.class", "com.acme" and
        // "com.acme.Foo", but not "com.acmex"; the anchors make the Selector's find match whole
        // names only.
        proprietary.add(Pattern.compile("^(?:.*/)?(?:" + Pattern.quote(pkg.trim().replace('.', '/')) + "/.*|"
            + Pattern.quote(pkg.trim()) + "(?:\\..*)?)$"));
      }
    }
    // Split on ":::" rather than on commas, since a regex may contain commas; each regex is used
    // untrimmed, and because the Selector uses find, it matches anywhere in a name.
    for (String regex : properties.getProperty("proprietaryRegexes", "").split(":::")) {
      if (!regex.isEmpty()) {
        proprietary.add(Pattern.compile(regex));
      }
    }
    proprietaryRegexSelector = new Selector("proprietary", proprietary);

    // Boolean.parseBoolean accepts only "true", ignoring case; a missing key gives false.
    hashFiles = Boolean.parseBoolean(properties.getProperty("hashFiles"));
    nameHashes = Boolean.parseBoolean(properties.getProperty("nameHashes"));
    fileSizes = Boolean.parseBoolean(properties.getProperty("fileSizes"));
    resourceDetails = Boolean.parseBoolean(properties.getProperty("resourceDetails"));
    // Integer.parseInt throws NumberFormatException on a missing or non-numeric value.
    maxDepth = Integer.parseInt(properties.getProperty("maxDepth"));
    maxSymlinkDepth = Integer.parseInt(properties.getProperty("maxSymlinkDepth"));
    pomProperties = Boolean.parseBoolean(properties.getProperty("pomProperties"));
    anonymizeArtifactIds = Boolean.parseBoolean(properties.getProperty("anonymizeArtifactIds"));
    // Names are trimmed and blanks skipped, so "SHA-256, MD5" yields two entries.
    for (String hashType : properties.getProperty("hashTypes", "").split(",")) {
      if (!hashType.isBlank()) {
        hashTypes.add(hashType.trim());
      }
    }
  }
}
