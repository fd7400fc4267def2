package com.telralix.insight.scan.model;

/**
 * Anything that holds scan items.
 */
public interface ScanItemContainer
{
  void addItem(ScanItem item);
}
