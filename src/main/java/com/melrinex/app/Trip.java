/*
 * Builds a trip checklist by copying every template item, in stage order, into its own CheckItem
 * with a fresh id, so later template edits do not reach existing trips. The checked count and the
 * count of required but unchecked items are recomputed from that list on each call.
 */
package com.melrinex.app;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** 一个行程 = 具体出行的清单会话；物品是模板的快照，勾选状态独立于模板。 */
public final class Trip {

  public String id;
  public String name;
  /** 行程去向；创建时未给出则为空串。 */
  public String destination;
  public long createdAt;
  public final List<CheckItem> items = new ArrayList<CheckItem>();

  public static Trip create(String name, String destination, List<Templates.Stage> stages) {
    Trip trip = new Trip();
    // The trip and each item get random UUIDs. The stage is kept only as a name string, so
    // renaming a stage later leaves existing trips unchanged.
    trip.id = UUID.randomUUID().toString();
    trip.name = name;
    trip.destination = destination == null ? "" : destination;
    trip.createdAt = System.currentTimeMillis();
    if (stages != null) {
      for (Templates.Stage stage : stages) {
        for (Templates.Item item : stage.items) {
          CheckItem ci = new CheckItem();
          ci.id = UUID.randomUUID().toString();
          ci.title = item.title;
          ci.stage = stage.name;
          ci.required = item.required;
          trip.items.add(ci);
        }
      }
    }
    return trip;
  }

  public int checkedCount() {
    int n = 0;
    for (CheckItem i : items) if (i.checked) n++;
    return n;
  }

  /**
   * Example: one required unchecked item, one required checked item and one optional unchecked
   * item give 1.
   */
  public int missingRequiredCount() {
    int n = 0;
    for (CheckItem i : items) if (i.required && !i.checked) n++;
    return n;
  }
}
