package com.telralix.insight.scan.file;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Recognizes the folder of a saved container image ({@code docker save}): a {@code manifest.json} listing the layer
 * archives, which lie beside it.
 */
final class DockerUtils
{
  private static final String MANIFEST = "manifest.json";

  private DockerUtils() {
  }

  static boolean isDockerImage(final List<File> children) {
    List<String> layers = readLayers(children);
    if (layers.isEmpty()) {
      return false;
    }
    for (String layer : layers) {
      if (children.stream().noneMatch(child -> child.getName().equals(firstElement(layer)))) {
        return false;
      }
    }
    return true;
  }

  /**
   * The layers in the manifest's order first, then the other children in their order.
   */
  static List<File> sortChildren(final List<File> children) {
    List<String> layerElements = readLayers(children).stream().map(DockerUtils::firstElement).toList();
    List<File> sorted = new ArrayList<>(children);
    sorted.sort(Comparator.comparingInt(child -> {
      int index = layerElements.indexOf(child.getName());
      return index < 0 ? layerElements.size() : index;
    }));
    return sorted;
  }

  /**
   * The layer paths of the first image in the manifest; none when there is no readable manifest.
   */
  private static List<String> readLayers(final List<File> children) {
    List<String> layers = new ArrayList<>();
    for (File child : children) {
      if (MANIFEST.equals(child.getName()) && child.isFile()) {
        try (Reader reader = new InputStreamReader(new TFileInputStream(child), StandardCharsets.UTF_8)) {
          JsonElement manifest = JsonParser.parseReader(reader);
          if (manifest.isJsonArray() && manifest.getAsJsonArray().size() > 0) {
            JsonElement layerList = manifest.getAsJsonArray().get(0).getAsJsonObject().get("Layers");
            if (layerList != null) {
              layerList.getAsJsonArray().forEach(layer -> layers.add(layer.getAsString()));
            }
          }
        }
        catch (IOException | RuntimeException e) {
          return new ArrayList<>();
        }
      }
    }
    return layers;
  }

  private static String firstElement(final String path) {
    int slash = path.indexOf('/');
    return slash < 0 ? path : path.substring(0, slash);
  }
}
