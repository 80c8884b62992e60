/*
 * Defines the in-memory template model: named stages that each own a mutable list of items, each
 * with a title and a required flag. It also holds the current and older stage names.
 * normalizeStageName maps the older names onto the current ones when older data is read.
 */
package com.melrinex.app;

import java.util.ArrayList;
import java.util.List;

/** 内存模型：一级「模板 / 分类」= 阶段，阶段下直接挂物品。 */
public final class Templates {

  /** 出差准备阶段名（旧名「出发准备」仍读入时映射到此）。 */
  public static final String STAGE_PREPARE = "出差准备";
  /** 历史阶段名，仅用于读入旧数据时映射为 {@link #STAGE_PREPARE}。 */
  public static final String STAGE_PREPARE_OLD = "出发准备";

  /** 酒店离开阶段名。 */
  public static final String STAGE_HOTEL = "酒店离开";
  /** 机场车站出发阶段名（旧名「登机」仍读入时映射到此）。 */
  public static final String STAGE_DEPART = "机场车站出发";
  /** 历史阶段名，仅用于读入旧数据时映射为 {@link #STAGE_DEPART}。 */
  public static final String STAGE_DEPART_OLD = "登机";

  /**
   * 阶段名归一化：空值按默认「出差准备」，旧阶段名按映射表升级到当前名，其余原样去首尾空格返回。
   */
  public static String normalizeStageName(String name) {
    // Example: " 登机 " is trimmed to "登机" and returned as STAGE_DEPART. Null or blank input gives
    // STAGE_PREPARE, and any other name comes back trimmed.
    if (name == null) return STAGE_PREPARE;
    String n = name.trim();
    if (n.isEmpty()) return STAGE_PREPARE;
    if (STAGE_PREPARE_OLD.equals(n)) return STAGE_PREPARE;
    if (STAGE_DEPART_OLD.equals(n)) return STAGE_DEPART;
    return n;
  }

  private Templates() {}

  /** 一级：阶段 / 分类（如「出差准备」），直接包含物品。 */
  public static final class Stage {
    /**
     * Mutable so a stage can be renamed in place. Lookups by name elsewhere use exact matches.
     */
    public String name;
    public final List<Item> items = new ArrayList<Item>();

    public Stage(String name) {
      this.name = name;
    }
  }

  public static final class Item {
    public String title;
    public boolean required;

    public Item(String title, boolean required) {
      this.title = title;
      this.required = required;
    }
  }
}
