/*
 * Writes a model of the current Maven project to a module file: its id, base directory, tool name
 * and plugin version, produced and consumed artifacts, and the dependency tree. exec fills a
 * Module step by step, remembering each consumed artifact's file by artifact id so that dependency
 * nodes can later be given a pathname. The module is written through the factory's module IO
 * manager, and any exception along the way is reported as a failure to save to the module file.
 */
package com.telralix.insight.maven;

import com.telralix.insight.scan.module.model.Dependency;
import com.telralix.insight.scan.module.model.Module;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.shared.dependency.graph.DependencyNode;

/**
 * Index the local Maven project to file for future analysis
 */
@Mojo(name = "index", requiresDependencyResolution = ResolutionScope.TEST)
public class IndexMojo
    extends AbstractClmMojo
{
  /**
   * The module file path
   */
  @Parameter(property = "clm.moduleFile",
             defaultValue = "${project.build.directory}/${project.build.finalName}.insightModule")
  private File moduleFile;
  
  // ==
  
  @Override
  public void exec() throws MojoExecutionException {
    try {
      final Module module = new Module();
      
      // Add summary info
      module.setId(mvnProject.getId());
      module.setIdKind(ID_KIND);
      module.setPathname(mvnProject.getBasedir());
      
      module.setBuilderInfo("clm.tool", "maven");
      module.setBuilderInfo("clm.version", pluginVersion);
  
      // Include artifacts w/ build output
      for (final Artifact artifact : getProducedArtifacts(mvnProject)) {
        addProducedArtifact(module, artifact);
      }
      // Keyed by Maven artifact id; an artifact without a resolved file is stored with a null
      // value.
      final Map<String, File> files = new HashMap<String, File>();
      for (final Artifact artifact : getConsumedArtifacts(mvnProject, false)) {
        addConsumedArtifact(module, artifact);
        files.put(artifact.getId(), artifact.getFile());
      }
  
      // Add dependency graph
      final DependencyNode node = buildDependencyGraph(mvnProject);
      // The root node stands for the project itself, so only its children are marked direct.
      addDependencies(module, true, node.getChildren(), files);
  
      factory.getModuleIoManager().writeModule(moduleFile, module);
  
      getLog().info("Saved module information to " + moduleFile);
    }
    catch (final Exception e) {
      throw new MojoExecutionException("Could not save module information to " + moduleFile, e);
    }
  }

  // Add artifact containing Maven metadata
  private void addProducedArtifact(final Module module, final Artifact artifact) {
    module.addProducedArtifact(newArtifact(artifact));
  }

  // Add artifact containing Maven metadata
  private void addConsumedArtifact(final Module module, final Artifact artifact) {
    // Consumed artifacts additionally carry the monitored flag decided by
    // isConsumedArtifactMonitored.
    module.addConsumedArtifact(newArtifact(artifact).setMonitored(isConsumedArtifactMonitored(artifact)));
  }

  private com.telralix.insight.scan.module.model.Artifact newArtifact(final Artifact artifact) {
    return new com.telralix.insight.scan.module.model.Artifact()
        .setPathname(artifact.getFile())
        .setId(getId(artifact));
  }

  // Add an entry for every node of the graph; only the given nodes are marked direct.
  private void addDependencies(final Module module, final boolean direct,
                               final Collection<DependencyNode> nodes, final Map<String, File> files) {
    // Each node becomes a top-level module entry, then its children are visited with direct set to
    // false; example: A depending on B gives entries A (direct) and B (indirect).
    for (final DependencyNode node : nodes) {
      final Dependency dep = toDependency(node, direct, files);
      module.addDependency(dep);
      addDependencies(module, false, node.getChildren(), files);
    }
  }

  /**
   * Nested children are built with files set to null, so they carry only id and direct flag;
   * example: for A to B to C, A's entry nests B, but that nested B has no pathname and no
   * children.
   */
  private Dependency toDependency(final DependencyNode node, final boolean direct, final Map<String, File> files) {
    final Dependency dep = new Dependency();
    dep.setId(getId(node.getArtifact()));
    dep.setDirect(direct);
    if (files != null) {
      // An artifact id absent from the map leaves the pathname null.
      dep.setPathname(files.get(node.getArtifact().getId()));
      for (final DependencyNode child : node.getChildren()) {
        dep.addDependency(toDependency(child, false, null));
      }
    }
    return dep;
  }
}
