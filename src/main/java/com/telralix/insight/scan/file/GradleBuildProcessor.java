/*
 * Reads a Gradle build script into a BuildModel and turns its external dependencies into CycloneDX
 * library components, returned as SBOM XML. Only dependencies under the listed compile
 * configurations that pass the FileVisitor name filter are considered. A dependency in the
 * "dependencies" block that has a version is processed at once. One without a version is held
 * back, and a later entry in "dependencies.constraints" with the same group, name, classifier and
 * extension is processed in its place. Values starting with "$" are looked up in the model's
 * properties, and the name filter runs again on the resolved values.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;
import com.telralix.insight.scan.tools.manifests.gradle.model.Version;
import com.telralix.insight.scan.tools.manifests.gradle.parser.GroovyBuildFileReader;

import de.schlichtherle.truezip.file.TFile;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.plexus.util.StringUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

public class GradleBuildProcessor {
    private final Logger log;

    /**
     * The configuration name must equal one of these entries exactly, so dependencies under
     * "testImplementation" or "runtimeOnly" are skipped.
     */
    private static final List<String> SUPPORTED_JAVA_COMPILE_CONFIGURATIONS = Arrays.asList("api", "apiElements", "compileClasspath", "implementation", "compileOnly", "compileOnlyApi", "compile");
    /**
     * A version such as "1.+" or "[1.0,2.0)" contains one of these characters, so
     * isDependencyValid treats it as a range and rejects it.
     */
    private static final Pattern VERSION_RANGE_CHARACTERS = Pattern.compile("[+()\\[]");
    private final FileVisitor fileVisitor;
    private final GroovyBuildFileReader buildFileReader = new GroovyBuildFileReader();

    public GradleBuildProcessor(FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
        // Logs through the FileVisitor's own logger instead of a class-level one.
        this.log = fileVisitor.log;
    }

    public String process(TFile buildGradleFile) {
        log.debug("Processing build.gradle file: {}", buildGradleFile.getAbsolutePath());

        try {
            // Any parse failure here ends up in the catch below and reaches the caller as a
            // RuntimeException.
            BuildModel buildModel = buildFileReader.read(Paths.get(buildGradleFile.getPath()));

            List<Component> components = new ArrayList<>();
            // dependencies declared in the "dependencies" section without a version are collected here,
            // so that a matching dependency declared in the "constraints" section can supply the version
            Set<ExternalDependency> dependenciesWithMissingVersions = new HashSet<>();

            for (ExternalDependency dependency : buildModel.getDependencies()) {
                // The filter sees the raw values here, so a "${...}" placeholder can pass and is
                // only judged once resolved in processDependency.
                if(isSupportedCompileConfiguration(dependency) && !isSensitiveContent(dependency)){
                    if(isDeclaredInDependencySection(dependency)){
                        // Only a null value counts as missing. An empty string goes to
                        // processDependency, where isDependencyValid rejects it as blank.
                        if(dependency.getVersion().getValue() == null){
                            dependenciesWithMissingVersions.add(dependency);
                        }else{
                            processDependency(buildModel, dependency, components);
                        }
                    } else if(isDeclaredInConstraintsSection(dependency)) {
                        // Only versionless entries met earlier in the model's iteration order are
                        // matched, and the set is never cleared. Two constraints with the same
                        // coordinates therefore each yield a component, and each uses the
                        // constraint's own version.
                        boolean rightDependency = isVersionSuppliedByDependencyDeclaredInConstraint(dependency, dependenciesWithMissingVersions);

                        if(rightDependency) {
                            processDependency(buildModel, dependency, components);
                        }
                    }
                }
            }

            return SbomUtils.createSbomXmlString(components);

        } catch (Exception e) {
            // Every checked or unchecked failure is wrapped, with the original as its cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when the filter rejects either the group or the name.
     */
    private boolean isSensitiveContent(ExternalDependency dependency) {
        return !fileVisitor.includeResourceName(dependency.getGroup()) || !fileVisitor.includeResourceName(dependency.getName());
    }

    private boolean isSupportedCompileConfiguration(ExternalDependency dependency) {
        return SUPPORTED_JAVA_COMPILE_CONFIGURATIONS.contains(dependency.getConfigurationName());
    }

    /**
     * Requires a non-blank group, name and extension, plus a non-blank version with no range
     * characters. For example, "1.2.3" passes and "2.+" fails.
     */
    private boolean isDependencyValid(ExternalDependency dependency) {
        if (StringUtils.isBlank(dependency.getGroup())
                || StringUtils.isBlank(dependency.getName())
                || StringUtils.isBlank(dependency.getExtension())) {
            return false;
        }

        if (dependency.getVersion() == null || StringUtils.isBlank(dependency.getVersion().getValue()) ) {
            return false;
        }

        Matcher matcher = VERSION_RANGE_CHARACTERS.matcher(dependency.getVersion().getValue());
        //whether version identified as range
        return !matcher.find();

    }

    private boolean isDeclaredInDependencySection(ExternalDependency dependency){
        // Dependencies whose call path is anything other than these two exact strings match
        // neither section and are skipped in process.
        return Objects.equals("dependencies", dependency.getCallPath());
    }

    private boolean isDeclaredInConstraintsSection(ExternalDependency dependency){
        return Objects.equals("dependencies.constraints", dependency.getCallPath());
    }

    /**
     * Objects.equals makes two null classifiers or extensions count as equal. The version is not
     * compared, since the constraint supplies it.
     */
    private boolean isVersionSuppliedByDependencyDeclaredInConstraint(ExternalDependency dependency, Set<ExternalDependency> dependenciesWithoutVersion) {
        for (ExternalDependency externalDependency : dependenciesWithoutVersion) {
            if (Objects.equals(dependency.getGroup(), externalDependency.getGroup()) &&
                    Objects.equals(dependency.getName(), externalDependency.getName()) &&
                    Objects.equals(dependency.getClassifier(), externalDependency.getClassifier()) &&
                    Objects.equals(dependency.getExtension(), externalDependency.getExtension())
            ) {
                return true;
            }
        }
        return false;
    }

    /*
     * Pre-processes a dependency by resolving its group, name, extension,
     * and version values using the model's properties, and then validates
     * the dependency before processing.
     *
     * This method resolves:
     * - Group
     * - Name
     * - Extension
     * - Version (only if the value starts with "$", indicating it needs resolution)
     */
    private void processDependency(BuildModel buildModel, ExternalDependency dependency, List<Component> components) {
        // Resolved values are written back into the dependency object itself, so the model's entry
        // carries them after this call.
        List<Property> properties = buildModel.getProperties();

        // Resolve group, name, extension, and version using model.properties
        dependency.setGroup(resolveValueFromProperties(dependency.getGroup(), properties));
        dependency.setName(resolveValueFromProperties(dependency.getName(), properties));
        dependency.setExtension(resolveValueFromProperties(dependency.getExtension(), properties));

        // Process Version only if it starts with '$'
        if (dependency.getVersion().getValue().startsWith("$")) {
            // An unknown property key makes this null. The null is then stored, and
            // isDependencyValid rejects the dependency.
            Version resolvedVersion = resolveVersionFromProperties(dependency.getVersion(), properties);
            dependency.setVersion(resolvedVersion);
        }
        // Validate dependency before processing; the name filter runs again on the resolved values
        if (isDependencyValid(dependency) && !isSensitiveContent(dependency)) {
            // If classifier is present and not blank, resolve it and set on dependency
            if (StringUtils.isNotBlank(dependency.getClassifier())) {
                // The classifier is resolved only after validation. A placeholder with no matching
                // property resolves to null, and the dependency is dropped rather than added
                // without a classifier.
                String resolvedClassifier = resolveValueFromProperties(dependency.getClassifier(), properties);
                if (StringUtils.isNotBlank(resolvedClassifier)) {
                    dependency.setClassifier(resolvedClassifier);
                    createComponent(dependency, components);
                }
            } else {
                createComponent(dependency, components);
            }
        }
    }

    /**
     * Builds a new Version holding the resolved value while keeping the prefer, reject, require
     * and strictly settings. Returns null when the property is not found.
     */
    private Version resolveVersionFromProperties(Version version, List<Property> properties) {
        String resolvedVersionValue = resolveValueFromProperties(version.getValue(), properties);
        if(resolvedVersionValue == null){
            return null;
        }
        Version updateVersion = new Version(resolvedVersionValue);
        updateVersion.setPrefer(version.getPrefer());
        updateVersion.setReject(version.getReject());
        updateVersion.setRequire(version.getRequire());
        updateVersion.setStrictly(version.getStrictly());
        return updateVersion;
    }

    /**
     * Resolves value from properties or returns the original value if it doesn't start with '$'
     */
    private String resolveValueFromProperties(String value, List<Property> properties) {
        if (value != null && value.startsWith("$")) {
            // Every '$', '{' and '}' is stripped, so "${libVersion}" and "$libVersion" both look
            // up "libVersion". A value like "${a}-${b}" looks up the single key "a-b".
            String key = value.replaceAll("[${}]", "");
            // When several properties share a name, the first in list order wins. No match returns
            // null.
            for (Property property : properties) {
                if (Objects.equals(key, property.getName())) {
                    return property.getValue();
                }
            }
            return null;
        }
        return value;
    }

    private void createComponent(ExternalDependency dependency, List<Component> components) {
        try {
            // Every component gets REQUIRED scope, and its group comes from the resolved
            // dependency.
            Component component = SbomUtils.createLibraryComponent(dependency.getName(), dependency.getVersion().getValue());
            component.setGroup(dependency.getGroup());
            component.setScope(Component.Scope.REQUIRED);

            // The purl uses Maven coordinates with the extension and an optional classifier.
            String purl = SbomUtils.createMavenPackageUrl(dependency.getName(), dependency.getGroup(), dependency.getVersion().getValue(), dependency.getExtension(), dependency.getClassifier());
                component.setPurl(purl);
                components.add(component);

        } catch (MalformedPackageURLException e) {
            // A dependency whose coordinates cannot form a purl is logged at debug and left out,
            // and the loop carries on.
            log.debug("Invalid coordinates found in the file build.gradle", e);
        }
    }


}
