/*
 * Records when a scan ran, on which operating system and Java runtime, and named counts. Modules
 * add to the counts over the run, and ScanWriter writes all of it as the summary element. The two
 * setters stamp the current wall-clock milliseconds, so they must be called at the scan's start
 * and end.
 */
package com.telralix.insight.scan.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * When the scan ran, on which client, and what it counted.
 */
public class ScanSummary
{
  /**
   * 0 until setStartTime is called; ScanWriter still writes it, because a boxed long is never
   * null.
   */
  private long startTime;

  private long endTime;

  private String operatingSystem;

  private String javaRuntime;

  /**
   * Insertion-ordered, so the count elements come out in the order each name was first added.
   */
  private final Map<String, Long> counts = new LinkedHashMap<>();

  public void setStartTime() {
    startTime = System.currentTimeMillis();
  }

  public void setEndTime() {
    endTime = System.currentTimeMillis();
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public String getOperatingSystem() {
    return operatingSystem;
  }

  public void setOperatingSystem(final String operatingSystem) {
    this.operatingSystem = operatingSystem;
  }

  public String getJavaRuntime() {
    return javaRuntime;
  }

  public void setJavaRuntime(final String javaRuntime) {
    this.javaRuntime = javaRuntime;
  }

  /**
   * Adds to the named count; every module scan adds its own.
   */
  public void addCount(final String name, final long value) {
    // The first call stores the value, and later calls sum into it: addCount("files", 3) then
    // addCount("files", 4) gives 7.
    counts.merge(name, value, Long::sum);
  }

  public Map<String, Long> getCounts() {
    return counts;
  }
}
