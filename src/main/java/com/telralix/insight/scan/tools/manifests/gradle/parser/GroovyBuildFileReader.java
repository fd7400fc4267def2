/*
 * Turns a Gradle Groovy build script into a BuildModel by compiling it only to the conversion
 * phase, which builds the syntax tree without running anything. A visitor then walks the script's
 * top-level statements. The visitor keeps a stack of the names of enclosing closure blocks, and
 * that stack decides what a node means. Calls directly inside a dependencies or
 * dependencies.constraints block become ExternalDependency entries. Assignments through ext, and
 * top-level def declarations, become Property entries. Every value keeps its source text, so a
 * reference such as "$v" is left for the caller to resolve.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;
import com.telralix.insight.scan.tools.manifests.gradle.model.Version;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Reads a build.gradle with Groovy's parser, without running it. Values are kept as written: a
 * GString keeps its source text, such as "$springVersion" or "${springVersion}", and any other
 * expression, such as a variable, becomes "$" and its text, for the caller to resolve through the
 * properties.
 */
public class GroovyBuildFileReader {
  /**
   * Method names read inside a dependency's closure; any other call there is searched further
   * down.
   */
  private static final List<String> VERSION_ITEMS = Arrays.asList("strictly", "require", "prefer", "reject");

  /**
   * Raises NoSuchFileException for a missing file and CompilationFailedException for a file that
   * is not Groovy. The path may lead into an archive, such as app.zip/build.gradle.
   */
  public BuildModel read(Path buildFile) throws IOException {
    // TFile lets the path run into an archive; isFile is false both for a missing file and for a
    // directory.
    TFile file = new TFile(buildFile.toString());
    if (!file.isFile()) {
      throw new NoSuchFileException(buildFile.toString());
    }
    String source;
    try (InputStream in = new TFileInputStream(file)) {
      source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    CompilationUnit unit = new CompilationUnit();
    SourceUnit sourceUnit = unit.addSource(buildFile.toString(), source);
    // Parses and converts to an AST only: no classes are generated and no script statement runs. A
    // syntax error raises CompilationFailedException here.
    unit.compile(Phases.CONVERSION);
    BuildModel model = new BuildModel();
    // Only the script's own statement block is walked, not the bodies of methods or classes it
    // declares.
    sourceUnit.getAST().getStatementBlock().visit(new BuildFileVisitor(source, model));
    return model;
  }

  private static class BuildFileVisitor extends CodeVisitorSupport {
    private final String source;

    private final BuildModel model;

    /** Names of the enclosing blocks, such as [dependencies, constraints]. */
    private final List<String> path = new ArrayList<>();

    BuildFileVisitor(String source, BuildModel model) {
      this.source = source;
      this.model = model;
    }

    @Override
    public void visitMethodCallExpression(MethodCallExpression call) {
      String name = call.getMethodAsString();
      // Groovy passes all call arguments as a TupleExpression; named arguments such as group: 'g',
      // name: 'n' arrive inside it as one map expression.
      List<Expression> args = ((TupleExpression) call.getArguments()).getExpressions();
      // A constraints block inside dependencies must open a block rather than count as a
      // declaration with configuration "constraints".
      boolean constraints = "constraints".equals(name) && endsWith("dependencies");
      // only calls on the implicit receiver declare, not ones such as System.getenv('CI')
      if (!constraints && call.isImplicitThis()
          && (endsWith("dependencies") || endsWith("dependencies", "constraints"))) {
        declare(name, args);
        // Returning without visiting the arguments keeps a declaration's own closure, such as
        // exclude or version blocks, from being read as blocks or declarations; version() reads it
        // instead.
        return;
      }
      // a call with a closure, such as "dependencies { ... }", opens a block
      boolean block = !args.isEmpty() && args.get(args.size() - 1) instanceof ClosureExpression;
      if (block) {
        path.add(name);
      }
      super.visitMethodCallExpression(call);
      if (block) {
        // Popped after the visit, so sibling calls see the path as it was.
        path.remove(path.size() - 1);
      }
    }

    /**
     * Records each module that a call such as {@code implementation 'g:n:1.0'} declares. Other
     * arguments, such as {@code project(':core')} or {@code platform('g:n:1.0')}, are skipped.
     */
    private void declare(String configurationName, List<Expression> args) {
      // A trailing closure configures every dependency the call declares.
      Expression last = args.isEmpty() ? null : args.get(args.size() - 1);
      ClosureExpression closure = last instanceof ClosureExpression ? (ClosureExpression) last : null;
      for (Expression arg : args) {
        // The call path is a snapshot of the block stack joined with dots, taken for each
        // argument.
        ExternalDependency dependency = new ExternalDependency(configurationName, String.join(".", path));
        String version;
        if (arg instanceof MapExpression) {
          Map<String, String> entries = new HashMap<>();
          for (MapEntryExpression entry : ((MapExpression) arg).getMapEntryExpressions()) {
            // Keys are read as written; a repeated key keeps its last value.
            entries.put(entry.getKeyExpression().getText(), text(entry.getValueExpression()));
          }
          dependency.setGroup(entries.get("group"));
          dependency.setName(entries.get("name"));
          dependency.setClassifier(entries.get("classifier"));
          // Both notations default the extension to "jar" when none is given.
          dependency.setExtension(entries.getOrDefault("ext", "jar"));
          version = entries.get("version");
        } else if (arg instanceof ConstantExpression || arg instanceof GStringExpression) {
          // group:name:version:classifier@extension
          String notation = text(arg);
          // The last '@' splits off the extension: "g:n:1.0:jdk8@zip" gives extension "zip" and
          // parts [g, n, 1.0, jdk8]. The limit -1 keeps trailing empty parts, so "g:n:" gives an
          // empty version part, which part() turns into null.
          int at = notation.lastIndexOf('@');
          dependency.setExtension(at < 0 ? "jar" : notation.substring(at + 1));
          String[] parts = (at < 0 ? notation : notation.substring(0, at)).split(":", -1);
          dependency.setGroup(part(parts, 0));
          dependency.setName(part(parts, 1));
          dependency.setClassifier(part(parts, 3));
          version = part(parts, 2);
        } else {
          // Arguments such as project(':core'), a variable, or the closure itself are skipped
          // without a record.
          continue;
        }
        // Every recorded dependency gets a Version object, even when no value is found.
        dependency.setVersion(version(version, closure));
        model.getDependencies().add(dependency);
      }
    }

    /**
     * Without a plain version, a strict, else a required, else a preferred version from the
     * closure's {@code version { ... }} block is the value.
     */
    private Version version(String value, ClosureExpression closure) {
      Map<String, List<String>> items = new HashMap<>();
      if (closure != null) {
        closure.getCode().visit(new CodeVisitorSupport() {
          @Override
          public void visitMethodCallExpression(MethodCallExpression call) {
            if (VERSION_ITEMS.contains(call.getMethodAsString())) {
              // Each item maps to the texts of all its arguments, so reject '1.0', '1.1' keeps
              // both; a repeated item replaces the earlier one.
              items.put(call.getMethodAsString(), ((TupleExpression) call.getArguments()).getExpressions().stream()
                  .map(BuildFileVisitor.this::text).collect(Collectors.toList()));
            } else {
              // Descends into other calls, such as version { ... } itself, to find the items
              // nested inside.
              super.visitMethodCallExpression(call);
            }
          }
        });
      }
      String strictly = first(items.get("strictly"));
      String require = first(items.get("require"));
      String prefer = first(items.get("prefer"));
      // Trace: implementation('g:n') { version { require '1.2'; prefer '1.3' } } has no plain
      // version and no strictly, so the value becomes "1.2".
      Version version = new Version(value != null ? value : strictly != null ? strictly : require != null ? require : prefer);
      version.setStrictly(strictly);
      version.setRequire(require);
      version.setPrefer(prefer);
      version.setReject(items.get("reject"));
      return version;
    }

    /**
     * Records the properties {@code ext { k = 'v' }}, {@code ext.k = 'v'}, {@code ext['k'] = 'v'}
     * and, at top level, {@code def k = 'v'}.
     */
    @Override
    public void visitBinaryExpression(BinaryExpression expression) {
      Expression left = expression.getLeftExpression();
      Expression right = expression.getRightExpression();
      String name = null;
      // def k = 'v' counts only at top level; inside any block the path is not empty and the name
      // stays null.
      if (expression instanceof DeclarationExpression) {
        name = path.isEmpty() ? left.getText() : null;
      } else if (left instanceof VariableExpression && endsWith("ext")) {
        name = left.getText();
      } else if (left instanceof PropertyExpression && isExt(((PropertyExpression) left).getObjectExpression())) {
        name = ((PropertyExpression) left).getPropertyAsString();
      } else if (left instanceof BinaryExpression && "[".equals(((BinaryExpression) left).getOperation().getText())
          && isExt(((BinaryExpression) left).getLeftExpression())) {
        name = ((BinaryExpression) left).getRightExpression().getText();
      }
      // Only plain = with a literal or GString on the right is recorded; ext.v = other or += are
      // not.
      if (name != null && "=".equals(expression.getOperation().getText())
          && (right instanceof ConstantExpression || right instanceof GStringExpression)) {
        model.getProperties().add(new Property(name, text(right)));
      }
      // Keeps walking, so closures and calls inside the expression are still visited.
      super.visitBinaryExpression(expression);
    }

    private static boolean isExt(Expression expression) {
      return expression instanceof VariableExpression && "ext".equals(expression.getText());
    }

    private boolean endsWith(String... names) {
      return path.size() >= names.length
          && path.subList(path.size() - names.length, path.size()).equals(Arrays.asList(names));
    }

    /**
     * A constant gives its value without quotes, a GString gives its source text, and anything
     * else gives "$" plus its text, so the variable springVersion becomes "$springVersion".
     */
    private String text(Expression expression) {
      if (expression instanceof ConstantExpression) {
        return expression.getText();
      }
      if (expression instanceof GStringExpression) {
        // the source text between the quotes, as the AST loses the braces of "${k}"
        String literal = source.substring(offset(expression.getLineNumber(), expression.getColumnNumber()),
            offset(expression.getLastLineNumber(), expression.getLastColumnNumber()));
        // Strips 3 characters from each end of a triple-quoted string, 2 from a dollar-slashy
        // string, and 1 otherwise: "${v}" with its quotes becomes ${v}.
        int quote = literal.startsWith("\"\"\"") ? 3 : literal.startsWith("$/") ? 2 : 1;
        return literal.substring(quote, literal.length() - quote);
      }
      return "$" + expression.getText();
    }

    private int offset(int line, int column) {
      int offset = 0;
      for (int i = 1; i < line; i++) {
        offset = source.indexOf('\n', offset) + 1;
      }
      // Groovy's column counts code points
      return source.offsetByCodePoints(offset, column - 1);
    }

    private static String part(String[] parts, int index) {
      // A part that is missing or empty gives null, so "g::1.0" has no name.
      return index < parts.length && !parts[index].isEmpty() ? parts[index] : null;
    }

    private static String first(List<String> values) {
      // Null or empty gives null; otherwise only the first argument counts.
      return values == null || values.isEmpty() ? null : values.get(0);
    }
  }
}
