/*
 * Checks the home screen by seeding trips through the shared trip store, saving them, then
 * launching MainActivity and reading its views. Each test drives dialogs and menus with the base
 * class's helpers and asserts on both the visible rows and the store's state.
 */
package com.melrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

/** Jobs 1-3: the home screen's trip list, new-trip dialog and trip menu. */
public class HomeTest extends AppTestBase {

  @Test
  public void startShowsEmptyTextVersionAndSyncLine() throws Exception {
    MainActivity main = launch();
    assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmpty).getVisibility());
    assertEquals(View.GONE, main.findViewById(R.id.lvTrips).getVisibility());
    assertEquals("版本 2.2", text(main, R.id.tvVersion));
    // This test starts no StubServer, so the sync line reports a connection failure.
    assertTrue(text(main, R.id.tvSyncStatus).startsWith("同步失败：无法连接同步服务器"));
  }

  @Test
  public void tripRowsShowMetaAndProgress() throws Exception {
    Trip open = trips().addTrip("上海", "");
    open.items.get(0).checked = true;
    Trip packed = trips().addTrip("北京出差", "北京");
    for (CheckItem item : packed.items) item.checked = true;
    trips().save();
    ListView list = launch().findViewById(R.id.lvTrips);

    // Rows run newest first, so the trip added second sits at index 0.
    View first = row(list, 0);
    assertEquals("北京出差", text(first, R.id.tvTripName));
    // With a destination set, the meta line shows it; without one (row 1) it shows the stage count
    // instead, and both trips start with 13 template items.
    assertEquals("北京 · 13 件物品", text(first, R.id.tvTripMeta));
    assertEquals("已全部带齐", text(first, R.id.tvTripProgress));
    View second = row(list, 1);
    assertEquals("3 个阶段 · 13 件物品", text(second, R.id.tvTripMeta));
    assertEquals("已带 1/13", text(second, R.id.tvTripProgress));
    // The bar holds the checked count, here 1, not a percentage.
    assertEquals(1, ((ProgressBar) second.findViewById(R.id.pbTrip)).getProgress());
  }

  @Test
  public void newTripNeedsANameAndOpensItsChecklist() throws Exception {
    trips().addTrip("旧行程", "");
    MainActivity main = launch();
    click(main, R.id.btnNewTrip);
    // A name of only spaces counts as empty, so the dialog stays open with an error.
    enter(R.id.etTripName, "  ");
    assertTrue(dialog().isShowing());
    assertEquals("请输入行程名称", error(R.id.etTripName));
    ((TextView) dialog().findViewById(R.id.etTripDest)).setText("深圳");
    enter(R.id.etTripName, "深圳拜访客户");
    assertFalse(dialog().isShowing());

    Trip trip = trips().trips().get(0);
    assertEquals("深圳", trip.destination);
    assertEquals(13, trip.items.size());
    assertEquals("深圳拜访客户", text(row(main.findViewById(R.id.lvTrips), 0), R.id.tvTripName));
    ChecklistActivity checklist = next(main, ChecklistActivity.class);
    assertEquals("深圳拜访客户", text(checklist, R.id.tvTripTitle));
  }

  @Test
  public void tripMenuRenamesDuplicatesAndDeletes() throws Exception {
    Trip trip = trips().addTrip("杭州", "");
    trip.items.get(0).checked = true;
    trips().save();
    MainActivity main = launch();
    ListView list = main.findViewById(R.id.lvTrips);

    longPress(list, 0);
    // Menu entries are ordered rename (0), duplicate (1), delete (2).
    chooseItem(0);
    enter(R.id.etName, " ");
    assertTrue(dialog().isShowing());
    enter(R.id.etName, "杭州峰会");
    assertEquals("杭州峰会", text(row(list, 0), R.id.tvTripName));

    longPress(list, 0);
    chooseItem(1);
    // The copy is inserted at index 0, pushing the original to row 1, which is why delete
    // long-presses row 1.
    Trip copy = trips().trips().get(0);
    assertEquals("杭州峰会（副本）", text(row(list, 0), R.id.tvTripName));
    // The copy has no checked items even though the source had one.
    assertEquals(0, copy.checkedCount());
    assertEquals(13, copy.items.size());

    longPress(list, 1);
    chooseItem(2);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("行程已删除", toast());
    assertEquals(1, list.getCount());
    // The deleted id is kept as a tombstone for the next sync.
    assertTrue(trips().exportDeletedTripIds().contains(trip.id));

    // Reloading from storage proves the rename, copy and delete were persisted.
    resetSingletons();
    assertEquals("杭州峰会（副本）", trips().trips().get(0).name);
    assertEquals(1, trips().trips().size());
  }
}
