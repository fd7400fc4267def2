package com.telralix.insight.scan.tools.manifests.gradle.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroovyBuildFileParserTest {
  private static final String BUILD = String.join("\n",
      "def a = '1.0'",
      "ext { b = '\uD83D\uDE80'; e = \"${a}-SNAPSHOT\" }",
      "ext.c = \"$a\"",
      "ext['d'] = '4.0'",
      "buildscript { dependencies { classpath 'p:q:1' } }",
      "dependencies {",
      "  implementation 'g:plain:1.0'",
      "  api group: 'g', name: 'map', version: '2.0', classifier: 'cl', ext: 'zip'",
      "  implementation(group: 'g', name: 'paren')",
      "  implementation \"g:gs:$a\" /* \uD83D\uDE80 */, \"g:braces:${b}:cl@war\"",
      "  if (System.getenv('CI')) {",
      "    implementation 'g:ci:4.4'",
      "  }",
      "  testImplementation('g:strict') { version { strictly '[1,2)'; prefer '1.5'; reject '1.1' } }",
      "  implementation('g:req') { version { require '3.0' } }",
      "  implementation project(':core')",
      "  constraints {",
      "    implementation 'g:paren:9.0'",
      "  }",
      "}");

  @Test
  void readsDeclarationsAndPropertiesAndSkipsMissingFile(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("build.gradle"), BUILD);

    List<BuildModel> models = new GroovyBuildFileParser().convertToModels(
        Arrays.asList(dir.resolve("missing.gradle"), file));

    assertEquals(1, models.size());
    BuildModel model = models.get(0);
    assertEquals(Arrays.asList(
        "buildscript.dependencies classpath p:q:1:null@jar",
        "dependencies implementation g:plain:1.0:null@jar",
        "dependencies api g:map:2.0:cl@zip",
        "dependencies implementation g:paren:null:null@jar",
        "dependencies implementation g:gs:$a:null@jar",
        "dependencies implementation g:braces:${b}:cl@war",
        "dependencies implementation g:ci:4.4:null@jar",
        "dependencies testImplementation g:strict:[1,2):null@jar",
        "dependencies implementation g:req:3.0:null@jar",
        "dependencies.constraints implementation g:paren:9.0:null@jar"),
        model.getDependencies().stream().map(d -> d.getCallPath() + " " + d.getConfigurationName() + " "
            + d.getGroup() + ":" + d.getName() + ":" + d.getVersion().getValue() + ":" + d.getClassifier()
            + "@" + d.getExtension()).collect(Collectors.toList()));
    assertEquals(Arrays.asList("a=1.0", "b=\uD83D\uDE80", "e=${a}-SNAPSHOT", "c=$a", "d=4.0"),
        model.getProperties().stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.toList()));
  }
}
