/*
 * Both factories start from newInstance, which restricts XStream to the given model classes and
 * skips unknown elements. Each then maps the manifest's element and attribute names onto the model
 * fields. Repeated child elements are read as implicit collections, so no wrapper element is
 * expected, and a list stays null when no such element occurs.
 */
package com.telralix.insight.scan.file.nuget.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;

/**
 * {@link XStream} instances reading NuGet manifests. Each allows only its model's types and skips the elements the
 * model has no field for.
 */
public class NugetFactory {
  private NugetFactory() {
  }

  public static XStream newCsProjInstance() {
    XStream xstream = newInstance(Project.class, ItemGroup.class, PackageReference.class, Reference.class,
        COMReference.class);
    xstream.alias("Project", Project.class);
    // ItemGroup elements directly under Project fill itemGroups; the three lines below do the same
    // for the item kinds inside each group.
    xstream.addImplicitCollection(Project.class, "itemGroups", "ItemGroup", ItemGroup.class);
    xstream.addImplicitCollection(ItemGroup.class, "packageReferences", "PackageReference", PackageReference.class);
    xstream.addImplicitCollection(ItemGroup.class, "references", "Reference", Reference.class);
    xstream.addImplicitCollection(ItemGroup.class, "comReferences", "COMReference", COMReference.class);

    // aliasAttribute aliases the field and reads it from an attribute, so the field is read from either form:
    // Version="1.0" or <Version>1.0</Version>.
    xstream.aliasAttribute(PackageReference.class, "include", "Include");
    xstream.aliasAttribute(PackageReference.class, "version", "Version");
    xstream.aliasAttribute(PackageReference.class, "includeAssets", "IncludeAssets");
    xstream.aliasAttribute(PackageReference.class, "excludeAssets", "ExcludeAssets");
    xstream.aliasAttribute(Reference.class, "include", "Include");
    xstream.aliasAttribute(COMReference.class, "include", "Include");
    // VersionMajor and VersionMinor have no attribute alias, so they are read only as child
    // elements.
    xstream.aliasField("VersionMajor", COMReference.class, "versionMajor");
    xstream.aliasField("VersionMinor", COMReference.class, "versionMinor");
    return xstream;
  }

  public static XStream newPackagesConfigInstance() {
    XStream xstream = newInstance(Packages.class, Package.class);
    xstream.alias("packages", Packages.class);
    xstream.addImplicitCollection(Packages.class, "packages", "package", Package.class);
    // The package element keeps its id and version in attributes, as in <package id="Name"
    // version="1.2.3"/>.
    xstream.useAttributeFor(Package.class, "id");
    xstream.useAttributeFor(Package.class, "version");
    return xstream;
  }

  private static XStream newInstance(final Class<?>... types) {
    XStream xstream = new XStream();
    // NONE clears every permission first, so only the allowTypes call below decides which classes
    // may be created.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.allowTypes(types);
    // The model classes are resolved through this class's own loader.
    xstream.setClassLoader(NugetFactory.class.getClassLoader());
    // Elements with no matching field are skipped instead of failing the read.
    xstream.ignoreUnknownElements();
    return xstream;
  }
}
