package com.telralix.insight.scan.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Rates paths by a list of exclusion patterns: a path that one of them finds is excluded, any other is selected.
 */
public class Selector
{
  public enum Selection
  {
    SELECTED,
    EXCLUDED,
    NOT_INCLUDED
  }

  private final String name;

  private final List<Pattern> excludes;

  public Selector(final String name, final List<Pattern> excludes) {
    this.name = name;
    this.excludes = excludes;
  }

  /**
   * A selector from comma-separated glob patterns, matched against whole paths: {@code *} and {@code ?} stay within
   * one path element, {@code **} crosses elements, and a leading {@code **}{@code /} also matches no folder at all.
   */
  public static Selector ofGlobs(final String name, final String globs) {
    List<Pattern> excludes = new ArrayList<>();
    for (String glob : globs.split(",")) {
      if (!glob.isBlank()) {
        excludes.add(Pattern.compile('^' + globToRegex(glob.trim()) + '$'));
      }
    }
    return new Selector(name, excludes);
  }

  public Selection isSelected(final String path) {
    for (Pattern exclude : excludes) {
      if (exclude.matcher(path).find()) {
        return Selection.EXCLUDED;
      }
    }
    return Selection.SELECTED;
  }

  public String getName() {
    return name;
  }

  private static String globToRegex(final String glob) {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < glob.length(); i++) {
      char c = glob.charAt(i);
      if (glob.startsWith("**/", i)) {
        regex.append("(?:.*/)?");
        i += 2;
      }
      else if (glob.startsWith("**", i)) {
        regex.append(".*");
        i++;
      }
      else if (c == '*') {
        regex.append("[^/]*");
      }
      else if (c == '?') {
        regex.append("[^/]");
      }
      else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return regex.toString();
  }
}
