/*
 * Builds an XStream set up for the module descriptor format: fixed element aliases, identity
 * fields mapped to attributes, a flattened dependency list and a deny-by-default type whitelist.
 * ModuleIoManager calls it once per read or write, so each call gets its own instance.
 */
package com.telralix.insight.scan.module.model.io;

import com.telralix.insight.scan.module.model.Artifact;
import com.telralix.insight.scan.module.model.Dependency;
import com.telralix.insight.scan.module.model.Module;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;

/**
 * {@link XStream} factory.
 */
class XStreamFactory
{
  static XStream newInstance() {
    // The mapper is wrapped so fields declared on Object itself are never written, while every
    // other member goes through the default rule.
    XStream xstream = new XStream(new Xpp3Driver()) {
      @Override
      protected MapperWrapper wrapMapper(final MapperWrapper next) {
        return new MapperWrapper(next)
        {
          @Override
          public boolean shouldSerializeMember(final Class definedIn, final String fieldName) {
            if (definedIn == Object.class) {
              return false;
            }
            return super.shouldSerializeMember(definedIn, fieldName);
          }

        };
      }
    };
    // Every type is denied by default, and only the three model hierarchies and the strings of the
    // module's builder info are allowed. XML naming any other class fails with an XStreamException.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.allowTypeHierarchy(Module.class);
    xstream.allowTypeHierarchy(Artifact.class);
    xstream.allowTypeHierarchy(Dependency.class);
    xstream.allowTypes(new Class[] { String.class });
    // Model classes are resolved through the loader that loaded this factory rather than XStream's
    // default loader.
    xstream.setClassLoader(XStreamFactory.class.getClassLoader());

    xstream.alias("module", Module.class);
    xstream.alias("artifact", Artifact.class);
    xstream.alias("dependency", Dependency.class);

    // A Dependency's dependencies list is written as repeated dependency child elements placed
    // directly inside the parent, with no wrapping list element.
    xstream.addImplicitCollection(Dependency.class, "dependencies", "dependency", Dependency.class);

    // These fields become attributes of their element instead of child elements, e.g. an artifact
    // element carrying pathname, id and monitored attributes.
    xstream.useAttributeFor(Module.class, "formatVersion");
    xstream.useAttributeFor(Module.class, "pathname");
    xstream.useAttributeFor(Module.class, "id");
    xstream.useAttributeFor(Module.class, "idKind");
    xstream.useAttributeFor(Artifact.class, "pathname");
    xstream.useAttributeFor(Artifact.class, "id");
    xstream.useAttributeFor(Artifact.class, "monitored");
    xstream.useAttributeFor(Dependency.class, "pathname");
    xstream.useAttributeFor(Dependency.class, "id");
    xstream.useAttributeFor(Dependency.class, "direct");
    return xstream;
  }
}
