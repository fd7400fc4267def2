package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An item that holds items, such as an archive and its entries.
 */
public class DirectoryScanItem
    extends ScanItem
    implements ScanItemContainer
{
  private final List<ScanItem> items = new ArrayList<>();

  @Override
  public void addItem(final ScanItem item) {
    items.add(item);
  }

  public List<ScanItem> getItems() {
    return items;
  }
}
