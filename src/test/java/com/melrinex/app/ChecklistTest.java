package com.melrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 7-14: one trip's checklist, opened from the home list. The factory trip has 13 items: rows
 * 0 (出差准备, items 1-6), 7 (酒店离开, items 8-11) and 12 (机场车站出发, items 13-15).
 */
public class ChecklistTest extends AppTestBase {

  private Trip trip;

  @Before
  public void newTrip() {
    trip = trips().addTrip("广州", "");
  }

  private ChecklistActivity open() throws Exception {
    return open(launch(), trip);
  }

  private static RecyclerView rows(ChecklistActivity c) {
    return c.findViewById(R.id.lvItems);
  }

  private static View row(ChecklistActivity c, int position) {
    return holder(rows(c), position).itemView;
  }

  @Test
  public void openShowsStagesAndTapChecks() throws Exception {
    ChecklistActivity c = open();
    assertEquals("广州", text(c, R.id.tvTripTitle));
    assertEquals("已带 0/13", text(c, R.id.tvProgressTitle));
    assertEquals("还有 7 项必带物品没带", text(c, R.id.tvProgressSub));
    assertEquals(16, rows(c).getAdapter().getItemCount());
    assertEquals("酒店离开", text(row(c, 7), R.id.tvSection));
    assertEquals("0/4", text(row(c, 7), R.id.tvSectionCount));
    assertEquals("房卡退还", text(row(c, 8), R.id.tvItemTitle));
    assertEquals(View.VISIBLE, row(c, 8).findViewById(R.id.tvRequired).getVisibility());
    assertEquals(View.GONE, row(c, 9).findViewById(R.id.tvRequired).getVisibility());

    row(c, 8).performClick();
    idle();
    assertEquals("1/4", text(row(c, 7), R.id.tvSectionCount));
    assertEquals("已带 1/13", text(c, R.id.tvProgressTitle));
    row(c, 9).findViewById(R.id.cbItem).performClick();
    idle();
    assertEquals("2/4", text(row(c, 7), R.id.tvSectionCount));

    resetSingletons();
    assertEquals(2, trips().find(trip.id).checkedCount());
  }

  @Test
  public void filterShowsOnlyUnpackedAndTellsEmptyCases() throws Exception {
    for (CheckItem item : trip.items) item.checked = item.stage.equals("机场车站出发") || item.required;
    ChecklistActivity c = open();
    assertEquals("还差 5 项", text(c, R.id.tvProgressSub));
    c.findViewById(R.id.cbOnlyUnpacked).performClick();
    idle();
    // 3 + 2 unchecked under two sections; the stage with nothing left has no section.
    assertEquals(7, rows(c).getAdapter().getItemCount());
    assertEquals("酒店离开", text(row(c, 4), R.id.tvSection));
    assertEquals("2/4", text(row(c, 4), R.id.tvSectionCount));

    click(c, R.id.btnSelectAll);
    assertEquals(0, rows(c).getAdapter().getItemCount());
    assertEquals("都带齐了，没有未带的物品", text(c, R.id.tvEmpty));

    trip.items.clear();
    c.findViewById(R.id.cbOnlyUnpacked).performClick();
    idle();
    assertEquals("清单里还没有物品", text(c, R.id.tvEmpty));
  }

  @Test
  public void selectAllAndClear() throws Exception {
    ChecklistActivity c = open();
    click(c, R.id.btnSelectAll);
    assertEquals("已带 13/13", text(c, R.id.tvProgressTitle));
    assertEquals("全部带齐，出发吧！", text(c, R.id.tvProgressSub));
    click(c, R.id.btnClear);
    assertEquals(0, trip.checkedCount());
    assertEquals("0/6", text(row(c, 0), R.id.tvSectionCount));
  }

  @Test
  public void addItemNeedsATitleAndJoinsItsStage() throws Exception {
    ChecklistActivity c = open();
    click(c, R.id.btnAddItem);
    enter(R.id.etItemTitle, " ");
    assertTrue(dialog().isShowing());
    ((Spinner) dialog().findViewById(R.id.spStage)).setSelection(1);
    dialog().findViewById(R.id.cbRequired).performClick();
    enter(R.id.etItemTitle, "雨伞");
    assertFalse(dialog().isShowing());
    assertEquals("雨伞", text(row(c, 12), R.id.tvItemTitle));
    assertEquals("0/5", text(row(c, 7), R.id.tvSectionCount));
    CheckItem added = trip.items.get(13);
    assertEquals("酒店离开", added.stage);
    assertTrue(added.required);
  }

  @Test
  public void longPressDeletesAfterConfirmation() throws Exception {
    ChecklistActivity c = open();
    row(c, 1).performLongClick();
    idle();
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(12, trip.items.size());
    assertEquals("笔记本电脑", text(row(c, 1), R.id.tvItemTitle));
  }

  @Test
  public void dragMovesAnItemIntoTheNextStageUnlessFiltered() throws Exception {
    ChecklistActivity c = open();
    c.findViewById(R.id.cbOnlyUnpacked).performClick();
    drag(rows(c), 6, 8);
    assertEquals("「只看未带」时不能拖动排序", toast());
    assertEquals("名片", trip.items.get(5).title);

    c.findViewById(R.id.cbOnlyUnpacked).performClick();
    drag(rows(c), 6, 7);
    assertEquals("0/5", text(row(c, 0), R.id.tvSectionCount));
    assertEquals("名片", text(row(c, 7), R.id.tvItemTitle));
    resetSingletons();
    CheckItem moved = trips().find(trip.id).items.get(5);
    assertEquals("名片", moved.title);
    assertEquals("酒店离开", moved.stage);
  }

  @Test
  public void shareSendsOrCopiesTheList() throws Exception {
    trip.items.get(0).checked = true;
    ChecklistActivity c = open();
    click(c, R.id.btnShare);
    chooseItem(0);
    Intent chooser = shadowOf(c).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
        .getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.startsWith("广州\n已带 1/13\n\n【出差准备】\n✓ 身份证（必带）\n"));

    click(c, R.id.btnShare);
    chooseItem(1);
    ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("已复制到剪贴板", toast());
  }

  @Test
  public void menuRenamesResetsTopsUpDuplicatesAndDeletes() throws Exception {
    trip.items.get(0).checked = true;
    trip.items.remove(1);
    ChecklistActivity c = open();
    click(c, R.id.btnMenu);
    chooseItem(0);
    enter(R.id.etName, "广州展会");
    assertEquals("广州展会", text(c, R.id.tvTripTitle));

    click(c, R.id.btnMenu);
    chooseItem(2);
    assertEquals(0, trip.checkedCount());
    assertEquals("已清空所有勾选", toast());

    click(c, R.id.btnMenu);
    chooseItem(3);
    assertEquals("已补充 1 件模板物品", toast());
    click(c, R.id.btnMenu);
    chooseItem(3);
    assertEquals("模板里没有新的物品", toast());

    click(c, R.id.btnMenu);
    chooseItem(1);
    assertTrue(c.isFinishing());
    assertEquals("广州展会（副本）", trips().trips().get(0).name);

    c = open();
    click(c, R.id.btnMenu);
    chooseItem(4);
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(c.isFinishing());
    assertNull(trips().find(trip.id));
  }
}
