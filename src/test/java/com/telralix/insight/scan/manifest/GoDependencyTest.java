/*
 * Checks that GoDependency.fromGoModString reads go.sum and go.list lines into equal dependencies
 * and gives null for other lines.
 */
package com.telralix.insight.scan.manifest;

import static com.telralix.insight.scan.manifest.GoDependency.fromGoModString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GoDependencyTest {
  @Test
  void goSumAndGoListLinesGiveModuleAndVersion() {
    GoDependency sum = fromGoModString("golang.org/x/text v0.14.0 h1:ScX5w1eTa3QqT8oi6+ziP7dTV1S2+ALU0bI+0zXKWiQ=");
    assertEquals("golang.org/x/text v0.14.0", sum.toString());
    // The "/go.mod" suffix and the checksum are dropped, so this equals the plain line.
    assertEquals(sum, fromGoModString("golang.org/x/text v0.14.0/go.mod h1:18ZOQIKpY8NJVqYksKHtTdwuxpe="));
    assertEquals(sum, fromGoModString("golang.org/x/text v0.14.0"));
    assertEquals("golang.org/x/text", sum.getName());
  }

  @Test
  void otherLinesGiveNull() {
    assertNull(fromGoModString(""));
    assertNull(fromGoModString("example.com/app"));
    // "=>" does not start with 'v', so the line is not a dependency.
    assertNull(fromGoModString("example.com/app => ../app"));
    // A fourth field makes the whole-line match fail.
    assertNull(fromGoModString("golang.org/x/text v0.14.0 h1:abc= extra"));
  }
}
