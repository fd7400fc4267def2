package com.telralix.insight.scan.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Completes a scan's properties from a defaults resource, whose {@code alias.<name>=<key>} entries name the other
 * keys a setting may be given under.
 */
public class ScanPropertiesLoader
{
  private static final String ALIAS_PREFIX = "alias.";

  /**
   * Alias to canonical key, from the last defaults resource loaded.
   */
  private final Map<String, String> aliases = new HashMap<>();

  /**
   * Sets every default whose key is not set, neither itself nor under one of its aliases.
   */
  public void loadDefaults(final Properties properties, final String resource) throws IOException {
    Properties defaults = new Properties();
    try (InputStream in = ScanPropertiesLoader.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        throw new IOException("Missing resource " + resource);
      }
      defaults.load(in);
    }

    aliases.clear();
    for (String key : defaults.stringPropertyNames()) {
      if (key.startsWith(ALIAS_PREFIX)) {
        aliases.put(key.substring(ALIAS_PREFIX.length()), defaults.getProperty(key));
      }
    }
    for (String key : defaults.stringPropertyNames()) {
      if (!key.startsWith(ALIAS_PREFIX) && !properties.containsKey(key)
          && aliases.entrySet().stream().noneMatch(e -> e.getValue().equals(key) && properties.containsKey(e.getKey())))
      {
        properties.setProperty(key, defaults.getProperty(key));
      }
    }
  }

  /**
   * Renames each alias to its canonical key; when both are set, the canonical one wins.
   */
  public void resolveAliases(final Properties properties) {
    aliases.forEach((alias, key) -> {
      Object value = properties.remove(alias);
      if (value != null) {
        properties.putIfAbsent(key, value);
      }
    });
  }
}
