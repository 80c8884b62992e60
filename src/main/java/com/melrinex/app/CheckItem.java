/*
 * One row of a trip's checklist: a copy of a template item (title, stage name, required flag)
 * plus whether it has been packed. Trip, ChecklistStore and the checklist screens read and write
 * the fields directly.
 */
package com.melrinex.app;

/** 清单中的一项：标题、所属阶段、是否已带、是否必带。 */
public final class CheckItem {
  public String id;
  public String title;
  public String stage;
  public boolean checked;
  public boolean required;
}
