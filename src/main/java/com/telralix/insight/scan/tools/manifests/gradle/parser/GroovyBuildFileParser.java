/*
 * Turns Gradle build files into BuildModel objects with GroovyBuildFileReader, logging and
 * absorbing every read failure. convertToModel returns null when a file is missing or unreadable,
 * and convertToModels drops those nulls, so three inputs with one bad file yield two models.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyBuildFileParser
{
  private static final Logger log = LoggerFactory.getLogger(GroovyBuildFileParser.class);

  public BuildModel convertToModel(final Path buildFile) {
    BuildModel model = null;
    try {
      model = new GroovyBuildFileReader().read(buildFile);
    }
    catch (NoSuchFileException e) {
      log.error("Path not found: {}", buildFile, e);
    }
    catch (Exception e) {
      log.error("Given path could not be read as Gradle model: {}", buildFile, e);
    }
    return model;
  }

  public List<BuildModel> convertToModels(final Collection<Path> buildFiles) {
    return buildFiles.stream().map(this::convertToModel).filter(Objects::nonNull).collect(Collectors.toList());
  }
}
