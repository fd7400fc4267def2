package com.telralix.insight.scan.file;

import java.util.Map;

/**
 * The fields of a package.json that dependency analysis needs; Gson drops the others, and those missing, when the
 * file is written back.
 */
public class JavascriptScannerResult {
  private String name;

  private String version;

  private Map<String, String> dependencies;

  private Map<String, String> devDependencies;

  private Map<String, String> peerDependencies;

  private Map<String, String> optionalDependencies;
}
