package com.telralix.insight.scan.module.model.io;

import com.telralix.insight.scan.module.model.Artifact;
import com.telralix.insight.scan.module.model.Dependency;
import com.telralix.insight.scan.module.model.Module;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleIoManagerTest
{
  @TempDir
  File dir;

  private final ModuleIoManager io = new ModuleIoManager();

  @Test
  void writtenModuleReadsBackToTheSameModel() throws IOException {
    Module module = new Module();
    module.setId("g:app:jar:1");
    module.setIdKind("maven");
    module.setPathname(dir);
    module.setBuilderInfo("clm.tool", "maven");
    module.addProducedArtifact(new Artifact().setId("g:app:jar:1").setPathname(new File(dir, "app.jar")));
    module.addConsumedArtifact(new Artifact().setId("g:lib:jar:2").setPathname(new File(dir, "lib.jar")).setMonitored(true));
    Dependency lib = new Dependency();
    lib.setId("g:lib:jar:2");
    lib.setDirect(true);
    lib.setPathname(new File(dir, "lib.jar"));
    Dependency transitive = new Dependency();
    transitive.setId("g:transitive:jar:3");
    lib.addDependency(transitive);
    module.addDependency(lib);

    File file = new File(dir, "new/module.xml");
    io.writeModule(file, module);
    Module read = io.readModule(file);

    assertEquals("1.0", read.getFormatVersion());
    assertEquals(dir, read.getPathname());
    assertEquals("maven", read.getBuilderInfo("clm.tool"));
    assertTrue(read.getConsumedArtifacts().get(0).isMonitored());
    assertEquals("g:transitive:jar:3", read.getDependencies().get(0).getDependencies().get(0).getId());
    File again = new File(dir, "again.xml");
    io.writeModule(again, read);
    assertEquals(Files.readString(file.toPath()), Files.readString(again.toPath()));
  }

  @Test
  void fileThatIsNotAModuleFails() throws IOException {
    File file = new File(dir, "other.xml");
    for (String text : new String[] { "<artifact id='x'/>", "<java.io.File>/x</java.io.File>", "not xml" }) {
      Files.writeString(file.toPath(), text);
      assertThrows(IOException.class, () -> io.readModule(file), text);
    }
  }
}
