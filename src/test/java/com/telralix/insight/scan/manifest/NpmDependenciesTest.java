package com.telralix.insight.scan.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class NpmDependenciesTest {
  private static final String TREE =
      "{'dependencies':{'@s/a':{'version':'1.0.0','dependencies':{'b':{'version':'2.0.0'}}},'b':{'version':'3.0.0'}}}";

  private static String read(final String lockFile) {
    NpmDependencies dependencies =
        new NpmDependencies.NpmDependenciesDeserializer().deserialize(JsonParser.parseString(lockFile));
    return new NpmDependencies.NpmDependenciesSerializer().serialize(dependencies).toString();
  }

  @Test
  void nestedAndPathLayoutsGiveTheSameTree() {
    String expected = JsonParser.parseString(TREE).toString();
    assertEquals(expected, read("{'lockfileVersion':1,'dependencies':{'@s/a':{'version':'1.0.0','requires':{'b':'^2'},"
        + "'dependencies':{'b':{'version':'2.0.0'}}},'b':{'version':'3.0.0'}}}"));
    // version 2 has both forms (here a stale one), and "packages" wins; a child may be listed before its parent
    assertEquals(expected, read("{'lockfileVersion':2,'packages':{'':{'name':'app','dependencies':{'@s/a':'1'}},"
        + "'node_modules/@s/a/node_modules/b':{'version':'2.0.0'},'node_modules/@s/a':{'version':'1.0.0'},"
        + "'node_modules/b':{'version':'3.0.0'}},'dependencies':{'stale':{'version':'0.1.0'}}}"));
  }
}
