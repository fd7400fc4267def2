/*
 * Reads a packages.config file, unmarshals it with the XStream instance from NugetFactory, and
 * turns each package with a non-blank id and version that passes the name filter into a component
 * with a hand-built purl. It returns SBOM XML, or null when the file has no lines or its root is
 * not Packages. Excluded packages are logged at debug.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.file.nuget.model.NugetFactory;
import com.telralix.insight.scan.file.nuget.model.Package;
import com.telralix.insight.scan.file.nuget.model.Packages;
import com.telralix.insight.scan.model.ItemContentType;
import com.thoughtworks.xstream.XStream;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.cyclonedx.model.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NugetPackagesConfigProcessor {
    private final Logger log = LoggerFactory.getLogger(NugetPackagesConfigProcessor.class);
    private final FileVisitor fileVisitor;

    public NugetPackagesConfigProcessor(FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
    }

    public String process(TFile configFile) {
        log.debug("Processing packages.config file: {}", configFile.getAbsolutePath());

        List<String> fileContents = FileUtils.readLines(configFile);
        // An empty file returns null before XStream is ever called.
        if (fileContents.isEmpty()) {
            return null;
        }
        
        XStream xStream = NugetFactory.newPackagesConfigInstance();
        Object unMarshaledObject = xStream.fromXML(String.join("", fileContents));
        
        if (unMarshaledObject instanceof Packages) {
            Packages packages = (Packages) unMarshaledObject;
            List<Component> components = new ArrayList<>();

            if (packages.getPackages() != null) {
                for (Package pkg : packages.getPackages()) {
                	// Validity is checked first, and && short-circuits, so a blank id never
                	// reaches includeResourceName.
                	if(isValidPackage(pkg) && isNotSensitiveContent(pkg)) {
                    	components.add(getComponent(pkg));
                	}
                	else {
                        log.debug("Excluding nuget dependency {}:{}", pkg.getId(), pkg.getVersion());
                	}
                }
            }
            try {
                return SbomUtils.createSbomXmlString(components);
            } catch (ParserConfigurationException | TransformerException e) {
                // Failures while building the SBOM XML are wrapped unchecked.
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    /*
     * This method is used to check if the component name is sensitive content or not
     * */
    private boolean isNotSensitiveContent(Package pkg) {
        return fileVisitor.includeResourceName(pkg.getId());
    }

    private boolean isValidPackage(Package pkg) {
        return !isAnyBlank(pkg.getId(), pkg.getVersion());
    }

    private boolean isAnyBlank(String...attributes) {
        for(String attribute : attributes) {
            // trim() makes a whitespace-only id or version count as blank.
            if(null == attribute || "".equals(attribute.trim())) {

                return true;
            }
        }
        return false;
    }

    private Component getComponent(Package pkg) {
        Component component = SbomUtils.createLibraryComponent(pkg.getId(), pkg.getVersion());

        // purl for nuget is built by hand
        String purl = String.format("pkg:%s/%s@%s", ItemContentType.NUGET_PACKAGES_CONFIG_FILE.format, component.getName(), component.getVersion());
        component.setPurl(purl);

        return component;
    }
}
