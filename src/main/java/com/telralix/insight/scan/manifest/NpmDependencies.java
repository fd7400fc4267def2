package com.telralix.insight.scan.manifest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The installed package tree of an npm lock file: the top-level packages, each with the packages nested beneath it.
 */
public class NpmDependencies {
  public final Set<NpmDependency> dependencies = new LinkedHashSet<>();

  /**
   * Reads the tree of a package-lock.json or npm-shrinkwrap.json, whichever lock file version wrote it.
   */
  public static class NpmDependenciesDeserializer {
    private static final String NODE_MODULES = "node_modules/";

    /**
     * Lock file version 1 nests each package's own packages in its "dependencies" object. Versions 2 and 3 list
     * every package in the "packages" object under its path, "node_modules/a/node_modules/b"; version 2 has both
     * forms, and "packages" is read then.
     */
    public NpmDependencies deserialize(final JsonElement json) {
      JsonObject lockFile = json.getAsJsonObject();
      NpmDependencies result = new NpmDependencies();
      if (lockFile.has("packages")) {
        readPackages(lockFile.getAsJsonObject("packages"), result.dependencies);
      }
      else if (lockFile.has("dependencies")) {
        readDependencies(lockFile.getAsJsonObject("dependencies"), result.dependencies);
      }
      return result;
    }

    private void readDependencies(final JsonObject dependencies, final Set<NpmDependency> into) {
      for (Map.Entry<String, JsonElement> entry : dependencies.entrySet()) {
        JsonObject fields = entry.getValue().getAsJsonObject();
        NpmDependency dependency = new NpmDependency(entry.getKey(), version(fields));
        if (fields.has("dependencies")) {
          readDependencies(fields.getAsJsonObject("dependencies"), dependency.dependencies);
        }
        into.add(dependency);
      }
    }

    private void readPackages(final JsonObject packages, final Set<NpmDependency> into) {
      Map<String, NpmDependency> byPath = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> entry : packages.entrySet()) {
        String path = entry.getKey();
        // The root project "" and workspace folders are not installed packages.
        if (path.startsWith(NODE_MODULES)) {
          String name = path.substring(path.lastIndexOf(NODE_MODULES) + NODE_MODULES.length());
          byPath.put(path, new NpmDependency(name, version(entry.getValue().getAsJsonObject())));
        }
      }
      // A second pass, so a package finds its parent wherever the parent is listed.
      for (Map.Entry<String, NpmDependency> entry : byPath.entrySet()) {
        String path = entry.getKey();
        int nested = path.lastIndexOf('/' + NODE_MODULES);
        NpmDependency parent = nested < 0 ? null : byPath.get(path.substring(0, nested));
        (parent == null ? into : parent.dependencies).add(entry.getValue());
      }
    }

    private String version(final JsonObject fields) {
      return fields.has("version") ? fields.get("version").getAsString() : null;
    }
  }

  /**
   * Writes the tree in the nested form of lock file version 1, with only names and versions:
   * {"dependencies":{"a":{"version":"1.0.0","dependencies":{"b":{"version":"2.0.0"}}}}}.
   */
  public static class NpmDependenciesSerializer {
    public JsonElement serialize(final NpmDependencies dependencies) {
      JsonObject result = new JsonObject();
      result.add("dependencies", toJson(dependencies.dependencies));
      return result;
    }

    private JsonObject toJson(final Set<NpmDependency> dependencies) {
      JsonObject result = new JsonObject();
      for (NpmDependency dependency : dependencies) {
        JsonObject fields = new JsonObject();
        fields.addProperty("version", dependency.version);
        if (!dependency.dependencies.isEmpty()) {
          fields.add("dependencies", toJson(dependency.dependencies));
        }
        result.add(dependency.packageId, fields);
      }
      return result;
    }
  }
}
