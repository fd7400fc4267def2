package com.telralix.insight.scan.file;

import com.telralix.insight.scan.file.nuget.model.COMReference;
import com.telralix.insight.scan.file.nuget.model.ItemGroup;
import com.telralix.insight.scan.file.nuget.model.NugetFactory;
import com.telralix.insight.scan.file.nuget.model.PackageReference;
import com.telralix.insight.scan.file.nuget.model.Project;
import com.telralix.insight.scan.file.nuget.model.Reference;
import com.telralix.insight.scan.model.ItemContentType;
import com.thoughtworks.xstream.XStream;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NugetCsProjFileProcessor {
    private final Logger log = LoggerFactory.getLogger(NugetCsProjFileProcessor.class);
    private final FileVisitor fileVisitor;

    public NugetCsProjFileProcessor(FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
    }

    /**
     * Returns null for an empty file or a root that is not a Project. A Project without an
     * ItemGroup gives an SBOM with no components.
     */
    public String process(TFile csProjFile) {
        log.debug("Processing .csproj file: {}", csProjFile.getAbsolutePath());

        List<String> fileContents = FileUtils.readLines(csProjFile);
        if (fileContents.isEmpty()) {
            return null;
        }

        XStream xStream = NugetFactory.newCsProjInstance();
        // Lines are joined with no separator, so text that spans lines is run together.
        Object unMarshaledObject = xStream.fromXML(String.join("", fileContents));

        if (unMarshaledObject instanceof Project) {
            Project project = (Project) unMarshaledObject;
            List<Component> components = new ArrayList<>();
            List<ItemGroup> itemGroups = project.getItemGroups();

            if (itemGroups != null) { //null when there is no ItemGroup section in the csproj
                for (ItemGroup itemGroup : itemGroups) {
                    // Within each item group, package references come first, then plain
                    // references, then COM references. This fixes the component order.
                    processPackageReferences(components, itemGroup);
                    processReferences(components, itemGroup);
                    processComReferences(components, itemGroup);
                }
            }
            try {
                return SbomUtils.createSbomXmlString(components);
            } catch (ParserConfigurationException | TransformerException e) {
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    /**
     * Processes regular references within an ItemGroup section.
     * Handles the <Reference> elements in the csproj file.
     */
    private void processReferences(List<Component> components, ItemGroup itemGroup) {
        List<Reference> references = itemGroup.getReferences();
        if (references != null) {
            for (Reference ref : references) {
                String name = ref.getName();
                String version = ref.getVersion();
                addComponentsIfValid(components, name, version, isValidReference(name, version));
            }
        }
    }

    /**
     * Processes COM references within an ItemGroup section.
     * Handles the <COMReference> elements in the csproj file.
     */

    private void processComReferences(List<Component> components, ItemGroup itemGroup) {
        List<COMReference> comReferences = itemGroup.getComReferences();
        if (comReferences != null) {
            for (COMReference ref : comReferences) {
                String include = ref.getInclude();
                String version = ref.getVersion();
                addComponentsIfValid(components, include, version, isValidReference(include, version));
            }
        }
    }

    /**
     * Processes package references within an ItemGroup section.
     * Handles the <PackageReference> elements in the csproj file.
     */
    private void processPackageReferences(List<Component> components, ItemGroup itemGroup) {
        List<PackageReference> packageReferences = itemGroup.getPackageReferences();
        if (packageReferences != null) {
            for (PackageReference ref : packageReferences) {
                String include = ref.getInclude();
                String version = ref.getVersion();
                addComponentsIfValid(components, include, version, isValidPackageReference(ref));
            }
        }
    }

    /**
     * Adds a component to the provided components list if the reference is valid
     * and the component is not flagged as sensitive content.
     */

    private void addComponentsIfValid(List<Component> components, String include, String version,
                                      Supplier<Boolean> checkValidReference) {
        // Validity is checked first, and the name filter runs only for valid references. Both
        // kinds of rejection log the same debug message.
        if (checkValidReference.get() && isNotSensitiveContent(include)) {
            components.add(getComponent(include, version));
        } else {
            log.debug("Excluding nuget dependency {}:{}", include, version);
        }
    }

    /**
     * Plain and COM references need only a non-blank name and version. No floating-version or
     * asset checks apply to them.
     */
    private Supplier<Boolean> isValidReference(String name, String version) {
        return () -> StringUtils.isNoneBlank(name, version);
    }

    /**
     * Validates a PackageReference object by checking that key fields are not empty,
     * and that certain exclusion conditions are met.
     *
     * @param packageReference The PackageReference object to validate.
     * @return a supplier yielding true if the PackageReference is valid; false otherwise.
     */

    private Supplier<Boolean> isValidPackageReference(PackageReference packageReference) {
        return () -> {
            if (StringUtils.isAnyBlank(packageReference.getInclude(), packageReference.getVersion())) {
                return false;
            }
            if (isFloatingVersion(packageReference.getVersion())) {
                return false;
            }
            // The comparisons are exact and case-sensitive: only IncludeAssets "none" or
            // ExcludeAssets "all" excludes the package.
            return !"none".equals(packageReference.getIncludeAssets()) && !"all".equals(packageReference.getExcludeAssets());
        };
    }

    /**
     * Checks if the component name is sensitive content or not
     */
    private boolean isNotSensitiveContent(String componentName) {
        return fileVisitor.includeResourceName(componentName);
    }

    /**
     * Checks whether the provided version string represents a floating version,
     * that is, one containing the wildcard character "*".
     *
     * @param version the version string to check.
     * @return {@code true} if the version is a floating version; {@code false} otherwise.
     */
    private boolean isFloatingVersion(String version) {
        // Only '*' counts, as in "1.2.*". Bracketed ranges such as "[1.0,2.0)" are kept.
        return version.contains("*");
    }

    private Component getComponent(String name, String version) {
        Component component = SbomUtils.createLibraryComponent(name, version);
        // purl for nuget is built by hand
        String purl = String.format("pkg:%s/%s@%s", ItemContentType.NUGET_CSPROJ_FILE.format, component.getName(), component.getVersion());
        component.setPurl(purl);

        return component;
    }
}
