/*
 * Reads a pom.xml with MavenXpp3Reader and builds CycloneDX components from its direct
 * dependencies, followed by its dependencyManagement entries. Each dependency is first checked on
 * its raw values for the name filter, scope and presence. Its placeholders are then resolved
 * against this pom's own properties only, and the filter runs again on the results. Components
 * keep first-seen order in a LinkedHashSet and are returned as SBOM XML, or null when the pom
 * declares no dependencies; failures are rethrown unchecked.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

public class MavenPomProcessor {
    private final Logger log;
    private final FileVisitor fileVisitor;

    public MavenPomProcessor(FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
    }

    public String process(TFile pomFile) {
        log.debug("Processing pom.xml file: {}", pomFile.getAbsolutePath());

        try (InputStream targetStream = new TFileInputStream(pomFile)) {
            MavenXpp3Reader reader = new MavenXpp3Reader();
            Model model = reader.read(targetStream);

            // Copying the list keeps the addAll below from changing the model's own dependency
            // list.
            List<Dependency> dependencies = new ArrayList<>(model.getDependencies());

            if(model.getDependencyManagement() != null) {
                dependencies.addAll(model.getDependencyManagement().getDependencies());
            }

            // Null is returned only when nothing is declared. If every dependency is filtered out,
            // an SBOM with no components is still produced.
            if (!dependencies.isEmpty()) {
                Set<Component> components = new LinkedHashSet<>();

                for (Dependency dep : dependencies) {

                    // A missing scope is allowed; only test and provided are excluded. Raw values
                    // are checked here, so "${x}" passes and is checked again once resolved.
                    if(isNotSensitiveContent(dep) && !UNSUPPORTED_SCOPES.contains(dep.getScope()) && isValidDependency(dep)) {
                        resolveDependency(dep, model.getProperties(), components);
                    }
                }
                return SbomUtils.createSbomXmlString(new ArrayList<>(components));
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isValidDependency(Dependency dep) {
        // This check looks only for null or empty, so a value made of spaces passes.
        return isNotBlank(dep.getArtifactId()) && isNotBlank(dep.getGroupId()) && isNotBlank(dep.getVersion());
    }

    /**
     * Scope matching is case-sensitive, and a null scope is not in the list, so it is allowed.
     */
    private static final List<String> UNSUPPORTED_SCOPES = Arrays.asList("test", "provided");

    private void resolveDependency(Dependency dependency, Properties properties, Set<Component> components) {

        String artifactId = resolvePropertyValue(dependency.getArtifactId(), properties);
        String groupId = resolvePropertyValue(dependency.getGroupId(), properties);
        String version = resolvePropertyValue(dependency.getVersion(), properties);
        // The Maven model's getType() defaults to "jar" when the pom omits a type, so the
        // extension is normally present.
        String extension = resolvePropertyValue(dependency.getType(), properties);

        // A property that is missing from this pom's own properties resolves to null, and the
        // dependency is dropped, as is one whose resolved name the filter rejects.
        if(ObjectUtils.allNotNull(artifactId, groupId, version, extension)
                && fileVisitor.includeResourceName(groupId) && fileVisitor.includeResourceName(artifactId)) {
            Component component = SbomUtils.createLibraryComponent(artifactId, version);
            component.setGroup(groupId);
            component.setScope(Component.Scope.REQUIRED);

            // A classifier that is declared but resolves to null or empty drops the whole
            // dependency.
            if(dependency.getClassifier() != null ) {
                String classifier = resolvePropertyValue(dependency.getClassifier(), properties);
                if(isNotBlank(classifier)) {
                    addComponent(artifactId, groupId, version, extension, classifier, component, components);
                }
            } else {
                addComponent(artifactId, groupId, version, extension, null, component, components);
            }
        }
    }

    private String resolvePropertyValue(String value, Properties properties) {
        String resolvedValue;
        if(value != null && value.startsWith("$")) {
            // For example, "${project.version}" looks up the key "project.version". getProperty
            // returns null when the pom's properties do not define it.
            String key = value.replaceAll("[${}]", "");
            resolvedValue = properties.getProperty(key);
        } else {
            resolvedValue = value;
        }
        return resolvedValue;
    }

    /*
    * This method is used to check if the component name is sensitive content or not
    * */
    private boolean isNotSensitiveContent(Dependency dependency) {
        return fileVisitor.includeResourceName(dependency.getGroupId()) && fileVisitor.includeResourceName(dependency.getArtifactId());
    }

    private boolean isNotBlank(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * The shared component is added only when its purl can be built. Otherwise it is logged and
     * skipped.
     */
    private void addComponent(String artifactId, String groupId, String version, String extension, String classifier,
                              Component component, Set<Component> components) {
        try {
            String purl = SbomUtils.createMavenPackageUrl(artifactId, groupId, version, extension, classifier);
            component.setPurl(purl);
            components.add(component);
        } catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the pom file", e);
        }
    }
}
