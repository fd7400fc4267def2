/*
 * Components are made with createLibraryComponent and written into one BOM by createSbomXmlString;
 * createMavenPackageUrl gives a Maven component its package URL.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.Version;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;

/**
 * Builds the CycloneDX SBOMs that manifest processors record on scan items.
 */
public class SbomUtils {
  private SbomUtils() {
  }

  /**
   * A CycloneDX 1.4 BOM listing the components, as XML.
   */
  public static String createSbomXmlString(final List<Component> components)
      throws ParserConfigurationException, TransformerException
  {
    // The BOM holds nothing but the components given; no metadata is set here.
    Bom bom = new Bom();
    bom.setComponents(components);
    StringWriter xml = new StringWriter();
    // The generator yields a DOM document for schema 1.4, and an identity transformer serializes
    // it into the string writer.
    TransformerFactory.newInstance().newTransformer()
        .transform(new DOMSource(BomGeneratorFactory.createXml(Version.VERSION_14, bom).generate()),
            new StreamResult(xml));
    return xml.toString();
  }

  public static Component createLibraryComponent(final String name, final String version) {
    Component component = new Component();
    component.setType(Component.Type.LIBRARY);
    component.setName(name);
    component.setVersion(version);
    return component;
  }

  /**
   * pkg:maven/group/name@version, with a type qualifier when the extension is not jar and a classifier qualifier
   * when a classifier is given.
   */
  public static String createMavenPackageUrl(final String name, final String group, final String version,
                                             final String extension, final String classifier)
      throws MalformedPackageURLException
  {
    PackageURLBuilder purl = PackageURLBuilder.aPackageURL().withType("maven").withNamespace(group).withName(name)
        .withVersion(version);
    if (!"jar".equals(extension)) {
      purl.withQualifier("type", extension);
    }
    // A null, empty or whitespace-only classifier adds no qualifier.
    if (StringUtils.isNotBlank(classifier)) {
      purl.withQualifier("classifier", classifier);
    }
    return purl.build().toString();
  }
}
